package com.draridor.android.util;

import android.location.Address;

public final class LocationUtil {
	private LocationUtil() {}

	/**
	 * The address on one line: its address lines joined by ", ", or, when it has none, its
	 * locality, admin area and country. Null parts are left out.
	 */
	public static String getAddressOneLiner(Address address) {
		StringBuilder sb = new StringBuilder();
		if (address == null) {
			return "";
		}
		if (address.getMaxAddressLineIndex() >= 0) {
			for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
				append(sb, address.getAddressLine(i));
			}
		} else {
			append(sb, address.getLocality());
			append(sb, address.getAdminArea());
			append(sb, address.getCountryName());
		}
		return sb.toString();
	}

	private static void append(StringBuilder sb, String part) {
		if (part != null && part.trim().length() > 0) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(part.trim());
		}
	}
}
