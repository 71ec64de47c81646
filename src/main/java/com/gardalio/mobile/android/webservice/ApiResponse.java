/*
 * Holds a Gson-parsed service reply made of an error block and an untyped response object. Callers
 * convert that object on demand into whatever class they need.
 */
package com.gardalio.mobile.android.webservice;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedTreeMap;
import com.gardalio.mobile.android.backup.GsonProvider;

import java.io.Serializable;

public class ApiResponse implements Serializable {
    @SerializedName("Error") ErrorInfo error;
    @SerializedName("ResponseObject") Object responseObject;

    public ErrorInfo getError() {
        return error;
    }

    /**
     * A String request returns the object's toString, so responseObject must be non-null there. A
     * map is converted through JSON into clazz, and any other shape gives null.
     */
    public <T> T getAs(Class<T> clazz) {
        if (clazz.equals(String.class))
            return (T) responseObject.toString();

        if (responseObject instanceof LinkedTreeMap)
            return convertMap((LinkedTreeMap<?, ?>) responseObject, clazz);

        return null;
    }

    /**
     * ServiceClient calls this with the raw JSON after parsing; here it does nothing.
     */
    public void onRawResponse(String content) {
    }

    /**
     * Round-trips through JSON so the generic map that Gson builds for an untyped field becomes an
     * instance of clazz.
     */
    private <T> T convertMap(LinkedTreeMap<?, ?> map, Class<T> clazz) {
        Gson gson = GsonProvider.getGson();
        String json = gson.toJson(map);

        if (json == null)
            return null;

        return gson.fromJson(json, clazz);
    }
}
