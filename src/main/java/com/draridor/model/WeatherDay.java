/*
 * Mutable, Serializable bean for one day's forecast: a day label, high and low temperature,
 * condition text and icon, precipitation chance and amounts, snow amounts, wind speeds and
 * directions, and humidity figures. Unlike the immutable model classes beside it, every field
 * starts at its Java default (0 or null) and is filled in through setters, so a caller can
 * populate it one field at a time. Every numeric value is an int, so a fractional reading must be
 * rounded or truncated by the caller before it is set.
 */
package com.draridor.model;

import java.io.Serializable;

public class WeatherDay implements Serializable{
	/**
	 * A fixed serialVersionUID keeps earlier serialized instances readable while field changes
	 * stay compatible; it has to change if the serialized form changes incompatibly.
	 */
	private static final long serialVersionUID = 1L;
	private String day;
    private int high_temp;
    private int low_temp;
    private String conditions;
    private String icon;

	/**
	 * No range is checked on any of these ints; for example setPct_chance_precip(150) simply
	 * stores 150.
	 */
	private int pct_chance_precip;
    /**
     * qpf and snow each come in allday, day and night variants; nothing keeps allday equal to day
     * plus night, so each holds whatever was last set.
     */
    private int qpf_allday;
    private int qpf_day;
    private int qpf_night;
    private int snow_allday;
	private int snow_day;
	private int snow_night;
	private int max_wind_speed;
	private String max_wind_dir;
	private int avg_wind_speed;
	private String avg_wind_dir;
	private int max_humidity;
	private int min_humidity;
	private int avg_humidity;
	
	public String getDay() {
		return day;
	}
	public void setDay(String day) {
		this.day = day;
	}
	public int getHigh_temp() {
		return high_temp;
	}
	public void setHigh_temp(int high_temp) {
		this.high_temp = high_temp;
	}
	public int getLow_temp() {
		return low_temp;
	}
	public void setLow_temp(int low_temp) {
		this.low_temp = low_temp;
	}
	public String getConditions() {
		return conditions;
	}
	public void setConditions(String conditions) {
		this.conditions = conditions;
	}
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public int getPct_chance_precip() {
		return pct_chance_precip;
	}
	public void setPct_chance_precip(int pct_chance_precip) {
		this.pct_chance_precip = pct_chance_precip;
	}
	public int getQpf_allday() {
		return qpf_allday;
	}
	public void setQpf_allday(int qpf_allday) {
		this.qpf_allday = qpf_allday;
	}
	public int getQpf_day() {
		return qpf_day;
	}
	public void setQpf_day(int qpf_day) {
		this.qpf_day = qpf_day;
	}
	public int getQpf_night() {
		return qpf_night;
	}
	public void setQpf_night(int qpf_night) {
		this.qpf_night = qpf_night;
	}
	public int getSnow_allday() {
		return snow_allday;
	}
	public void setSnow_allday(int snow_allday) {
		this.snow_allday = snow_allday;
	}
	public int getSnow_day() {
		return snow_day;
	}
	public void setSnow_day(int snow_day) {
		this.snow_day = snow_day;
	}
	public int getSnow_night() {
		return snow_night;
	}
	public void setSnow_night(int snow_night) {
		this.snow_night = snow_night;
	}
	public int getMax_wind_speed() {
		return max_wind_speed;
	}
	public void setMax_wind_speed(int max_wind_speed) {
		this.max_wind_speed = max_wind_speed;
	}
	public String getMax_wind_dir() {
		return max_wind_dir;
	}
	public void setMax_wind_dir(String max_wind_dir) {
		this.max_wind_dir = max_wind_dir;
	}
	public int getMax_humidity() {
		return max_humidity;
	}
	public void setMax_humidity(int max_humidity) {
		this.max_humidity = max_humidity;
	}
	public int getMin_humidity() {
		return min_humidity;
	}
	public void setMin_humidity(int min_humidity) {
		this.min_humidity = min_humidity;
	}
	public int getAvg_humidity() {
		return avg_humidity;
	}
	public void setAvg_humidity(int avg_humidity) {
		this.avg_humidity = avg_humidity;
	}
	public int getAvg_wind_speed() {
		return avg_wind_speed;
	}
	public void setAvg_wind_speed(int avg_wind_speed) {
		this.avg_wind_speed = avg_wind_speed;
	}
	public void setAvg_wind_dir(String avg_wind_dir) {
		this.avg_wind_dir = avg_wind_dir;
	}
	/**
	 * Prints every field, avg_wind_dir included; an unset int shows as 0 and an unset String as
	 * null, so a 0 can be a real zero or a field that was never set.
	 */
	@Override
	public String toString() {
		return "WeatherDay [day=" + day + ", high_temp=" + high_temp
				+ ", low_temp=" + low_temp + ", conditions=" + conditions
				+ ", icon=" + icon + ", pct_chance_precip=" + pct_chance_precip
				+ ", qpf_allday=" + qpf_allday + ", qpf_day=" + qpf_day
				+ ", qpf_night=" + qpf_night + ", snow_allday=" + snow_allday
				+ ", snow_day=" + snow_day + ", snow_night=" + snow_night
				+ ", max_wind_speed=" + max_wind_speed + ", max_wind_dir="
				+ max_wind_dir + ", avg_wind_speed=" + avg_wind_speed
				+ ", avg_wind_dir=" + avg_wind_dir + ", max_humidity="
				+ max_humidity + ", min_humidity=" + min_humidity
				+ ", avg_humidity=" + avg_humidity + "]";
	}
}
