/*
 * Gson model of a provider entry identified by database id, with display data, addresses and its
 * option pages. Most fields are public and are read directly. optionPages starts as an empty list,
 * so a reply without "OptionPages" still yields a list.
 */
package com.gardalio.mobile.android.webservice;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ProviderInfo implements Serializable {
    @SerializedName("DatabaseId") public int databaseId;
    @SerializedName("Category") public int category;
    @SerializedName("DisplayName") public String displayName;
    @SerializedName("IsTrivial") public boolean trivial;
    @SerializedName("GoodIPs") public String goodIps;
    @SerializedName("SignOnUri") public String signOnUri;
    @SerializedName("OptionPages") private List<OptionPage> optionPages = new ArrayList<>();

    public int getDatabaseId() {
        return databaseId;
    }

    public List<OptionPage> getOptionPages() {
        return optionPages;
    }
}
