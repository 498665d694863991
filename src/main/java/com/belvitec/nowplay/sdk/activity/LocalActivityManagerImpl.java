/*
 * Stores each value as a string in the NPActivity.db database reached through DBManager. Ints and
 * booleans are converted with String.valueOf on write and parsed back on read. Reads go through
 * getString and writes through set(String, String), and both catch exceptions, log them and fall
 * back to an empty string or false. setContext must run first to open the database.
 */
package com.belvitec.nowplay.sdk.activity;

import android.content.Context;
import android.util.Log;

public class LocalActivityManagerImpl implements LocalActivityManager {
  private DBManager mainDBManager;
  private String Main_DB_NAME = "NPActivity.db";
  private int Main_DB_VERSION = 1;

  /**
   * Runs only through setContext. Until then set returns
   * true without storing and reads return empty results.
   */
  public void openDatabase(Context aContext) {
    if(aContext != null){
      mainDBManager = new DBManager(aContext, Main_DB_NAME, null, Main_DB_VERSION);
    }
  }

  @Override public void setContext(Context aContext) {
    openDatabase(aContext);
  }

  public boolean set(String key, int value) {
    String sVal = String.valueOf(value);
    return set(key, sVal);
  }

  public boolean set(String key, boolean value) {
    String sVal = String.valueOf(value);
    return set(key, sVal);
  }

  public boolean set(String key, String value) {

    try{
      if(mainDBManager != null){
        String val = mainDBManager.select(key);
        // An existing empty value is treated as absent and takes the insert path.
        if(val != null && !val.equals("")){
          mainDBManager.update(key, value);
        }else{
          mainDBManager.insert(key, value);
        }
      }
      return true;
    }catch(Exception e){

      Log.e("debug", "error : "+e.getMessage());
    }
    return false;
  }

  public String get(String key) {
    return getString(key);
  }

  public int getInt(String key) {
    String result = getString(key);
    // A missing or empty value reads as 0. A stored non-numeric string makes Integer.valueOf throw
    // NumberFormatException.
    return (result != null && !result.equals("")) ? Integer.valueOf(result) : 0;
  }

  public boolean getBoolean(String key) {

    // Only the exact string "true" reads as true; anything else, including an empty result, is
    // false.
    return getString(key).equals("true") ? true : false;
  }

  public String getString(String key) {

    String result = "";

    try{
      if(mainDBManager != null){
        result = mainDBManager.select(key);
      }
    }catch(Exception e){
      Log.e("debug", "error : " + e.getMessage());
    }
    return result;
  }

  public boolean delete(final String propKey) {

    boolean isSuccess = true;

    try{
      if(mainDBManager != null){
        mainDBManager.delete(propKey);
      }

    }catch(Exception e){
      isSuccess = false;
      Log.e("debug", "error : "+e.getMessage());
    }
    return isSuccess;
  }

  /**
   * Reads, adds and writes back without locking: a stored 5 plus aValue 3 writes and returns 8,
   * while a failed write returns 0. The sum wraps on int overflow.
   */
  public int add(String key, int aValue)
  {
    // Gets first the property value ...
    int sval = getInt(key);

    sval += aValue;

    // Then sets the new property value.
    return set(key, sval) ? sval : 0;
  }
}
