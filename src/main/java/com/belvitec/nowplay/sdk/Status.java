/*
 * Three constants, NONE, FOREGROUND and BACKGROUND, with no fields or methods.
 */
package com.belvitec.nowplay.sdk;

public enum Status{
  NONE,
  FOREGROUND,
  BACKGROUND
}
