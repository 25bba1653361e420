/*
 * Holds app-wide static settings: the default colour theme, list and share limits, a feature flag,
 * and a privacy policy address picked by session.
 */
package com.pelvino.triton;

import com.pelvino.triton.theme.ThemeManager;

public class AppConfig
{
	public static final ThemeManager.ColorTheme defaultTheme = ThemeManager.ColorTheme.Grey;
	public static int listLimit = 25;
	// files taken from one multiple-file share; the rest are ignored
	public static int maxShareFiles = 10;
	public static boolean featureEnabled = false;

	public static String getPrivacyPolicyUrl(){

		// The session id is compared ignoring case; any other session gets the second address.
		if (MainActivity.getSessionId().equalsIgnoreCase("Workchat")) {
			return "https://customer.example/privacy-policy";
		} else {
			return "http://vendor.example/app/privacy.html";
		}
	}
}
