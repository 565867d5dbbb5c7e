/*
 * Gathers the app's shared constants into nested interfaces grouped by concern: push intent extras
 * and sources, preference keys, auth types, Facebook read permissions, mountain sync timing and
 * keys, analytics names, and a few time and limit values. Every field declared in an interface is
 * implicitly public, static and final, and every nested interface is implicitly static. Members
 * are therefore read as qualified names such as DrariDorConstants.Push.IntentExtras.LAUNCH_SOURCE,
 * with no instance needed. The file holds no logic, and the only value built at run time is the
 * permission list.
 */
package com.draridor.android.util;

import java.util.ArrayList;
import java.util.List;

public interface DrariDorConstants {

    /**
     * Groups the strings and ids tied to push notifications; the LaunchSources and Content names
     * pair with the LAUNCH_SOURCE and LAUNCH_CONTENT extras, and Notifications holds integer
     * action ids.
     */
    public interface Push {

        public interface IntentExtras {
            /**
             * The two extra keys differ only in suffix and share the reverse-domain prefix used by
             * every other push string in this interface.
             */
            public static final String LAUNCH_SOURCE = "com.draridor.android.LAUNCH_SOURCE";
            public static final String LAUNCH_CONTENT = "com.draridor.android.LAUNCH_CONTENT";
        }

        public interface LaunchSources {
            public static final String DEFAULT_PUSH = "com.draridor.android.DEFAULT_PUSH";
            public static final String POWDER_PUSH_FAVORITES =
                    "com.draridor.android.POWDER_PUSH_FAVORITES";
            public static final String POWDER_PUSH_NEARBY = "com.draridor.android.POWDER_PUSH_NEARBY";
        }

        public interface Content {
            public static final String TRACKER = "com.draridor.android.TRACKER";
            public static final String FAVORITE_RESORTS = "com.draridor.android.FAVORITE_RESORTS";
        }

        public interface Notifications {
            // notification action ids
            public static final int ACTION_ID_DEFAULT = 0;
            /**
             * The three ids are distinct, running 0 to 2, and their names follow the three entries
             * of LaunchSources.
             */
            public static final int ACTION_ID_POWDER_FAVORITE = 1;
            public static final int ACTION_ID_POWDER_NEARBY = 2;
        }
    }

    /**
     * The string values, not the field names, are the keys, so renaming a field leaves the key
     * text unchanged while editing a value changes the key itself. Most USER_* values drop the
     * _KEY suffix their field names carry; for example, USER_ID_KEY holds "USER_ID".
     */
    public interface PreferenceKeys {
        public static final String UNITS = "units";
        public static final String POWDER_NOTIFICATIONS_FAVORITES = "powder_notifications_favorites";
        public static final String POWDER_NOTIFICATIONS_NEARBY = "powder_notifications_nearby";
        public static final String APP_LAUNCH_COUNT_KEY = "APP_LAUNCH_COUNT_KEY";
        public static final String APP_VERSION_CODE = "APP_VERSION_CODE";
        public static final String USER_USERNAME_KEY = "USER_USERNAME";
        public static final String USER_PASSWORD_KEY = "USER_PASSWORD";
        public static final String USER_FIRST_NAME_KEY = "USER_FIRST_NAME";
        public static final String USER_LAST_NAME_KEY = "USER_LAST_NAME";
        public static final String USER_EMAIL_KEY = "USER_EMAIL";
        public static final String USER_PRO_KEY = "USER_PRO";
        public static final String USER_ID_KEY = "USER_ID";
        public static final String USER_AUTH_TOKEN_KEY = "USER_AUTH_TOKEN";
        public static final String USER_AUTH_EXPIRES_KEY = "USER_AUTH_EXPIRES";
        public static final String USER_AUTH_TYPE_KEY = "USER_AUTH_TYPE";
        public static final String USER_FACEBOOK_ID_KEY = "USER_FACEBOOK_ID";
        public static final String SUPER_SECRET_DEV_MODE = "SUPER_SECRET_DEV_MODE";
    }

    /**
     * Comparisons go by value, and ALL_SNOW_AUTH holds "PASSWORD_AUTH", so any code matching on
     * the text must use that value, not the field name.
     */
    public interface AuthTypes {
        public static final String FACEBOOK_AUTH = "FACEBOOK_AUTH";
        public static final String ALL_SNOW_AUTH = "PASSWORD_AUTH";
        public static final String NO_AUTH = "NO_AUTH";
    }

    public interface Facebook {
        /**
         * final fixes only the reference; the list is an anonymous ArrayList subclass whose
         * instance initializer adds the three permission names, in this order, when this interface
         * is initialized.
         */
        public static final List<String> READ_PERMISSIONS = new ArrayList<String>() {{
            add("email");
            add("user_birthday");
            add("read_stream");
        }};
    }

    public interface MountainSync {
        /**
         * Milliseconds, like the other *_MILLIS values: 600000 is one sixth of HOUR_MILLIS
         * (3600000 / 6).
         */
        public static final long THROTTLE_MILLIS = 600000; // 10 minutes

        /**
         * Key names for the sync timestamps; the text is the key, so readers and writers must
         * refer to the same constant.
         */
        public static final String LAST_SYNC_OVERALL_TIMESTAMP_KEY = "LAST_SYNC_OVERALL_TIMESTAMP_KEY";
        public static final String LAST_SYNC_FAVS_TIMESTAMP_KEY = "LAST_SYNC_FAVS_TIMESTAMP_KEY";
        public static final String LAST_THROTTLE_PROX_TIMESTAMP_KEY = "LAST_THROTTLE_FAVS_TIMESTAMP_KEY";
        public static final String LAST_THROTTLE_FAVS_TIMESTAMP_KEY = "LAST_THROTTLE_PROX_TIMESTAMP_KEY";
        /**
         * The intent action string carries the same prefix as the push strings, and Android
         * matches actions by exact string equality.
         */
        public final static String INTENT_ACTION = "com.draridor.android.MOUNTAIN_SYNC";
    }

    /**
     * Screen names, event actions, labels and categories for Google Analytics, kept as fixed
     * strings so that each use shares one spelling.
     */
    public interface GoogleAnalytics {

        public interface ViewNames {
            public static final String HOME = "Home";
            public static final String START = "Start";
            public static final String LIST = "List";
            public static final String DETAIL = "Detail";
            public static final String MAP = "Map";
            public static final String SEARCH = "Search";
            public static final String ABOUT = "About";
            public static final String AUTH_PROMPT = "AuthPrompt";
            public static final String LOGIN = "Login";
            public static final String REGISTER = "Register";

            public static final String TRACK_LIST = "TrackList";
            public static final String TRACK_DETAIL = "TrackDetail";
            public static final String TRACK_MAP = "TrackMap";
            public static final String TRACK_CONTROL = "TrackControl";

        }

        public interface EventActions {
            public static final String FAVORITE = "Favorite";
            public static final String UNFAVORITE = "Unfavorite";
            public static final String SEARCH_TERM = "SearchTerm";
            public static final String LINK_TICKETS = "LinkTickets";
            public static final String LINK_DIRECTIONS = "LinkDirections";
            public static final String LINK_WEBSITE = "LinkWebSite";
            public static final String LINK_TRAILMAP = "LinkTrailMap";
            public static final String FACEBOOK_LOGIN = "FacebookLogin";
            public static final String SET_USER_DEFINED_LOCATION = "SetUserDefinedLocation";
            public static final String SET_DEVICE_LOCATION = "SetDeviceLocation";
            public static final String PUSH_OPEN = "PushOpen";
            public static final String PUSH_DISPLAYED = "PushDisplayed";
        }

        public interface EventLabels {
            public static final String PUSH_DEFAULT = "PushDefault";
            public static final String PUSH_POWDER_FAVORITES = "PushPowderFavorites";
            public static final String PUSH_POWDER_NEARBY = "PushPowderNearby";
        }

        /**
         * Both category values are written in upper snake case, unlike the mixed-case action and
         * label values.
         */
        public interface EventCategories {
            public static final String USER_ACTION = "USER_ACTION";
            public static final String PUSH_NOTIFICATION = "PUSH_NOTIFICATION";
        }
    }

    /**
     * Event names mix snake case, such as login_failed, with capitalized camel case, such as
     * PushPowderNearbyClicked, so the string value, not the field name, fixes the spelling.
     */
    public interface Flurry {
        public interface EventNames {
            public static final String LOGIN_FAILED = "login_failed";
            public static final String REGISTER_FAILED = "register_failed";
            public static final String FACEBOOK_FAILED = "facebook_failed";

            public static final String CALL_LOGIN = "call_login";
            public static final String CALL_REGISTER = "call_register";
            public static final String AUTH_PROMPT = "auth_prompt";
            public static final String AUTH_PROMPT_REGISTER = "auth_prompt_register";
            public static final String AUTH_PROMPT_LOGIN = "auth_prompt_login";
            public static final String AUTH_PROMPT_SKIP = "auth_prompt_skip";
            public static final String AUTH_PROMPT_FB = "auth_prompt_fb";
            public static final String PUSH_POWDER_NEARBY_CLICKED = "PushPowderNearbyClicked";
            public static final String PUSH_POWDER_FAVORITES_CLICKED = "PushPowderFavoritesClicked";
            public static final String PUSH_POWDER_DEFAULT_CLICKED = "PushPowderDefaultClicked";
            public static final String PUSH_POWDER_NEARBY_DISPLAYED = "PushPowderNearbyDisplayed";
            public static final String PUSH_POWDER_FAVORITES_DISPLAYED = "PushPowderFavoritesDisplayed";
            public static final String PUSH_DEFAULT_DISPLAYED = "PushDefaultDisplayed";

        }

        /**
         * This single key's value, login_register_prompt, differs from its field name,
         * LOGIN_PROMPT.
         */
        public interface EventKeys {
            public static final String LOGIN_PROMPT = "login_register_prompt";
        }
    }

    /**
     * A one-character string holding a double quote, escaped in the literal.
     */
    public static final String DOUBLE_PRIME = "\"";
    /**
     * HOUR_MILLIS is 60 * 60 * 1000 = 3600000; DAY_MILLIS is 24 of those, 86400000; WEEK_MILLIS is
     * 7 days, 604800000. Because they are declared long, arithmetic with them is done in long.
     */
    public static final long HOUR_MILLIS = 3600000;
    public static final long DAY_MILLIS = 86400000;
    public static final long WEEK_MILLIS = 604800000;
    /**
     * Held as the String "20" rather than a number, so it can be used as text directly; any
     * numeric use needs parsing, for example with Integer.parseInt.
     */
    public static final String LIST_MAX_MOUNTAINS = "20";
    /**
     * Milliseconds, like the *_MILLIS values, but typed int; 30000 fits well within int range.
     */
    public static final int CONNECTION_TIMEOUT_LIMIT = 30000; // 30 seconds
}
