/*
 * Starts the app by hand rather than checking anything. It looks up the launcher activity in the
 * manifest, starts it with a MAIN intent or with a VIEW intent for start.uri, and, if start.route
 * is given, selects the receiver of that name once discovery finds it. Then it prints the visible
 * texts and content descriptions of the window and of any shown dialog, reports whether a media
 * session connected, and draws the window into target/start.png. NATIVE graphics mode makes that
 * drawing produce real pixels.
 */
package com.belbefen.apps.chrome;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belbefen.apps.chrome.services.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.List;

/**
 * The start: runs the manifest's launcher activity as Android would (CastApplication first), lets it
 * settle, picks the receiver start.route names if given, prints the texts its window shows and saves
 * target/start.png. Not part of the test run:
 * {@code ./test.sh -Dtest=StartApp [-Dstart.uri=<VIEW data URI>] [-Dstart.route=<receiver name>]}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestHost.onThisMachine();
        TestHost.bindable(MusicService.class, MediaBrowserServiceCompat.SERVICE_INTERFACE);
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // The launcher activity is found through the package manager rather than named in code, so
        // the run follows the manifest; the first match is used.
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), 0);
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName(pkg, launchers.get(0).activityInfo.name);
        String uri = System.getProperty("start.uri");
        // An empty start.uri is treated like an absent one, which keeps the MAIN intent.
        if (uri != null && !uri.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClassName(pkg, launchers.get(0).activityInfo.name);
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launchers.get(0).activityInfo.name);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        TestHost.settle();
        String name = System.getProperty("start.route");
        if (name != null && !name.isEmpty()) {
            // The user's pick in the chooser, once discovery has found that receiver.
            MediaRouter.RouteInfo[] pick = new MediaRouter.RouteInfo[1];
            // The assignment inside the condition stores the match as the wait polls. Default
            // routes are skipped, so the phone itself can't be picked.
            TestHost.waitFor(() -> (pick[0] = MediaRouter.getInstance(activity).getRoutes().stream()
                    .filter(route -> !route.isDefault() && route.getName().equals(name)).findFirst().orElse(null)) != null, 20000);
            // If no route appears before the wait ends, nothing is selected and the run goes on,
            // reporting the missing receiver.
            if (pick[0] != null) pick[0].select();
            TestHost.settle();
            System.out.println(pick[0] != null ? "Picked " + name : "No receiver named " + name);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Started " + type.getName() + " in " + RuntimeEnvironment.getApplication().getClass().getName());
        printTexts(root);
        System.out.println("Media session connected: "
                + (MediaControllerCompat.getMediaController(activity) != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        // The bitmap takes the laid-out size of the decor view; a view that was never laid out
        // would give zero sizes here.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // target/start.png is resolved against the working directory, so the run has to start from
        // the project root.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start.png");
    }

    private static void printTexts(View view) {
        // Hidden views and their whole subtrees are skipped. A TextView with text prints as text;
        // any other view with a content description prints as a button. The children of a visible
        // ViewGroup are visited in order.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println("  button: " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
