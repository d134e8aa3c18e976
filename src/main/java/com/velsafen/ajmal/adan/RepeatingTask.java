/*
 * Wraps a job in a Runnable that reposts itself on its own Handler after each run.
 */
package com.velsafen.ajmal.adan;

import android.os.Handler;

/**
 * Runs a job again and again on the main thread, every delayMillis, for as long as running is set.
 * The owner posts task to start it and removes it to stop it.
 */
final class RepeatingTask {
	boolean running;
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds this object.
	 */
	final Handler handler = new Handler();
	long delayMillis = 500;
	final Runnable task;

	RepeatingTask(final Runnable job)
	{
		task = new Runnable() {
			@Override
			public void run()
			{
				job.run();
				if (running) {
					// delayMillis is read at each repost, so a change takes effect from the next
					// round; clearing running ends the loop after the current run.
					handler.postDelayed(this, delayMillis);
				}
			}
		};
	}
}
