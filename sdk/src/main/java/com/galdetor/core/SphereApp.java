/*
 * Holds static entry points: configure hands setup to SphereAnalytics, and setUserLevel switches
 * debug settings. setUserLevel encodes the given string with StringEncoder and compares the result
 * against fixed encoded values. Depending on which value matches, it raises the Logger level,
 * turns on test-server use in SphereConfig and MessageConfig, turns on test-server use in
 * MessageConfig only, or turns on SphereConfig logging.
 */
package com.galdetor.core;

import android.app.Application;
import android.content.Context;

import com.galdetor.analytics.SphereAnalytics;
import com.galdetor.analytics.config.SphereConfig;
import com.galdetor.message.common.MessageConfig;
import com.galdetor.core.util.Logger;
import com.galdetor.core.util.StringEncoder;

public class SphereApp {

	@Deprecated
	public static void configure(Application application, String appId) {
		SphereAnalytics.configure(application, appId);
	}

	public static void setUserLevel(Context context, String user) {
		setUserLevel(context, user, null);
	}

	/**
	 * The gcmSenderId argument is not read here. A string matching no value is logged as a warning
	 * with its raw and encoded forms, and any Exception is logged rather than thrown to the
	 * caller.
	 */
	public static void setUserLevel(Context context, String user, String gcmSenderId) {
		try {
			String encode = StringEncoder.encode(user);
			if (encode.equals("U3BoZXJlRGVidWdVc2VyIUAjJA==")) {
				Logger.setLevel(4);
			} else if (encode.equals("U3lzdGVtTG9nVXNlcg==")) {
				Logger.setLevel(3);
			} else if (encode.equals("dXNlVGVzdFNlcnZlciFAIyQ=")) {
				// also switches the message config to its test server
				SphereConfig.getInstance().setUseTestServer(true);
				MessageConfig.getInstance().setUseTestServer(true);
			} else if (encode.equals("dXNlTWVzc2FnZVRlc3RTZXJ2ZXIhQCMk")) {
				MessageConfig.getInstance().setUseTestServer(true);
			} else if (encode.equals("c2V0T2ZmbGluZVRlc3RNb2RlIUAjJA==")) {
				SphereConfig.getInstance().setLogging(true);
			} else {
				Logger.logWarnLevelError("SphereApp", "user:" + user + ", encoded:" + encode);
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}
}
