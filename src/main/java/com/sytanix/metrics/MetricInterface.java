package com.sytanix.metrics;

import java.util.Map;

/**
 * An interface to expose the publicly available methods of all classes that can
 * be invoked to generate Google Analytics metrics
 * 
 */
public interface MetricInterface {

	/**
	 * Metrics the category and action in google Analytics
	 * 
	 * @param category
	 *            The category sent to Google Analytics
	 * @param action
	 *            The action sent to Google Analytics
	 */
	void sendEvent(String category, String action);

	/**
	 * Metrics - One additional property - the category, action and the first
	 * property value map in google Analytics
	 * 
	 * @param category
	 *            The category sent to Google Analytics
	 * @param action
	 *            The action sent to Google Analytics
	 * @param property1Name
	 *            The name of property 1
	 * @param property1Value
	 *            The value of property 1
	 */
	void sendEventWithProperty(String category, String action, String property1Name, String property1Value);

	/**
	 * Metrics - one or more additional properties - the category, action and the
	 * property value map in google Analytics
	 * 
	 * @param category
	 *            The category sent to Google Analytics
	 * @param action
	 *            The action sent to Google Analytics
	 * @param properties
	 *            A <i>Map</i><String,String> map of additional properties for
	 *            this action
	 */
	void sendEventWithProperties(String category, String action, Map<String, String> properties);
}
