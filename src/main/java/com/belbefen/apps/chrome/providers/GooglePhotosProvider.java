/*
 * Lists Picasa Web Albums data as media items. The root Uri lists the user's albums, and a Uri
 * whose last segment is an album id lists that album's photos, one page at a time by start index.
 * A token stored in preferences is sent in a GoogleLogin header. Without a token,
 * GoogleAuthActivity is started with the Uri and null returned; a refused request also invalidates
 * the token first. Other failures are logged and return the items built so far.
 */
package com.belbefen.apps.chrome.providers;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.belbefen.apps.chrome.activities.GoogleAuthActivity;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GooglePhotosProvider extends AllScreenProvider {
    private static final String PICASA_FEED_URL = "https://picasaweb.google.com/data/feed/api/";
    private String baseUri = "content://com.belbefen.apps.chrome.providers.googlephotos/";
    /**
     * Taken from the credential on each load and used to invalidate a refused token.
     */
    private AccountManager accountManager;
    private String authToken;
    private final MediaType mediaTypeJson = MediaType.parse("text/plain; charset=utf-8");

    private OkHttpClient httpClient;

    public GooglePhotosProvider() {
        httpClient = new OkHttpClient();
    }

    @Override
    protected List<MediaMetadataCompat> loadMetadata(Context context, Uri uri) {
        // The text before the query string, used as the prefix of item ids; the Uri must carry a
        // query.
        String tmp = uri.toString().substring(0, uri.toString().indexOf("?"));
        List<MediaMetadataCompat> list = new ArrayList<>();

        try {
            authToken = preferences.getString("GOOGLE_AUTH_TOKEN", "");
            if (TextUtils.isEmpty(authToken)) {
                context.startActivity(new Intent(getContext(), GoogleAuthActivity.class)
                        .putExtra("DEFAULT_DATA", uri)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return null;
            }

            Request.Builder request;
            Response response;
            String pageSize = uri.getQueryParameter(MediaBrowserCompat.EXTRA_PAGE_SIZE);
            String page = uri.getQueryParameter(MediaBrowserCompat.EXTRA_PAGE);
            // The feed's start-index counts from 1, so page 2 with page size 20 starts at 2*20+1 =
            // 41. Page and page size that are not numbers end in the catch below with an empty
            // list.
            int start = (Integer.parseInt(page) * Integer.parseInt(pageSize)) + 1;
            // The credential serves only to reach the account manager; no account is selected on
            // it and the request uses the stored token.
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(getContext(), Collections.singleton("https://picasaweb.google.com/data/"));
            this.accountManager = credential.getGoogleAccountManager().getAccountManager();

            String currentPath = uri.getLastPathSegment();
            // An empty last segment asks for albums with 160u thumbnails; otherwise the segment is
            // an album id and its photos are asked for with 320 thumbnails.
            String url = TextUtils.isEmpty(uri.getLastPathSegment())
                    ? PICASA_FEED_URL + "user/default?kind=album&access=all&thumbsize=160u&alt=json&start-index=" + start + "&max-results=" + pageSize
                    : PICASA_FEED_URL + "user/default/albumid/" + currentPath + "?alt=json&imgmax=d&thumbsize=320&start-index=" + start + "&max-results=" + pageSize;
            request = new Request.Builder().url(url)
                    .addHeader("GData-Version", "2")
                    .addHeader("Authorization", "GoogleLogin auth=" + authToken);
            response = httpClient.newCall(request.build()).execute();
            // On refusal the token is invalidated in the account manager and sign-in starts, while
            // the value stored in preferences stays as it is.
            if (!response.isSuccessful()) {
                accountManager.invalidateAuthToken("com.google", authToken);
                context.startActivity(new Intent(getContext(), GoogleAuthActivity.class)
                        .putExtra("DEFAULT_DATA", uri)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return null;
            }
            // Albums and photos both arrive as entries under feed; a feed without entry gives an
            // empty list.
            JsonObject feed = new JsonParser().parse(response.body().string()).getAsJsonObject().getAsJsonObject("feed");

            if (feed.has("entry")) {
                JsonArray entry = feed.getAsJsonArray("entry");
                for (int i = 0; i < entry.size(); i++) {
                    JsonObject object = entry.get(i).getAsJsonObject();
                    JsonObject group = object.getAsJsonObject().getAsJsonObject("media$group");
                    MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder();
                    metadata.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, Uri.parse(tmp)
                            .buildUpon()
                            .appendPath(object.getAsJsonObject().getAsJsonObject("gphoto$id").get("$t").getAsString())
                            .toString());
                    metadata.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, group.getAsJsonObject("media$title").get("$t").getAsString());
                    // Set to image first; photo entries overwrite it with the type of their
                    // content.
                    metadata.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "image");
                    // In the album list the media Uri equals the media id, so opening an album
                    // queries this provider with the album id as last segment.
                    if (TextUtils.isEmpty(uri.getLastPathSegment())) // album
                        metadata.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, Uri.parse(tmp)
                                .buildUpon()
                                .appendPath(object.getAsJsonObject().getAsJsonObject("gphoto$id").get("$t").getAsString())
                                .toString());
                    else {
                        JsonArray content = group.getAsJsonArray("media$content");
                        // The last content element supplies both the link and its type.
                        int elem = content.size() - 1;
                        metadata.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, content.get(elem).getAsJsonObject().get("url").getAsString());
                        metadata.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, content.get(elem).getAsJsonObject().get("type").getAsString());
                    }
                    // Both listings use the first thumbnail as artwork.
                    metadata.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, group.getAsJsonArray("media$thumbnail").get(0).getAsJsonObject().get("url").getAsString());
                    list.add(metadata.build());
                }
            }
            return list;
        } catch (SocketException | UnknownHostException e) {
            // Network failures are logged like any other error, and the list returned holds the
            // entries built before the failure.
            Crashlytics.logException(e);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return list;
    }
}
