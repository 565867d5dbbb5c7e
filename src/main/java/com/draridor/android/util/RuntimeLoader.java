package com.draridor.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.draridor.android.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Loads all runtime properties needed for this app
 * from a raw properties resource.
 */
public final class RuntimeLoader {

    /**
     * This is non-null after construction, because the constructor throws otherwise. The getters
     * rely on that.
     */
    private Properties props = null;

    private static final String ENV = "env";
    private static final String API_KEY = "api.key";
    private static final String API_BASE_URL = "api.baseurl";
    private static final String CRITTERCISM_APP_ID = "crittercism.appid";
    private static final String FLURRY_APP_ID = "flurry.appid";
    private static final String GOOGLE_ANALYTICS_ID = "google.analytics.id";
    private static final String GCM_PROJECT_ID = "gcm.projectid";

    /**
     * Loads the runtime properties, failing if they cannot be read
     */
    public RuntimeLoader(final Context context) {

        // A failed load aborts construction, so no instance ever exists without properties.
        props = loadRawProps(context, R.raw.runtime_properties);
        if (null == props) {
            throw new RuntimeException("Error loading properties from resource, cannot continue");
        }
    }

    /**
     * @return The env identifier for this build (ex. prod)
     */
    public String getEnv() {
        // Each getter returns null if its key is absent from the resource.
        return props.getProperty(ENV);
    }

    /**
     * @return The API key for the DrariDor web API
     */
    public String getApiKey() {
        return props.getProperty(API_KEY);
    }

    /**
     * @return The API base URL for the DrariDor web API
     */
    public String getApiBaseUrl() {
        return props.getProperty(API_BASE_URL);
    }

    /**
     * @return The Crittercism App Id for this app
     */
    public String getCrittercismAppId() {
        return props.getProperty(CRITTERCISM_APP_ID);
    }

    /**
     * @return The Flurry App Id for this app
     */
    public String getFlurryAppId() {
        return props.getProperty(FLURRY_APP_ID);
    }

    /**
     * @return The Google Analytics Id for this app
     */
    public String getGoogleAnalyticsId() {
        return props.getProperty(GOOGLE_ANALYTICS_ID);
    }

    /**
     * @return The GCM Project Id for this app
     */
    public String getGcmProjectId() {
        return props.getProperty(GCM_PROJECT_ID);
    }

    /**
     * Handles loading from a Raw resource rather than a traditional file.
     * @param resId The raw resource Id
     * @return The loaded props, or null if the resource was not found
     */
    private static Properties loadRawProps(final Context context, final int resId) {

        // This stays null only when the resource is missing. An IOException thrown after
        // construction returns a partly loaded, non-null Properties, so the constructor will not
        // reject it.
        Properties props = null;
        InputStream is = null;
        try {

            final Resources resources = context.getResources();
            is = resources.openRawResource(resId);
            props = new Properties();
            props.load(is);
        } catch (Resources.NotFoundException e) {

            Log.e("DrariDor", "RuntimeLoader could not find resource id:" + resId);
        } catch (IOException e) {

            Log.e("DrariDor", "RuntimeLoader error", e);

        } finally {

            // The stream is closed in finally so it is released on every path. A failure during
            // close is ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (final IOException e) {
                    // do nothin'
                }
            }
        }

        return props;
    }
}
