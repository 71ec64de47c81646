package com.gardalio.mobile.android.webservice;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One sign-on field of an OptionPage, as the service sends it: the WCF type hint (for example
 * "TextFormInfo:#CommonServices.REST.ResponseObjects.SignOnElements"), the element's path, and its
 * value, which FormElement takes as the description. Gson leaves absent members null.
 */
public class RecordedField implements Serializable {
    @SerializedName("__type") public String type;
    @SerializedName("ElementXPath") public String elementXPath;
    @SerializedName("ElementValue") public String elementValue;

    public String getType() {
        return type;
    }

    public String getPath() {
        return elementXPath;
    }

    public String getDescription() {
        return elementValue;
    }
}
