/*
 * Stand-in for a Firebase Performance HTTP metric: it records what it is told and sends nothing.
 */
package com.google.firebase.perf.metrics;

public class HttpMetric {
    public final String url;
    public final String httpMethod;
    public int httpResponseCode;
    public String responseContentType;
    public long startTime;
    public long stopTime;

    public HttpMetric(String url, String httpMethod) {
        this.url = url;
        this.httpMethod = httpMethod;
    }

    public void start() {
        startTime = System.currentTimeMillis();
    }

    public void stop() {
        stopTime = System.currentTimeMillis();
    }

    public void setHttpResponseCode(int code) {
        httpResponseCode = code;
    }

    public void setResponseContentType(String contentType) {
        responseContentType = contentType;
    }
}
