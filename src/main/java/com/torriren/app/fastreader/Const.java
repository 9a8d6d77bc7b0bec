/*
 * Holds one shared string constant, the application's public web address.
 */
package com.torriren.app.fastreader;

public class Const {
	public static final String APP_URL = "https://play.google.com/store/apps/details?id=com.torriren.app.fastreader";
}
