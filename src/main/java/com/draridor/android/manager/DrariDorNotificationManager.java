/*
 * Builds and posts system notifications for push messages. Each public method checks its
 * preference switch where it has one, then calls show with a fixed notification id, a title, a
 * text and launch extras, and finally calls record, which logs the display to Google Analytics and
 * Flurry. Because each kind uses a fixed id, a new push of the same kind replaces the notification
 * already showing.
 */
package com.draridor.android.manager;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.draridor.android.DrariDorApplication;
import com.draridor.android.R;
import com.draridor.android.StartActivity;
import com.draridor.android.analytics.GoogleAnalyticsManager;
import com.draridor.android.push.model.BasePushMessage;
import com.draridor.android.push.model.PowderItem;
import com.draridor.android.push.model.PowderPushMessage;
import com.draridor.android.util.DrariDorConstants;
import com.draridor.android.util.LocalizedUnitsUtil;
import com.flurry.android.FlurryAgent;

import java.util.List;

/**
 * Shows the system notification for a push. Tapping it opens StartActivity with the push's
 * launch source (and, for favourites, the content to open); powder alerts are skipped while their
 * switch on the preferences screen is off. Each shown notification is recorded in analytics.
 */
public class DrariDorNotificationManager {

	private final Context context;
	private final GoogleAnalyticsManager gaManager;
	private final PreferencesManager preferencesManager;

	public DrariDorNotificationManager(Context context, GoogleAnalyticsManager gaManager, PreferencesManager preferencesManager) {
		this.context = context;
		this.gaManager = gaManager;
		this.preferencesManager = preferencesManager;
	}

	public void showPowderNotificationFavorites(PowderPushMessage message) {
		// Returns before show and record, so a switched-off alert is neither displayed nor
		// counted.
		if (!preferencesManager.isPowderNotificationsFavorites()) {
			Log.d("DrariDor", "powder favorites notification is switched off");
			return;
		}
		// Only the favourites alert carries launch content, which tells StartActivity to open the
		// favourite resorts.
		show(DrariDorConstants.Push.Notifications.ACTION_ID_POWDER_FAVORITE,
				context.getString(R.string.notification_powder_favorites_title), powderText(message),
				DrariDorConstants.Push.LaunchSources.POWDER_PUSH_FAVORITES,
				DrariDorConstants.Push.Content.FAVORITE_RESORTS);
		record(DrariDorConstants.GoogleAnalytics.EventLabels.PUSH_POWDER_FAVORITES,
				DrariDorConstants.Flurry.EventNames.PUSH_POWDER_FAVORITES_DISPLAYED);
	}

	public void showPowderNotificationNearby(PowderPushMessage message) {
		if (!preferencesManager.isPowderNotificationsNearby()) {
			Log.d("DrariDor", "powder nearby notification is switched off");
			return;
		}
		show(DrariDorConstants.Push.Notifications.ACTION_ID_POWDER_NEARBY,
				context.getString(R.string.notification_powder_nearby_title), powderText(message),
				DrariDorConstants.Push.LaunchSources.POWDER_PUSH_NEARBY, null);
		record(DrariDorConstants.GoogleAnalytics.EventLabels.PUSH_POWDER_NEARBY,
				DrariDorConstants.Flurry.EventNames.PUSH_POWDER_NEARBY_DISPLAYED);
	}

	public void showDefaultNotification(BasePushMessage message) {
		// The message's contents are not used; the title and text are fixed strings.
		show(DrariDorConstants.Push.Notifications.ACTION_ID_DEFAULT,
				context.getString(R.string.app_name), context.getString(R.string.notification_default_text),
				DrariDorConstants.Push.LaunchSources.DEFAULT_PUSH, null);
		record(DrariDorConstants.GoogleAnalytics.EventLabels.PUSH_DEFAULT,
				DrariDorConstants.Flurry.EventNames.PUSH_DEFAULT_DISPLAYED);
	}

	/**
	 * One line for all powder items in the app's units: "name: 8" new, name: 5" new", or with
	 * metric set "name: 20\u339d new, name: 12\u339d new".
	 */
	private String powderText(PowderPushMessage message) {
		boolean metric = ((DrariDorApplication) context.getApplicationContext()).isMetric();
		StringBuilder text = new StringBuilder();
		// A null message or a null item list gives an empty text, and ", " is added only between
		// items.
		List<PowderItem> items = message == null ? null : message.getPowder_items();
		if (items != null) {
			for (PowderItem item : items) {
				if (text.length() > 0) {
					text.append(", ");
				}
				// snow_24 must be a decimal integer string, or parseInt throws
				// NumberFormatException and no notification is shown; the parsed value then goes
				// through localizedLength with the metric flag.
				int snow24 = LocalizedUnitsUtil.localizedLength(Integer.parseInt(item.getSnow_24()), metric);
				text.append(context.getString(R.string.notification_powder_item, item.getMountain_name(),
						snow24 + (metric ? "\u339d" : "\"")));
			}
		}
		return text.toString();
	}

	private void show(int notificationId, String title, String text, String launchSource, String launchContent) {
		// StartActivity reads the LAUNCH_SOURCE and LAUNCH_CONTENT extras.
		Intent intent = new Intent(context, StartActivity.class);
		// NEW_TASK is required to start an activity from a context that is not an activity;
		// CLEAR_TOP clears any activities above an existing StartActivity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Because the pending intent below uses FLAG_UPDATE_CURRENT, these extras replace those of
		// an earlier pending intent that has the same request code.
		intent.putExtra(DrariDorConstants.Push.IntentExtras.LAUNCH_SOURCE, launchSource);
		if (launchContent != null) {
			intent.putExtra(DrariDorConstants.Push.IntentExtras.LAUNCH_CONTENT, launchContent);
		}
		// The notification id is also the request code, so each kind keeps its own extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// setAutoCancel dismisses the notification when it is tapped.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.push_notification)
				.setContentTitle(title)
				.setContentText(text)
				.setTicker(title)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setContentIntent(contentIntent);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting under an id that is already shown replaces that notification instead of adding a
		// second one.
		notificationManager.notify(notificationId, builder.build());
	}

	private void record(String gaLabel, String flurryEvent) {
		// Every display uses the same push category and displayed action; only the label tells the
		// kinds apart.
		gaManager.trackEvent(DrariDorConstants.GoogleAnalytics.EventCategories.PUSH_NOTIFICATION,
				DrariDorConstants.GoogleAnalytics.EventActions.PUSH_DISPLAYED, gaLabel);
		FlurryAgent.logEvent(flurryEvent);
	}
}
