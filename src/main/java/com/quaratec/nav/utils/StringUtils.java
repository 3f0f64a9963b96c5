package com.quaratec.nav.utils;

import java.util.Collection;

public final class StringUtils {
	public static String join(Collection<? extends CharSequence> parts, String separator) {
		StringBuilder result = new StringBuilder();
		for (CharSequence part : parts) {
			// The separator is added only once some text exists, so leading empty parts add none:
			// "" and "a" joined with "," give "a".
			if (result.length() > 0)
				result.append(separator);
			result.append(part);
		}
		return result.toString();
	}

	/**
	 * Adds c only when it is missing, so "maps" and "maps/" both become "maps/".
	 */
	public static String appendIfNotExist(String str, char c) {
		return str.endsWith(String.valueOf(c)) ? str : str + c;
	}

	/**
	 * Drops only one trailing c, so "a//" becomes "a/".
	 */
	public static String removeAtEndIfExist(String str, char c) {
		return str.endsWith(String.valueOf(c)) ? str.substring(0, str.length() - 1) : str;
	}
}
