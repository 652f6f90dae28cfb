/*
 * Keeps the running Application in a static field once it is created, and builds the server base
 * URL as https plus the fixed domain.
 */
package com.dalvetor.kuosanyun.common;

import android.app.Application;

/**
 * The app's Application: gives the server's domain and the base URL of its relative paths.
 */
public class MyApplication extends Application {
	private static MyApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	/**
	 * Null until onCreate has run.
	 */
	public static MyApplication getInstance() {
		return instance;
	}

	public static String getDomain() {
		return "api.m.adservice.example";
	}

	public String getUrl() {
		return "https://" + getDomain();
	}
}
