/*
 * Hands out increasing request codes from a shared atomic counter, so concurrent callers never get
 * the same one; the first is 1001.
 */
package com.mivorio.dev842139.app961336;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ from each other within a run, so PendingIntents are not reused.
 */
public final class UniqueIds {
	private static final AtomicInteger NEXT = new AtomicInteger(1000);

	private UniqueIds() {
	}

	public static int next() {
		return NEXT.incrementAndGet();
	}
}
