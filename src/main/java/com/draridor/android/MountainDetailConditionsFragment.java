/*
 * Displays one mountain's snow depths, surface conditions, open runs and lifts, and a three-day
 * weather forecast inside a tab of MountainDetailTabActivity. onCreateView binds every view and
 * hides the three weather views. updateViews, an override of the base fragment, fills the snow,
 * run and lift views from the mountain held in mtn. Weather arrives through setWeatherDataList,
 * either from the parent activity in onActivityCreated or from a later caller. That method copies
 * the days into the list created in onCreate and redraws the forecast by matching each day's
 * yyyy-MM-dd string against today, tomorrow and the day after.
 */
package com.draridor.android;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.draridor.android.component.HighLowView;
import com.draridor.android.component.WeatherView;
import com.draridor.android.component.graph.DonutGraphView;
import com.draridor.android.component.graph.SingleLineGraphView;
import com.draridor.android.util.LocalizedUnitsUtil;
import com.draridor.model.Mountain;
import com.draridor.model.WeatherDay;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * This fragment is shown as a tab in the MountainDetailTabActivity. It handles
 * displaying weather and conditions information for a mountain.
 * 
 * @see MountainDetailTabActivity
 */
public class MountainDetailConditionsFragment extends BaseMountainDetailFragment {
	/**
	 * Locale.US keeps the digits and separators fixed whatever the device locale. The strings it
	 * builds are compared for exact equality with WeatherDay.getDay(), so both must use this same
	 * pattern.
	 */
	private static final SimpleDateFormat YYYYMMDD = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	
	private SingleLineGraphView snowConditionsGraph;
	private TextView title;
	private TextView subtitle;
	private TextView snow24;
	private TextView snow48;
	private TextView snowBase;
	
	private DonutGraphView liftsGraph;
	private HighLowView liftsHighLow;
	
	private DonutGraphView trailsGraph;
	private HighLowView trailsHighLow;
	
	private WeatherView weatherDayCurrent;
	private WeatherView weatherDayNext;
	private WeatherView weatherDayNextPlusOne;
	
	/**
	 * Owned by this fragment and only ever refilled in place; it stays null until onCreate runs.
	 */
	private List<WeatherDay> weatherDataList;

	/**
	 * Factory method to create a new instance of this Fragment using the provided
	 * parameters.
	 *
	 * @return A new instance of fragment MountainDetailConditionsFragment.
	 */
	public static MountainDetailConditionsFragment newInstance(final Mountain mtn) {
		// The mountain is written straight into the inherited mtn field rather than into an
		// arguments Bundle.
		final MountainDetailConditionsFragment frag = new MountainDetailConditionsFragment();
		frag.mtn = mtn;
		
		return frag;
	}

	/**
	 * Default constructor required by the Android Framework.
	 */
    public MountainDetailConditionsFragment() {
    	// no-op
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// Created here, so a setWeatherDataList call that arrives before onCreate finds a null
    	// list and does nothing.
    	weatherDataList = new ArrayList<WeatherDay>();
    }

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_mountain_detail_conditions, container,
				false);
		
		// snow conditions stuff
		snowConditionsGraph = (SingleLineGraphView) rootView.findViewById(R.id.mountain_detail_snow_conditions_graph);
		title = (TextView) rootView.findViewById(R.id.mountain_detail_snow_conditions_title);
		subtitle = (TextView) rootView.findViewById(R.id.mountain_detail_snow_conditions_subtitle);
		snow24 = (TextView) rootView.findViewById(R.id.mountain_detail_snow_conditions_new_snow_24);
		snow48 = (TextView) rootView.findViewById(R.id.mountain_detail_snow_conditions_new_snow_48);
		snowBase = (TextView) rootView.findViewById(R.id.mountain_detail_snow_conditions_snow_base);
		
		// trails stuff
		trailsGraph = (DonutGraphView) rootView.findViewById(R.id.mountain_detail_trails_graph);
		trailsHighLow = (HighLowView) rootView.findViewById(R.id.mountain_detail_trails_high_low);
		
		// lifts stuff
		liftsGraph = (DonutGraphView) rootView.findViewById(R.id.mountain_detail_lifts_graph);
		liftsHighLow = (HighLowView) rootView.findViewById(R.id.mountain_detail_lifts_high_low);
		
		// Each lookup returns null if the layout lacks that id; populateWeatherView checks for a
		// null view before touching it.
		weatherDayCurrent = (WeatherView) rootView.findViewById(R.id.mountain_detail_weather_day_current);
		weatherDayNext = (WeatherView) rootView.findViewById(R.id.mountain_detail_weather_day_next);
		weatherDayNextPlusOne = (WeatherView) rootView.findViewById(R.id.mountain_detail_weather_day_next_plus_one);
		
		// initially hide the weather views until we have some info to show
		weatherDayCurrent.setVisibility(View.INVISIBLE);
		weatherDayNext.setVisibility(View.INVISIBLE);
		weatherDayNextPlusOne.setVisibility(View.INVISIBLE);
		
		return rootView;
	}
    
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
    	// The cast fails if the fragment is hosted by a different activity. Any exception from the
    	// cast or from copying the list is swallowed, and the weather views then stay invisible
    	// until setWeatherDataList is called again.
    	try {
    		// see if the parent activity already has weather data
	        final MountainDetailTabActivity activity = (MountainDetailTabActivity) getActivity();
	        final List<WeatherDay> actWeatherDataList = activity.getWeatherDataList();
	        setWeatherDataList(actWeatherDataList);
    	}
    	catch (Exception ignore) {	
    	}
    }
    
    /**
     * Clears before adding, so repeated calls replace the forecast instead of piling up duplicate
     * days. The caller's list is copied, so later changes to it are not shown. A null wdl makes
     * addAll throw.
     */
    public void setWeatherDataList(final List<WeatherDay> wdl) {
    	if (weatherDataList != null) {
    		weatherDataList.clear();
    		weatherDataList.addAll(wdl);
    		
    		updateWeatherViews();
    	}
    }

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		inflater.inflate(R.menu.fragment_mountain_detail_conditions, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void updateViews() {
		// With no mountain the views keep whatever they showed before.
		if (mtn != null) {
			// The localized values are used only for the text views. The graph below is fed the
			// raw getters.
			final int localizedSnow48 = LocalizedUnitsUtil.localizedLength(mtn.getSnow_48(), app.isMetric());
			final int localizedSnow24 = LocalizedUnitsUtil.localizedLength(mtn.getSnow_24(), app.isMetric());
			final int localizedSnowLower = LocalizedUnitsUtil.localizedLength(mtn.getSnow_base_lower(), app.isMetric());
			final int localizedSnowUpper = LocalizedUnitsUtil.localizedLength(mtn.getSnow_base_upper(), app.isMetric());
			
			// Picks the graph's maximum from the raw totals. For example, a base of 150, 20 over
			// 48 hours and 10 over 24 hours gives 180, so the scale is 200. A total of 250 uses
			// 300, and 350 uses 350 itself so the bar fills the graph.
			final int snowTotal = mtn.getSnow_base_upper() + mtn.getSnow_48() + mtn.getSnow_24();
			
			// check for high snow amounts to show a different max on graph
			if (snowTotal <= 200) {
				snowConditionsGraph.setValues(mtn.getSnow_base_upper(), mtn.getSnow_48(), mtn.getSnow_24(), 200d, SingleLineGraphView.Orientation.VERTICAL);
			}
			else if (snowTotal <= 300) {
				snowConditionsGraph.setValues(mtn.getSnow_base_upper(), mtn.getSnow_48(), mtn.getSnow_24(), 300d, SingleLineGraphView.Orientation.VERTICAL);
			}
			else {
				// we have bonkers amounts of snow.
				snowConditionsGraph.setValues(mtn.getSnow_base_upper(), mtn.getSnow_48(), mtn.getSnow_24(), snowTotal, SingleLineGraphView.Orientation.VERTICAL);
			}
			
			boolean open = false;
			// Only the exact status "O" counts as open. Null or any other value is treated as
			// closed.
			if (mtn.getOpen_status() != null && mtn.getOpen_status().equals("O")) {
				open = true;
			}
			
			// A null primary surface and the literals "NA" and "N/A" are all treated as having no
			// surface to show.
			String snowSurfacePrimary = mtn.getSnow_surface_primary();
			
			// set sub-header title
			if (open) {
				// if we are open ... show primary / secondary base surface conditions
				if (snowSurfacePrimary == null || snowSurfacePrimary.equals("NA") || snowSurfacePrimary.equals("N/A")) {
					title.setText(getString(R.string.title_empty));
				}
				else {
					title.setText(snowSurfacePrimary);
				}
				
				// The subtitle is cleared when this is null, so text from an earlier update goes.
				if (mtn.getSnow_surface_secondary() != null) {
					subtitle.setText(mtn.getSnow_surface_secondary());
				}
				else {
					subtitle.setText("");
				}
			}
			else {
				// if we are not open, check if project opening info is available
				if (snowSurfacePrimary != null && !snowSurfacePrimary.equals("NA") && !snowSurfacePrimary.equals("N/A")) {
					// Closed but with a surface report: the title shows the surface and the
					// subtitle shows the projected opening, or the closed label if there is none.
					// Without a surface, the title shows closed and the subtitle shows the
					// projected opening or is emptied.
					title.setText(snowSurfacePrimary);
					
					
					if (mtn.getProjecting_opening() != null) {
						subtitle.setText(getString(R.string.message_projected_opening_prefix) + " " + mtn.getProjecting_opening());
					}
					else {
						subtitle.setText(getString(R.string.title_closed));
					}
				}
				else {
					title.setText(getString(R.string.title_closed));
					
					if (mtn.getProjecting_opening() != null) {
						subtitle.setText(getString(R.string.message_projected_opening_prefix) + " " + mtn.getProjecting_opening());
					}
					else {
						subtitle.setText("");
					}
				}
			}

			// set snow 24
			snow24.setText(appendLengthModifier(String.valueOf(localizedSnow24)));
			
			// set snow 48
			snow48.setText(appendLengthModifier(String.valueOf(localizedSnow48)));
			
			// set snow base
			if (localizedSnowLower == localizedSnowUpper) {
				// only 1 value defined
				snowBase.setText(appendLengthModifier(String.valueOf(localizedSnowUpper)));
			}
			else {
				// The range always prints the smaller depth first, whichever getter holds it. For
				// example, lower 24 and upper 23 shows as 23" - 24" in imperial. Metric puts one
				// unit at the end, as in 58-61cm, while imperial marks each number.
				if (localizedSnowLower > localizedSnowUpper) {
					if (app.isMetric()) {
						snowBase.setText(appendLengthModifier(String.valueOf(localizedSnowUpper) + "-" + String.valueOf(localizedSnowLower)));
					}
					else {
						snowBase.setText(appendLengthModifier(String.valueOf(localizedSnowUpper)) + " - " + appendLengthModifier(String.valueOf(localizedSnowLower))); // "23" - 24""
					}
				}
				else {
					if (app.isMetric()) {
						snowBase.setText(appendLengthModifier(String.valueOf(localizedSnowLower) + "-" + String.valueOf(localizedSnowUpper)));
					}
					else {
						snowBase.setText(appendLengthModifier(String.valueOf(localizedSnowLower)) + " - " + appendLengthModifier(String.valueOf(localizedSnowUpper))); // "23" - 24""
					}
				}
			}
	
			// Each donut holds a single slice of open items, drawn against the total as the whole.
			// With 40 of 80 runs open, half the ring is filled.
			final DonutGraphView.DataBean openRunsBean = new DonutGraphView.DataBean(getResources().getColor(R.color.run_green), mtn.getRuns_open());

			final List<DonutGraphView.DataBean> trailBeans = new ArrayList<DonutGraphView.DataBean>(1);
			trailBeans.add(openRunsBean);
			
			trailsGraph.setValues(trailBeans, mtn.getRuns_total(), -1);
			// The total goes into the low slot and the open count into the high slot of the
			// HighLowView.
			trailsHighLow.setLow(String.valueOf(mtn.getRuns_total()));
			trailsHighLow.setHigh(String.valueOf(mtn.getRuns_open()));
			
			final DonutGraphView.DataBean openLiftsBean = new DonutGraphView.DataBean(getResources().getColor(R.color.open_lifts), mtn.getLifts_open());
			final List<DonutGraphView.DataBean> liftBeans = new ArrayList<DonutGraphView.DataBean>(1);
			liftBeans.add(openLiftsBean);
			
			liftsGraph.setValues(liftBeans, mtn.getLifts_total(), -1);
			
			liftsHighLow.setLow(String.valueOf(mtn.getLifts_total()));
			liftsHighLow.setHigh(String.valueOf(mtn.getLifts_open()));
		}
	}
	
	private void updateWeatherViews() {
		if (weatherDataList != null && !weatherDataList.isEmpty() && isAdded()) {
			// isAdded guards the getString, getResources and getActivity calls below, because
			// setWeatherDataList can run while the fragment is detached.
			final Calendar today = Calendar.getInstance();
			
			// get tomorrow
			final Calendar tomorrow = Calendar.getInstance();
			// Three separate Calendar instances are used, so shifting one day does not move the
			// others. Only the day of year is changed, so the time of day matches the current
			// time.
			tomorrow.set(Calendar.DAY_OF_YEAR, (today.get(Calendar.DAY_OF_YEAR) + 1)); // add a day
			
			// get day after tomorrow
			final Calendar tomorrowPlusOne = Calendar.getInstance();
			tomorrowPlusOne.set(Calendar.DAY_OF_YEAR, (today.get(Calendar.DAY_OF_YEAR) + 2)); // add two days
			
			String todayString = null;
			String nextString = null;
			String nextPlusOneString = null;
			String nextTitle = null;
			String nextPlusOneTitle = null;
			
			// format date strings appropriately
			try {
				todayString = YYYYMMDD.format(today.getTime());
				nextString = YYYYMMDD.format(tomorrow.getTime());
				nextPlusOneString = YYYYMMDD.format(tomorrowPlusOne.getTime());
				
				// Gives each column header a weekday name formatted for the device's locale;
				// today's column uses a fixed label instead.
				nextTitle = DateUtils.formatDateTime(getActivity(), tomorrow.getTimeInMillis(), DateUtils.FORMAT_SHOW_WEEKDAY);
				nextPlusOneTitle = DateUtils.formatDateTime(getActivity(), tomorrowPlusOne.getTimeInMillis(), DateUtils.FORMAT_SHOW_WEEKDAY);
			}
			catch (Exception ex) {
				// If formatting fails, the date strings stay null. getWeatherDayFromList then
				// returns null, and the matching views are hidden.
				Log.e("DrariDor", "Error parsing/formatting date", ex);
			}
			
			// A day is shown only if the list holds an entry for that exact date. Days missing
			// from the forecast leave their view invisible.
			final WeatherDay todayData = getWeatherDayFromList(weatherDataList, todayString);
			final WeatherDay nextData = getWeatherDayFromList(weatherDataList, nextString);
			final WeatherDay nextPlusOneData = getWeatherDayFromList(weatherDataList, nextPlusOneString);
			
			// current
			populateWeatherView(weatherDayCurrent, todayData, getString(R.string.label_today));
			
			// next
			populateWeatherView(weatherDayNext, nextData, nextTitle);
			
			// day after next
			populateWeatherView(weatherDayNextPlusOne, nextPlusOneData, nextPlusOneTitle);
		}
	}
	
	/**
	 * Metric values get the localized centimetre string, and anything else gets an inch mark. For
	 * example, 12 becomes 12" when the metric setting is off.
	 */
	private String appendLengthModifier(final String text) {
		if (app.isMetric()) {
			return (text + getString(R.string.cm));
		}
		
		// else
		return (text + "\"");
	}
	
	/**
	 * Fills one forecast column, or hides it when data is null. With a null view nothing happens.
	 * Temperatures and the all-day snow amount pass through LocalizedUnitsUtil under the same
	 * metric setting as the snow depths.
	 */
	private void populateWeatherView(final WeatherView v, final WeatherDay data, final String title) {
		if (v != null && data != null) {
			v.setVisibility(View.VISIBLE);
			v.setTitle(title);

			final int localizedHighTemp = LocalizedUnitsUtil.localizedTemperature(data.getHigh_temp(), app.isMetric());
			final int localizedLowTemp = LocalizedUnitsUtil.localizedTemperature(data.getLow_temp(), app.isMetric());
			
			// Only the high temperature carries the degree sign.
			v.setHigh(String.valueOf(localizedHighTemp) + "\u00b0");
			v.setLow(String.valueOf(localizedLowTemp));
			
			final int localizedAllDaySnow = LocalizedUnitsUtil.localizedLength(data.getSnow_allday(), app.isMetric());
			
			// use length (in/cm) as description
			v.setChance(appendLengthModifier(String.valueOf(localizedAllDaySnow)) + " expected");
			
			// Icon names that match no enum constant, including null, give null. In that case
			// setImage is skipped and the view keeps whatever image it already had.
			final WeatherIcon wi = WeatherIcon.fromName(data.getIcon());
			
			if (wi != null) {
				v.setImage(getResources().getDrawable(wi.getDrawable()));
			}
		}
		else if (v != null && data == null) {
			// hide the view
			v.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Linear scan that returns the first entry whose day string equals the given date. If the date
	 * is null or nothing matches, it returns null, which callers treat as no data for that day.
	 */
	private WeatherDay getWeatherDayFromList(final List<WeatherDay> weatherDataList, final String yyyyMMdd) {
		WeatherDay day = null;
		
		if (yyyyMMdd == null) {
			return day;
		}
		
		if (weatherDataList != null) {
			for (final WeatherDay w : weatherDataList) {
				if (w.getDay().equals(yyyyMMdd)) {
					day = w;
					break;
				}
			}
		}
		
		return day;
	}
	
	/**
	 * Maps forecast icon names to drawables. Several names share one image, for example CLOUDY,
	 * HAZY, MOSTLYCLOUDY and OVERCAST all use the cloud drawable.
	 */
	private static enum WeatherIcon {
		CHANCEFLURRIES(R.drawable.weather_flurry),
		CHANCERAIN(R.drawable.weather_rain),
		CHANCESLEET(R.drawable.weather_sleet),
		CHANCESNOW(R.drawable.weather_snow),
		CHANCETSTORMS(R.drawable.weather_thunder),
		CLEAR(R.drawable.weather_sun),
		CLOUDY(R.drawable.weather_cloud),
		FLURRIES(R.drawable.weather_flurry),
		FOG(R.drawable.weather_fog),
		HAZY(R.drawable.weather_cloud),
		MOSTLYCLOUDY(R.drawable.weather_cloud),
		MOSTLYSUNNY(R.drawable.weather_sun),
		PARTLYCLOUDY(R.drawable.weather_sun_cloud),
		PARTLYSUNNY(R.drawable.weather_sun_cloud),
		SLEET(R.drawable.weather_sleet),
		RAIN(R.drawable.weather_rain),
		SNOW(R.drawable.weather_snow),
		SUNNY(R.drawable.weather_sun),
		THUNDERSTORMS(R.drawable.weather_thunder),
		UNKNWOWN(R.drawable.weather_sun),
		OVERCAST(R.drawable.weather_cloud);
		
		private WeatherIcon(final int val) {
			this.drawable = val;
		}

		private int drawable;

		private int getDrawable() {
			return drawable;
		}
		
		/**
		 * Matches constant names ignoring case, so "partlycloudy" and "PartlyCloudy" both resolve
		 * to PARTLYCLOUDY. A null name never matches, because equalsIgnoreCase returns false for
		 * null.
		 */
		public static WeatherIcon fromName(final String s) {
			for (final WeatherIcon wi : WeatherIcon.values()) {
				if (wi.name().equalsIgnoreCase(s)) {
					return wi;
				}
			}
			
			return null;
		}
	};
}
