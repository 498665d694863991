/*
 * Contract for starting and ending an SDK connection; setContext supplies the Android context the
 * implementation needs.
 */
package com.belvitec.nowplay.sdk.connect;

import android.content.Context;

public interface ConnectionManager {

	public abstract void onConnection(String appKey, String userId,
			NowplayConnectionListner listner);

	abstract public void onDisConnection();

	abstract public void setContext(Context mContext);
}
