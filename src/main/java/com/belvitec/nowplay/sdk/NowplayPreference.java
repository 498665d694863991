/*
 * Stores and reads string values in one private SharedPreferences file named by PREF_NAME.
 * mContext is static, so every instance uses the context of the most recently constructed one.
 */
package com.belvitec.nowplay.sdk;

import android.content.Context;
import android.content.SharedPreferences;

public class NowplayPreference {
    static final String PREF_NAME = "com.belvitec.nowplay.sdk.pref";
    static Context mContext;

    public NowplayPreference(Context c) {
        mContext = c;
    }

    public void put(String key, String val) {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString(key, val);
        // commit writes synchronously, so the value is stored before put returns.
        editor.commit();
    }

    public String getValue(String key, String dftValue) {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        try {
            // getString throws ClassCastException if the key holds a non-string value, and that
            // case returns dftValue too.
            return pref.getString(key, dftValue);
        } catch(Exception e) {return dftValue;}
    }

}
