/*
 * Declares the activity operations: fetching types and lists, posting an activity, queuing image
 * and video files, and supplying a Context.
 */
package com.belvitec.nowplay.sdk.activity;

import android.content.Context;

import java.io.File;

import org.json.JSONObject;

public interface ActivityManager {

  void getTypes(NowplayActivityListner listner);
  void post(int typeId, JSONObject payload, NowplayActivityListner listner);
  void getActivityList(int tpyeId, NowplayActivityListner listner);
  void addImage(File image);
  void addVideo(File video);
  void setContext(Context context);
}
