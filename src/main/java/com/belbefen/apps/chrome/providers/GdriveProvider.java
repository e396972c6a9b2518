/*
 * Lists one Google Drive folder as media items, a page at a time, by calling the Drive v2 files
 * endpoint over OkHttp. The account name stored in preferences is turned into an OAuth2 bearer
 * token. Without an account, after a second refused request, or on recoverable auth or argument
 * errors, GoogleAuthActivity is started and null returned. Only folders, images and videos are
 * asked for. Folders are placed first, and files carry a download link with the token attached.
 * The page token for the next page is kept per folder between calls.
 */
package com.belbefen.apps.chrome.providers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.belbefen.apps.chrome.activities.GoogleAuthActivity;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class GdriveProvider extends AllScreenProvider {
    private final String filesUrl = "https://www.googleapis.com/drive/v2/files";
    private String baseUri = "content://com.belbefen.apps.chrome.providers.gdrive/";
    /**
     * Keyed by the Uri's last path segment, the folder id, with null for the root listing; each
     * value is the page token of that folder's next page.
     */
    private HashMap<String, String> nextPageTokens = new HashMap<>();

    private OkHttpClient httpClient = new OkHttpClient();

    @Override
    protected List<MediaMetadataCompat> loadMetadata(Context context, Uri uri) {
        List<MediaMetadataCompat> mediaMetadataCompats = new ArrayList<>();
        try {

            // An empty account name means sign-in is needed before any request is made.
            String accountName = preferences.getString("SELECTED_ACCOUNT", "");


            if (TextUtils.isEmpty(accountName)) {
                context.startActivity(new Intent(getContext(), GoogleAuthActivity.class)
                        .putExtra("DEFAULT_DATA", uri)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return null;
            }
            // The text before the query string, used as the prefix of each item's media id; the
            // Uri must carry a query, such as page and page size.
            String tmpUri = uri.toString().substring(0, uri.toString().indexOf("?"));
            String pageSize = uri.getQueryParameter(MediaBrowserCompat.EXTRA_PAGE_SIZE);
            String page = uri.getQueryParameter(MediaBrowserCompat.EXTRA_PAGE);
            String currentPath = uri.getLastPathSegment();
            String queryParam = TextUtils.isEmpty(uri.getLastPathSegment()) ?
                    "'root' in parents and (mimeType contains 'image/' or mimeType contains 'video/' or mimeType = 'application/vnd.google-apps.folder')" :
                    "'" + currentPath + "' in parents and (mimeType contains 'image/' or mimeType contains 'video/' or mimeType = 'application/vnd.google-apps.folder')";
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                    context, Collections.singleton("https://www.googleapis.com/auth/drive")).setSelectedAccountName(accountName);
            // getToken asks the account manager and may throw UserRecoverableAuthException, which
            // leads to the sign-in at the end.
            String authToken =  credential.getToken();
            Uri.Builder builder = Uri.parse(filesUrl).buildUpon()
                    .appendQueryParameter("q", queryParam)
                    .appendQueryParameter("fields", "items(id,downloadUrl,mimeType,thumbnailLink,title), nextPageToken")
                    .appendQueryParameter("maxResults", pageSize);
            String nextPageToken = nextPageTokens.get(uri.getLastPathSegment());
            // A stored token is sent only for pages after the first, so page 0 always restarts the
            // folder from the start; page is parsed only when a token exists.
            if (!TextUtils.isEmpty(nextPageToken) && Integer.parseInt(page) > 0)
                builder.appendQueryParameter("pageToken", nextPageToken);
            Request.Builder request = new Request.Builder().url(builder.toString())
                    .addHeader("GData-Version", "2")
                    .addHeader("Authorization", "Bearer " + authToken);
            Response response = httpClient.newCall(request.build()).execute();
            if (response.isSuccessful()) {
                String jsonSource = response.body().string();
                JsonObject responseObject = new JsonParser().parse(jsonSource).getAsJsonObject();
                // The newest token replaces the folder's earlier one; a response without a token
                // leaves the old one in the map.
                if (responseObject.has("nextPageToken")) {
                    nextPageToken = responseObject.get("nextPageToken").getAsString();
                    nextPageTokens.put(uri.getLastPathSegment(), nextPageToken);
                }
                JsonArray array = responseObject.getAsJsonArray("items");
                MediaMetadataCompat metadataCompat;
                for (int i = 0; i < array.size(); i++) {
                    JsonObject object = array.get(i).getAsJsonObject();
                    MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
                    metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, Uri.parse(tmpUri)
                            .buildUpon()
                            .appendPath(object.get("id").getAsString())
                            .toString());
                    metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, object.get("title").getAsString());
                    String mimeType = object.get("mimeType").getAsString();
                    // Folders are inserted at index 0, so they come before files but in reverse of
                    // the order received: folders A then B end up as B, A.
                    if (TextUtils.equals(mimeType, "application/vnd.google-apps.folder")) {
                        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, baseUri + object.get("id").getAsString());
                        metadataCompat = metadataBuilder.build();
                        mediaMetadataCompats.add(0, metadataCompat);
                    } else if (object.has("downloadUrl")) {
                        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, object.get("downloadUrl").getAsString() + "&access_token=" + authToken);
                        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, mimeType);
                        if (object.has("thumbnailLink"))
                            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, object.get("thumbnailLink").getAsString());
                        else
                            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, "");

                        metadataCompat = metadataBuilder.build();
                        mediaMetadataCompats.add(metadataCompat);
                    }
                }
                return mediaMetadataCompats;
            } else {
                // Invalidating the token makes the next getToken call fetch a new one instead of
                // returning the cached one.
                credential.getGoogleAccountManager()
                        .invalidateAuthToken(authToken);
                // retry once with a fresh token; a second refusal goes on to the sign-in below
                if (uri.getQueryParameter("retried") == null)
                    return loadMetadata(context, uri.buildUpon().appendQueryParameter("retried", "1").build());
            }
        }catch (UserRecoverableAuthException e) {
        } catch (IllegalArgumentException ae) {
        } catch (Exception e) {
            // Other failures, network errors included, are logged and return null without starting
            // sign-in, so query gives a null cursor.
            Crashlytics.logException(e);
            return null;
        }
        // Reached after a recoverable auth error, an IllegalArgumentException, or a refusal of the
        // retried request; in the last case the Uri passed on still carries retried=1.
        context.startActivity(new Intent(getContext(), GoogleAuthActivity.class)
                .putExtra("DEFAULT_DATA", uri)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return null;
    }
}
