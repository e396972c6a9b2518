/*
 * Drives playback on a remote receiver over HTTP as a route controller. Most route commands become
 * asynchronous OkHttp POSTs with empty bodies to a path under baseUrl: play, pause, resume, seek,
 * fast-forward, rewind, stop, subtitle and exit. Most replies end in getStatus, which reads the
 * playback-info endpoint and writes the shared stateBuilder, duration, position and subtitleTrack
 * fields before handing a status bundle to the caller. Before playing, getSessionStatus posts to
 * an application URL to check that the receiver app is there, and starts remote-install discovery
 * if it is not. A successful play starts the status timer, and stop and failures stop it.
 */
package com.belbefen.apps.chrome.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.amazon.whisperplay.install.InstallDiscoveryController;
import com.amazon.whisperplay.install.RemoteInstallService;
import com.crashlytics.android.Crashlytics;
import com.edevelopersmartscreen.R;
import com.belbefen.apps.chrome.activities.DialogActivity;
import com.belbefen.apps.chrome.utils.MediaUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class ServerPlaybackCallback extends PlaybackRouteController
{
	/**
	 * Media type used for every POST body here; all bodies are empty except the "AllScreen" text
	 * sent by the session check.
	 */
	private final MediaType	    	contentType	= MediaType.parse("text/plain; charset=utf-8");
	/**
	 * Full URL of the server to connect to.
	 */
	private String baseUrl;
	private MediaItem source;
	private OkHttpClient client;
	public ServerPlaybackCallback(Context context, MediaItem source)
	{
		super(context);
		this.source = source;
		this.client = new OkHttpClient();
		try{
			if(source.getPosition()>0) {
				getSessionStatus(null, null);
				baseUrl = HttpUrl.get(source.getImageUrl()).newBuilder().port(23985).removePathSegment(0).toString();
			}else {
				baseUrl=source.getImageUrl();
			}
		}catch (Exception e){
			Crashlytics.logException(e);
		}
		
	}

	@Override
	public void onRelease()
	{
		// The fields are cleared only when the exit call completes, whether it succeeds or fails,
		// so requests still in flight keep their client; super.onRelease runs at once without
		// waiting.
		endSession(null,new android.support.v7.media.MediaRouter.ControlRequestCallback() {
			@Override
			public void onResult(Bundle data) {
				source = null;
				client = null;
			}
		});
		super.onRelease();
	}

	@Override
	protected void loadSubtitle(Intent intent,final android.support.v7.media.MediaRouter.ControlRequestCallback callback)
	{
		// Posts to "subtitle" and, on any HTTP reply, reports the cached duration without checking
		// success; on a network failure the error is only logged and the callback is never called.
		Request req = new Request.Builder().url(Uri.parse(this.baseUrl).buildUpon().appendPath("subtitle").toString()).post(RequestBody.create(contentType,"")).build();
		client.newCall(req).enqueue(new Callback() {
			@Override
			public void onFailure(@NonNull Call call, @NonNull IOException e) {
				Crashlytics.logException(e);
			}

			@Override
			public void onResponse(@NonNull Call call, @NonNull Response response) {
				callback.onResult(buildStatusBundle(duration));
			}
		});
	}

	@Override
	protected void enqueue(Intent intent,final android.support.v7.media.MediaRouter.ControlRequestCallback callback)
	{

	}

	@Override
	protected void remove(Intent intent,final android.support.v7.media.MediaRouter.ControlRequestCallback callback)
	{

	}

	@Override
	protected void play(Intent intent,final android.support.v7.media.MediaRouter.ControlRequestCallback callback)
	{
		playMedia(intent, callback);
	}

	@Override
	protected void changeVolume(Intent intent,final android.support.v7.media.MediaRouter.ControlRequestCallback callback)
	{

	}

	@Override
	protected void seek(Intent intent,final android.support.v7.media.MediaRouter.ControlRequestCallback callback)
	{
		// Target position in milliseconds; if the extra is absent it defaults to 0, the start of
		// the media.
		long position = intent.getLongExtra("DEFAULT_DATA", 0);
		scrub(position, callback);
	}

	@Override
	protected void fastForward(Intent intent,final android.support.v7.media.MediaRouter.ControlRequestCallback callback)
	{
		long duration = currentMedia.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
		// Step between 10 and 30 seconds, depending on the media length
		long timeIncrement = Math.min(30L, Math.max(10L, (duration / 100000)));
		// Example: a 2,000,000 ms duration gives 2,000,000 / 100000 = 20, so the jump is 20,000
		// ms; 600,000 ms gives 6, clamped up to 10. The base is the position field from the last
		// poll, not the live player position.
		scrub((position + (timeIncrement * 1000)), callback);
	}

	@Override
	protected void rewind(Intent intent,final android.support.v7.media.MediaRouter.ControlRequestCallback callback)
	{
		long duration = currentMedia.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
		long timeIncrement = Math.min(30L, Math.max(10L, (duration / 100000)));

		// Same step rule as fast-forward; no lower bound is applied here, so the value is sent as
		// computed.
		scrub((position - (timeIncrement * 1000)), callback);
	}
	private void scrub(long position,final android.support.v7.media.MediaRouter.ControlRequestCallback callback)
	{
		// The target goes in the "position" header, in milliseconds, with an empty body.
		Request req = new Request.Builder().url(Uri.parse(this.baseUrl).buildUpon().appendPath("scrub").toString()).post(RequestBody.create(contentType,"")).addHeader("position", String.valueOf(position)).build();
		client.newCall(req).enqueue(new Callback() {
			@Override
			public void onFailure(@NonNull Call call, @NonNull IOException e) {
				Crashlytics.logException(e);
			}

			@Override
			public void onResponse(@NonNull Call call, @NonNull Response response) {
				if (response.isSuccessful()) {
					// Reports the last polled position field, not the requested target; the status
					// poll that follows replaces it with the receiver's value.
					stateBuilder.setState(PlaybackStateCompat.STATE_PLAYING,
							ServerPlaybackCallback.this.position, 1.0f);

				}
				// Polls on every HTTP reply, successful or not, so the callback gets a bundle once
				// the server answers.
				getStatus(null,  callback);
			}
		});
	}

	@Override
	protected void getStatus(Intent intent,final android.support.v7.media.MediaRouter.ControlRequestCallback	callback) {
		// With no client (after release) or no baseUrl, no request is made and the timer is
		// stopped, and the callback is not called.
		if(client!=null && !TextUtils.isEmpty(baseUrl)){
			final Request req = new Request.Builder().url(Uri.parse(this.baseUrl).buildUpon().appendPath("playback-info").toString()).build();
			client.newCall(req).enqueue(new Callback() {
				@Override
				public void onFailure(@NonNull Call call, @NonNull IOException e) {
					Crashlytics.logException(e);
				}

				@Override
				public void onResponse(@NonNull Call call, @NonNull Response response) {
					// Polls answer on several threads at once (the status timer polls too), so each one
					// sets and reads the shared state in turn.
					Bundle bundle;
					synchronized (ServerPlaybackCallback.this) {
						// Starts each poll as buffering at 0; a failed reply or an unusable body
						// leaves that state, while duration keeps its earlier value.
						stateBuilder.setState(PlaybackStateCompat.STATE_BUFFERING,
								0, 0);
						if (response.isSuccessful()) {
							try{
								String data = response.body().string();
								// Image items are reported as playing at 0 without reading values
								// from the body.
								if (currentMedia != null
										&& MediaUtils.metadataSubtitle(currentMedia).contains("image")) {
									stateBuilder.setState(PlaybackStateCompat.STATE_PLAYING,
											0, 1.0f);

								} else if (!TextUtils.isEmpty(data)
										&& !TextUtils.equals(data, "ok")) {
									JSONObject json = new JSONObject(data);
									// A body updates state only when it has "duration". "position"
									// and "rate" must then also be present; otherwise a
									// JSONException is caught below and the state stays buffering.
									if(json.has("duration")){
										duration = json.getLong("duration");
										position = json.getLong("position");
										int rate = json.getInt("rate");
										if(json.has("subtitle")){
											subtitleTrack = json.getInt("subtitle");
										}else{
											subtitleTrack=-1;
										}
										// Rate mapping: 0 is paused, 1 is playing and 5 is
										// stopped; any other value, for example 2, is buffering at
										// the polled position.
										if (rate == 0)
										{
											stateBuilder.setState(
													PlaybackStateCompat.STATE_PAUSED,
													position, 0);
										} else if (rate == 1)
										{
											stateBuilder.setState(
													PlaybackStateCompat.STATE_PLAYING,
													position, 1.0f);
										} else if (rate == 5)
										{
											stateBuilder.setState(
													PlaybackStateCompat.STATE_STOPPED,
													position, 0);
										}else {
											stateBuilder.setState(
													PlaybackStateCompat.STATE_BUFFERING,
													position, 0);
										}
									}
								}
							}catch (Exception e ){
								Crashlytics.logException(e);
							}
						}
						// The bundle is built inside the lock so it matches the state just
						// written; the callback then runs outside the lock.
						bundle = buildStatusBundle(duration);
					}
					if(callback!=null) {
						callback.onResult(bundle);
					}
				}
			});
		}else{
			stopStatusTimer();
		}
	}

	@Override
	protected void pause(Intent intent,final android.support.v7.media.MediaRouter.ControlRequestCallback callback)
	{
		setRate(0,callback);
	}

	@Override
	protected void resume(Intent intent,final android.support.v7.media.MediaRouter.ControlRequestCallback callback)
	{
		setRate(1,callback);
	}
	private void setRate(final int rate ,final android.support.v7.media.MediaRouter.ControlRequestCallback callback){
		// The "value" header carries the rate: 0 from pause, 1 from resume.
		Request req = new Request.Builder().url(Uri.parse(this.baseUrl).buildUpon().appendPath("rate").toString()).post(RequestBody.create(contentType,"")).addHeader("value", String.valueOf(rate)).build();
		client.newCall(req).enqueue(new Callback() {
			@Override
			public void onFailure(@NonNull Call call, @NonNull IOException e) {
				Crashlytics.logException(e);
			}

			@Override
			public void onResponse(@NonNull Call call, @NonNull Response response) {
				// Both outcomes poll the status, so the caller sees the receiver's real state
				// either way.
				if(response.isSuccessful()){
					getStatus(null, callback) ;
				}else {
					getStatus(null, callback);
				}

			}
		});
	}

	@Override
	protected void stop(Intent intent,final android.support.v7.media.MediaRouter.ControlRequestCallback	callback)
	{
		// A network failure is handled like success: the state is set to stopped locally, the
		// timer stops, and the callback gets the -100 bundle.
		Request req = new Request.Builder().url(Uri.parse(this.baseUrl).buildUpon().appendPath("stop").toString()).post(RequestBody.create(contentType,"")).build();
		client.newCall(req).enqueue(new Callback() {
			@Override
			public void onFailure(@NonNull Call call, @NonNull IOException e) {
				stateBuilder.setState(PlaybackStateCompat.STATE_STOPPED,
						0, 0);
				stopStatusTimer();
				callback.onResult(buildStatusBundle(-100L));
			}

			@Override
			public void onResponse(@NonNull Call call, @NonNull Response response) {
				if(response.isSuccessful()){
					stateBuilder.setState(PlaybackStateCompat.STATE_STOPPED,
							0, 0);
					stopStatusTimer();
					callback.onResult(buildStatusBundle(-100L));
				}else {
					// An HTTP error reply polls the status instead, so the caller learns the
					// receiver's actual state.
					getStatus(null, callback);
				}
			}
		});
	}

	@Override
	protected void onPositionUpdate(long position, long duration) {

	}

	/**
	 * Connect to the remote server and verify the app availability.
	 */
	@Override
	protected void getSessionStatus(final Intent intent,final android.support.v7.media.MediaRouter.ControlRequestCallback callback) {
		try{
			// The DIAL application name follows the Application-URL, which may lack its trailing slash.
			final String serverUrl = source.getImageUrl()+(source.getImageUrl().endsWith("/")?"":"/")+"com.belbefen.apps";
			// Posts "AllScreen" to the application URL. A successful reply plays the intent's
			// media, or does nothing when the intent is null, as in the constructor call.
			Request req = new Request.Builder().url(serverUrl).post(RequestBody.create(contentType, "AllScreen")).build();
			client.newCall(req).enqueue(new Callback() {
				@Override
				public void onFailure(@NonNull Call call, IOException e) {
					// A network failure only starts install discovery and shows no dialog, and the
					// callback is not called.
					promptInstall();
				}

				@Override
				public void onResponse(@NonNull Call call, @NonNull Response response) {
					if (response.isSuccessful()) {
						if(intent!=null)
							playMedia(intent, callback);
					} else {
						Intent dialogIntent = new Intent(context, DialogActivity.class);
						// Needed because the context may not be an Activity, and starting an
						// activity from a non-Activity context requires a new task.
						dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						dialogIntent.putExtra("DEFAULT_DATA",context.getString(R.string.installFire));
						context.startActivity(dialogIntent);
						promptInstall();
					}
				}
			});
		}catch (Exception e){
			// Exceptions thrown while building the request, such as from a null image URL, are
			// logged and the callback is never called.
			Crashlytics.logException(e);
		}

	}
	private void promptInstall(){
		// Each remote install service found by discovery is asked to open the install page; the
		// result of that call is only checked for errors.
		InstallDiscoveryController discoveryController =
				new InstallDiscoveryController(this.context);
		discoveryController.start(new InstallDiscoveryController.
				IInstallDiscoveryListener() {
			@Override
			public void installServiceDiscovered(RemoteInstallService remoteInstallService)
			{
				if(remoteInstallService!=null) {
					// Call the service to launch install page on TV
					remoteInstallService.installByASIN("YOUR_APP_ASIN").getAsync(new RemoteInstallService
							.FutureListener<Void>() {
						@Override
						public void futureIsNow(Future<Void> future) {
							try {
								// get() only surfaces the outcome of the finished call;
								// interruption or failure is logged.
								future.get();
							} catch (InterruptedException|ExecutionException e) {
								Crashlytics.logException(e);
								// Call Failed to Launch. Check for error conditions
							}
							//Call made!
						}
					});
				}
			}

			@Override
			public void installServiceLost(RemoteInstallService remoteInstallService) {
				Log.e("babu","po");
			}

			@Override
			public void discoveryFailure() {
				Log.e("babu","po");
			}
		});
	}
	@Override
	protected void endSession(Intent intent,final android.support.v7.media.MediaRouter.ControlRequestCallback callback) {
		try{
			// The callback always receives the -100 bundle whether the exit request succeeds or
			// fails, so the caller must pass a non-null callback.
			Request req = new Request.Builder().url(Uri.parse(baseUrl).buildUpon().appendPath("exit").toString()).post(RequestBody.create(contentType,"")).build();
			client.newCall(req).enqueue(new Callback() {
				@Override
				public void onFailure(@NonNull Call call, IOException e) {
					callback.onResult(buildStatusBundle(-100L));
				}

				@Override
				public void onResponse(@NonNull Call call, @NonNull Response response) {
					callback.onResult(buildStatusBundle(-100L));
				}
			});

		}catch (Exception e){
			Crashlytics.logException(e);
		}
	}
	private void playMedia(final Intent intent, final android.support.v7.media.MediaRouter.ControlRequestCallback callback)
	{
		// Playback is marked as buffering before any request, so status readers see buffering
		// until the first poll.
		stateBuilder.setState(PlaybackStateCompat.STATE_BUFFERING,
				0, 0);
		// The intent extra carries the metadata to play; its display subtitle is sent as the mime
		// type header.
		MediaMetadataCompat metadata = intent.getParcelableExtra("DEFAULT_DATA");
		final String subtitle = metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE);
		// If the mime type is missing, the client has been released or baseUrl is empty, the
		// callback gets the -100 bundle at once and no request is sent.
		if (!TextUtils.isEmpty(subtitle) && client != null && !TextUtils.isEmpty(baseUrl))
		{
			String mediaPath = resolveUrl(metadata, MusicService.ContentType.MEDIA);
			String imagePath = resolveUrl(metadata, MusicService.ContentType.ART);
			if (!Patterns.WEB_URL.matcher(mediaPath).matches())
			{
				mediaPath = resolveUrl(metadata, MusicService.ContentType.MEDIA);
				imagePath = resolveUrl(metadata, MusicService.ContentType.ART);
			}
			// Subtitle URL resolved from the same metadata and sent as the "subtitleUrl" header.
			final String subtitleUrl = resolveUrl(metadata, MusicService.ContentType.SUBTITLE);

			try
			{
			// The title comes from currentMedia, not from the metadata in the intent; header values are ASCII.
			Request.Builder req = new Request.Builder().url(Uri.parse(baseUrl).buildUpon().appendPath("play").toString()).post(RequestBody.create(contentType,""))
					.addHeader("mediaTitle", MediaUtils.sanitizeAscii(currentMedia.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE)))
					.addHeader("mediaUrlpath", MediaUtils.sanitizeAscii(mediaPath))
					.addHeader("mediaMime", MediaUtils.sanitizeAscii(subtitle))
					.addHeader("mediaDuration","")
					.addHeader("mediaDurationMillis",String.valueOf(currentMedia.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)))
					.addHeader("subtitleUrl",MediaUtils.sanitizeAscii(subtitleUrl));
			// The image header is added only when artwork resolved to a non-empty value.
			if(!TextUtils.isEmpty(imagePath)){
				req.addHeader("mediaImageUrl",MediaUtils.sanitizeAscii(imagePath));
			}

				client.newCall(req.build()).enqueue(new Callback() {
					@Override
					public void onFailure(@NonNull Call call, @NonNull IOException e) {
						try
						{
							// Retry through the app check while the receiver may still be starting
							if((e instanceof ConnectException||e instanceof SocketTimeoutException)&&retryCount<3&& source!=null&&source.getPosition()>0)
							{
								// Connection errors and timeouts retry at most three times, while
								// retryCount goes 0, 1, 2. They retry only for sources with a
								// derived baseUrl, and each retry goes back through the app check,
								// which calls playMedia again on success.
								retryCount++;
								getSessionStatus(intent, callback);
								return;
							}
						}
						catch (Exception ex)
						{
							Crashlytics.logException(ex);
						}

						// Failures that do not retry poll the status, stop the timer and report
						// the -100 bundle.
						getStatus(null, callback);
						stopStatusTimer();
						callback.onResult(buildStatusBundle(-100L));
					}

					@Override
					public void onResponse(@NonNull Call call, @NonNull Response response) {
						if (response.isSuccessful()) {
							// On success, the first poll fills the callback with the receiver's
							// state, and the timer then keeps polling; an HTTP error stops the
							// timer and reports -100 instead.
							getStatus(null, callback);
							startStatusTimer();

						} else {
							stopStatusTimer();
							callback.onResult(buildStatusBundle(-100L));
						}
					}
				});
			}
			catch (Exception e)
			{
				Crashlytics.logException(e);
			}


		}
		else{
			callback.onResult(buildStatusBundle(-100L));
		}
	}
}
