/*
 * Performs one blocking HTTP request and parses the reply body into the response type with the
 * shared Gson instance. execute sends a GET and executeWithBody a POST, and both go through
 * readBody, which sends the request, requires status 200 and joins the body lines. A failure at
 * any step gives null rather than an exception. When the result is an ApiResponse, it also
 * receives the raw JSON. cancelled is reset at the start of each call and checked while reading.
 */
package com.gardalio.mobile.android.webservice;

import com.google.gson.JsonSyntaxException;
import com.gardalio.mobile.android.backup.GsonProvider;
import com.gardalio.mobile.android.backup.HttpRequestException;
import com.gardalio.mobile.android.backup.HttpRequester;
import com.gardalio.mobile.android.backup.Logger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class ServiceClient<ResponseT> {
    private final Class<ResponseT> responseType;

    private String url;
    /**
     * readBody checks this before sending and after each line; each execute call resets it to
     * false first.
     */
    private boolean cancelled;
    private HttpRequester httpClient;
    /**
     * Guards httpClient, which each send sets to a new HttpRequester and clears afterward.
     */
    private Object lock = new Object();

    public ServiceClient(String url, Class<ResponseT> responseType) {
        setUrl(url);
        this.responseType = responseType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public ResponseT execute() {
        ResponseT response;

        try {
            cancelled = false;
            String json = readBody(null);
            // readBody returns null on any failure, and Gson parses a null string to null, so response
            // is null and the hook below is skipped.
            response = GsonProvider.getGson().fromJson(json, responseType);
            if (response instanceof ApiResponse)
                ((ApiResponse) response).onRawResponse(json);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            response = null;
        }

        return response;
    }

    /**
     * Same parsing and raw-JSON hook as execute, but it posts body. A null body makes readBody
     * send a GET instead.
     */
    public ResponseT executeWithBody(String body) {
        ResponseT response;

        try {
            cancelled = false;
            String json = readBody(body);
            // Malformed text raises JsonSyntaxException, which is caught below and turned into
            // null.
            response = GsonProvider.getGson().fromJson(json, responseType);
            if (response instanceof ApiResponse)
                ((ApiResponse) response).onRawResponse(json);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            response = null;
        }

        return response;
    }

    /**
     * A null body means GET; otherwise it posts the body. Returns the body lines joined without
     * separators, or null when cancelled, when the send fails, when the status is not 200, or when
     * reading throws.
     */
    private String readBody(String body) {
        String line;
        StringBuffer result = new StringBuffer("");
        HttpResponse response = null;

        if (!cancelled) {
            try {
                if (body == null)
                    response = sendGet(getUrl());
                else
                    response = sendPost(getUrl(), body);
            } catch (HttpRequestException hre) {
                hre.printStackTrace();
                return null;
            }

            Logger.log("URL: " + url);

            // Starts at -1 so that a missing response or status line fails the 200 check below,
            // which also guarantees response is non-null for the body read.
            int status_code = -1;
            if (response != null && response.getStatusLine() != null)
                status_code = response.getStatusLine().getStatusCode();

            if (status_code != HttpStatus.SC_OK) {
                Logger.warn("HTTP Status code is " + status_code);
                return null;
            }

            try {
                InputStream stream = response.getEntity().getContent();
                BufferedReader in = new BufferedReader(new InputStreamReader(stream));

                // readLine drops line terminators, so a body split as {"a": and 1} on two lines is
                // read as {"a":1}.
                line = in.readLine();
                while (line != null) {
                    result = result.append(line);
                    line = in.readLine();

                    // Checked after each line, so a cancellation ends the read early with null.
                    if (cancelled)
                        return null;
                }

                in.close();
            } catch (Exception e) {
                Logger.log("http problem", e);
                // Any read failure, including a missing entity, discards the partial body.
                result = null;
            } finally {
                if (cancelled)
                    Logger.log("http request cancelled");
            }
        } else {
            return null;
        }

        return result == null ? null : result.toString();
    }

    /**
     * Any exception from the request is logged and turned into a null response, which readBody
     * then rejects at its status check.
     */
    private HttpResponse sendGet(String url) throws HttpRequestException {
        HttpResponse response = null;

        try {
            // The requester is created and used under lock, and finally clears the field even when
            // the request throws.
            synchronized (lock) {
                httpClient = new HttpRequester();
                response = httpClient.get(url);
            }
            Logger.log("Raw HTTP Response:", response);
        } catch (Exception e) {
            e.printStackTrace();
            response = null;
        } finally {
            synchronized (lock) {
                httpClient = null;
            }
        }

        return response;
    }

    private HttpResponse sendPost(String url, String body) throws HttpRequestException {
        HttpResponse response = null;

        try {
            synchronized (lock) {
                httpClient = new HttpRequester();
                response = httpClient.post(url, body);
            }

            Logger.log("Raw HTTP Response:", response);
        } catch (Exception e) {
            e.printStackTrace();
            response = null;
        } finally {
            synchronized (lock) {
                httpClient = null;
            }
        }

        return response;
    }
}
