/*
 * Lists one Dropbox folder as media items for the base provider's query. loadMetadata takes an
 * access token from preferences or from a finished Dropbox sign-in and stores it. It builds one
 * shared DbxClientV2 through initClient and lists the folder named by the Uri path. Folders become
 * entries pointing back at this provider; image, audio and video files get a temporary download
 * link, and other files are dropped. With no token at all it starts DropboxActivity with the Uri
 * and returns null.
 */
package com.belbefen.apps.chrome.providers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.dropbox.core.BadRequestException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.edevelopersmartscreen.R;
import com.belbefen.apps.chrome.activities.DropboxActivity;
import com.belbefen.apps.chrome.utils.MediaUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class DropboxProvider extends AllScreenProvider {
    /**
     * Built once by initClient and reused; getClient throws until it exists, and it is reset to
     * null when a token is refused so the next token builds a fresh client.
     */
    private DbxClientV2 client;
    private String baseUri = "content://com.belbefen.apps.chrome.providers.dropbox";

    @Override
    protected List<MediaMetadataCompat> loadMetadata(Context context, Uri uri) {
        String tmp = uri.toString().replace(uri.getEncodedPath(), "");
        String encodedUri = tmp.contains("?") ? tmp.substring(0, tmp.indexOf("?")) : tmp;
        List<MediaMetadataCompat> list = new ArrayList<>();
        try {
            String path = uri.getPath();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            String accessToken = preferences.getString("DROPBOX_TOKEN", "");
            if (TextUtils.isEmpty(accessToken)) {
                // With nothing stored, the token of a finished Dropbox sign-in is used; null means
                // sign-in has not happened yet.
                accessToken = Auth.getOAuth2Token();
                if (accessToken == null) {
                    context.startActivity(new Intent(getContext(), DropboxActivity.class)
                            .putExtra("DEFAULT_DATA", uri)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    return null;
                } else {
                    // Kept in preferences so later loads skip the sign-in lookup.
                    preferences.edit().putString("DROPBOX_TOKEN", accessToken).apply();
                    initClient(accessToken);
                }
            } else {
                initClient(accessToken);
            }
            ListFolderResult metadata = getClient().files().listFolder(path);
            List<Metadata> items = metadata.getEntries();
            for (int i = 0; i < items.size(); i++) {
                MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
                String mediaId = items.get(i).getPathLower().replaceFirst("/", "");
                builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, URLDecoder.decode(Uri.parse(encodedUri)
                        .buildUpon()
                        .appendPath(mediaId)
                        .toString(), "utf-8"));
                builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, items.get(i).getName());
                if (items.get(i) instanceof FolderMetadata) {
                    // A folder points back at this provider with its display path, so opening it
                    // lists that folder through loadMetadata.
                    builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, baseUri + items.get(i).getPathDisplay());
                    list.add(builder.build());
                } else {
                    FileMetadata currentItem = (FileMetadata) items.get(i);
                    // The mime type is guessed from the file name. Files with no type, or a type
                    // other than image, audio or video, are left out.
                    String mimeType = MediaUtils.mimeTypeOf(currentItem.getName(), false);
                    if (!TextUtils.isEmpty(mimeType)) {
                        if (mimeType.contains("image") || mimeType.contains("audio") || mimeType.contains("video")) {
                            // One extra API call per media file; the temporary link serves both as
                            // the playable Uri and as the artwork.
                            String tmpUri = getClient().files().getTemporaryLink(currentItem.getPathDisplay()).getLink();
                            builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, tmpUri);
                            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, currentItem.getPathDisplay());
                            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, mimeType);
                            builder.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, tmpUri);
                            list.add(builder.build());
                        }
                    }
                }
            }
        } catch (BadRequestException | InvalidAccessTokenException e) {
            // A refused token is dropped everywhere it is kept, so the reload starts the sign-in.
            preferences.edit().remove("DROPBOX_TOKEN").apply();
            client = null;
            AuthActivity.result = null;
            return loadMetadata(context, uri);
        } catch (Exception e) {
            // Any other failure is logged, and the items built before it are returned, which may
            // be an empty list rather than null.
            Crashlytics.logException(e);
        }
        return list;
    }

    private void initClient(String accessToken) {
        // Only the first token builds a client. Later calls with another token keep the existing
        // client until it is set back to null.
        if (client == null) {
            // The app name identifies this client in its requests, which are sent through OkHttp.
            String clientIdentifier = getContext().getString(R.string.app_name);
            DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder(clientIdentifier)
                    .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                    .build();
            client = new DbxClientV2(requestConfig, accessToken);
        }
    }

    /**
     * Returns the client that was previously initialized with
     * {@link #initClient(String)}.
     * @throws IllegalStateException If the client was not initialized.
     */
    private DbxClientV2 getClient() {
        if (client == null) {
            throw new IllegalStateException("Client not initialized.");
        }
        return client;
    }
}
