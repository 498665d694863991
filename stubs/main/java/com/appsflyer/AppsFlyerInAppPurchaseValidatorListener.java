/*
 * Stand-in for AppsFlyer's com.appsflyer.AppsFlyerInAppPurchaseValidatorListener (old static API):
 * receives the outcome of an in-app purchase validation.
 */
package com.appsflyer;

public interface AppsFlyerInAppPurchaseValidatorListener {
	void onValidateInApp(Boolean success);

	void onValidateInAppFailure(String error);
}
