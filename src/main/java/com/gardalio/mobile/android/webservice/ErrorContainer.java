/*
 * Gson target for a reply that carries only an "Error" object, read through getError.
 */
package com.gardalio.mobile.android.webservice;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ErrorContainer implements Serializable {
    @SerializedName("Error") ErrorInfo error;

    public ErrorInfo getError() {
        return error;
    }
}
