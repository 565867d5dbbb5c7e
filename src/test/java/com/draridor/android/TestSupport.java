package com.draridor.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.draridor.apiclient.ApiClientFactory;
import com.draridor.model.response.RegisterResponse;
import com.draridor.stubs.apiserver.ApiServer;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/**
 * What the app's tests share: the app as Robolectric started it, the replacement API server
 * in-process, a signed-in user, GPS fixes, and waiting for work on other threads.
 */
public final class TestSupport {

	private TestSupport() {
	}

	public static DrariDorApplication app() {
		return (DrariDorApplication) RuntimeEnvironment.getApplication();
	}

	/** Starts the API server at the app's api.baseurl; call stopServer() in @After. */
	public static void startServer() {
		ApiServer.start(app().getRuntimeLoader().getApiBaseUrl(), app().getRuntimeLoader().getApiKey());
	}

	public static void stopServer() {
		ApiServer.stop();
	}

	/** The API server around each test: {@code @Rule public final TestRule server = TestSupport.server();} */
	public static TestRule server() {
		return new ExternalResource() {
			@Override
			protected void before() {
				startServer();
			}

			@Override
			protected void after() {
				stopServer();
			}
		};
	}

	/** Registers an account on the server and stores its session as the app's register screen does. */
	public static void signIn(String email) {
		final RegisterResponse[] result = new RegisterResponse[1];
		ApiClientFactory.newInstance(app().getRuntimeLoader().getApiBaseUrl(), app().getRuntimeLoader().getApiKey())
				.register("Ann", "Lee", null, "secret12", email, 40.6, -111.6, (code, err, resp) -> result[0] = resp);
		app().getAuthenticationManager().storeNativeAuthInfo(result[0].getUser(), result[0].getPermissions(), "password");
	}

	/** A GPS fix as the phone's GPS gives it: the last known fix and an update to listeners. */
	public static Location gpsFix(double lat, double lng, double altitude, long time) {
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setAltitude(altitude);
		fix.setAccuracy(5);
		fix.setTime(time);
		shadowOf(lm).simulateLocation(fix);
		return fix;
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	public static void waitUntil(BooleanSupplier condition) {
		for (int i = 0; i < 1000; i++) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("condition not reached in time");
	}
}
