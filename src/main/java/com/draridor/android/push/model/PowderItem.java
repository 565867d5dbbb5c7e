/*
 * Plain data holder for one mountain entry in a powder push message; the field names use
 * underscores so Gson maps JSON keys of the same names. The no-argument constructor lets Gson
 * create instances while parsing.
 */
package com.draridor.android.push.model;

public class PowderItem {
	private String mountain_id;
	private String mountain_name;
	private String snow_24;
	
	public PowderItem(){}
	
	public PowderItem(String mountainId, String mountainName, String snow24){
		this.mountain_id = mountainId;
		this.mountain_name = mountainName;
		this.snow_24 = snow24;
	}

	public String getMountain_id() {
		return mountain_id;
	}
	public void setMountain_id(String mountain_id) {
		this.mountain_id = mountain_id;
	} 
	public String getMountain_name() {
		return mountain_name;
	}
	public void setMountain_name(String mountain_name) {
		this.mountain_name = mountain_name;
	}
	public String getSnow_24() {
		return snow_24;
	}
	public void setSnow_24(String snow_24) {
		this.snow_24 = snow_24;
	}
	
}
