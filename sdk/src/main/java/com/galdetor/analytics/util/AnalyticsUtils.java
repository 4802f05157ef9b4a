package com.galdetor.analytics.util;

import android.app.Activity;

import com.galdetor.core.util.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AnalyticsUtils {
	private static final String TAG = "AnalyticsUtil";

	/**
	 * Returns null for a null activity. Only the simple class name is used, so same-named
	 * activities in different packages give the same result.
	 */
	public static String getActivityName(Activity activity) {
		if (activity != null)
			return activity.getClass().getSimpleName();
		return null;
	}

	/**
	 * Null-tolerant equality: two nulls are equal, and null never equals a non-null value.
	 */
	public static boolean equalsSafe(Object o1, Object o2) {
		if (o1 == o2)
			return true;
		if (o1 == null)
			return false;
		return o1.equals(o2);
	}

	public static boolean isValidEmail(String email){
		// The pattern is compiled on every call. A null email makes matcher() throw
		// NullPointerException.
		Pattern emailPattern = Pattern.compile("[a-zA-Z0-9_+&*-]+(?:\\."+
				"[a-zA-Z0-9_+&*-]+)*@" +
				"([A-Za-z0-9-]+\\.)+[A-Z" +
				"a-z]{2,15}");
		Matcher matcher = emailPattern.matcher(email);
		return matcher.matches();
	}

	/**
	 * Validates a name. A valid name must comply with the following rules:
	 * Must be not null or empty
	 * Must start with a letter
	 * Should consist of letters, digits or _ (underscore).
	 * Can be up to 40 characters long.
	 * @param item : what the name belongs to, used in the log message.
	 * @param name : the name to validate.
	 * @return true if the name is valid, false otherwise.
	 */
	public static boolean isValidName(String item, String name) {

		if(name==null){
			Logger.logErrorLevel(TAG, "Name is required and can't be null. " + item +": "+ name);
			return false;
		}
		if(name.length()==0){
			Logger.logErrorLevel(TAG, "Name is required and can't be empty. " + item +": "+ name);
			return false;
		}
		// Uses a code point rather than a char so that a leading letter outside the BMP (a
		// surrogate pair) counts as a letter.
		int cp = name.codePointAt(0);
		if(!Character.isLetter(cp)){
			Logger.logErrorLevel(TAG, "Name must start with a letter. " + item +": "+ name);
			return false;
		}

		// Steps by the width of the previous code point, so surrogate pairs are checked as one
		// character.
		for (int i = Character.charCount(cp); i < name.length(); i += Character.charCount(cp)) {
			cp = name.codePointAt(i);
			if (cp!='_' && !Character.isLetterOrDigit(cp)) {
				Logger.logErrorLevel(TAG, "Name must consist of letters, digits or _ (underscores). " + item +": "+ name);
				return false;
			}
		}

		// The length limit counts UTF-16 chars, not code points. It is checked only after the
		// character rules pass, so a long name with a bad character logs the character error.
		if(name.length()>40) {
			Logger.logErrorLevel(TAG, "Names can be up to 40 characters long. " + item + ": " + name);
			return false;
		}
		return true;
	}
}
