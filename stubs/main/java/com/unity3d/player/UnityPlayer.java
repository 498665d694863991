/*
 * Stand-in for the Unity engine's player, com.unity3d.player.UnityPlayer (the engine is not here).
 * Only the members the game's activity and the Nowplay SDK call. Each call that would reach
 * the engine is printed, and UnitySendMessage prints "UnitySendMessage <object> <method> <text>".
 */
package com.unity3d.player;

import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

public class UnityPlayer {
	private final Bundle mSettings = new Bundle();
	private final View mView;

	public UnityPlayer(ContextWrapper context) {
		// the engine draws into this view; here it stays a plain placeholder filling the window
		mView = new View(context);
		mView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mView.setFocusable(true);
		mView.setFocusableInTouchMode(true);
	}

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		System.out.println("UnitySendMessage " + gameObject + " " + methodName + " " + message);
	}

	public Bundle getSettings() {
		return mSettings;
	}

	public void init(int glesMode, boolean trueColor8888) {
		engine("init " + glesMode + " " + trueColor8888);
	}

	public View getView() {
		return mView;
	}

	public void quit() {
		engine("quit");
	}

	public void pause() {
		engine("pause");
	}

	public void resume() {
		engine("resume");
	}

	public void configurationChanged(Configuration newConfig) {
		engine("configurationChanged orientation=" + newConfig.orientation);
	}

	public void windowFocusChanged(boolean hasFocus) {
		engine("windowFocusChanged " + hasFocus);
	}

	public boolean onKeyMultiple(int keyCode, int count, KeyEvent event) {
		engine("onKeyMultiple " + keyCode + " " + count);
		return true;
	}

	public boolean injectEvent(InputEvent event) {
		engine("injectEvent " + event);
		return true;
	}

	private static void engine(String call) {
		System.out.println("UnityPlayer " + call);
	}
}
