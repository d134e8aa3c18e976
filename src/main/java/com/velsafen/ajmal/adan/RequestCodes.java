/*
 * Counts up atomically from 1000, so the first code is 1001 and callers on different threads never
 * get the same code.
 */
package com.velsafen.ajmal.adan;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes that differ from each other, so PendingIntents are kept apart. */
final class RequestCodes {
	private static final AtomicInteger lastCode = new AtomicInteger(1000);

	private RequestCodes()
	{
	}

	static int next()
	{
		return lastCode.incrementAndGet();
	}
}
