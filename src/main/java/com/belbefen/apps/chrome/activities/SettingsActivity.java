package com.belbefen.apps.chrome.activities;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.edevelopersmartscreen.R;
import com.belbefen.apps.chrome.utils.MediaUtils;

/**
 * Settings screen: all content comes from SettingsFragment placed in content_frame, so initViews
 * has nothing to set up.
 */
public class SettingsActivity extends AbstractBaseActivity {
    private SharedPreferences.Editor editor;
    private SharedPreferences preferences;

    @Override
    protected void initViews() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // replace() swaps out whatever fragment is already in content_frame, so when onCreate runs
        // again after recreation a second SettingsFragment is not stacked on top.
        getFragmentManager().beginTransaction().replace(R.id.content_frame, new SettingsFragment()).commit();

    }

    public static class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
            // Each key registered here must match a case label in onPreferenceClick. The contact
            // preference is looked up through a string resource, but the switch matches the
            // literal "Contact Us", so the two must be equal for the dialog to open.
            findPreference("rateUs").setOnPreferenceClickListener(this);
            findPreference(getString(R.string.contact)).setOnPreferenceClickListener(this);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {

            switch (preference.getKey()) {
                case "rateUs":
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.belbefen.apps.chrome")));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.belbefen.apps.chrome")));
                    }
                    break;
                case "Contact Us":
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Are you facing any problem?");

                    // The dialog is not cancelable, so back or an outside tap does not close it;
                    // only the two buttons do.
                    builder.setCancelable(false);
                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    View layout = inflater.inflate(R.layout.dialog_contact_us, null);

                    final EditText editCode = (EditText) layout.findViewById(R.id.search);

                    // This empty listener only makes the OK button exist. The real handler is
                    // attached after show(), so an empty message can keep the dialog open instead
                    // of it being dismissed automatically.
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    builder.setView(layout);

                    final AlertDialog alert = builder.create();

                    alert.show();

                    // getButton returns null until show() has run, so this must stay after
                    // alert.show().
                    Button okButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);

                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            String message = "App Version: ";

                            try {
                                // Builds "App Version: <name>-<code>", e.g. "App Version: 1.2-12".
                                // If the package lookup fails, the version is left out and the
                                // rest of the message is still built.
                                message += getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName+"-";
                                message += getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName
                                        (), 0).versionCode+"\n";
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }

                            message += "Device: " + MediaUtils.deviceName() + "\n";

                            final MediaRouter.RouteInfo route = MediaRouter.getInstance(getActivity()).getSelectedRoute();

                            message += "Casting to: ";

                            if (!route.isDefault()) {
                                message += route.getProvider().getComponentName().toString() + "\n";
                                message += route.getName() + "\n";
                            }

                            message += "\n Casting content(video, image, audio source): ";

                            // With empty text, only an error is shown on the field: no mail is
                            // composed and the dialog stays open.
                            if (TextUtils.isEmpty(editCode.getText().toString())) {
                                editCode.setError(getString(R.string.explain_your_problem));
                            } else {
                                message += "\n Explain your problem here: \n" + editCode.getText()
                                                                                         .toString() + "\n";

                                // Subject and body are URI-encoded so that newlines, '&' or '?' in
                                // the user's text cannot break the mailto query.
                                String uriText = "mailto:" + "support@contact.example" + "?subject=" + Uri.encode
                                        ("All Screen Support") + "&body=" + Uri.encode
                                        (message);


                                Intent intent = new Intent(Intent.ACTION_SENDTO);
                                intent.setData(Uri.parse(uriText));

                                try {
                                    // If no app handles ACTION_SENDTO, the failure is ignored and
                                    // the dialog is still dismissed.
                                    startActivity(intent);
                                } catch (ActivityNotFoundException ignored) {
                                }

                                alert.dismiss();

                            }
                        }
                    });


                    break;
            }

            // Returning false does not mark the click as consumed, so default preference handling
            // still runs.
            return false;
        }
    }
}
