package com.gardalio.mobile.android.activity;

import android.os.Bundle;

/**
 * setupContent does nothing here, so this class sets no layout.
 */
public class ActivationActivity extends WSActivity {

    @Override
    public void setupContent(Bundle savedInstanceState) {

    }

}
