/*
 * Tracks activity lifecycle for the whole process. onCreate publishes the static instance and
 * registers this object for activity callbacks. Resume and pause then keep the foreground flag and
 * current activity up to date. Every started activity gets a keep-screen-on window flag, which is
 * cleared again when that activity is destroyed.
 */
package com.norrarix.foboTool;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.WindowManager;

public class FoboProtoolApplication extends Application implements Application.ActivityLifecycleCallbacks {
	private Activity currentActivity;
	private boolean isForeground;
	/**
	 * Becomes true once any activity is created and is never reset to false.
	 */
	private boolean isCreated;
	/**
	 * Assigned in onCreate, so it stays null until the application has been created.
	 */
	public static FoboProtoolApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		FoboProtoolApplication.instance = this;
		currentActivity = null;
		isForeground = false;
		isCreated = false;
		registerActivityLifecycleCallbacks(this);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		unregisterActivityLifecycleCallbacks(this);
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		isCreated = true;
	}

	@Override
	public void onActivityStarted(Activity activity) {
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onActivityResumed(Activity activity) {
		isForeground = true;
		currentActivity = activity;
	}

	@Override
	public void onActivityPaused(Activity activity) {
		// Android pauses the outgoing activity before resuming the next one. So this null lasts
		// only until the next resume, or while the app is in the background.
		isForeground = false;
		currentActivity = null;
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		// Undoes the keep-screen-on flag added in onActivityStarted.
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public boolean isForeground() {
		return isForeground;
	}

	public boolean isCreated() { return isCreated; }

	public Activity getCurrentActivity() {
		return currentActivity;
	}
}
