/*
 * Names the three server environments and maps labels back to them, falling back to DEVELOPMENT.
 */
package com.gardalio.mobile.android.webservice;

public enum Environment {
    DEVELOPMENT("DEVELOPMENT"), STAGING("STAGING"), PRODUCTION("PRODUCTION");

    private String label;

    Environment(String label) {
        this.label = label;
    }

    public String getLabel() {
        return this.label;
    }

    /**
     * Matching ignores case: "staging" gives STAGING, "test" gives DEVELOPMENT, and a null label
     * throws NullPointerException.
     */
    public static Environment fromLabel(String label) {
        if (label.equalsIgnoreCase(PRODUCTION.getLabel()))
            return PRODUCTION;
        else if (label.equalsIgnoreCase(STAGING.getLabel()))
            return STAGING;

        return DEVELOPMENT;
    }
}
