/*
 * Stand-in for AppsFlyer's com.appsflyer.AppsFlyerLib (old static API; the AppsFlyer service is
 * not here). Only the members the game calls. sendTracking reports the app's launch; with a dev key
 * set it hands the conversion listener the install's conversion data (an organic install, with the
 * install time the package manager keeps), without one it reports the failure. The listener is
 * called on the main looper.
 */
package com.appsflyer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class AppsFlyerLib {
	private static final String LOG_TAG = "AppsFlyer";

	private static String sDevKey;
	private static AppsFlyerConversionListener sConversionListener;
	private static AppsFlyerInAppPurchaseValidatorListener sValidatorListener;

	public static void setAppsFlyerKey(String key) {
		sDevKey = key;
	}

	public static void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
		sConversionListener = listener;
	}

	public static void registerValidatorListener(Context context, AppsFlyerInAppPurchaseValidatorListener listener) {
		sValidatorListener = listener;
	}

	public static void sendTracking(Context context) {
		Log.d(LOG_TAG, "sendTracking " + context.getPackageName());
		final AppsFlyerConversionListener listener = sConversionListener;
		if (listener == null)
			return;
		if (sDevKey == null || sDevKey.length() == 0) {
			post(new Runnable() {
				public void run() {
					listener.onInstallConversionFailure("AppsFlyer dev key is missing");
				}
			});
			return;
		}
		final Map<String, String> conversionData = new HashMap<String, String>();
		try {
			long installTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
			conversionData.put("af_status", "Organic");
			conversionData.put("af_message", "organic install");
			conversionData.put("install_time", fmt.format(new Date(installTime)));
		} catch (PackageManager.NameNotFoundException e) {
			final String error = "install not found: " + e.getMessage();
			post(new Runnable() {
				public void run() {
					listener.onInstallConversionFailure(error);
				}
			});
			return;
		}
		post(new Runnable() {
			public void run() {
				listener.onInstallConversionDataLoaded(conversionData);
			}
		});
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
