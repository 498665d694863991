/*
 * Stand-in for AppsFlyer's com.appsflyer.AppsFlyerConversionListener (old static API):
 * receives the install's conversion (attribution) data, or why it could not be had.
 */
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {
	void onInstallConversionDataLoaded(Map<String, String> conversionData);

	void onInstallConversionFailure(String errorMessage);

	void onAppOpenAttribution(Map<String, String> attributionData);

	void onAttributionFailure(String errorMessage);
}
