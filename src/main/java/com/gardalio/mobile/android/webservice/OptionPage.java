/*
 * Gson model of one option page: its list of recorded fields, whether it is optional, and its
 * form-submit details. The list starts empty, so getInfos gives a list even when the reply omits
 * "Infos".
 */
package com.gardalio.mobile.android.webservice;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OptionPage implements Serializable {
    @SerializedName("Infos") private List<RecordedField> infos = new ArrayList<>();
    @SerializedName("Optional") private boolean optional;
    @SerializedName("SubmitFormInfo") private SubmitFormInfo submitForm;

    public boolean isOptional() {
        return optional;
    }

    public SubmitFormInfo getSubmitForm() {
        return submitForm;
    }

    public List<RecordedField> getInfos() {
        return infos;
    }
}
