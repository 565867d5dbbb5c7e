/*
 * Holds one ski area as plain fields: place and coordinates, popularity, snow depths and surfaces,
 * open status, run and lift counts, lift ticket figures, links, the trail map and opening and
 * closing times for each weekday. The fields from id to snow_surface_primary have both getters and
 * setters; every field after that has a getter only. No field is checked or converted on the way
 * in or out, so callers get the values exactly as stored. Because the class is Serializable with a
 * fixed serialVersionUID, an instance can be written out and read back whole.
 */
package com.draridor.model;

import java.io.Serializable;

/**
 * A ski area as the API sends it; the field names are the JSON keys. Hours are ISO times whose last
 * nine characters read HH:mm:ssZ.
 */
public class Mountain implements Serializable {
	/**
	 * Keeping this at 1 lets instances serialized earlier be read back after compatible changes;
	 * changing it makes reading those older forms fail with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;
	private String id;
	private String name;
	private String city;
	private String state;
	private String country;
	/**
	 * Latitude and longitude are floats, unlike the doubles used for popularity and prices, so a
	 * coordinate keeps about five decimal places, roughly a meter.
	 */
	private float latitude;
	private float longitude;
	private double popularity;
	/**
	 * Snow amounts are primitive ints, so a value that was never set reads as 0 and cannot be told
	 * apart from a real zero.
	 */
	private int snow_24;
	private int snow_48;
	private int snow_base_lower;
	private int snow_base_upper;
	private String snow_surface_primary;
	private String snow_surface_secondary;
	private String open_status;
	private String projecting_opening;
	/**
	 * When computing a share such as 12 of 40 runs open, check the total first: integer division
	 * by a runs_total or lifts_total of 0 throws ArithmeticException.
	 */
	private int runs_open;
	private int runs_total;
	private int lifts_open;
	private int lifts_total;
	private String lift_ticket_purchase_url;
	private int lift_ticket_savings;
	/**
	 * The ticket minimum, maximum and price are separate doubles; nothing here keeps price between
	 * min and max.
	 */
	private double lift_ticket_min;
	private double lift_ticket_max;
	private double lift_ticket_price;
	private String website;
	private String trail_map_full_url;
	private String trail_map_full_hash;
	/**
	 * Opening and closing times come in pairs per weekday; for a value ending in "T09:00:00Z",
	 * substring(length() - 9) gives "09:00:00Z".
	 */
	private String hours_sunday_open;
	private String hours_sunday_close;
	private String hours_monday_open;
	private String hours_monday_close;
	private String hours_tuesday_open;
	private String hours_tuesday_close;
	private String hours_wednesday_open;
	private String hours_wednesday_close;
	private String hours_thursday_open;
	private String hours_thursday_close;
	private String hours_friday_open;
	private String hours_friday_close;
	private String hours_saturday_open;
	private String hours_saturday_close;

	public String getId() {
		return id;
	}

	/**
	 * Setters exist only up to snow_surface_primary; the fields after it have no setter, so they
	 * can be changed only from outside this class's methods.
	 */
	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public float getLatitude() {
		return latitude;
	}

	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}

	public float getLongitude() {
		return longitude;
	}

	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}

	public double getPopularity() {
		return popularity;
	}

	public void setPopularity(double popularity) {
		this.popularity = popularity;
	}

	public int getSnow_24() {
		return snow_24;
	}

	public void setSnow_24(int snow_24) {
		this.snow_24 = snow_24;
	}

	public int getSnow_48() {
		return snow_48;
	}

	public void setSnow_48(int snow_48) {
		this.snow_48 = snow_48;
	}

	public int getSnow_base_lower() {
		return snow_base_lower;
	}

	public void setSnow_base_lower(int snow_base_lower) {
		this.snow_base_lower = snow_base_lower;
	}

	public int getSnow_base_upper() {
		return snow_base_upper;
	}

	public void setSnow_base_upper(int snow_base_upper) {
		this.snow_base_upper = snow_base_upper;
	}

	public String getSnow_surface_primary() {
		return snow_surface_primary;
	}

	public void setSnow_surface_primary(String snow_surface_primary) {
		this.snow_surface_primary = snow_surface_primary;
	}

	public String getSnow_surface_secondary() {
		return snow_surface_secondary;
	}

	/**
	 * From here down every field has only a getter.
	 */
	public String getOpen_status() {
		return open_status;
	}

	public String getProjecting_opening() {
		return projecting_opening;
	}

	public int getRuns_open() {
		return runs_open;
	}

	public int getRuns_total() {
		return runs_total;
	}

	public int getLifts_open() {
		return lifts_open;
	}

	public int getLifts_total() {
		return lifts_total;
	}

	public String getLift_ticket_purchase_url() {
		return lift_ticket_purchase_url;
	}

	public int getLift_ticket_savings() {
		return lift_ticket_savings;
	}

	public double getLift_ticket_min() {
		return lift_ticket_min;
	}

	public double getLift_ticket_max() {
		return lift_ticket_max;
	}

	public double getLift_ticket_price() {
		return lift_ticket_price;
	}

	public String getWebsite() {
		return website;
	}

	public String getTrail_map_full_url() {
		return trail_map_full_url;
	}

	public String getTrail_map_full_hash() {
		return trail_map_full_hash;
	}

	public String getHours_sunday_open() {
		return hours_sunday_open;
	}

	public String getHours_sunday_close() {
		return hours_sunday_close;
	}

	public String getHours_monday_open() {
		return hours_monday_open;
	}

	public String getHours_monday_close() {
		return hours_monday_close;
	}

	public String getHours_tuesday_open() {
		return hours_tuesday_open;
	}

	public String getHours_tuesday_close() {
		return hours_tuesday_close;
	}

	public String getHours_wednesday_open() {
		return hours_wednesday_open;
	}

	public String getHours_wednesday_close() {
		return hours_wednesday_close;
	}

	public String getHours_thursday_open() {
		return hours_thursday_open;
	}

	public String getHours_thursday_close() {
		return hours_thursday_close;
	}

	public String getHours_friday_open() {
		return hours_friday_open;
	}

	public String getHours_friday_close() {
		return hours_friday_close;
	}

	public String getHours_saturday_open() {
		return hours_saturday_open;
	}

	public String getHours_saturday_close() {
		return hours_saturday_close;
	}

	@Override
	public String toString() {
		// Only id and name are printed, so a logged Mountain does not show the rest of its data.
		return "Mountain [id=" + id + ", name=" + name + "]";
	}
}
