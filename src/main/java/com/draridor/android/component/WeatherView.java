/*
 * Builds a compound weather tile by inflating a layout into itself and keeping references to four
 * child views: title, high/low temperatures, icon and snow chance. Both constructors run init,
 * which first inflates and looks up the children and then applies any matching XML attributes to
 * them. The public setters only forward values to those children, so they depend on init having
 * found each id in the layout.
 */
package com.draridor.android.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draridor.android.R;

import java.util.Calendar;

public class WeatherView extends RelativeLayout {
    private TextView title;
    private HighLowView highLow;
    private ImageView image;
    private TextView chance;

    public WeatherView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public WeatherView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(final Context context, final AttributeSet attrs) {
        final LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated children to this view and returns this,
        // so the lookups below search this view's own children.
        final View view = li.inflate(R.layout.layout_weather, this);

        title = (TextView) view.findViewById(R.id.weather_title);
        highLow = (HighLowView) view.findViewById(R.id.weather_temps);
        image = (ImageView) view.findViewById(R.id.weather_image);
        chance = (TextView) view.findViewById(R.id.weather_chance);

        // The zero default style attribute and resource mean values come only from the XML
        // attributes and the theme. The finally block recycles the array even if a getter throws.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.WeatherView, 0, 0);
        try {
            final String high = typedArray.getString(R.styleable.WeatherView_weatherForecastHigh);
            final String low = typedArray.getString(R.styleable.WeatherView_weatherForecastLow);
            final String chanceText = typedArray.getString(R.styleable.WeatherView_weatherSnowChance);
            final String titleText = typedArray.getString(R.styleable.WeatherView_weatherDayTitle);
            final Drawable imageDrawable = typedArray.getDrawable(R.styleable.WeatherView_weatherIcon);

            // Absent attributes read as null and are skipped, so the child keeps whatever the
            // layout itself set.
            if (high != null) {
                highLow.setHigh(high);
            }
            if (low != null) {
                highLow.setLow(low);
            }
            // This tests the chance TextView rather than the chanceText string, so a missing
            // attribute still calls setText with null.
            if (chance != null) {
                chance.setText(chanceText);
            }
            if (titleText != null) {
                title.setText(titleText);
            }
            if (imageDrawable != null) {
                image.setImageDrawable(imageDrawable);
            }

        } finally {
            typedArray.recycle();
        }
    }

    public void setTitle(final String text) {
        title.setText(text);
    }

    public void setTitle(final Calendar cal) {
        // Formats the calendar's instant with the weekday flag, using this view's context for the
        // locale.
        title.setText(DateUtils.formatDateTime(getContext(), cal.getTimeInMillis(), DateUtils.FORMAT_SHOW_WEEKDAY));
    }

    public void setChance(final String text) {
        chance.setText(text);
    }

    public void setImage(final Drawable drawable) {
        image.setImageDrawable(drawable);
    }

    public void setHigh(final String high) {
        highLow.setHigh(high);
    }

    public void setLow(final String low) {
        highLow.setLow(low);
    }
}
