/*
 * Shows a mountain's conditions and information tabs in one container and loads that mountain's
 * weather for the conditions tab. onCreate builds action-bar tabs whose listeners post
 * TabSelectedEvent on the app bus; tabSelected receives those and swaps fragments through
 * switchToFrag, which also records the current tab position. Weather comes from the saved instance
 * state, else from the app-wide LruCache when under five minutes old, else from GetWeatherDataTask
 * asking the API client. The reply is received by postWeatherData, which caches it and passes it
 * to setWeatherData. onSaveInstanceState stores the tab position and weather list so a rotation
 * restores both.
 */
package com.draridor.android;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.draridor.android.apiclient.event.ApiClientGetWeatherCollectionResponseEvent;
import com.draridor.android.event.TabSelectedEvent;
import com.draridor.android.util.NetworkUtil;
import com.draridor.android.util.WeatherCacheBean;
import com.draridor.model.Mountain;
import com.draridor.model.WeatherDay;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MountainDetailTabActivity extends BaseFragmentActivity {

	/**
	 * 300000 ms is five minutes, compared against SystemClock.elapsedRealtime timestamps.
	 */
	private static final long WEATHER_CACHE_MILLIS = 300000L;

	private static final String WEATHER_DATA_KEY = "weather_data_key";

	private static final int TAB_POSITION_COND = 0;
	private static final int TAB_POSITION_INFO = 1;
	private static final String SELECTED_TAB_POSITION_KEY = "sel_tab_pos_key";

	/**
	 * Kept in step with the action bar by switchToFrag and written to saved state for rotation.
	 */
	private int currentTabPosition;

	private Mountain mtn;

	/**
	 * Both fragments are created anew on each onCreate.
	 */
	private Fragment condFrag;
	private Fragment infoFrag;

	private List<WeatherDay> weatherDataList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_mountain_detail);
		condFrag = new MountainDetailConditionsFragment();
		infoFrag = new MountainDetailInfoFragment();

		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);

		//enables home button, causes overflow menu button to be separate from icon
		actionBar.setDisplayHomeAsUpEnabled(true);

		ActionBar.Tab conditionsTab = actionBar.newTab()
				.setText(getString(R.string.tab_title_conditions))
				.setTabListener(new ActionBar.TabListener() {
					@Override
					public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
						// The listener ignores the supplied transaction and only posts an event;
						// the swap happens in tabSelected.
						app.getBus().post(new TabSelectedEvent<MountainDetailConditionsFragment>(MountainDetailConditionsFragment.class));
					}
					@Override public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {/*no-op*/}
					@Override public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {/*no-op*/}
				});
		actionBar.addTab(conditionsTab);

		ActionBar.Tab infoTab = actionBar.newTab()
				.setText(getString(R.string.tab_title_information))
				.setTabListener(new ActionBar.TabListener() {
					@Override
					public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
						app.getBus().post(new TabSelectedEvent<MountainDetailInfoFragment>(MountainDetailInfoFragment.class));
					}
					@Override public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {/*no-op*/}
					@Override public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {/*no-op*/}
				});
		actionBar.addTab(infoTab);

		//on rotation, keeps the tab that was originally selected, otherwise don't follow
		//current selection, always go back to default first tab
		currentTabPosition = TAB_POSITION_COND;

		if (savedInstanceState != null) {
			// Falls back to the conditions tab if the key is absent.
			currentTabPosition = savedInstanceState.getInt(SELECTED_TAB_POSITION_KEY, TAB_POSITION_COND);
		}

		switch (currentTabPosition) {
		case TAB_POSITION_COND:
			switchToFrag(condFrag);
			break;
		case TAB_POSITION_INFO:
			switchToFrag(infoFrag);
			break;
		}

		weatherDataList = new ArrayList<WeatherDay>();

		//TODO maybe some custom object to hold list and timestamp? or uses cache manager
		if (savedInstanceState != null) {

			// Unchecked cast; onSaveInstanceState stores this entry as an ArrayList.
			List<WeatherDay> instanceWeatherDataList = (ArrayList<WeatherDay>)savedInstanceState.get(WEATHER_DATA_KEY);

			if (instanceWeatherDataList != null) {
				weatherDataList.clear();
				weatherDataList.addAll(instanceWeatherDataList);
			}
		}

		//check intent
		mtn = (Mountain) getIntent().getSerializableExtra("mtn_key");

		// Without a mountain in the intent, the title keeps its default and no weather is loaded.
		if (mtn != null) {

			actionBar.setTitle(mtn.getName());

			//if weather data isn't present in activity,
			//check memory cache, and
			//finally get from network

			if (weatherDataList.isEmpty()) {

				LruCache<String,WeatherCacheBean> memCache = app.getWeatherMemCache();

				// The cache is shared app-wide and also written in postWeatherData, so both sides
				// lock on it.
				synchronized (memCache) {

					WeatherCacheBean wcb = memCache.get(mtn.getId());

					if (wcb == null) {

						//can't find it, so go get it
						new GetWeatherDataTask().execute(mtn.getId());

					} else {
						//need to make sure it isn't too old
						long timestamp = wcb.getTimestamp();
						// A zero timestamp counts as stale. Example: stored at elapsed 1,000,000
						// ms, the entry is used until elapsed time reaches 1,300,000.
						if (timestamp > 0 &&
								timestamp + WEATHER_CACHE_MILLIS > SystemClock.elapsedRealtime()) {

							//age is ok
							setWeatherData(wcb.getData());

						} else {

							//too old, clean up
							memCache.remove(mtn.getId());

							//get a fresh copy
							new GetWeatherDataTask().execute(mtn.getId());
						}
					}
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		if (weatherDataList != null) {
			// The cast holds because onCreate always assigns an ArrayList.
			outState.putSerializable(WEATHER_DATA_KEY, (ArrayList<WeatherDay>) weatherDataList);
		}

		//needed for device rotation
		outState.putInt(SELECTED_TAB_POSITION_KEY, currentTabPosition);		

		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.activity_mountain_detail, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// app icon in action bar clicked; go home
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public List<WeatherDay> getWeatherDataList() {
		// Read-only view over the live list, so it reflects later setWeatherData calls.
		return Collections.unmodifiableList(weatherDataList);
	}

	@Override
	protected String getViewName() {
		return "Detail";
	}

	private class GetWeatherDataTask extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(String... args) {
			// Only the first id is used; with no app or no connection the task ends without a
			// request and the weather list stays empty.
			String id = args[0];
			if (id != null) {
				Log.d("DrariDor", "MountainDetailActivity getting weather data...");
				if (app == null || !NetworkUtil.connectionPresent(app.getConnectivityManager())) {
					return null;
				}
				// The result is not returned here; it comes back as a bus event handled by
				// postWeatherData, which is why onPostExecute is empty.
				app.getApiClient().getWeatherCollection(id);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
		}
	}

	@Subscribe
	public void tabSelected(TabSelectedEvent<?> e) {		
		if (e.getFragmentClass().equals(MountainDetailConditionsFragment.class)) {
			switchToFrag(condFrag);
		} else if (e.getFragmentClass().equals(MountainDetailInfoFragment.class)) {
			switchToFrag(infoFrag);
		}		
	}

	@Subscribe
	public void postWeatherData(ApiClientGetWeatherCollectionResponseEvent e) {

		// A null result or null weather is ignored, leaving any existing data shown.
		if (e.getResult() != null &&
				e.getResult().getWeather() != null) {

			//add to memory cache
			if (mtn != null) {

				// Timestamped with elapsedRealtime to match the freshness check in onCreate.
				WeatherCacheBean wcb =
						new WeatherCacheBean(
								mtn.getId(),
								e.getResult().getWeather(),
								SystemClock.elapsedRealtime());

				LruCache<String, WeatherCacheBean> memCache = app.getWeatherMemCache();
				synchronized(memCache) {
					memCache.put(mtn.getId(),wcb);
				}
			}

			setWeatherData(e.getResult().getWeather());

		}
	}

	private void setWeatherData(List<WeatherDay> data) {
		// Refilled in place, so the unmodifiable view and the list handed to the conditions
		// fragment remain the same instance; the cast relies on condFrag being created as a
		// conditions fragment.
		weatherDataList.clear();
		weatherDataList.addAll(data);
		((MountainDetailConditionsFragment) condFrag).setWeatherDataList(weatherDataList);		
	}

	private void switchToFrag(Fragment frag) {
		// Skips the transaction when the fragment is already visible, so selecting the current tab
		// does nothing.
		if (!frag.isVisible()) {
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.mountain_detail_fragment_container, frag);
			fragmentTransaction.commit();
			if (frag instanceof MountainDetailConditionsFragment) {
				currentTabPosition = TAB_POSITION_COND;
			} else if (frag instanceof MountainDetailInfoFragment) {
				currentTabPosition = TAB_POSITION_INFO;
			}
			actionBar.setSelectedNavigationItem(currentTabPosition);
		}
	}
}
