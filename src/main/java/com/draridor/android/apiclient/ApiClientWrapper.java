/*
 * Moves each API call off the caller's thread and delivers its result as an event on an Otto bus.
 * A public method captures its arguments in a Runnable and posts it to a private background
 * looper. The client callback then posts a second Runnable to the main looper, which wraps the
 * error collection and response in a typed event and publishes it. The background thread lives
 * from construction until stop quits its looper, so requests are carried out only between those
 * two points.
 */
package com.draridor.android.apiclient;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.draridor.android.apiclient.event.ApiClientFacebookAuthResponseEvent;
import com.draridor.android.apiclient.event.ApiClientGetMountainCollectionResponseEvent;
import com.draridor.android.apiclient.event.ApiClientGetMountainResponseEvent;
import com.draridor.android.apiclient.event.ApiClientGetProfileResponseEvent;
import com.draridor.android.apiclient.event.ApiClientGetWeatherCollectionResponseEvent;
import com.draridor.android.apiclient.event.ApiClientLoginResponseEvent;
import com.draridor.android.apiclient.event.ApiClientLogoutResponseEvent;
import com.draridor.android.apiclient.event.ApiClientPushRegisterResponseEvent;
import com.draridor.android.apiclient.event.ApiClientPushUnregisterResponseEvent;
import com.draridor.android.apiclient.event.ApiClientRegisterResponseEvent;
import com.draridor.android.apiclient.event.ApiClientTrackDeleteResponseEvent;
import com.draridor.android.util.BaseStartStop;
import com.draridor.apiclient.ApiClientFactory;
import com.draridor.apiclient.IApiClient;
import com.draridor.apiclient.IApiClientCallback;
import com.draridor.model.ErrorCollection;
import com.draridor.model.SyncChangeRecord;
import com.draridor.model.request.TrackSyncRequest;
import com.draridor.model.response.FacebookAuthResponse;
import com.draridor.model.response.LoginResponse;
import com.draridor.model.response.LogoutResponse;
import com.draridor.model.response.MountainCollectionResponse;
import com.draridor.model.response.MountainResponse;
import com.draridor.model.response.ProfileResponse;
import com.draridor.model.response.PushRegisterResponse;
import com.draridor.model.response.PushUnregisterResponse;
import com.draridor.model.response.RegisterResponse;
import com.draridor.model.response.TrackSubmitResponse;
import com.draridor.model.response.TrackSyncResponse;
import com.draridor.model.response.WeatherCollectionResponse;
import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.List;

/**
 * Both loopers are fixed at construction. Every request runs on backLooper and every bus post on
 * mainLooper, so requests are started in the order they were made.
 */
public final class ApiClientWrapper extends BaseStartStop {
	private Bus bus;
	private final IApiClient client;
	/**
	 * Looper whose thread publishes every result event.
	 */
	private final Looper mainLooper;
	/**
	 * Looper of the wrapper's own HandlerThread. Quitting it in stop ends that thread and drops
	 * any requests still queued.
	 */
	private final Looper backLooper;
	
	/**
	 * BASE_URL and API_KEY go to the factory to build the client; BASE_URL is also logged at info
	 * level.
	 */
	public ApiClientWrapper(Bus bus,
			String BASE_URL, String API_KEY,
            Looper mainLooper) {
		this.bus = bus;
		this.mainLooper = mainLooper;
		
		Log.i("DrariDor", "ApiClientWrapper instance created BASE_URL:" + BASE_URL);
		
		// One client instance serves every request, and all of its calls run on the single
		// background thread.
		client = ApiClientFactory.newInstance(BASE_URL, API_KEY);

		// The thread is started here rather than in start, and nothing restarts it, so a stopped
		// instance cannot carry out further requests.
		final HandlerThread backgroundThread = new HandlerThread("BackLooper", 5);
		backgroundThread.start();
		// getLooper blocks until the new thread has prepared its looper, so backLooper is set
		// before the constructor returns.
		backLooper = backgroundThread.getLooper();
	}
	
	@Override
	public void start() {
		// Registration here is paired with the unregister in stop, which runs before the
		// background looper is quit.
		bus.register(this);
		super.start();
	}
	
	@Override
	public void stop() {
		bus.unregister(this);
		// Requests still queued are discarded, and later posts to this looper are not delivered.
		backLooper.quit();
		
		super.stop();
	}
	
	/**
	 * Each request method makes the same two hops. The Runnable runs the client call on the
	 * background thread, and the callback hands its result to the main looper before posting.
	 * Subscribers therefore see the event on that thread, not on whichever thread the client calls
	 * back on.
	 */
	public void getMountainCollection() {
		Log.d("DrariDor", "calling apiClient getMountainCollection");
		final Runnable methodCall = new Runnable() {
			@Override
			public void run() {
				client.getMountainCollection(
						new IApiClientCallback<MountainCollectionResponse>() {
					@Override
					public void onResult(int statusCode, final ErrorCollection err, final MountainCollectionResponse mtnCollection) {
						// The status code is dropped here and in the other request methods;
						// subscribers get only err and the response object.
						runOnMainThread(new Runnable() {
							@Override
							public void run() {
								Log.d("DrariDor", "   apiClient returned");
								// Runs on mainLooper's thread, so subscribers on this bus receive
								// the event there.
								bus.post(new ApiClientGetMountainCollectionResponseEvent(err, mtnCollection));								
							}
						});
					}
				});
			}
		};
		// Returns at once; the response arrives later only as an event, never as a return value.
		runOnBackThread(methodCall);
	}
	
	public void getMountain(final String id, final String lastUpdate) {
		Log.d("DrariDor", "calling apiClient getMountain id:" + id);
		final Runnable methodCall = new Runnable() {
			@Override
			public void run() {
				client.getMountain(id, lastUpdate,
						new IApiClientCallback<MountainResponse>() {
					@Override
					public void onResult(int statusCode, final ErrorCollection err, final MountainResponse mtn) {
						runOnMainThread(new Runnable() {
							@Override
							public void run() {
								Log.d("DrariDor", "   apiClient returned:" + mtn);
								bus.post(new ApiClientGetMountainResponseEvent(err, mtn));								
							}
						});
					}
				});
			}
		};
		runOnBackThread(methodCall);
	}

	/**
	 * Same two-hop pattern as getMountainCollection, keyed by id, and the result is published as a
	 * weather-collection event.
	 */
	public void getWeatherCollection(final String id) {
		Log.d("DrariDor", "calling apiClient getWeatherCollection id:" + id);
		final Runnable methodCall = new Runnable() {
			@Override
			public void run() {
				client.getWeatherCollection(
						id,
						new IApiClientCallback<WeatherCollectionResponse>() {
					@Override
					public void onResult(int statusCode, final ErrorCollection err, final WeatherCollectionResponse r) {
						runOnMainThread(new Runnable() {
							@Override
							public void run() {
								Log.d("DrariDor", "   apiClient returned");
								bus.post(new ApiClientGetWeatherCollectionResponseEvent(err, r));								
							}
						});
					}
				});
			}
		};
		runOnBackThread(methodCall);
	}
	
	/**
	 * The email appears in the debug log; the password is only captured for the background call.
	 */
	public void login(final String email, final String password) {
		Log.d("DrariDor", "calling apiClient login:" + email);
		final Runnable methodCall = new Runnable() {
			@Override
			public void run() {
				client.login(email, password,
						new IApiClientCallback<LoginResponse>() {
					@Override
					public void onResult(int statusCode, final ErrorCollection err, final LoginResponse result) {
						runOnMainThread(new Runnable() {
							@Override
							public void run() {
								Log.d("DrariDor", "   apiClient returned:" + result);
								bus.post(new ApiClientLoginResponseEvent(err, result));								
							}
						});
					}
				});
			}
		};
		runOnBackThread(methodCall);		
	}

	/**
	 * Each authenticated call takes its token from the caller; the wrapper keeps none of its own.
	 */
	public void logout(final String token) {
		Log.d("DrariDor", "calling apiClient logout");
		final Runnable methodCall = new Runnable() {
			@Override
			public void run() {
				client.logout(token,
						new IApiClientCallback<LogoutResponse>() {
					@Override
					public void onResult(int statusCode, final ErrorCollection err, final LogoutResponse result) {
						runOnMainThread(new Runnable() {
							@Override
							public void run() {
								Log.d("DrariDor", "   apiClient returned:" + result);
								bus.post(new ApiClientLogoutResponseEvent(err, result));								
							}
						});
					}
				});
			}
		};
		runOnBackThread(methodCall);		
	}
	
	public void register(final String firstName, final String lastName, final String username,
			final String password, final String email,
			final double latitude, final double longitude) {
		Log.d("DrariDor", "calling apiClient register");
		final Runnable methodCall = new Runnable() {
			@Override
			public void run() {
				client.register(
					firstName, lastName, username, password, email, latitude, longitude,
					new IApiClientCallback<RegisterResponse>() {
					@Override
					public void onResult(int statusCode, final ErrorCollection err, final RegisterResponse result) {
						runOnMainThread(new Runnable() {
							@Override
							public void run() {
								Log.d("DrariDor", "   apiClient returned:" + result);
								bus.post(new ApiClientRegisterResponseEvent(err, result));								
							}
						});
					}
				});
			}
		};
		runOnBackThread(methodCall);		
	}

	/**
	 * Facebook credentials and coordinates are forwarded as given, and the result is published as
	 * a Facebook-auth event on the main looper.
	 */
	public void facebookAuth(final String fbUserId, final String accessToken, final String expiresDate,
			final double latitude, final double longitude) {
		Log.d("DrariDor", "calling apiClient facebook auth");
		final Runnable methodCall = new Runnable() {
			@Override
			public void run() {
				client.facebookAuth(
					fbUserId, accessToken, expiresDate, latitude, longitude,
					new IApiClientCallback<FacebookAuthResponse>() {
					@Override
					public void onResult(int statusCode, final ErrorCollection err, final FacebookAuthResponse result) {
						runOnMainThread(new Runnable() {
							@Override
							public void run() {
								Log.d("DrariDor", "   apiClient returned:" + result);
								bus.post(new ApiClientFacebookAuthResponseEvent(err, result));								
							}
						});
					}
				});
			}
		};
		runOnBackThread(methodCall);		
	}

	public void getProfile(final String token) {
		Log.d("DrariDor", "calling apiClient getProfile");
		final Runnable methodCall = new Runnable() {
			@Override
			public void run() {
				client.getProfile(
					token,
					new IApiClientCallback<ProfileResponse>() {
					@Override
					public void onResult(int statusCode, final ErrorCollection err, final ProfileResponse result) {
						runOnMainThread(new Runnable() {
							@Override
							public void run() {
								Log.d("DrariDor", "   apiClient returned:" + result);
								bus.post(new ApiClientGetProfileResponseEvent(err, result));								
							}
						});
					}
				});
			}
		};
		runOnBackThread(methodCall);		
	}

	/**
	 * The push key, token and coordinates go to the client unchanged, and completion is reported
	 * as a push-register event.
	 */
	public void registerForPush(final String pushKey, final String token,
			final double latitude, final double longitude) {
		Log.d("DrariDor", "calling apiClient register push");
		final Runnable methodCall = new Runnable() {
			@Override
			public void run() {
				client.registerForPush(
					pushKey, token, latitude, longitude,
					new IApiClientCallback<PushRegisterResponse>() {
					@Override
					public void onResult(int statusCode, final ErrorCollection err, final PushRegisterResponse result) {
						runOnMainThread(new Runnable() {
							@Override
							public void run() {
								Log.d("DrariDor", "   apiClient returned:" + result);
								bus.post(new ApiClientPushRegisterResponseEvent(err, result));								
							}
						});
					}
				});
			}
		};
		runOnBackThread(methodCall);		
	}

	/**
	 * Mirrors registerForPush without coordinates and publishes a push-unregister event.
	 */
	public void unregisterForPush(final String pushKey, final String token) {
		Log.d("DrariDor", "calling apiClient unregister push");
		final Runnable methodCall = new Runnable() {
			@Override
			public void run() {
				client.unregisterForPush(
					pushKey, token,
					new IApiClientCallback<PushUnregisterResponse>() {
					@Override
					public void onResult(int statusCode, final ErrorCollection err, final PushUnregisterResponse result) {
						runOnMainThread(new Runnable() {
							@Override
							public void run() {
								Log.d("DrariDor", "   apiClient returned:" + result);
								bus.post(new ApiClientPushUnregisterResponseEvent(err, result));								
							}
						});
					}
				});
			}
		};
		runOnBackThread(methodCall);		
	}

	/**
	 * Unlike the other requests, the caller's callback goes straight to the client. No bus event
	 * is posted, and the callback runs on whatever thread the client invokes it from, not
	 * necessarily the main thread.
	 */
	public void submitTrack(final String mtnId, final String deviceTrackId,
			final String token,
			final String filePath, 
			final IApiClientCallback<TrackSubmitResponse> callback) {
		Log.d("DrariDor", "calling apiClient submitTrack");
		final Runnable methodCall = new Runnable() {
			@Override
			public void run() {
				client.submitTrack(mtnId, deviceTrackId, token, filePath, callback);		
			}
		};
		runOnBackThread(methodCall);		
		
	}

	public void deleteTrack(final String token, final String trackId) {
		Log.d("DrariDor", "calling apiClient syncTracks for deleteTrack, systemId:" + trackId);
		// The delete is sent as a sync request holding one change record that marks trackId as
		// deleted. It is built on the caller's thread before the background hop.
		List<SyncChangeRecord> changes = new ArrayList<SyncChangeRecord>(1);
		changes.add(new SyncChangeRecord(trackId, null, "deleted"));
		final TrackSyncRequest req = new TrackSyncRequest(changes);
		
		final Runnable methodCall = new Runnable() {
			@Override
			public void run() {
				// The first argument is passed as null, and the response is published as a
				// track-delete event rather than a sync event.
				client.syncTracks(null, req, token,
						new IApiClientCallback<TrackSyncResponse>() {
					@Override
					public void onResult(int statusCode, final ErrorCollection err, final TrackSyncResponse result) {
						runOnMainThread(new Runnable() {
							@Override
							public void run() {
								Log.d("DrariDor", "   apiClient returned:" + result);
								bus.post(new ApiClientTrackDeleteResponseEvent(err, result));								
							}
						});
					}
				});
			}
		};
		runOnBackThread(methodCall);		
	}

	
	/**
	 * A new Handler for each call still feeds the same looper queue, so requests run one at a time
	 * in posting order. The synchronized modifier makes callers on different threads post one at a
	 * time.
	 */
	private synchronized void runOnBackThread(Runnable r) {
		new Handler(backLooper).post(r);
	}
	
	/**
	 * Called from the client's callback thread; posting to mainLooper moves the bus post onto that
	 * looper's thread.
	 */
	private synchronized void runOnMainThread(Runnable r) {
		new Handler(mainLooper).post(r);
	}

	/**
	 * Requires a non-null err. A null or empty error list yields "Unknown error". Otherwise each
	 * message is followed by a newline, so messages "A" and "B" give "A\nB\n", ending in a
	 * newline.
	 */
	public static String getErrorMessage(ErrorCollection err) {
		final StringBuilder sb = new StringBuilder();
		if (err.getErrors() == null || err.getErrors().isEmpty()) {
			sb.append("Unknown error");			
		} else {
			for (com.draridor.model.Error e : err.getErrors()) {
				sb.append(e.getMessage() + "\n");
			}
		}
		return sb.toString();
	}	
}
