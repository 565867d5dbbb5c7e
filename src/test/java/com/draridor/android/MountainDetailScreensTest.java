/*
 * Drives the mountain detail screen the way a user reaches it, against the API server run by the
 * rule. Each test sets a GPS fix and builds HomeActivity. It waits for the nearby list, taps its
 * first row, which must be mountain 103, and builds MountainDetailTabActivity from the intent that
 * home started. Started services do not run on their own here: runStartedServices drains the
 * started-service queue and runs only one chosen class. The conditions, weather, trail map and
 * favourites views fill in asynchronously, so results are waited for with TestSupport.waitUntil.
 * openAltaFromNearby stores the home activity in a field that a later test uses to switch tabs.
 */
package com.draridor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.draridor.android.component.HighLowView;
import com.draridor.android.component.WeatherView;
import com.draridor.android.component.graph.SingleLineGraphView;
import com.draridor.android.db.model.ModelUtil;
import com.draridor.android.service.MountainSyncIntentService;
import com.draridor.android.service.MountainTrailMapIntentService;
import com.draridor.apiclient.ApiClientFactory;
import com.draridor.model.Mountain;
import com.draridor.model.WeatherDay;
import com.draridor.model.response.WeatherCollectionResponse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Arrays;

/**
 * The mountain detail screen as a user reaches it: the nearby list after a GPS fix, a tap on a
 * mountain (Alta), then its conditions, information, trail map and favourite.
 */
@RunWith(RobolectricTestRunner.class)
public class MountainDetailScreensTest {

	/**
	 * Set by every call to openAltaFromNearby. The favourites test switches tabs on it after
	 * acting on the detail screen.
	 */
	private HomeActivity home;

	/**
	 * Wraps every test with the API server. weatherIsKeptFiveMinutes also stops it part way
	 * through.
	 */
	@Rule
	public final TestRule server = TestSupport.server();

	@Test
	public void nearbyTapOpensServerConditionsAndForecastFromToday() {
		// The stored row is lowered to 0" of new snow, so the screen first shows 0", and 11" can
		// come only from the server sync that is run next.
		altaRowOlderThanServer(); // the detail syncs it
		MountainDetailTabActivity act = openAltaFromNearby();
		TextView snow24 = (TextView) act.findViewById(R.id.mountain_detail_snow_conditions_new_snow_24);
		assertEquals("0\"", snow24.getText().toString());
		// Runs the queued syncs; any other started services are dropped.
		runStartedServices(MountainSyncIntentService.class);
		TestSupport.waitUntil(() -> snow24.getText().toString().equals("11\""));
		assertEquals("Powder", text(act, R.id.mountain_detail_snow_conditions_title));
		assertEquals("71\" - 104\"", text(act, R.id.mountain_detail_snow_conditions_snow_base));

		WeatherView today = (WeatherView) act.findViewById(R.id.mountain_detail_weather_day_current);
		TestSupport.waitUntil(() -> today.getVisibility() == View.VISIBLE);
		// Picks the server's forecast whose day equals today's ISO date (yyyy-MM-dd). get() fails
		// the test if the server sends no day for today.
		WeatherDay serverToday = serverWeather("103").getWeather().stream()
				.filter(d -> d.getDay().equals(LocalDate.now().toString())).findFirst().get();
		assertEquals("Today", text(today, R.id.weather_title));
		assertEquals(serverToday.getHigh_temp() + "\u00b0", text(today, R.id.high));
		View dayAfter = act.findViewById(R.id.mountain_detail_weather_day_next_plus_one);
		assertEquals(View.VISIBLE, dayAfter.getVisibility());
		// The day after next is titled with the weekday of now plus two days, formatted the way
		// the screen formats it.
		assertEquals(DateUtils.formatDateTime(act, System.currentTimeMillis() + 2 * DateUtils.DAY_IN_MILLIS,
				DateUtils.FORMAT_SHOW_WEEKDAY), text(dayAfter, R.id.weather_title));
	}

	@Test
	public void weatherIsKeptFiveMinutes() {
		MountainDetailTabActivity first = openAltaFromNearby();
		// The first opening fills the weather memory cache. With the server stopped, weather that
		// is still visible on the second opening can only come from that cache.
		TestSupport.waitUntil(() -> first.findViewById(R.id.mountain_detail_weather_day_current).getVisibility() == View.VISIBLE);
		TestSupport.stopServer();
		MountainDetailTabActivity again = Robolectric.buildActivity(MountainDetailTabActivity.class, first.getIntent()).setup().get();
		assertEquals(View.VISIBLE, again.findViewById(R.id.mountain_detail_weather_day_current).getVisibility());
		// Six minutes on, opening the screen again leaves no cached weather for 103.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
		Robolectric.buildActivity(MountainDetailTabActivity.class, first.getIntent()).setup();
		assertNull(TestSupport.app().getWeatherMemCache().get("103"));
	}

	@Test
	public void signedOutFavouriteAsksToSignInAndRefreshSyncsTheMountain() {
		MountainDetailTabActivity act = openAltaFromNearby();
		// While signed out, the favourite item starts AuthPromptActivity instead of saving, with
		// skip_finish set to true.
		ScreenTestSupport.clickMenuItem(act, R.id.menu_mtn_favorite);
		Intent prompt = shadowOf(act).getNextStartedActivity();
		assertEquals(AuthPromptActivity.class.getName(), prompt.getComponent().getClassName());
		assertTrue(prompt.getBooleanExtra("skip_finish", false));

		// No started intent names android.app.Service itself, so nothing runs and the whole queue
		// is emptied. That leaves the refresh's sync as the next started service.
		runStartedServices(Service.class); // drops the syncs the list and the detail started themselves
		ScreenTestSupport.clickMenuItem(act, R.id.menu_mtn_refresh);
		Intent sync = shadowOf(TestSupport.app()).getNextStartedService();
		assertEquals(MountainSyncIntentService.class.getName(), sync.getComponent().getClassName());
		assertEquals(Arrays.asList("103"), sync.getStringArrayListExtra("mountain_sync_mtn_list_key"));
	}

	@Test
	public void informationTabShowsHoursPriceAndOpensTrailMapInViewer() throws Exception {
		// External storage is mounted, and a viewer activity is registered for ACTION_VIEW of
		// image/png, so the view intent for the trail map file can resolve.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // as on a phone
		ComponentName viewer = new ComponentName("org.example.gallery", "org.example.gallery.ViewImage");
		ShadowPackageManager pm = shadowOf(TestSupport.app().getPackageManager());
		pm.addActivityIfNotPresent(viewer);
		IntentFilter images = new IntentFilter(Intent.ACTION_VIEW);
		images.addDataType("image/png");
		pm.addIntentFilterForActivity(viewer, images);
		altaRowOlderThanServer(); // so the wait below is for the sync
		MountainDetailTabActivity act = openAltaFromNearby();
		runStartedServices(MountainSyncIntentService.class); // the screen's sync: the trail map's address too
		TestSupport.waitUntil(() -> text(act, R.id.mountain_detail_snow_conditions_new_snow_24).equals("11\""));

		// Tab 1 holds the information views. They exist only after the tab is shown, hence the
		// wait for the hours view.
		act.getSupportActionBar().selectTab(act.getSupportActionBar().getTabAt(1));
		TestSupport.waitUntil(() -> act.findViewById(R.id.mountain_detail_info_hrs) != null);
		assertEquals("9:15AM - 4:30PM", text(act, R.id.mountain_detail_info_hrs));
		assertEquals("$89 - $109 (5% off)", text(act, R.id.mountain_detail_info_tickets_price));

		// The tap starts the trail map service, and running it leads to an ACTION_VIEW of a PNG
		// file that must be non-empty.
		act.findViewById(R.id.mountain_detail_trail_map).performClick();
		runStartedServices(MountainTrailMapIntentService.class);
		TestSupport.waitUntil(() -> shadowOf(act).peekNextStartedActivity() != null);
		Intent view = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/png", view.getType());
		assertTrue(new File(view.getData().getPath()).length() > 0);
	}

	@Test
	public void favouriteFromDetailMenuShowsInFavouritesTab() {
		// Once signed in, the favourite item saves right away rather than opening the sign-in
		// prompt.
		TestSupport.signIn("fav@example.com");
		MountainDetailTabActivity act = openAltaFromNearby();
		ScreenTestSupport.clickMenuItem(act, R.id.menu_mtn_favorite);

		// Home's tab 1 lists the favourites. The list fills asynchronously, so the test waits for
		// exactly one entry.
		home.getSupportActionBar().selectTab(home.getSupportActionBar().getTabAt(1));
		ListView favs = list(home);
		TestSupport.waitUntil(() -> favs.getAdapter() != null && favs.getAdapter().getCount() == 1);
		assertEquals("Alta Ski Area", ((Mountain) favs.getAdapter().getItem(0)).getName());
	}

	@Test
	public void mountainWhoseRowASyncDroppedIsSynced() {
		// The model is taken from the database before its row is deleted, so the intent still
		// carries the mountain. Opening the detail with no stored row must start a sync.
		Mountain alta = ModelUtil.toLeanApiModel(TestSupport.app().getDrariDorDataManager().getMountainBySystemId("103"));
		TestSupport.app().getDrariDorDataManager().deleteMountains(Arrays.asList("103")); // after the list showed it
		Robolectric.buildActivity(MountainDetailTabActivity.class,
				new Intent(TestSupport.app(), MountainDetailTabActivity.class).putExtra("mtn_key", alta)).setup();
		assertEquals(MountainSyncIntentService.class.getName(),
				shadowOf(TestSupport.app()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void conditionsViewsDrawWithDeclaredAttrs() {
		MountainDetailTabActivity act = openAltaFromNearby();
		// the layout's snow graph has remainder and border on: remainder, 24 h, 48 h, base, foot, border
		ShadowCanvas graph = drawn(act.findViewById(R.id.mountain_detail_snow_conditions_graph));
		// The six rectangles are the ones named in the comment above, in that order, so the last
		// one drawn is the border.
		assertEquals(6, graph.getRectPaintHistoryCount());
		assertEquals(color(act, R.color.graph_border), graph.getLastDrawnRect().paint.getColor());
		// trails donut: 110 open of 116, the rest, the centre
		ShadowCanvas donut = drawn(act.findViewById(R.id.mountain_detail_trails_graph));
		assertEquals(3, donut.getArcPaintHistoryCount());
		// The first arc sweeps the open share of the circle: 110 / 116 * 360 ≈ 341.38 degrees.
		assertEquals(110f / 116 * 360, donut.getDrawnArc(0).sweepAngle, 0.01);
		View trails = act.findViewById(R.id.mountain_detail_trails_high_low);
		assertEquals("110", text(trails, R.id.high));
		assertEquals(color(act, R.color.run_green), ((TextView) trails.findViewById(R.id.high)).getCurrentTextColor());

		// Each view reads its declared attributes at construction, so the texts and the icon
		// resource come straight from the attribute set.
		WeatherView day = new WeatherView(act, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.weatherDayTitle, "Mon").addAttribute(R.attr.weatherForecastHigh, "30")
				.addAttribute(R.attr.weatherForecastLow, "18").addAttribute(R.attr.weatherIcon, "@drawable/weather_snow")
				.addAttribute(R.attr.weatherSnowChance, "4 expected").build());
		assertEquals("Mon 30 18 4 expected", text(day, R.id.weather_title) + " " + text(day, R.id.high) + " "
				+ text(day, R.id.low) + " " + text(day, R.id.weather_chance));
		assertEquals(R.drawable.weather_snow, shadowOf(((ImageView) day.findViewById(R.id.weather_image)).getDrawable())
				.getCreatedFromResId());
		HighLowView lifts = new HighLowView(act, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.highLowHighText, "5").addAttribute(R.attr.highLowLowText, "6")
				.addAttribute(R.attr.highLowTextColor, "@color/open_lifts").addAttribute(R.attr.highLowTextSizeHigh, "30").build());
		TextView high = (TextView) lifts.findViewById(R.id.high);
		assertEquals("5 6", high.getText() + " " + text(lifts, R.id.low));
		assertEquals(color(act, R.color.open_lifts), high.getCurrentTextColor());
		// The high text size is read as sp, so its pixel size is 30 times the display's
		// scaledDensity.
		assertEquals(30f * act.getResources().getDisplayMetrics().scaledDensity, high.getTextSize(), 0.01);
		SingleLineGraphView bar = new SingleLineGraphView(act, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.graphDrawRemainder, "true").addAttribute(R.attr.graphRemainderColor, "#ff123456")
				.addAttribute(R.attr.graphShowBorder, "false").build());
		bar.layout(0, 0, 10, 100);
		// On a 10 by 100 vertical layout with the border off, five rectangles are drawn, and the
		// first one uses the declared remainder colour.
		bar.setValues(50, 10, 5, 100d, SingleLineGraphView.Orientation.VERTICAL);
		ShadowCanvas barCanvas = drawn(bar);
		assertEquals(5, barCanvas.getRectPaintHistoryCount());
		assertEquals(0xff123456, barCanvas.getDrawnRect(0).paint.getColor());
		bar.setPadding(10, 0, 10, 0); // the bar keeps to the 80 px inside the padding: 20% is 16 px
		bar.layout(0, 0, 100, 10);
		bar.setValues(20, 10, 5, 100d, SingleLineGraphView.Orientation.HORIZONTAL);
		ShadowCanvas padded = drawn(bar);
		// The first rectangle ends at the left padding plus 16 px, which is 10 + 16 = 26.
		// Rectangle 3 ends at 100 - 10 = 90, the right edge inside the padding.
		assertEquals(26f, padded.getDrawnRect(0).right, 0);
		assertEquals(90f, padded.getDrawnRect(3).right, 0);
	}

	/** Alta's shipped row with no new snow, older than the server's 11". */
	private static void altaRowOlderThanServer() {
		// Uses SQLite's replace() on the stored JSON text of row 103 only, turning "snow_24":11
		// into "snow_24":0.
		TestSupport.app().getDrariDorDataManager().getDb().execSQL(
				"UPDATE mountains SET json = replace(json, ?, ?) WHERE system_id = ?",
				new Object[] {"\"snow_24\":11", "\"snow_24\":0", "103"});
	}

	private static ShadowCanvas drawn(View v) {
		// Each side is at least 1 px because Bitmap.createBitmap throws for a zero width or
		// height, which a view that has not been laid out still has.
		Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888));
		v.draw(canvas);
		return shadowOf(canvas);
	}

	private static int color(Activity act, int id) {
		return act.getResources().getColor(id);
	}

	/** Home after a GPS fix at Alta, a tap on the nearby list's first row, and the detail it starts. */
	private MountainDetailTabActivity openAltaFromNearby() {
		// The fix is set before home is built, so the nearby list is ordered around it.
		TestSupport.gpsFix(40.59, -111.64, 2600, System.currentTimeMillis());
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView nearby = list(home);
		TestSupport.waitUntil(() -> nearby.getAdapter() != null && nearby.getAdapter().getCount() > 0);
		assertEquals("Alta Ski Area", ((Mountain) nearby.getAdapter().getItem(0)).getName());
		// Tapping row 0 makes home start the detail activity, and that started intent is what
		// builds the screen returned.
		nearby.performItemClick(nearby.getChildAt(0), 0, 0);
		Intent detail = shadowOf(home).getNextStartedActivity();
		assertEquals(MountainDetailTabActivity.class.getName(), detail.getComponent().getClassName());
		return Robolectric.buildActivity(MountainDetailTabActivity.class, detail).setup().get();
	}

	private static ListView list(HomeActivity home) {
		// Runs pending transactions first, so that the fragment home added can be found in the
		// container.
		home.getSupportFragmentManager().executePendingTransactions();
		return ((BaseMountainListFragment) home.getSupportFragmentManager()
				.findFragmentById(R.id.home_fragment_container)).getListView();
	}

	/** Runs the started services of one class as Android would; the others' intents are dropped. */
	private static void runStartedServices(Class<? extends Service> cls) {
		Intent i;
		// Every queued intent is consumed. Only those for the chosen class are created and
		// started, with flags 0 and start id 1.
		while ((i = shadowOf(TestSupport.app()).getNextStartedService()) != null) {
			if (i.getComponent().getClassName().equals(cls.getName())) {
				Robolectric.buildService(cls, i).create().startCommand(0, 1);
			}
		}
	}

	private static WeatherCollectionResponse serverWeather(String id) {
		// A one-element array lets the lambda store the response. It is read as soon as
		// getWeatherCollection returns, so it holds the response only if the callback ran before
		// that; otherwise it is null.
		WeatherCollectionResponse[] out = new WeatherCollectionResponse[1];
		ApiClientFactory.newInstance(TestSupport.app().getRuntimeLoader().getApiBaseUrl(),
				TestSupport.app().getRuntimeLoader().getApiKey()).getWeatherCollection(id, (code, err, r) -> out[0] = r);
		return out[0];
	}

	private static String text(android.app.Activity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
