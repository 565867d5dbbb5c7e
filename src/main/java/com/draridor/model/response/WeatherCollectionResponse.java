/*
 * Serializable response holding a list of WeatherDay entries, built either empty or around a given
 * list.
 */
package com.draridor.model.response;

import com.draridor.model.Meta;
import com.draridor.model.WeatherDay;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WeatherCollectionResponse extends BaseResponse implements Serializable{
	private static final long serialVersionUID = 1L;
	private final List<WeatherDay> weather;
	
	public WeatherCollectionResponse(Meta meta) {
		super(meta);
		weather = new ArrayList<WeatherDay>();
	}

	public WeatherCollectionResponse(Meta meta, List<WeatherDay> wds) {
		super(meta);
		weather = wds;
	}
	
	/**
	 * Wraps the list in a new unmodifiable view on each call; edits through the original list, or
	 * through setters on the WeatherDay objects it holds, still show.
	 */
	public List<WeatherDay> getWeather() {
		return Collections.unmodifiableList(weather);
	}
	
	@Override
	public String toString() {
		return "WeatherDayCollection [weather=" + weather + "]";
	}
}
