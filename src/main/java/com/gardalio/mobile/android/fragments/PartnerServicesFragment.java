/*
 * Concrete partner page whose start URL comes from a configured string resource. It treats a URL
 * as the partner's exactly when its host equals the start URL's host.
 */
package com.gardalio.mobile.android.fragments;

import android.net.Uri;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.webservice.ServerConfig;

public class PartnerServicesFragment extends PartnerWebFragment {

    @Override
    protected boolean isPartnerUrl(String url) {
        // String.equals compares the hosts case-sensitively, and a URL with no host yields a null
        // host, which never matches.
        return Uri.parse(getStartUrl()).getHost().equals(Uri.parse(url).getHost());
    }

    @Override
    protected String getStartUrl() {
        return ServerConfig.getInstance().resolveUrl(R.string.partner_url_services_page, false);
    }
}
