/*
 * Drives the app's API client against ApiServer, which setUp starts at the runtime loader's base
 * URL and key and tearDown stops after each test. Calls through the application's ApiClientWrapper
 * answer by posting response events on the app's bus. The Events subscriber copies those events
 * into the shared events list, and await pulls them out while running the main looper. Calls on a
 * bare IApiClient from client() answer through a callback. The tests read that callback's value
 * straight after the call, so they rely on it having run before the call returns. The register,
 * submitTrack and profile helpers chain these calls to set up a signed-in user who has uploaded
 * tracks.
 */
package com.draridor.android.apiclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.draridor.android.DrariDorApplication;
import com.draridor.android.apiclient.event.ApiClientFacebookAuthResponseEvent;
import com.draridor.android.apiclient.event.ApiClientGetProfileResponseEvent;
import com.draridor.android.apiclient.event.ApiClientGetWeatherCollectionResponseEvent;
import com.draridor.android.apiclient.event.ApiClientLoginResponseEvent;
import com.draridor.android.apiclient.event.ApiClientPushRegisterResponseEvent;
import com.draridor.android.apiclient.event.ApiClientPushUnregisterResponseEvent;
import com.draridor.android.apiclient.event.ApiClientRegisterResponseEvent;
import com.draridor.android.apiclient.event.ApiClientResponseEvent;
import com.draridor.android.apiclient.event.ApiClientTrackDeleteResponseEvent;
import com.draridor.apiclient.ApiClientFactory;
import com.draridor.apiclient.IApiClient;
import com.draridor.model.ErrorCollection;
import com.draridor.model.Mountain;
import com.draridor.model.Permissions;
import com.draridor.model.Profile;
import com.draridor.model.SyncChangeRecord;
import com.draridor.model.WeatherDay;
import com.draridor.model.request.MountainFavsSyncRequest;
import com.draridor.model.response.LoginRegisterResponse;
import com.draridor.model.response.MountainCollectionResponse;
import com.draridor.model.response.MountainFavsSyncResponse;
import com.draridor.model.response.MountainSyncResponse;
import com.draridor.model.response.TrackSubmitResponse;
import com.draridor.model.response.TrackSyncResponse;
import com.draridor.stubs.apiserver.ApiServer;
import com.squareup.otto.Subscribe;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

/**
 * The app's API client (the wrapper the application builds, and ApiClient as the services use it)
 * against the replacement API server started in-process at api.baseurl.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiClientWrapperTest {

	private DrariDorApplication app;
	private ApiClientWrapper wrapper;
	/**
	 * Shared between the Events handlers, which append, and await, which removes one matching
	 * event at a time; JUnit makes a new test instance per test, so it starts empty in each test.
	 */
	private final List<Object> events = new ArrayList<Object>();

	/** Collects the wrapper's events as the app's subscribers get them. */
	public class Events {
		/**
		 * Otto picks the handler by parameter type, so every event type a test awaits needs its
		 * own method here; an event type with no method never reaches the list, and await on it
		 * ends in its AssertionError.
		 */
		@Subscribe public void on(ApiClientRegisterResponseEvent e) { events.add(e); }
		@Subscribe public void on(ApiClientLoginResponseEvent e) { events.add(e); }
		@Subscribe public void on(ApiClientFacebookAuthResponseEvent e) { events.add(e); }
		@Subscribe public void on(ApiClientGetProfileResponseEvent e) { events.add(e); }
		@Subscribe public void on(ApiClientGetWeatherCollectionResponseEvent e) { events.add(e); }
		@Subscribe public void on(ApiClientPushRegisterResponseEvent e) { events.add(e); }
		@Subscribe public void on(ApiClientPushUnregisterResponseEvent e) { events.add(e); }
		@Subscribe public void on(ApiClientTrackDeleteResponseEvent e) { events.add(e); }
	}

	@Before
	public void setUp() {
		app = (DrariDorApplication) RuntimeEnvironment.getApplication();
		// Uses the same base URL and key the application's wrapper reads, so wrapper calls reach
		// this in-process server.
		ApiServer.start(app.getRuntimeLoader().getApiBaseUrl(), app.getRuntimeLoader().getApiKey());
		wrapper = app.getApiClient();
		// Registered after the wrapper is fetched, so only events posted during the test body are
		// collected.
		app.getBus().register(new Events());
	}

	@After
	public void tearDown() {
		// Stopped after every test so the next setUp can start it again at the same base URL.
		ApiServer.stop();
	}

	/**
	 * Polls up to 1000 rounds with a 10 ms sleep, so it waits about ten seconds before failing.
	 * Each round idles the main looper first so events posted to it are delivered into the list.
	 * Only the first match is removed, which lets two awaits of one type return two events in
	 * order. Returning straight after the remove keeps the for-each from iterating over a changed
	 * list.
	 */
	private <E extends ApiClientResponseEvent<?>> E await(Class<E> type) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			ShadowLooper.idleMainLooper();
			for (Object e : events) {
				if (type.isInstance(e)) {
					events.remove(e);
					return type.cast(e);
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	/**
	 * A fresh client for each call, outside the wrapper, so its answers never reach the bus or the
	 * events list.
	 */
	private IApiClient client() {
		return ApiClientFactory.newInstance(app.getRuntimeLoader().getApiBaseUrl(), app.getRuntimeLoader().getApiKey());
	}

	private Permissions register(String email) throws InterruptedException {
		// The password "secret12" is the one loginWithTheRegisteredPassword logs in with
		// afterwards.
		wrapper.register("Ann", "Lee", null, "secret12", email, 40.6, -111.6);
		ApiClientRegisterResponseEvent e = await(ApiClientRegisterResponseEvent.class);
		// Fails the calling test at once if registration errs, rather than returning null
		// permissions.
		assertNull(e.getErr());
		return e.getResult().getPermissions();
	}

	private TrackSubmitResponse submitTrack(String token, int runs) throws Exception {
		File file = File.createTempFile("track", ".json.gz");
		try (OutputStream out = new GZIPOutputStream(new FileOutputStream(file))) {
			// A gzipped track for mountain 103 whose run count is the runs argument;
			// profileTotalsComeFromUploadedTracks checks that 7 here reappears as the profile's
			// total_runs.
			out.write(("{\"mountain_id\":103,\"start_time\":1389000000000,\"stats\":{\"counts\":{\"lifts\":2,\"runs\":"
					+ runs + "}}}").getBytes(StandardCharsets.UTF_8));
		}
		// The one-slot array carries the response out of the lambda, and the latch makes this
		// thread wait until the callback has run.
		final TrackSubmitResponse[] result = new TrackSubmitResponse[1];
		final CountDownLatch done = new CountDownLatch(1);
		wrapper.submitTrack("103", "dev1--1389000000000", token, file.getAbsolutePath(),
				(code, err, resp) -> { result[0] = resp; done.countDown(); });
		// If the callback has not run within ten seconds the test fails here instead of returning
		// null.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		return result[0];
	}

	private Profile profile(String token) throws InterruptedException {
		wrapper.getProfile(token);
		ApiClientGetProfileResponseEvent e = await(ApiClientGetProfileResponseEvent.class);
		assertNull(e.getErr());
		return e.getResult().getProfile();
	}

	@Test
	public void registerGivesUserAndToken() throws Exception {
		wrapper.register("Ann", "Lee", null, "secret12", "ann@example.com", 40.6, -111.6);
		LoginRegisterResponse r = await(ApiClientRegisterResponseEvent.class).getResult();

		assertEquals("Ann", r.getUser().getFirst_name());
		assertNotNull(r.getPermissions().getToken());
		// Throws NumberFormatException, failing the test, unless the user id is a decimal number.
		Long.parseLong(r.getPermissions().getId());
	}

	@Test
	public void loginWithTheRegisteredPassword() throws Exception {
		String userId = register("ann@example.com").getId();

		wrapper.login("ann@example.com", "secret12");
		ApiClientLoginResponseEvent e = await(ApiClientLoginResponseEvent.class);
		assertNull(e.getErr());
		assertEquals(userId, e.getResult().getPermissions().getId());
	}

	@Test
	public void wrongPasswordGivesTheServersMessage() throws Exception {
		register("ann@example.com");

		wrapper.login("ann@example.com", "wrong-one");
		ApiClientLoginResponseEvent e = await(ApiClientLoginResponseEvent.class);
		assertNull(e.getResult());
		// The expected text keeps the trailing newline that getErrorMessage gives for the server's
		// error.
		assertEquals("Invalid email or password\n", ApiClientWrapper.getErrorMessage(e.getErr()));
	}

	@Test
	public void facebookLoginCreatesTheAccountOnceThenFindsIt() throws Exception {
		// The same Facebook id is sent twice with different tokens. Because await removed the
		// first event, the second await gets the second answer.
		wrapper.facebookAuth("100200300", "fb-token", "5 Jan 2014 08:30:00 GMT", 0.0, 0.0);
		Permissions first = await(ApiClientFacebookAuthResponseEvent.class).getResult().getPermissions();
		wrapper.facebookAuth("100200300", "fb-token-2", "6 Jan 2014 08:30:00 GMT", 0.0, 0.0);
		Permissions second = await(ApiClientFacebookAuthResponseEvent.class).getResult().getPermissions();

		assertEquals(first.getId(), second.getId());
		// Same account id, but each login issues a new token.
		assertFalse(first.getToken().equals(second.getToken()));
	}

	@Test
	public void weatherForTodayAndTheNextTwoDays() throws Exception {
		wrapper.getWeatherCollection("103");
		List<WeatherDay> days = await(ApiClientGetWeatherCollectionResponseEvent.class).getResult().getWeather();

		assertEquals(3, days.size());
		// Days come back in order from today; LocalDate.now() is read in the same process the
		// server runs in.
		for (int i = 0; i < 3; i++) {
			assertEquals(LocalDate.now().plusDays(i).toString(), days.get(i).getDay());
		}
	}

	@Test
	public void mountainsByIdsLeaveOutUnknownIds() {
		final MountainCollectionResponse[] r = new MountainCollectionResponse[1];
		// Id 999 is dropped without an error, and the rest keep the requested order, so index 1 is
		// mountain 105.
		client().getMountainCollection(Arrays.asList("101", "105", "999"), (code, err, resp) -> r[0] = resp);

		List<Mountain> mtns = r[0].getMountains();
		assertEquals(2, mtns.size());
		assertEquals("Mammoth Mountain", mtns.get(1).getName());
		assertEquals(37.6308f, mtns.get(1).getLatitude(), 0.0001f);
		assertTrue(mtns.get(0).getLift_ticket_max() > mtns.get(0).getLift_ticket_min());
	}

	@Test
	public void mountainSyncGivesEverythingFirstThenNothingNew() {
		final MountainSyncResponse[] r = new MountainSyncResponse[1];
		// A null timestamp asks for a full sync, which gives all 8 of the server's mountains.
		client().syncMountains(null, (code, err, resp) -> r[0] = resp);
		assertEquals(8, r[0].getNew_mountains().size());
		String timestamp = r[0].getMeta().getTimestamp();

		// Passing back the timestamp from the previous answer gives only changes made since then,
		// which here are none.
		client().syncMountains(timestamp, (code, err, resp) -> r[0] = resp);
		assertTrue(r[0].getNew_mountains().isEmpty());
		assertTrue(r[0].getUpdated_mountains().isEmpty());
	}

	@Test
	public void favouritesSyncReturnsChangesSinceTheLastSync() throws Exception {
		String token = register("ann@example.com").getToken();
		final MountainFavsSyncResponse[] r = new MountainFavsSyncResponse[1];
		// Mountain 102 is favourited then unfavourited in one request.
		List<SyncChangeRecord> changes = Arrays.asList(new SyncChangeRecord("101", null, "favorited"),
				new SyncChangeRecord("102", null, "favorited"), new SyncChangeRecord("102", null, "unfavorited"));
		client().syncMountainFavorites(null, new MountainFavsSyncRequest(changes), token, (code, err, resp) -> r[0] = resp);

		// The answer holds 2 updates, not 3, one per mountain, and 102's entry carries its last
		// change.
		assertEquals(2, r[0].getUpdates().size());
		assertEquals("unfavorited", r[0].getUpdates().get(1).getChange());

		client().syncMountainFavorites(r[0].getMeta().getTimestamp(),
				new MountainFavsSyncRequest(new ArrayList<SyncChangeRecord>()), token, (code, err, resp) -> r[0] = resp);
		assertTrue(r[0].getUpdates().isEmpty());

		// with no changes the body still carries the last sync time
		client().syncMountainFavorites(r[0].getMeta().getTimestamp(), null, token, (code, err, resp) -> r[0] = resp);
		assertTrue(r[0].getUpdates().isEmpty());
	}

	@Test
	public void anUnknownTokenIsAuthRequired() {
		final ErrorCollection[] err = new ErrorCollection[1];
		final int[] status = new int[1];
		// "nope" is a token the server never issued.
		client().syncMountainFavorites(null, new MountainFavsSyncRequest(new ArrayList<SyncChangeRecord>()), "nope",
				(code, e, resp) -> { status[0] = code; err[0] = e; });

		// The status and the first error code are both checked, since the app tells this case
		// apart by the auth_required code.
		assertEquals(401, status[0]);
		assertEquals("auth_required", err[0].getErrors().get(0).getCode());
	}

	@Test
	public void pushRegistration() throws Exception {
		String token = register("ann@example.com").getToken();

		// Needs a token from a registered user.
		wrapper.registerForPush("gcm-reg-id", token, 40.6, -111.6);
		assertNull(await(ApiClientPushRegisterResponseEvent.class).getErr());

		// the server is told which device to forget
		wrapper.unregisterForPush("gcm-reg-id", token);
		assertNull(await(ApiClientPushUnregisterResponseEvent.class).getErr());
	}

	@Test
	public void trackSubmissionEndsInATrackId() throws Exception {
		String token = register("ann@example.com").getToken();

		TrackSubmitResponse r = submitTrack(token, 7);
		assertTrue(r.getTrackNew().getId() > 0);
		assertEquals("103", r.getTrackNew().getMountain_id());

		final TrackSyncResponse[] sync = new TrackSyncResponse[1];
		client().syncTracks(null, null, token, (code, err, resp) -> sync[0] = resp);
		assertEquals(1, sync[0].getUpdates().size());
		client().syncTracks(sync[0].getMeta().getTimestamp(), null, token, (code, err, resp) -> sync[0] = resp);
		assertTrue(sync[0].getUpdates().isEmpty());
	}

	/** A gateway that answers an HTML page where JSON is due: the callers get a response-less success. */
	@Test
	public void aPageInPlaceOfJsonComesBackAsNoResponse() throws Exception {
		// Port 0 lets the system pick a free port; base is then built from the port actually
		// bound.
		HttpServer gateway = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		final String base = "http://localhost:" + gateway.getAddress().getPort() + "/";
		gateway.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			// Only /tracks gets JSON: an upload form whose action points back at this server's
			// /upload. Every other path gets an HTML page with status 200.
			byte[] body = (path.equals("/tracks") ? "{\"action\":\"" + base + "upload\",\"form\":{\"AWSAccessKeyId\":\"a\","
					+ "\"acl\":\"private\",\"key\":\"k\",\"policy\":\"p\",\"success_action_redirect\":\"r\",\"signature\":\"s\"}}"
					: "<html>Bad gateway</html>").getBytes(StandardCharsets.UTF_8);
			// The upload answers 303 with no body, sending the client on to /uploaded, which gets
			// the HTML page.
			if (path.equals("/upload")) {
				ex.getResponseHeaders().add("Location", base + "uploaded");
				ex.sendResponseHeaders(303, -1);
			} else {
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
			}
			ex.close();
		});
		gateway.start();
		try {
			IApiClient gatewayClient = ApiClientFactory.newInstance(base, "key");
			// Slots 0 and 1 hold the Facebook call's status and error, and slots 2 and 3 hold the
			// track submission's status and response.
			final Object[] results = { null, null, null, null };
			gatewayClient.facebookAuth("fb1", "token", "expires", 40.6, -111.6, (code, err, resp) -> {
				results[0] = code;
				results[1] = err;
			});
			gatewayClient.submitTrack("103", "dev1--1", "token", "track.json.gz", (code, err, resp) -> {
				results[2] = code;
				results[3] = resp;
			});
			// HTML with status 200 is reported as success with no error, not as a failure.
			assertEquals(200, results[0]);
			assertNull(results[1]);
			assertEquals(200, results[2]);
			// The submission follows the form and redirect to the HTML page and ends with a
			// response but no track.
			assertNull(((TrackSubmitResponse) results[3]).getTrackNew());
		} finally {
			// Stopped in finally so the port is released even when an assertion fails.
			gateway.stop(0);
		}
	}

	@Test
	public void profileTotalsComeFromUploadedTracks() throws Exception {
		String token = register("ann@example.com").getToken();
		// One track for mountain 103 with 7 runs.
		submitTrack(token, 7);

		Profile p = profile(token);
		assertEquals("Lee", p.getLast_name());
		assertEquals("Alta", p.getCity());
		// Totals come back as strings: one track gives one resort, one day and its 7 runs.
		assertEquals("1", p.getTotal_resorts());
		assertEquals("1", p.getTotal_days());
		assertEquals("7", p.getTotal_runs());
	}

	@Test
	public void trackDeleteDropsItFromTheProfile() throws Exception {
		String token = register("ann@example.com").getToken();
		int trackId = submitTrack(token, 7).getTrackNew().getId();

		// The track id from the submit response is passed as a string.
		wrapper.deleteTrack(token, String.valueOf(trackId));
		assertNull(await(ApiClientTrackDeleteResponseEvent.class).getErr());
		// With the only track gone the run total drops from "7" to "0".
		assertEquals("0", profile(token).getTotal_runs());
	}
}
