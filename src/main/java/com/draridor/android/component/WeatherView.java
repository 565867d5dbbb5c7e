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

/**
 * Compound view that inflates layout_weather into itself and forwards setters to its child views;
 * the XML attributes of the WeatherView styleable seed the initial values.
 */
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
        // Passing this as root attaches the inflated children directly to this RelativeLayout, so
        // the lookups below search this view.
        final View view = li.inflate(R.layout.layout_weather, this);

        title = (TextView) view.findViewById(R.id.weather_title);
        highLow = (HighLowView) view.findViewById(R.id.weather_temps);
        image = (ImageView) view.findViewById(R.id.weather_image);
        chance = (TextView) view.findViewById(R.id.weather_chance);

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.WeatherView, 0, 0);
        try {
            final String high = typedArray.getString(R.styleable.WeatherView_weatherForecastHigh);
            final String low = typedArray.getString(R.styleable.WeatherView_weatherForecastLow);
            final String chance1 = typedArray.getString(R.styleable.WeatherView_weatherSnowChance);
            final String title1 = typedArray.getString(R.styleable.WeatherView_weatherDayTitle);
            final Drawable image1 = typedArray.getDrawable(R.styleable.WeatherView_weatherIcon);

            if (high != null) {
                highLow.setHigh(high);
            }
            if (low != null) {
                highLow.setLow(low);
            }
            // This tests the chance TextView rather than the chance1 string, so a missing
            // attribute still calls setText with null.
            if (chance != null) {
                chance.setText(chance1);
            }
            if (title1 != null) {
                title.setText(title1);
            }
            if (image1 != null) {
                image.setImageDrawable(image1);
            }

        } finally {
            // TypedArray must be recycled even if a lookup throws, so this sits in finally.
            typedArray.recycle();
        }
    }

    public void setTitle(final String title1) {
        title.setText(title1);
    }

    /**
     * Shows only the weekday name of the date, formatted for the view's locale.
     */
    public void setTitle(final Calendar cal) {
        title.setText(DateUtils.formatDateTime(getContext(), cal.getTimeInMillis(), DateUtils.FORMAT_SHOW_WEEKDAY));
    }

    public void setChance(final String chance1) {
        chance.setText(chance1);
    }

    public void setImage(final Drawable image1) {
        image.setImageDrawable(image1);
    }

    public void setHigh(final String high) {
        highLow.setHigh(high);
    }

    public void setLow(final String low) {
        highLow.setLow(low);
    }
}
