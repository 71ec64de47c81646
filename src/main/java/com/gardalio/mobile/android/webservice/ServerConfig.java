/*
 * Turns Android string resource ids into full web-service URLs for the current environment.
 * resolveUrl first tries a small set of ids whose resource text is already a complete URL.
 * Otherwise it joins an environment-specific root (service, data, dynamic or tracking) with the
 * resource text used as a path. setContext must run before any URL is resolved. getInstance
 * obtains the object from the injector and caches it statically.
 */
package com.gardalio.mobile.android.webservice;

import android.content.Context;

import com.google.inject.Singleton;
import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.dependencyinjection.Injector;
import com.gardalio.mobile.android.interfaces.AppConfig;

@Singleton
public class ServerConfig implements AppConfig {

    /**
     * Cached result of the injector lookup, shared by every caller of getInstance.
     */
    private static AppConfig instance;
    private Context context;
    /**
     * Set to PRODUCTION here, and no method in this class reassigns it.
     */
    private Environment environment = Environment.fromLabel("PRODUCTION");

    public ServerConfig() {
        init();
    }

    /**
     * Asks the injector for the AppConfig binding on the first call and returns the cached object
     * afterward.
     */
    public static AppConfig getInstance() {
        if (instance != null)
            return instance;

        instance = Injector.getInjector().getInstance(AppConfig.class);
        return instance;
    }

    private void init() {
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public Environment getEnvironment() {
        return environment;
    }

    /**
     * Example: url_wservice_tn_get_by_dbid is not in the direct list, so its resource text is
     * appended to the service root. An empty resource gives null, and an id known to neither
     * switch throws UnsupportedOperationException.
     */
    @Override
    public String resolveUrl(int resourceId, boolean https) {
        ensureContext();
        String url = resolveResourceUrl(resourceId, https);

        if (url == null) {
            String resource = context.getResources().getString(resourceId);
            if (resource == null || resource.length() == 0)
                return null;

            String rootUrl = resolveRootUrl(resourceId, https);
            url = rootUrl + resource;
        }

        return url;
    }

    /**
     * Throws NullPointerException when setContext was never called, so no resource lookup below
     * runs against a null context.
     */
    private void ensureContext() {
        if (context == null)
            throw new NullPointerException("App context must be set");
    }

    /**
     * Returns the resource text only for ids whose text is a whole URL; null tells the caller to
     * build the URL from a root. The three partner ids pass through unchanged, the SSO login picks
     * an environment-specific resource, and every other id gives null.
     */
    private String resolveResourceUrl(int id, boolean https) {
        String url = context.getResources().getString(id);
        if (url == null || url.length() == 0)
            return null;

        switch (id) {
            case R.string.partner_url_js_version_check:
            case R.string.partner_url_js_download:
            case R.string.partner_url_wsite_static_page:
                break;

            case R.string.url_sso_login:
                if (environment == Environment.PRODUCTION)
                    url = context.getResources().getString(R.string.partner_url_wsite_sso_prod_login);
                else if (environment == Environment.STAGING)
                    url = context.getResources().getString(R.string.partner_url_wsite_sso_stage_login);
                else
                    url = context.getResources().getString(R.string.partner_url_wsite_sso_dev_login);

                // Replaces every "http:" with "https:", so text that already uses https is left as
                // it is.
                if (https)
                    url = url.replace("http:", "https:");

                break;
            // unsupported resources will explicitly return null
            default:
                url = null;
        }

        return url;
    }

    /**
     * Reads all four roots for the current environment, then picks the one that serves this id.
     */
    private String resolveRootUrl(int urlRootResourceId, boolean https) {
        String service = null;
        String data = null;
        String tracking = null;
        String dyn = null;

        switch (environment) {
            case DEVELOPMENT:
                // The trailing true is passed as a format argument and only matters if the root
                // text contains a format specifier.
                service = context.getString(R.string.partner_url_wservice_dev_root, true);
                data = context.getString(R.string.partner_url_wservice_dev_data_root, true);
                dyn = context.getString(R.string.partner_dyn_dev_root, true);
                tracking = context.getString(R.string.partner_url_dev_tracking_root);
                break;

            case STAGING:
                service = context.getString(R.string.partner_url_wservice_stage_root, true);
                data = context.getString(R.string.partner_url_wservice_stage_data_root, true);
                dyn = context.getString(R.string.partner_dyn_stage_root, true);
                tracking = context.getString(R.string.partner_url_stage_tracking_root);
                break;

            case PRODUCTION:
                service = context.getString(R.string.partner_url_wservice_prod_root, true);
                data = context.getString(R.string.partner_url_wservice_prod_data_root, true);
                dyn = context.getString(R.string.partner_dyn_prod_root, true);
                tracking = context.getString(R.string.partner_url_prod_tracking_root);
                break;
        }

        String baseUrl;

        switch (urlRootResourceId) {
            case R.string.partner_url_services_page:
                baseUrl = dyn;
                break;

            case R.string.url_support_online_help:
            case R.string.url_support_report_problem:
            case R.string.url_support_term_and_condition:
            case R.string.partner_url_privacy_policy:
            case R.string.url_wservice_subscription_status:
                baseUrl = data;
                break;

            case R.string.partner_url_wsite_add_financial_account:
            case R.string.partner_url_wsite_add_other_account:
            case R.string.url_wservice_pin_getkey:
            case R.string.url_wservice_activation:
            case R.string.url_wservice_pin_createpin:
            case R.string.url_wservice_pin_changepin:
            case R.string.url_wservice_tn_get:
            case R.string.url_wservice_tn_get_by_dbid:
            case R.string.url_wservice_tn_get_by_url:
            case R.string.url_wservice_tn_get_by_domain:
            case R.string.url_wsite_idg_home:
                baseUrl = service;
                break;

            case R.string.url_wservice_tracking_heartbeat:
            case R.string.url_wservice_tracking_logdata:
                baseUrl = tracking;
                break;

            // An id with no root mapping ends the call with an exception rather than returning a
            // null URL.
            default:
                throw new UnsupportedOperationException("urlRootResourceId " + urlRootResourceId + " not supported.");
        }

        if (https)
            baseUrl = baseUrl.replace("http", "https");

        return baseUrl;
    }
}
