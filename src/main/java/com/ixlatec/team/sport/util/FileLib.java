package com.ixlatec.team.sport.util;

import java.text.DecimalFormat;

public class FileLib {
	private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB" };

	/**
	 * Replaces the characters that a file name may not hold by "_". Never returns an empty name.
	 */
	public static String getSafeFileName(String name) {
		String safe = (name == null) ? "" : name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
		return (safe.length() == 0) ? "_" : safe;
	}

	/**
	 * For example "0 B", "12 KB", "3.4 MB".
	 */
	public static String readableFileSize(long size) {
		if (size <= 0) {
			return "0 B";
		}
		int group = Math.min((int) (Math.log10(size) / Math.log10(1024)), UNITS.length - 1);
		return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, group)) + " " + UNITS[group];
	}
}
