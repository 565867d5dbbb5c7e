/*
 * Fills the information tab for one mountain: today's opening hours, a lift ticket price line, a
 * shortened website label, and tappable images for tickets, website, directions and trail map.
 * onCreateView looks up the views into fields, and updateViews later reads the inherited mtn field
 * to fill them, so updateViews depends on onCreateView having run first. Hour text comes from
 * getHoursString, which picks today's open/close pair and formats each through getFormattedDate;
 * price text comes from getLiftTicketPrice. Each click handler logs an analytics event through the
 * inherited app object before opening a URL, a geo query or the inherited trail-map loader.
 */
package com.draridor.android;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.draridor.model.Mountain;

import java.text.DecimalFormat;
import java.util.Calendar;

public class MountainDetailInfoFragment extends BaseMountainDetailFragment {

	/**
	 * Pattern with no fraction digits, so prices round to whole dollars, e.g. 49.99 formats as
	 * "50".
	 */
	private static final DecimalFormat DF = new DecimalFormat("#####");	//no decimal

	private TextView hrs, ticketPrice, webText;
	private ImageView ticketImage, webImage, dirsImage, mapPreview;
	private View ticketPriceLayout, trailMapLayout;

	/**
	 * The mountain goes straight into the inherited field and not into fragment arguments, so it
	 * exists only on this instance.
	 */
	public static MountainDetailInfoFragment newInstance(Mountain mtn) {
		MountainDetailInfoFragment frag = new MountainDetailInfoFragment();
		frag.mtn = mtn;
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.fragment_mountain_detail_info, container, false);

		hrs = (TextView) rootView.findViewById(R.id.mountain_detail_info_hrs);
		ticketPriceLayout = rootView.findViewById(R.id.mountain_detail_info_tickets_layout);
		ticketPrice = (TextView) rootView.findViewById(R.id.mountain_detail_info_tickets_price);
		ticketImage = (ImageView) rootView.findViewById(R.id.mountain_detail_info_tickets_image);
		webImage = (ImageView) rootView.findViewById(R.id.mountain_detail_info_web_image);
		webText = (TextView) rootView.findViewById(R.id.mountain_detail_info_web);
		dirsImage = (ImageView) rootView.findViewById(R.id.mountain_detail_info_dirs_image);
		mapPreview = (ImageView) rootView.findViewById(R.id.mountain_detail_trail_map);
		trailMapLayout = rootView.findViewById(R.id.mountain_detail_info_trail_map_layout);

		return rootView;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fragment_mountain_detail_info, menu);
	}
	
	/**
	 * No item ids are matched here, so every selection falls through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//handle item selection
		switch (item.getItemId()) {
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void updateViews() {

		// With no mountain set nothing is written, and the views keep their layout defaults.
		if (mtn != null) {

			hrs.setText(getHoursString());

			// The ticket section depends only on a purchase URL existing; without one it is hidden
			// even if prices are known.
			if (mtn.getLift_ticket_purchase_url() != null) {

				String ticketPriceText = getLiftTicketPrice();

				//populate savings percent
				if (mtn.getLift_ticket_savings() > 0) {
					// Example: "$50 - $80" with savings 20 becomes "$50 - $80 (20% off)".
					ticketPriceText = ticketPriceText + " (" + mtn.getLift_ticket_savings() + "% off)";
				}

				ticketPrice.setText(ticketPriceText);

				if (mtn.getLift_ticket_purchase_url() != null) {
					// Opens the purchase URL in whatever app handles ACTION_VIEW; unlike
					// directions, no ActivityNotFoundException is caught here.
					ticketImage.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							app.getGoogleAnalyticsManager().trackEvent("USER_ACTION", "LinkTickets", mtn.getLift_ticket_purchase_url());

							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(mtn.getLift_ticket_purchase_url()));
							startActivity(i);
						}
					});
				}

			} else {
				//hide lift tickets section if no ticket purchase url
				ticketPriceLayout.setVisibility(View.GONE);
			}

			// The website is checked at click time, so a null or empty website only logs an error
			// instead of starting an activity.
			webImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mtn.getWebsite() != null && !mtn.getWebsite().equals("")) {
						app.getGoogleAnalyticsManager().trackEvent("USER_ACTION", "LinkWebSite", mtn.getWebsite());

						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(mtn.getWebsite()));
						startActivity(i);
					} else {
						Log.e("DrariDor", "Error, can't visit mtn website, website is null, mtn name:" + mtn.getName());
					}
				}
			});

			// Starts empty so a null website clears the label rather than leaving old text.
			String webShortUrl = "";

			if (mtn.getWebsite() != null) {

				webShortUrl = mtn.getWebsite();

				if (webShortUrl.startsWith("http://")) {
					webShortUrl = webShortUrl.substring("http://".length(), webShortUrl.length());
				}

				if (webShortUrl.endsWith("/")) {
					webShortUrl = webShortUrl.substring(0, webShortUrl.length()-1);
				}
			}

			webText.setText(webShortUrl);

			dirsImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					app.getGoogleAnalyticsManager().trackEvent("USER_ACTION", "LinkDirections", mtn.getName());

					// A geo URI centred on 0,0 whose query "lat,lng(name)" asks the maps app for a
					// labelled pin at the mountain's coordinates.
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" +
							mtn.getLatitude() +
							"," +
							mtn.getLongitude() +
							"(" +
							mtn.getName() +
							")"));
					try {
						startActivity(i);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getActivity(), "No maps support present", Toast.LENGTH_SHORT).show();
					}
				}
			});

			// Without a full trail map URL the whole preview section is hidden and no click
			// handler is set.
			if (mtn.getTrail_map_full_url() != null) {
				mapPreview.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						app.getGoogleAnalyticsManager().trackEvent("USER_ACTION", "LinkTrailMap", mtn.getName());
						// The id, hash and URL go to the inherited loader, and the progress dialog
						// is kept in the inherited trailMapDialog field.
						loadTrailMap(mtn.getId(), mtn.getTrail_map_full_hash(), mtn.getTrail_map_full_url());

						trailMapDialog = ProgressDialog.show(getActivity(), null, 
								getString(R.string.message_loading_trail_map));						
					}
				});
			} else {
				trailMapLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Prefers the min/max range, then whichever bound is positive, then the single price.
	 * Examples: min 45, max 70 gives "$45 - $70"; min 60, max 60 gives "$60"; min 0, max 0, price
	 * 55 gives "$55"; all zero gives "NA". Returns null only when mtn is null.
	 */
	private String getLiftTicketPrice() {

		String results = null;

		if (mtn != null) {

			double min = mtn.getLift_ticket_min();
			double max = mtn.getLift_ticket_max();
			double price = mtn.getLift_ticket_price();

			if (min > 0 && max > 0 && min != max) {
				results = "$" + DF.format(min) + " - $" + DF.format(max);
			} else if (min > 0 && max > 0 && min == max) {
				results = "$" + DF.format(max);
			} else if (min > 0 && max <= 0) {
				results = "$" + DF.format(min);
			} else if (min <= 0 && max > 0) {
				results = "$" + DF.format(max);
			} else if (min <= 0 && max <= 0 && price > 0) {
				results = "$" + DF.format(price);
			} else {
				results = "NA";
			}
		}

		return results;
	}

	/**
	 * Chooses the pair for the device's current day of week, using Calendar's default time zone,
	 * and joins open and close with " - ".
	 */
	private String getHoursString() {

		String results = null;

		if (mtn != null) {

			Calendar cal = Calendar.getInstance();
			int dow = cal.get(Calendar.DAY_OF_WEEK);

			switch (dow) {
			case Calendar.SUNDAY:
				results = getFormattedDate(mtn.getHours_sunday_open()) + " - " +
				getFormattedDate(mtn.getHours_sunday_close());
				break;
			case Calendar.MONDAY:
				results = getFormattedDate(mtn.getHours_monday_open()) + " - " +
				getFormattedDate(mtn.getHours_monday_close());
				break;
			case Calendar.TUESDAY:
				results = getFormattedDate(mtn.getHours_tuesday_open()) + " - " +
				getFormattedDate(mtn.getHours_tuesday_close());
				break;
			case Calendar.WEDNESDAY:
				results = getFormattedDate(mtn.getHours_wednesday_open()) + " - " +
				getFormattedDate(mtn.getHours_wednesday_close());
				break;
			case Calendar.THURSDAY:
				results = getFormattedDate(mtn.getHours_thursday_open()) + " - " +
				getFormattedDate(mtn.getHours_thursday_close());
				break;
			case Calendar.FRIDAY:
				results = getFormattedDate(mtn.getHours_friday_open()) + " - " +
				getFormattedDate(mtn.getHours_friday_close());
				break;	
			case Calendar.SATURDAY:
				results = getFormattedDate(mtn.getHours_saturday_open()) + " - " +
				getFormattedDate(mtn.getHours_saturday_close());
				break;
			}
		}

		//an open or close time that couldn't be formatted shows as NA
		if (results != null && results.contains("null")) {
			// A null from getFormattedDate is concatenated as the literal text "null", which is
			// what the check finds; e.g. "null - 4:00PM" becomes "NA".
			results = "NA";
		}

		return results;
	}

	/**
	 * Turns a timestamp ending in HH:MM:SSZ into 12-hour text. Trace: "...T13:30:00Z" gives
	 * "13:30:00Z", then "13:30", hour 13 becomes 1 PM, so "1:30PM". The string needs at least 9
	 * characters for the first substring to succeed.
	 */
	private String getFormattedDate(String s) {

		//the time is expected in the last 9 characters, e.g. "08:00:00Z"
		if (s != null) {
			String time = s.substring(s.length() - 9, s.length());	//gets time part of string, 08:00:00
			String hoursMinutes = time.substring(0, time.length() - 4);			//trims off :00, 08:00
			String h = hoursMinutes.substring(0, hoursMinutes.indexOf(":"));			//gets hour part of string, 08
			String m = hoursMinutes.substring(hoursMinutes.indexOf(":") + 1, hoursMinutes.length()); //gets minute part of string, 00

			int hour = 0;
			int min = 0;
			try {
				hour = Integer.valueOf(h);
				min = Integer.valueOf(m);
			} catch (NumberFormatException e) {
				//unparsable values are treated as 0
			}

			// An hour of 0, whether from midnight or from a failed parse, returns null and so
			// shows as NA in the hours text; 12 stays 12 and is marked PM.
			if (hour > 0) {

				String result;	//8
				boolean am = true;

				//convert from 24h to 12h
				if (hour >= 12) {
					if (hour > 12) {
						hour = hour - 12;
					}
					am = false;
				}

				result = String.valueOf(hour);

				String mins = String.valueOf(min);
				// Pads single-digit minutes, so 5 becomes "05" and 8:05 shows correctly.
				if (mins.length() == 1) {
					mins = "0" + mins;
				}

				result += ":" + mins;	//8:00

				return am ? result + "AM" : result + "PM";
			}
		}

		return null;
	}
}
