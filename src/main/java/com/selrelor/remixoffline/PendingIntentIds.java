package com.selrelor.remixoffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on every call, so that a PendingIntent never stands
 * in for an earlier one whose intent differs only in extras. The count starts from the clock, so
 * a later run of the app does not hand out the codes of PendingIntents the system still keeps from
 * an earlier run.
 */
public final class PendingIntentIds {

	private static final AtomicInteger NEXT = new AtomicInteger((int) System.currentTimeMillis());

	private PendingIntentIds() {
	}

	public static int next() {
		return NEXT.getAndIncrement();
	}
}
