/*
 * Receives the outcome of an activity request: a result object on success, or a NowplayError.
 */
package com.belvitec.nowplay.sdk.activity;

import com.belvitec.nowplay.sdk.NowplayError;

public interface NowplayActivityListner {
  void onSuccess(Object result);
  void onError(NowplayError error);
}
