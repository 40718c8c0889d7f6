package de.syvalio.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadFactories {

	/**
	 * Threads are named {@code name-1}, {@code name-2}, ... and are daemons, so they never keep the
	 * JVM from exiting.
	 */
	public static ThreadFactory newNamedDaemonThreadFactory(String name) {
		final AtomicInteger counter = new AtomicInteger();
		return runnable -> {
			Thread thread = new Thread(runnable, name + "-" + counter.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		};
	}

}
