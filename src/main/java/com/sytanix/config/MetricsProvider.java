package com.sytanix.config;

import com.sytanix.metrics.GoogleAnalyticsMetric;
import com.sytanix.metrics.Metrics;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Creates a Metrics instance with the Google Analytics sink attached.
 */
public class MetricsProvider implements Provider<Metrics> {

    @Inject
    GoogleAnalyticsMetric googleAnalyticsMetric;

    /**
     * Each call builds a new Metrics, but every one shares the single injected Google Analytics
     * sink.
     */
    @Override
    public Metrics get() {
        Metrics metrics = new Metrics();
        metrics.sinks.add(googleAnalyticsMetric);
        return metrics;
    }
}
