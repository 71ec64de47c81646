/*
 * Pairs an integer code with a display label; both are set once in the constructor and are only
 * read afterward.
 */
package com.gardalio.mobile.android.pinpad;

public class KeyMapping {

    private String label;
    private int code;

    public KeyMapping(int code, String label) {
        this.label = label;
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }
}
