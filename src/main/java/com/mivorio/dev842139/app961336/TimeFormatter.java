/*
 * Negative times show as 0:00; for example, 65000 ms gives 1:05 and 3600000 ms gives 60:00.
 */
package com.mivorio.dev842139.app961336;

/**
 * Formats a time in milliseconds as m:ss.
 */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	public static String format(int millis) {
		int seconds = Math.max(millis, 0) / 1000;
		return (seconds / 60) + ":" + String.format("%02d", seconds % 60);
	}
}
