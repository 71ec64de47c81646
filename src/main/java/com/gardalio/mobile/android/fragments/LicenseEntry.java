package com.gardalio.mobile.android.fragments;

import com.google.gson.annotations.SerializedName;

/**
 * Gson target for one licenses.json entry: a display name and the page URL.
 */
public class LicenseEntry {

    @SerializedName("displayName")
    public String displayName;
    @SerializedName("url")
    public String url;
}
