/*
 * Appends JSON event records to time-stamped files under the app's files directory, where
 * TransManager picks them up for upload. writeLog builds one record with getLogJsonFormat and
 * passes it to saveLogFile. For openApp and closeApp it first reads back the last line and skips
 * the write when that line parses as a record with the same event. Records in one file are a first
 * line followed by newline-plus-comma lines, so the lines joined by readLogFileToString and
 * wrapped in brackets form a JSON array. setContext must run first; without a context writeLog
 * does nothing.
 */
package com.belvitec.nowplay.sdk.logs;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.belvitec.nowplay.sdk.Nowplay;
import com.belvitec.nowplay.sdk.NowplayPreference;
import com.belvitec.nowplay.sdk.NowplayUtil;
import com.belvitec.nowplay.sdk.beacon.NowplayBeacon;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class StorageManagerImpl implements StorageManager {
	
	/**
	 * Time of the last openApp written through this instance, or -1; closeApp turns it into
	 * activeDuration and resets it.
	 */
	private long startTimeMillis = -1;
	private String dirPath;
	private Context mContext;
	private NowplayPreference pref;
	
	public StorageManagerImpl(){}
	
	public void writeLog(String type, NowplayBeacon beacon, String errorType, String errorMsg, String level, int status){
		if(mContext != null){
			// The path is recomputed and the directory created on every write, so a removed
			// directory comes back on the next write.
			dirPath = getLogDirPath(mContext);
			createStorageDirPath();
	
			String logFileName = getLogFileName();
			String saveLogString = "";
			long timeMills = new Date().getTime();
				
			if(type.equals(NP_LOG_START)) startTimeMillis = timeMills;
	
			saveLogString = getLogJsonFormat(type, beacon, errorType, errorMsg, level, status);
	
			if(saveLogString != ""){			
				if(!type.equals(NP_LOG_END) && !type.equals(NP_LOG_START)){
					saveLogFile(logFileName, saveLogString);
				}else{
					// open/close events are not written twice in a row
					try{
						String lastLine = NowplayUtil.readLastLogLine(dirPath+"/"+logFileName);
						
						if(lastLine!=null && !lastLine.equals("")){
							JSONObject lastJson = new JSONObject(lastLine);
							String lastType = lastJson.getString("event");
							
							if(!lastType.equals(type)) saveLogFile(logFileName, saveLogString);
						}else{
							saveLogFile(logFileName, saveLogString);
						}
					}catch(Exception e){
						// an unreadable last line does not keep the open/close event out
						saveLogFile(logFileName, saveLogString);
					}
				}
			}
		}	
	}
	
	@Override
	public void setContext(Context context){
		mContext = context;
		pref = new NowplayPreference(mContext);
	}
	
	@Override
	public String getLogDirPath(Context context){
		
		return context.getFilesDir().getAbsolutePath() + "/logs";
	}
	
	@Override
	public String getTodyLogFileName(){
		// The pattern gives 14 digits; characters 2 to 11 keep two-digit year through minute, so
		// the name is NP_ plus 10 digits plus .json, the layout TransManager slices by position.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
		String timeAt = dateFormat.format(new Date()).toString();
		return "NP_" + timeAt.substring(2,12)+".json";
	}
	
	@Override
	public String readLogFileToString(String filePathName){
		File f = new File(filePathName);
		StringBuffer logs = new StringBuffer();
		FileInputStream fis;
		String temp;
		
		try {
			fis = new FileInputStream(f);
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fis));
			// readLine drops line ends, so a file holding {a} and ,{b} on two lines comes back as
			// {a},{b}; a missing or unreadable file yields an empty or partial string.
			while ((temp = bufferedReader.readLine()) != null) {
				logs.append(temp);
			}
			bufferedReader.close();
		}catch (Exception e) {
		}
		
		return logs.toString();
	}
	
	@Override
	public void delLogFileName(String fileName){
		
		// dirPath is only set by writeLog, so before any write it is derived here, which needs the
		// context.
		if(dirPath==null || dirPath.isEmpty()) dirPath = getLogDirPath(mContext);
		
		if(!fileName.isEmpty()){
			File file = new File(dirPath+"/"+fileName);
			if(file.exists()) file.delete();
		}
		
	}
	
	private void createStorageDirPath(){
		File f = new File(dirPath);
		if(!f.exists()) f.mkdirs();
	}
	
	private String getLogFileName(){
		return NowplayUtil.getSaveLogFile(dirPath, getTodyLogFileName());
	}
	
	private String getUserAgent(){
		return String.format("nowplayV2 (%s; Android %s;%s;)", Build.MODEL, Build.VERSION.RELEASE, Locale.getDefault());
	}
	
	private String getLocalIpAddress(){
		String localIP="N/A";
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					// The first non-loopback IPv4 address is taken; after that, any non-loopback
					// address on an interface whose name starts with eth replaces it, IPv6
					// included. With none found, or on SocketException, the result is N/A.
					if (!inetAddress.isLoopbackAddress()) {
						if(localIP.equals("N/A")){
							if(inetAddress instanceof Inet4Address){
								localIP = inetAddress.getHostAddress().toString();
							}
						}else if(intf.getName().startsWith("eth")){
							localIP = inetAddress.getHostAddress().toString();
						}else continue;
					}
				}
			}
		} catch (SocketException ex) {}
		
		return localIP;
    }
	
	private int isScreenOn(){
		
		// Reported as 1 or 0 in screenStatus; needs the context set.
		PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
		return (pm.isScreenOn()? 1 : 0);
	}
	
	private String getLogJsonFormat(String type, NowplayBeacon beacon, String errorType, String errorMsg, String errorLevel, int status){
		
		String appFormat = "";
		String userFormat = "";
		String beaconFormat = "";
		String errorFormat = "";
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S", Locale.US);
		// createdAt ends in Z, so it is written in UTC
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		float activeDuration = 0;
		long timeMills = new Date().getTime();
		
		String createAt = dateFormat.format(new Date()).toString();
		
		// with no openApp logged by this instance the duration stays 0
		if(type.equals(NP_LOG_END) && startTimeMillis != -1){
			// Milliseconds become seconds: 90,500 ms gives 90.5, printed as 90.50. The reset means
			// a second closeApp records 0.
			activeDuration = (timeMills-startTimeMillis) / 1000f;
			startTimeMillis = -1;
		}
		
		// Locale.US keeps a dot as the decimal separator in %.2f. Only the user name and error
		// description pass through JSONObject.quote; the other strings are inserted unescaped.
		appFormat = String.format(Locale.US, "\"appkey\":\"%s\",\"version\":\"%s\",\"activeDuration\":%.2f,\"createdAt\":\"%sZ\",\"timezone\":\"%s\",\"event\":\"%s\"",
				pref.getValue("appkey", ""), Nowplay.version, activeDuration, createAt, NowplayUtil.getTimezone(), type);
		
		userFormat = String.format(Locale.US, "\"user\":{\"name\":%s,\"userAgent\":\"%s\",\"ip\":\"%s\",\"screenStatus\":%d}",
				JSONObject.quote(pref.getValue("userName", "")), getUserAgent(), getLocalIpAddress(), isScreenOn());
		
		if(beacon != null){
			
			float beaconDuration = 0;
			int beaconStatus = 0;
			
			// Only checkOut gets a duration, measured from when the beacon was first detected.
			if(type.equals(NP_LOG_CHECKOUT)) beaconDuration = (timeMills-beacon.getStartDetectTimeMilli())/1000f; 
			
			// beaconStatus stays 0 unless isFirst is the string true; then checkIn gives 1 and
			// every other type gives 2.
			if(pref.getValue("isFirst", "").equals("true")){
				
				if(type.equals(NP_LOG_CHECKIN)) beaconStatus = 1;
				else beaconStatus = 2;
			}
			
			beaconFormat = String.format(Locale.US, "\"beacon\":{\"key\":\"%s\",\"types\":%d},\"beaconStatus\":%d,\"beaconDuration\":%.2f,\"backgroundStatus\":%d",
					beacon.getKey(), beacon.getBeaconType(), beaconStatus, beaconDuration, (Nowplay.isBackground)?1:0);
		}
		
		if(type == NP_LOG_ERROR){
			errorFormat = String.format(Locale.US, "\"error\":{\"type\":\"%s\",\"description\":%s,\"level\":\"%s\",\"status\":%d}",
					errorType, JSONObject.quote(String.valueOf(errorMsg)), errorLevel, status);
		}
		
		// Field order is app fields, user, then the beacon and error blocks when present, all in
		// one object.
		StringBuffer jsonFormat = new StringBuffer();
		jsonFormat.append("{");
		jsonFormat.append(appFormat);
		jsonFormat.append(","+userFormat);
		if(beaconFormat != "") jsonFormat.append(","+beaconFormat);
		if(errorFormat != "") jsonFormat.append(","+errorFormat);
		jsonFormat.append("}");
		
		return jsonFormat.toString();
	}
	
	private boolean saveLogFile(String logFileName, String logString){
		boolean result = true;

		if(logFileName == "" || logFileName.isEmpty()) return false;
		
		File logFile = new File(dirPath + "/" + logFileName);
		try{
			// Later records go on a new line with a leading comma, which is what makes the
			// bracket-wrapped file a JSON array.
			if(logFile.exists()){
				FileWriter fw = new FileWriter(logFile, true);
		        BufferedWriter bufferedWriter = new BufferedWriter(fw);
		        bufferedWriter.newLine();
		        bufferedWriter.write(","+logString);
		        
				bufferedWriter.close();
			}else{
				FileOutputStream fos = new FileOutputStream(logFile);
				fos.write(logString.getBytes());
				fos.close();
			}
		}catch(Exception e){
			// Write failures are swallowed and show only in the false result.
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Prints each line of a file to the debug log, stopping silently on a read error.
	 */
	private void readLogFile(String filePathName){
			
			File f = new File(filePathName);
			String temp;
			FileInputStream fis;
				
			try {
				fis = new FileInputStream(f);
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fis));
				while ((temp = bufferedReader.readLine()) != null) {
					Log.d("debug", temp);
				}
				bufferedReader.close();
			}catch (Exception e) {
			}
		}
}
