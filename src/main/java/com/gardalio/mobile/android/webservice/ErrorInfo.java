/*
 * Gson-mapped error block whose only field is the numeric "Code", left at 0 when the reply omits
 * it.
 */
package com.gardalio.mobile.android.webservice;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ErrorInfo implements Serializable {
    @SerializedName("Code") private int code;

    public int getCode() {
        return code;
    }
}
