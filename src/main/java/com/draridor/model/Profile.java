/*
 * Holds the signed-in user's profile. Every field is a String with a getter only; there is no
 * constructor or setter, so a field stays null unless it is filled from outside this class's
 * methods.
 */
package com.draridor.model;

/**
 * The signed-in user's profile; the totals are strings, shown as they come.
 */
public class Profile {
	private String first_name;
	private String last_name;
	private String city;
	private String state;
	/**
	 * The totals are kept as text, so a value such as "12" needs Integer.parseInt before any
	 * arithmetic, and that call throws NumberFormatException on null or non-numeric text.
	 */
	private String total_resorts;
	private String total_days;
	private String total_runs;
	private String profile_photo;

	public String getFirst_name() {
		return first_name;
	}

	public String getLast_name() {
		return last_name;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public String getTotal_resorts() {
		return total_resorts;
	}

	public String getTotal_days() {
		return total_days;
	}

	public String getTotal_runs() {
		return total_runs;
	}

	public String getProfile_photo() {
		return profile_photo;
	}

	@Override
	public String toString() {
		// Every field is printed, names and photo included.
		return "Profile [first_name=" + first_name + ", last_name=" + last_name + ", city=" + city
				+ ", state=" + state + ", total_resorts=" + total_resorts + ", total_days="
				+ total_days + ", total_runs=" + total_runs + ", profile_photo=" + profile_photo + "]";
	}
}
