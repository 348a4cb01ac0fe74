/*
 * Immutable stream status values: listener counts, an on-air flag, bitrate and the current title,
 * all set once by the package-private constructor.
 */
package com.mivorio.dev842139.app961336;

/**
 * A live stream's status as its server's SHOUTcast-style status page gives it. TrackResult.empty()
 * is the one result that stands for no status; screens compare it by identity.
 */
public class TrackResult {

	/**
	 * The single shared instance that empty() returns, with every count zero. A result built
	 * elsewhere with the same values is still a different object.
	 */
	private static final TrackResult EMPTY = new TrackResult(0, 0, 0, 0, 0, 0, "");

	/**
	 * Listeners connected when the status was read; peak, max and unique listeners are further
	 * counts from the same page.
	 */
	public final int currentListeners;
	/** 1 while the stream is on the air, 0 when off. */
	public final int status;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	/** In kbit/s. */
	public final int bitrate;
	private final String title;

	TrackResult(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String title) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.title = title;
	}

	public static TrackResult empty() {
		return EMPTY;
	}

	/** The title the stream is playing now. */
	public String getTitle() {
		return title;
	}
}
