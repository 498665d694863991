/*
 * Callback pair that reports the outcome of one connection attempt.
 */
package com.belvitec.nowplay.sdk.connect;

import com.belvitec.nowplay.sdk.NowplayError;

public interface NowplayConnectionListner {

	void onSuccess();

	void onFailure(NowplayError error);

}
