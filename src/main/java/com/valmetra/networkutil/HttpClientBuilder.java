/*
 * Holds one process-wide set of request settings behind a lazily created singleton, which
 * NetWorkUtil reads when it builds each call. Every setter stores the object it is given, not a
 * copy, and returns the same builder, so all settings can be chained in one expression, as the
 * tests do after init. Because a setter keeps the caller's own map, later changes to that map are
 * still seen through getParms and getheader.
 */
package com.valmetra.networkutil;

import com.valmetra.networkutil.commrequest.Method;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

/**
 * The settings that NetWorkUtil reads on every request: the OkHttpClient, the default parameters
 * and headers copied into each request, the default mode, the URL placeholder markers and debug
 * logging. NetWorkUtil.init returns it for the app to configure.
 */
public class HttpClientBuilder {

    /**
     * volatile lets the double-checked lock in getInstance hand other threads a fully constructed
     * object.
     */
    private static volatile HttpClientBuilder instance = null;
    private OkHttpClient httpClient = new OkHttpClient();
    private Map<Object, Object> params = new HashMap<>();
    private Map<String, List<String>> header = new HashMap<>();
    private String defaultMethod = Method.get;
    /**
     * Markers around a URL placeholder; with these defaults, "items/{id}" has {id} replaced by the
     * first URL argument.
     */
    private String start = "{";
    private String end = "}";
    private boolean debug = false;

    public static HttpClientBuilder getInstance() {
        if (instance == null) {
            synchronized (HttpClientBuilder.class) {
                // The second null check inside the lock stops two threads that both saw null from
                // creating two instances.
                if (instance == null) {
                    instance = new HttpClientBuilder();
                }
            }
        }
        return instance;
    }

    public OkHttpClient getHttpClien() {
        return httpClient;
    }

    public HttpClientBuilder setHttpClien(OkHttpClient httpClient) {
        this.httpClient = httpClient;
        return this;
    }

    public Map<Object, Object> getParms() {
        return params;
    }

    public HttpClientBuilder setParms(Map<Object, Object> params) {
        this.params = params;
        return this;
    }

    public Map<String, List<String>> getheader() {
        return header;
    }

    public HttpClientBuilder setheader(Map<String, List<String>> header) {
        this.header = header;
        return this;
    }

    public String getDefaultMethod() {
        return defaultMethod;
    }

    public HttpClientBuilder setDefaultMethod(String defaultMethod) {
        this.defaultMethod = defaultMethod;
        return this;
    }

    public String getStart() {
        return start;
    }

    public HttpClientBuilder setStart(String start) {
        this.start = start;
        return this;
    }

    public String getEnd() {
        return end;
    }

    public HttpClientBuilder setEnd(String end) {
        this.end = end;
        return this;
    }

    public boolean isDebug() {
        return debug;
    }

    public HttpClientBuilder setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }
}
