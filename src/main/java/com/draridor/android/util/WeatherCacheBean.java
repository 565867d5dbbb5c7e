package com.draridor.android.util;

import com.draridor.model.WeatherDay;

import java.util.List;

/**
 * Bean holding weather collection data and meta data ... used for persisting
 * WeatherCollections along with cache management fields within the same json
 * string that is retrieved and stored in the weather android cache.
 * 
 */
public class WeatherCacheBean {

  /**
   * Fields are final and set only in the constructor, so a bean never changes after it is built.
   * The list reference is stored as given.
   */
  private final List<WeatherDay> data;
  private final String mtnId;
  private final long timestamp;

  /**
   * Constructor.
   * 
   * @param mtnId
   * @param data
   * @param timestamp
   */
  public WeatherCacheBean(String mtnId, List<WeatherDay> data, long timestamp) {
    this.data = data;
    this.mtnId = mtnId;
    this.timestamp = timestamp;
  }

  /**
   * @return the data
   */
  public List<WeatherDay> getData() {
    return data;
  }

  /**
   * @return the mtnId
   */
  public String getMtnId() {
    return mtnId;
  }

  /**
   * @return the timestamp
   */
  public long getTimestamp() {
    return timestamp;
  }

  /**
   * Hashes the same three fields that equals compares, so equal beans hash alike. A null field
   * contributes 0.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((this.data == null) ? 0 : this.data.hashCode());
    result = prime * result
        + ((this.mtnId == null) ? 0 : this.mtnId.hashCode());
    // Folds the 64-bit timestamp into an int by XORing its high and low halves, the same way
    // Long.hashCode does.
    result = prime * result + (int) (this.timestamp ^ (this.timestamp >>> 32));
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // instanceof lets a subclass instance compare equal to this class. A null obj has already
    // returned false above.
    if (!(obj instanceof WeatherCacheBean)) {
      return false;
    }
    WeatherCacheBean other = (WeatherCacheBean) obj;
    if (this.data == null) {
      if (other.data != null) {
        return false;
      }
    } else if (!this.data.equals(other.data)) {
      return false;
    }
    if (this.mtnId == null) {
      if (other.mtnId != null) {
        return false;
      }
    } else if (!this.mtnId.equals(other.mtnId)) {
      return false;
    }
    // Timestamps must match exactly, so the same data stored at different times is not equal.
    if (this.timestamp != other.timestamp) {
      return false;
    }
    return true;
  }

}
