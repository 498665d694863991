/*
 * Contract for the SDK's local event log: writeLog records one event, the remaining methods
 * locate, name, read and delete the log files, and the string constants are the event names
 * written into each record.
 */
package com.belvitec.nowplay.sdk.logs;

import android.content.Context;

import com.belvitec.nowplay.sdk.beacon.NowplayBeacon;

public interface StorageManager {

	/**
	 * Each value is written as a record's event field.
	 */
	public static String NP_LOG_START = "openApp";
	public static String NP_LOG_END = "closeApp";
	public static String NP_LOG_CHECKIN = "checkIn";
	public static String NP_LOG_CHECKOUT = "checkOut";
	public static String NP_LOG_COUPON = "issueCoupon";
	public static String NP_LOG_ERROR = "error";
	
	public abstract void writeLog(String type, NowplayBeacon beacon, String errorType, String errorMsg, String levelType, int status);
	
	public abstract void setContext(Context context);

	public abstract String getLogDirPath(Context context);
	
	public abstract String getTodyLogFileName();
	
	public abstract String readLogFileToString(String pathAndFileName);

	public abstract void delLogFileName(String fileName);
}
