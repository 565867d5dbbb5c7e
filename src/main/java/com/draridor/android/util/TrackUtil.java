/*
 * Declares a public class in the util package with no fields or methods.
 */
package com.draridor.android.util;

public class TrackUtil {
}
