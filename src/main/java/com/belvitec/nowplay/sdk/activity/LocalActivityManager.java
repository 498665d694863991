/*
 * Declares a string key-value store with int and boolean overloads, a numeric add, and delete,
 * bound to storage by setContext.
 */
package com.belvitec.nowplay.sdk.activity;

import android.content.Context;

public interface LocalActivityManager {
  void setContext(Context context);
  boolean set(String key, int value);
  boolean set(String key, boolean value);
  boolean set(String key, String value);
  String get(String key);
  int getInt(String key);
  boolean getBoolean(String key);
  String getString(String key);
  int add(String key, int aValue);
  boolean delete(final String aPropKey);
}
