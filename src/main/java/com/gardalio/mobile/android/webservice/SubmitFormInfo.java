/*
 * Gson model holding the "ElementValue" and "ElementXPath" strings from a reply, readable through
 * getters or the public fields.
 */
package com.gardalio.mobile.android.webservice;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SubmitFormInfo implements Serializable {
    @SerializedName("ElementValue") public String elementValue;
    @SerializedName("ElementXPath") public String elementXPath;

    public String getElementValue() {
        return elementValue;
    }

    public String getElementXPath() {
        return elementXPath;
    }
}
