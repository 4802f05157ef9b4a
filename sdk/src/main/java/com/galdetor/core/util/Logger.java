/*
 * Level-gated wrapper over android.util.Log that prefixes tags with a fixed base tag. One static
 * level, 0 by default, selects the output: 1 or more enables errors, 2 warnings, 3 info and 4
 * debug. logVerbose and logError write at every level. The level is shared by all callers.
 */
package com.galdetor.core.util;

import android.util.Log;

public class Logger {
	
	private static final String TAG = "SPHERE";
    
    private static int level;

    /**
     * Non-zero values only raise the level: from 3, setLevel(2) keeps 3 and setLevel(4) sets 4.
     * Only 0 lowers it, turning all gated output off.
     */
    public static void setLevel(int val) {
	if (val != 0) {
	    val = Math.max(val, level);
	}
	
	level = val;
    }
    
    public static void logException(Throwable t) {
	try {
	    // Gated on warning level, not error level.
	    if (isWarnEnabled() && t != null) {
		if (t.getMessage() != null) {
		    Log.e("Exception", t.getMessage());
		}
		t.printStackTrace();
	    }
	} catch (Exception e) {
	    logWarnLevelError("Logger", "printStackTrace error");
	}
    }
    
    public static void logVerbose(String message) {
	Log.v(TAG, message);
    }
    
    public static void logDebug(String tag, String message) {
	if (isDebugEnabled()) {
	    Log.d(TAG + "-" + tag, message);
	}
    }
    
    public static void logInfo(String tag, String message) {
	if (isInfoEnabled()) {
	    Log.i(TAG + "-" + tag, message);
	}
    }

	public static void logError(String message) {
		Log.e(TAG, message);
	}

	public static void logWarnLevelError(String tag, String message) {
        if (isWarnEnabled() && message != null) {
		    Log.e(TAG + "-" + tag, message);
        }
	}
    
    public static void logErrorLevel(String tag, String message) {
        if (isErrorEnabled() && message != null) {
            // At level exactly 1 the caller's tag is dropped and only the base tag is used.
            if (level == 1) {
                tag = TAG;
            } else {
                tag = TAG + "-" + tag;
            }
            
            Log.e(tag, message);
        }
    }
    
    public static void logVerboseLevel(String tag, String message) {
        // Gated like errors, though it logs at verbose priority.
        if (isErrorEnabled()) {
            if (level == 1) {
                tag = TAG;
            } else {
                tag = TAG + "-" + tag;
            }
            Log.v(tag, message);
        }
    }
    
	public static void logWarning(String tag, String message) {
		if (isWarnEnabled()) {
			Log.w(TAG + "-" + tag, message);
		}
	}

	public static boolean isErrorEnabled() {
	    return (level >= 1);
	}

	public static boolean isWarnEnabled() {
	    return (level >= 2);
	}
	
	public static boolean isInfoEnabled() {
	    return (level >= 3);
	}
	
	public static boolean isDebugEnabled() {
	    return (level >= 4);
	}
	
	/**
	 * At debug level the message is thrown as a RuntimeException. Below that it is logged with the
	 * base tag doubled, and execution goes on.
	 */
	public static void fail(String message) {
		if (Logger.isDebugEnabled()) {
			throw new RuntimeException(message);
		} else {
			logWarnLevelError(TAG, message);
		}
	}
}
