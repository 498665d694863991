/*
 * Implements the activity operations against the server through RestClient, using the auth token
 * and app key held in NowplayPreference. setContext must run before getTypes or post, because pref
 * and the storage manager's context are set only there. Each call first checks
 * Nowplay.isConnection; when it is false, the listener gets status 0 and no request is made.
 * getTypes unpacks the response data with NowplayUtil.DecryptResponse into a JSONArray. post
 * builds a JSON string describing the entered beacon, packs it with EncryptActivity and sends it
 * as a multipart body together with the queued files.
 */
package com.belvitec.nowplay.sdk.activity;

import android.content.Context;
import android.util.Log;

import com.belvitec.nowplay.sdk.Nowplay;
import com.belvitec.nowplay.sdk.NowplayError;
import com.belvitec.nowplay.sdk.NowplayPreference;
import com.belvitec.nowplay.sdk.NowplayUtil;
import com.belvitec.nowplay.sdk.api.DataResult;
import com.belvitec.nowplay.sdk.api.RestClient;
import com.belvitec.nowplay.sdk.beacon.NowplayBeacon;
import com.belvitec.nowplay.sdk.logs.StorageManager;
import com.belvitec.nowplay.sdk.logs.StorageManagerImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.MultipartTypedOutput;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

public class ActivityManagerImpl implements ActivityManager {

  private Context mContext;
  private NowplayPreference pref;
  /**
   * Static, so files queued by addImage and addVideo are shared by every instance; the next post
   * attaches them and empties the queues.
   */
  private static List<File> images = new ArrayList<File>();
  private static List<File> videos = new ArrayList<File>();
  /**
   * Records getTypes failures; it receives its Context in setContext.
   */
  private StorageManager storageManager = new StorageManagerImpl();

  private NowplayActivityListner callbackListner;

  /**
   * On success the listener gets a JSONArray parsed from the unpacked data. A body status other
   * than 200, null data or a parse failure is written to the error log and reported with the body
   * status.
   */
  @Override public void getTypes(final NowplayActivityListner listner) {
    if(Nowplay.isConnection) {
      RestClient.getClient(pref.getValue("authToken", ""), pref.getValue("appkey", ""))
          .getActivityTypes(new Callback<DataResult>() {
        @Override public void success(DataResult dataResult, Response response) {
          if(Nowplay.DEBUG){
            Log.d("debug", "result : " + dataResult.getStatus());
            Log.d("debug", "result : " + dataResult.getError());
            Log.d("debug", "result : " + dataResult.getData());
          }
          if(dataResult.getStatus() == 200 && dataResult.getData() != null){
            try{
              // Undecodable data comes back as an empty string, which then fails JSON parsing and
              // lands in the catch below.
              String decryResult = NowplayUtil.DecryptResponse(dataResult.getData());
              JSONArray results = new JSONArray(decryResult);
              if(listner != null)listner.onSuccess(results);
            }catch(Exception e){
              storageManager.writeLog("error", null, "ActivityMenagerError",e.getMessage(), "error", dataResult.getStatus());
              if(listner != null)listner.onError(new NowplayError(dataResult.getStatus(), e.getMessage()));
            }
          }else{
            storageManager.writeLog("error", null, "ActivityMenagerError",dataResult.getError(), "error", dataResult.getStatus());
            if(listner != null)listner.onError(new NowplayError(dataResult.getStatus(), dataResult.getError()));
          }
        }

        @Override public void failure(RetrofitError error) {
          Log.e("debug", "error : " + error.getMessage());
          // a network error carries no response
          int status = error.getResponse() != null ? error.getResponse().getStatus() : 0;
          if(listner != null)listner.onError(new NowplayError(status, error.getMessage()));
        }
      });
    }else{
      if(listner != null)listner.onError(new NowplayError(0, "NOWPLAY 서비스에 연결되어있지 않습니다."));
    }
  }

  /**
   * Needs both a connection and an entered beacon; otherwise the listener gets status 0 and no
   * request is sent. A successful call reports onSuccess(null).
   */
  @Override public void post(int typeId, JSONObject payload, final NowplayActivityListner listner) {
    if(Nowplay.isConnection) {
      String appkey = pref.getValue("appkey", "");
      String userName = JSONObject.quote(pref.getValue("userName", ""));
      // With typeId 3, beacon key K, beacon type 1, app key A, user name u and payload {"x":1},
      // the result is {"activity_type_id":3, "beacon":{"key":"K","types":1},"meta":{"appkey":"A",
      // "userName":"u"}, "payload":"{\"x\":1}"}. The beacon key and app key are inserted unquoted,
      // so they must not contain quote or backslash characters.
      String format =
          "{\"activity_type_id\":%d, " + "\"beacon\":{\"key\":\"%s\",\"types\":%d},"
              + "\"meta\":{\"appkey\":\"%s\", \"userName\":%s}, " + "\"payload\":%s}";
      if(Nowplay.beaconManager.isEnter()) {
        NowplayBeacon beacon = Nowplay.beaconManager.getEnterBeacon();
        // The payload object is embedded as a JSON string value, quoted and escaped like the
        // user name.
        String aiPayload = JSONObject.quote(payload.toString());
        String activityString =
            String.format(format, typeId, beacon.getKey(), beacon.getBeaconType(), appkey, userName, aiPayload);
        String encrypedActivityString = NowplayUtil.EncryptActivity(activityString);
        MultipartTypedOutput multipartTypedOutput = new MultipartTypedOutput();
        multipartTypedOutput.addPart("activity", new TypedString(encrypedActivityString));
        //MultiPart image
        if(images != null && images.size() > 0){
          // Parts are named image1, image2 and so on, in queue order.
          for(int i = 0; i < images.size(); i++){
            multipartTypedOutput.addPart("image"+(i+1), new TypedFile("image/jpg", images.get(i)));
          }
          // The queue is emptied as soon as the parts are built, before the request result is
          // known, so a failed post does not resend these files.
          images.clear();
        }
        //MultiPart video
        if(videos != null && videos.size() > 0){
          for(int i = 0; i < videos.size(); i++){
            multipartTypedOutput.addPart("video"+(i+1), new TypedFile("video/mp4", videos.get(i)));
          }
          videos.clear();
        }

        RestClient.getClient(pref.getValue("authToken", ""), appkey)
            .postActivity(multipartTypedOutput, new Callback<DataResult>() {
          @Override public void success(DataResult dataResult, Response response) {
            if(Nowplay.DEBUG){
              Log.d("debug", "result : " + dataResult.getStatus());
              Log.d("debug", "result : " + dataResult.getError());
              Log.d("debug", "result : " + dataResult.getData());
            }
            // A delivered response still counts as an error unless the body's own status is 200.
            if(dataResult.getStatus() == 200){
              if(listner != null)listner.onSuccess(null);
            }else{
              if(listner != null)listner.onError(new NowplayError(dataResult.getStatus(), dataResult.getError()));
            }
          }

          @Override public void failure(RetrofitError error) {
            // a network error carries no response
            int status = error.getResponse() != null ? error.getResponse().getStatus() : 0;
            if(listner != null)listner.onError(new NowplayError(status, error.getMessage()));
          }
        });
      }else{
        if(listner != null)listner.onError(new NowplayError(0, "NOWPLAY Beacon에 입장되어있지 않습니다."));
      }
    }else{
      if(listner != null)listner.onError(new NowplayError(0, "NOWPLAY 서비스에 연결되어있지 않습니다."));
    }
  }

  @Override public void getActivityList(int tpyeId, NowplayActivityListner listner) {
    if(Nowplay.isConnection) {
      callbackListner = listner;
    }else{
      if(listner != null)listner.onError(new NowplayError(0, "NOWPLAY 서비스에 연결되어있지 않습니다."));
    }
  }


  /**
   * The file joins the shared queue and is attached by the next post that finds an entered beacon.
   * Posts rejected before that point leave the queue intact.
   */
  @Override public void addImage(File image) {
    if(images == null){
      images = new ArrayList<File>();
    }
    images.add(image);
  }

  /**
   * Works like addImage, for parts named video1, video2 and so on.
   */
  @Override public void addVideo(File video) {
    if(videos == null){
      videos = new ArrayList<File>();
    }
    videos.add(video);
  }

  /**
   * Must precede getTypes and post. It creates the preference reader and gives the same Context to
   * the storage manager.
   */
  @Override public void setContext(Context context) {
    this.mContext = context;
    pref = new NowplayPreference(mContext);
    storageManager.setContext(this.mContext);
  }
}
