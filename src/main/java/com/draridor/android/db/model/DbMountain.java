/*
 * Holds one mountain as stored locally: the summary fields an API Mountain exposes, the full JSON
 * it came from, and a last-sync timestamp. ModelUtil fills it from an API Mountain. ModelUtil also
 * turns it back into a Mountain, either a lean one built from the summary fields or an expanded
 * one parsed from the JSON. Setters do no checking, so any field may be null or zero. Equality and
 * hashing cover every field, json and timestamp included, and both first defer to the base class.
 * Two records with the same mountain data but different sync times are therefore not equal.
 */
package com.draridor.android.db.model;

import java.io.Serializable;

public class DbMountain extends BaseModel implements Serializable
{

	// This is a DB version only, but its contents mirror Mountain
	// exposed by the API's

	private static final long serialVersionUID = 1L;

	/* Mountain summary fields */
	private String name;
	private String name_misspellings;
	/**
	 * Coordinates are kept as float here, while DbMountainLocation keeps doubles, so values
	 * passing through this class carry only float precision.
	 */
	private float latitude;
	private float longitude;

	private String city;
	private String state;
	private String country;

	/**
	 * Snow amounts are whole numbers copied unchanged to and from the API Mountain; no unit
	 * conversion happens in this code.
	 */
	private int snow_24;
	private int snow_48;
	private int snow_base_lower;
	private int snow_base_upper;
	private String snow_surface_primary;

	private double popularity;

	/* Our private data storage */
	private String json;
	/**
	 * json holds the raw serialized Mountain that toExpandedApiModel parses with Gson; when it is
	 * null, only the summary fields are available. lastSyncTimestamp takes part in equals and
	 * hashCode like any other field.
	 */
	private long lastSyncTimestamp;


	// ----------------------------------------------------------
	// Getters and Setters

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getName_misspellings()
	{
		return name_misspellings;
	}

	public void setName_misspellings(String name_misspellings)
	{
		this.name_misspellings = name_misspellings;
	}

	public float getLatitude()
	{
		return latitude;
	}

	public void setLatitude(float latitude)
	{
		this.latitude = latitude;
	}

	public float getLongitude()
	{
		return longitude;
	}

	public void setLongitude(float longitude)
	{
		this.longitude = longitude;
	}

	public String getCity()
	{
		return city;
	}

	public void setCity(String city)
	{
		this.city = city;
	}

	public String getState()
	{
		return state;
	}

	public void setState(String state)
	{
		this.state = state;
	}

	public String getCountry()
	{
		return country;
	}

	public void setCountry(String country)
	{
		this.country = country;
	}

	public int getSnow_24()
	{
		return snow_24;
	}

	public void setSnow_24(int snow_24)
	{
		this.snow_24 = snow_24;
	}

	public int getSnow_48()
	{
		return snow_48;
	}

	public void setSnow_48(int snow_48)
	{
		this.snow_48 = snow_48;
	}

	public int getSnow_base_lower()
	{
		return snow_base_lower;
	}

	public void setSnow_base_lower(int snow_base_lower)
	{
		this.snow_base_lower = snow_base_lower;
	}

	public int getSnow_base_upper()
	{
		return snow_base_upper;
	}

	public void setSnow_base_upper(int snow_base_upper)
	{
		this.snow_base_upper = snow_base_upper;
	}

	public String getSnow_surface_primary()
	{
		return snow_surface_primary;
	}

	public void setSnow_surface_primary(String snow_surface_primary)
	{
		this.snow_surface_primary = snow_surface_primary;
	}

	public double getPopularity()
	{
		return popularity;
	}

	public void setPopularity(double popularity)
	{
		this.popularity = popularity;
	}

	public String getJson()
	{
		return json;
	}

	public void setJson(String json)
	{
		this.json = json;
	}

	public long getLastSyncTimestamp()
	{
		return lastSyncTimestamp;
	}

	public void setLastSyncTimestamp(long lastSyncTimestamp)
	{
		this.lastSyncTimestamp = lastSyncTimestamp;
	}

	// ------------------------------
	// ToString, Hashcode, Equals

	@Override
	public String toString()
	{
		// Includes the whole json string, so the output can be as long as the stored document.
		return "DbMountain [name=" + name + ", name_misspellings=" + name_misspellings + ", latitude=" + latitude + ", longitude=" + longitude
				+ ", city=" + city + ", state=" + state + ", country=" + country + ", snow_24=" + snow_24 + ", snow_48="
				+ snow_48 + ", snow_base_lower=" + snow_base_lower + ", snow_base_upper=" + snow_base_upper
				+ ", snow_surface_primary=" + snow_surface_primary + ", popularity=" + popularity + ", json=" + json
				+ ", lastSyncTimestamp=" + lastSyncTimestamp + "]";
	}

	/**
	 * Starts from the base class hash and folds in each field with the multiplier 31; a null field
	 * adds 0. Every field compared in equals appears here, which keeps equal objects hashing
	 * alike, so a new field must be added to both methods.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = super.hashCode();

		result = prime * result + ((city == null) ? 0 : city.hashCode());
		result = prime * result + ((country == null) ? 0 : country.hashCode());
		result = prime * result + ((json == null) ? 0 : json.hashCode());
		// Folds the 64-bit value into 32 bits by XORing its high half into its low half, e.g.
		// 0x100000005 gives 1 ^ 5 = 4.
		result = prime * result + (int) (lastSyncTimestamp ^ (lastSyncTimestamp >>> 32));
		// Hashes the float's bit pattern, matching equals, which also compares bits.
		result = prime * result + Float.floatToIntBits(latitude);
		result = prime * result + Float.floatToIntBits(longitude);
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((name_misspellings == null) ? 0 : name_misspellings.hashCode());

		long temp;
		// Hashes the double's bit pattern, then applies the same 64-to-32 fold used for the
		// timestamp.
		temp = Double.doubleToLongBits(popularity);
		result = prime * result + (int) (temp ^ (temp >>> 32));

		result = prime * result + snow_24;
		result = prime * result + snow_48;
		result = prime * result + snow_base_lower;
		result = prime * result + snow_base_upper;
		result = prime * result + ((snow_surface_primary == null) ? 0 : snow_surface_primary.hashCode());
		result = prime * result + ((state == null) ? 0 : state.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		// The base class must judge the two objects equal before any field here is looked at.
		if (!super.equals(obj))
		{
			return false;
		}
		// Uses instanceof rather than a class check, so a subclass instance passes this step.
		if (!(obj instanceof DbMountain))
		{
			return false;
		}
		DbMountain other = (DbMountain) obj;
		// Null-safe comparison used for every String field: two nulls match, a null and a non-null
		// do not.
		if (city == null)
		{
			if (other.city != null)
			{
				return false;
			}
		}
		else if (!city.equals(other.city))
		{
			return false;
		}
		if (country == null)
		{
			if (other.country != null)
			{
				return false;
			}
		}
		else if (!country.equals(other.country))
		{
			return false;
		}
		if (json == null)
		{
			if (other.json != null)
			{
				return false;
			}
		}
		else if (!json.equals(other.json))
		{
			return false;
		}
		if (lastSyncTimestamp != other.lastSyncTimestamp)
		{
			return false;
		}
		// Bit comparison, unlike ==, makes NaN equal to NaN and treats 0.0f and -0.0f as
		// different.
		if (Float.floatToIntBits(latitude) != Float.floatToIntBits(other.latitude))
		{
			return false;
		}
		if (Float.floatToIntBits(longitude) != Float.floatToIntBits(other.longitude))
		{
			return false;
		}
		if (name == null)
		{
			if (other.name != null)
			{
				return false;
			}
		}
		else if (!name.equals(other.name))
		{
			return false;
		}
		if (name_misspellings == null)
		{
			if (other.name_misspellings != null)
			{
				return false;
			}
		}
		else if (!name_misspellings.equals(other.name_misspellings))
		{
			return false;
		}
		// Same bit comparison for the double popularity.
		if (Double.doubleToLongBits(popularity) != Double.doubleToLongBits(other.popularity))
		{
			return false;
		}
		if (snow_24 != other.snow_24)
		{
			return false;
		}
		if (snow_48 != other.snow_48)
		{
			return false;
		}
		if (snow_base_lower != other.snow_base_lower)
		{
			return false;
		}
		if (snow_base_upper != other.snow_base_upper)
		{
			return false;
		}
		if (snow_surface_primary == null)
		{
			if (other.snow_surface_primary != null)
			{
				return false;
			}
		}
		else if (!snow_surface_primary.equals(other.snow_surface_primary))
		{
			return false;
		}
		if (state == null)
		{
			if (other.state != null)
			{
				return false;
			}
		}
		else if (!state.equals(other.state))
		{
			return false;
		}
		return true;
	}
}
