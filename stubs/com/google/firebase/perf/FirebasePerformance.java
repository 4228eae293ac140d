/*
 * Stand-in for Firebase Performance, which the app uses only behind a tracker that is always null:
 * it makes the HTTP metrics asked for and sends nothing.
 */
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.HttpMetric;

public class FirebasePerformance {
    public HttpMetric newHttpMetric(String url, String httpMethod) {
        return new HttpMetric(url, httpMethod);
    }
}
