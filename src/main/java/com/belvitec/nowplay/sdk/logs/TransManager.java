/*
 * Uploads finished log files and reschedules itself every hour through an AlarmManager alarm that
 * broadcasts NP_TRANS_LOG_ACTION to the receiver registered in alaramRegist. Each trans run first
 * re-arms the alarm. It then reads each eligible file, wraps its records in a JSON array with the
 * app key and the date and hour from the file name, encrypts the result and posts it with the
 * stored authToken. A 200 reply deletes that file; other replies and network failures become error
 * records in the current log. alaramRegist must precede trans, which needs the context and
 * preferences it sets.
 */
package com.belvitec.nowplay.sdk.logs;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.belvitec.nowplay.sdk.Nowplay;
import com.belvitec.nowplay.sdk.NowplayPreference;
import com.belvitec.nowplay.sdk.NowplayUtil;
import com.belvitec.nowplay.sdk.api.DataResult;
import com.belvitec.nowplay.sdk.api.RestClient;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TransManager {
	
	/**
	 * One hour in milliseconds: 1000*60*60 = 3,600,000.
	 */
	static long NP_TRANS_LOG_PERIOD = 1000*60*60;
	static String NP_TRANS_LOG_ACTION = "NP.ACTION.TRANS.LOG";
	
	private Context mContext;
	private AlarmManager alaramManager;
	private NowplayPreference pref;
	private BroadcastReceiver transReceiver;
	private PendingIntent transPeddingIntent;
	private StorageManager storageManager = new StorageManagerImpl();
	private Intent transLogActionIntent = new Intent(NP_TRANS_LOG_ACTION);
	
	public TransManager(){}
	
	public void alaramRegist(Context context){
		mContext = context;
		storageManager.setContext(mContext);
		pref = new NowplayPreference(mContext);
		
		transReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				trans();
			}
		};
		
		this.alaramManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);

		mContext.registerReceiver(transReceiver, new IntentFilter(NP_TRANS_LOG_ACTION));
		// Request code 0 and flags 0 give a broadcast PendingIntent for the action the receiver
		// listens for, so each alarm ends in trans().
		transPeddingIntent = PendingIntent.getBroadcast(mContext.getApplicationContext(), 0, transLogActionIntent, 0);
		// Runs an upload pass right away, which also sets the first alarm.
		trans();
	}
	
	public void alaramUnRegist(){
		// Only the receiver is removed; with it gone, the next alarm no longer reaches trans, so
		// the hourly chain ends.
		if(mContext != null && transReceiver != null) mContext.unregisterReceiver(transReceiver);
	}
	
	public void setContext(Context context){
		mContext = context;
		storageManager.setContext(mContext);
		pref = new NowplayPreference(mContext);
	}
	
	
	/**
	 * Same upload as trans but for every file in the directory, with no age check and no alarm,
	 * and it logs the encrypted payload.
	 */
	public void transTest(){
		
		String dirPath = storageManager.getLogDirPath(mContext);
		File f = new File(dirPath);

		if(f.exists()){
			String[] fList = f.list();
			
			String appKey = pref.getValue("appkey", "");
			
			
			if(fList.length>0){
				
				for(int i=0; i<fList.length; i++){
				
					final String fileName = fList[i];
					String logString = "["+ storageManager.readLogFileToString(dirPath+"/"+fList[i]) +"]";
					String recordDate = "20"+fileName.substring(3, 5)+"-"+fileName.substring(5, 7)+"-"+fileName.substring(7, 9); 
					String recordHour = fileName.substring(9, 11);
					String data = "{\"appkey\": \""+appKey+"\",\"recordDate\":\""+recordDate+"\",\"recordHour\":\""+recordHour+"\", \"logs\":"+logString+"}";
					String encrypedLogString = NowplayUtil.Encrypt(data);
					Log.d("debug", "encrypedLogString : "+encrypedLogString);
					
					RestClient.getClient(pref.getValue("authToken", ""), appKey).postLogs(encrypedLogString, new Callback<DataResult>() {

						@Override
						public void success(DataResult dataResult, Response response) {
							
							if(Nowplay.DEBUG) {
								Log.d("debug", "result : "+ dataResult.getStatus());
								Log.d("debug", "result : "+ dataResult.getMessageType());
								Log.d("debug", "result : "+ dataResult.getMessage());
							}
							
							if(dataResult.getStatus()==200){
								storageManager.delLogFileName(fileName);
							}else{
								storageManager.writeLog(StorageManager.NP_LOG_ERROR, null, "transeManagerError", dataResult.getMessage(), "error", dataResult.getStatus());
							}
						}
						
						@Override
						public void failure(RetrofitError error) {
							Log.e("debug", "error : "+ error.getMessage());
							int status = error.getResponse() != null ? error.getResponse().getStatus() : 0;
							storageManager.writeLog(StorageManager.NP_LOG_ERROR, null, "transeManagerError", error.getMessage(), "error", status);
						}
					});
				}
			}
		}
	}
	
	private void trans(){
		if(Nowplay.DEBUG) Log.d("debug", "#### trans process run ###");
		if(alaramManager != null){
			// From KitKat on, set may be deferred, so setExact keeps the hourly spacing; older
			// versions fire set at the given time.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				alaramManager.set(AlarmManager.RTC,  System.currentTimeMillis()+NP_TRANS_LOG_PERIOD, transPeddingIntent);
			}else {
				alaramManager.setExact(AlarmManager.RTC,  System.currentTimeMillis()+NP_TRANS_LOG_PERIOD, transPeddingIntent);
			}
		}
		
		String dirPath = storageManager.getLogDirPath(mContext);
		File f = new File(dirPath);

		if(f.exists()){
			String[] fList = f.list();
			
			
			if(fList.length>0){
				
				String appKey = pref.getValue("appkey", "");
				
				for(int i=0; i<fList.length; i++){
					
					// Files from the current hour, or less than an hour old, are left for a later
					// run.
					if(isTransLogFile(fList[i])){
						
						final String fileName = fList[i];
						String logString = "["+ storageManager.readLogFileToString(dirPath+"/"+fList[i]) +"]";
						// In NP_ plus yyMMddHHmm, characters 3 to 8 give year, month and day, with
						// 20 prefixed to the year, and 9 to 10 give the hour.
						String recordDate = "20"+fileName.substring(3, 5)+"-"+fileName.substring(5, 7)+"-"+fileName.substring(7, 9); 
						String recordHour = fileName.substring(9, 11);
						String data = "{\"appkey\": \""+appKey+"\",\"recordDate\":\""+recordDate+"\",\"recordHour\":\""+recordHour+"\", \"logs\":"+logString+"}";
						String encrypedLogString = NowplayUtil.Encrypt(data);
						
						// Each request runs asynchronously with its own callback, so the loop does
						// not wait and each file is posted independently.
						RestClient.getClient(pref.getValue("authToken", ""), appKey).postLogs(encrypedLogString, new Callback<DataResult>() {

							@Override
							public void success(DataResult dataResult, Response response) {
								
								if(Nowplay.DEBUG) {
									Log.d("debug", "result : "+ dataResult.getStatus());
									Log.d("debug", "result : "+ dataResult.getMessageType());
									Log.d("debug", "result : "+ dataResult.getMessage());
								}
								
								if(dataResult.getStatus()==200){
									// fileName is captured per iteration, so the callback deletes
									// the file it sent.
									storageManager.delLogFileName(fileName);
								}else{
									
									// The error record goes into the current log file, which is
									// itself uploaded on a later run.
									storageManager.writeLog(StorageManager.NP_LOG_ERROR, null, "transeManagerError", dataResult.getMessage(), "error", dataResult.getStatus());
								}
							}
							
							@Override
							public void failure(RetrofitError error) {
								
								Log.e("debug", "error : "+ error.getMessage());
								int status = error.getResponse() != null ? error.getResponse().getStatus() : 0;
								storageManager.writeLog(StorageManager.NP_LOG_ERROR, null, "transeManagerError", error.getMessage(), "error", status);
							}
						});
					}else{
						if(Nowplay.DEBUG) Log.d("debug", fList[i] +" - 해당파일은 전송할 대상이 아닙니다 ");
					}
				}
				
			}else{
				if(Nowplay.DEBUG) Log.d("debug", "로그 폴더에 로그파일이 존재하지 않습니다");
			}
		}else{
			if(Nowplay.DEBUG) Log.d("debug", "로그 폴더가 존재하지 않습니다");
		}
	}
	
	
	// a log file is sent once it is not the current hour's file and is at least an hour old
	private boolean isTransLogFile(String logFile){
		boolean result=false;
		
		// Characters 3 to 12 are yyMMddHHmm; with 20 prefixed they match the yyyyMMddHHmm parser
		// below.
		String logTime = "20" + logFile.substring(3, 13);
		Long timeAt = new Date().getTime();
		Long difAt = 1000*60*60L;
		
		// The first 11 characters, NP_ plus yyMMddHH, identify the hour; a file from the current
		// hour is never sent.
		if(!logFile.substring(0, 11).equals(storageManager.getTodyLogFileName().substring(0, 11))){
			try {
				
				DateFormat df = new SimpleDateFormat("yyyyMMddHHmm");
				Date date = df.parse(logTime);
				long epoch = date.getTime();
				
				// A file stamped 14:30 qualifies from 15:30 onward, since its parsed time plus one
				// hour must not exceed now.
				if(epoch+difAt <= timeAt) result=true;
				
			} catch (ParseException e) {
				// A name that does not parse is printed and treated as not ready.
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
}
