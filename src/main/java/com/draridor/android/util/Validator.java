package com.draridor.android.util;

/**
 * Utility for validating various types of data throughout
 * the application. 
 * If a method is not {@code static}, it is recommended that
 * you add a {@code static} variant. This will make testing much,
 * much easier.
 * <p>
 * NOTE: Many of these are extremely basic, so if the logic fits into
 * a single line, just inline it!
 */
public final class Validator {

    private Validator() {
        
    }
           
    /**
     * Ensures that the input is not null and contains the "@" symbol
     */
    public static final boolean isValidEmail(final String target) {        
        
        // Null returns false. Otherwise the only check is that the string contains "@", so "@"
        // alone passes.
        return target == null ? false : target.contains("@");
    }     
}
