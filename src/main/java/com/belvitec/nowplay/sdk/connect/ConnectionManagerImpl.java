/*
 * Opens an SDK session by checking the app key and requesting the user's campaign data over REST.
 * On a 200 reply it stores the key, user name, raw data and decrypted auth token in preferences.
 * It then starts the hourly log upload, records an openApp event, sets Nowplay.isConnection and
 * calls onSuccess; failures are reported through onFailure. setContext has to be called first,
 * since both the preference writes and the log storage need the context. onDisConnection clears
 * the flag, records closeApp and removes the upload receiver.
 */
package com.belvitec.nowplay.sdk.connect;

import android.content.Context;
import android.util.Log;

import com.belvitec.nowplay.sdk.Nowplay;
import com.belvitec.nowplay.sdk.NowplayError;
import com.belvitec.nowplay.sdk.NowplayPreference;
import com.belvitec.nowplay.sdk.NowplayUtil;
import com.belvitec.nowplay.sdk.api.DataResult;
import com.belvitec.nowplay.sdk.api.RestClient;
import com.belvitec.nowplay.sdk.logs.StorageManager;
import com.belvitec.nowplay.sdk.logs.StorageManagerImpl;
import com.belvitec.nowplay.sdk.logs.TransManager;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ConnectionManagerImpl implements ConnectionManager {

	private Context mContext;
	private StorageManager storageManager = new StorageManagerImpl();
	private TransManager transManager = new TransManager();

	public ConnectionManagerImpl() {
	}

	@Override
	public void onConnection(final String appKey, final String userId,
			final NowplayConnectionListner listner) {

		try {

			if (NowplayUtil.validateAppKey(appKey)) {
				RestClient.getClient(appKey).getCampaign(userId,
						new Callback<DataResult>() {
							@Override
							public void success(DataResult result,
									Response response) {

								if (Nowplay.DEBUG) {
									Log.d("debug", "status : " + result.getStatus());
									Log.d("debug", "error : " + result.getError());
									Log.d("debug", "data : " + result.getData());
								}

								// With a null listener the reply is ignored entirely, so nothing
								// is saved and no session starts.
								if (listner != null) {
									if (result.getStatus() == 200) {
										if (mContext != null) {
											NowplayPreference pref = new NowplayPreference(mContext);

											// isFirst is set only when no app key was stored
											// before; this class never clears it, and log records
											// read it to fill beaconStatus.
											if (pref.getValue("appkey", "").equals("")) {

												pref.put("isFirst", "true");
											}
											pref.put("appkey", appKey);
											pref.put("userName", userId);
											pref.put("infos", result.getData());

											// If the reply carries no data, neither onSuccess nor
											// onFailure is called.
											if (result.getData()!=null&&!result.getData().equals("")) {
												String decryptInfos = NowplayUtil.DecryptResponse(result.getData());

												try{

													JSONObject infos = new JSONObject(decryptInfos);
													JSONObject userInfo = infos.getJSONObject("user");
													pref.put("authToken", userInfo.getString("token"));

													// Any exception from the JSON parsing through this
													// block lands in the catch below, which reports a
													// 500 failure and writes an error log record.
													transManager.alaramRegist(mContext);
													storageManager.writeLog(StorageManager.NP_LOG_START, Nowplay.beaconManager.getEnterBeacon(), "", "", "", 0);
													Nowplay.isConnection = true;

													if (listner != null)
														listner.onSuccess();
												}catch (Exception e) {
													Log.e("debug", "error : " + e.getMessage());
													if (listner != null)
														listner.onFailure(new NowplayError(500, "token정보가 정상적이지 않습니다."));
													storageManager.writeLog(StorageManager.NP_LOG_ERROR, null, "saveCampaignError", e.getMessage(), "error",0);
												}

											}

										}else{

											if (listner != null)
												listner.onFailure(new NowplayError(500, "context정보가 없습니다."));
										}

									}else {
										if (listner != null)
											listner.onFailure(new NowplayError(result.getStatus(), result.getError()));
									}
								}
							}

							@Override
							public void failure(RetrofitError error) {
								// Status 0 means no HTTP response arrived, for example on a
								// network failure.
								int status = error.getResponse() != null ? error.getResponse().getStatus() : 0;
								if (Nowplay.DEBUG) Log.e("debug", status + " error Message : " + error.getMessage());

								if (listner != null)
									listner.onFailure(new NowplayError(status, error.getMessage()));
							}
						});

			}else {
				if (listner != null) {
					listner.onFailure(new NowplayError(500, "인증되지 않은 appKey입니다. appKey를 다시 확인해주세요."));
				}
			}
		} catch (Exception e) {
			if (listner != null) {
				listner.onFailure(new NowplayError(900, e.getMessage()));
			}
		}
	}

	@Override
	public void onDisConnection() {
		Nowplay.isConnection = false;
		storageManager.writeLog(StorageManager.NP_LOG_END, Nowplay.beaconManager.getEnterBeacon(), "", "", "", 0);
		transManager.alaramUnRegist();
	}

	@Override
	public void setContext(Context mContext) {
		this.mContext = mContext;
		storageManager.setContext(this.mContext);
	}

}
