package com.gardalio.mobile.android.interfaces;

import com.gardalio.mobile.android.browser.PageFinishedEvent;

public interface PageFinishedListener {

    /**
     * Called once the sign-on script has been loaded into the finished page.
     */
    void onFinalPageFinished(PageFinishedEvent event);
}
