/*
 * Support menu built on BaseMenuFragment. It supplies the layout and binds five rows to its click
 * handler, which opens the online help, terms, privacy policy or problem report URL. A bound row
 * that matches none of the switch cases gets only the base class handling.
 */
package com.gardalio.mobile.android.fragments;

import android.view.View;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.WSApplication;
import com.gardalio.mobile.android.webservice.ServerConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SupportMenuFragment extends BaseMenuFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.menu_support_fragment;
    }

    @Override
    protected void bindClickListeners(View view) {
        view.findViewById(R.id.help_label_box).setOnClickListener(this);
        view.findViewById(R.id.report_problem_label_box).setOnClickListener(this);
        view.findViewById(R.id.terms_label_box).setOnClickListener(this);
        view.findViewById(R.id.privacy_policy_box).setOnClickListener(this);
        view.findViewById(R.id.rate_label_box).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
       // The base handler runs first for every click, including rows that this switch does not
       // match.
       super.onClick(v);

        final String encodingType = "UTF-8";
        switch(v.getId()) {
            case R.id.help_label_box:
                openUrlResource(R.string.url_support_online_help, false);
                break;
            case R.id.report_problem_label_box:
                // The platform is URL-encoded as UTF-8 and added as "&os=". The app version name
                // is added as "&sv=" without encoding, so a resolved base?x=1 becomes
                // base?x=1&os=...&sv=....
                String urlReportProblem = ServerConfig.getInstance().resolveUrl(
                        R.string.url_support_report_problem, false);
                // If encoding threw, the first concat would never run, so neither parameter would
                // be added and the plain resolved URL would open.
                try {
                    urlReportProblem = urlReportProblem.concat("&os=" + URLEncoder.encode(getPlatform(), encodingType));
                    urlReportProblem = urlReportProblem.concat("&sv=" + WSApplication.getInstance().getVersionName());
                }
                catch (UnsupportedEncodingException e) {
                }
                openUrl(urlReportProblem);
                break;
            case R.id.terms_label_box:
                openUrlResource(R.string.url_support_term_and_condition, false);
                break;
            case R.id.privacy_policy_box:
                openUrlResource(R.string.partner_url_privacy_policy, false);
                break;
        }
    }
}
