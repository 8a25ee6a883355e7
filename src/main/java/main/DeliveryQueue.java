/*
 * Runs a background loop that carries out one Delivery queue task, then waits WAIT_MILLIS, and
 * stops when interrupted.
 */
package main;

import jobs.Delivery;

/**
 * Carries out the tasks that Delivery.toQueue puts into REDCarrier.deliveryQueue, a few seconds
 * apart.
 */
public class DeliveryQueue implements Runnable {
	private Thread t;

	static final int WAIT_MILLIS = 2000;

	@Override
	public void run() {
		while (true) {
			try {
				// queueRunning is true only while a task runs, and it is reset even when the task
				// throws.
				REDCarrier.queueRunning = true;
				Delivery.nextQueueTask();
			} catch (Exception e) {
				Logger.write(Logger.LOG_LEVEL_ERROR, "DeliveryQueue: " + e.toString());
			} finally {
				REDCarrier.queueRunning = false;
			}
			try {
				Thread.sleep(WAIT_MILLIS);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public void start() {
		// Later calls keep the running thread; as a daemon thread it won't keep the JVM alive.
		if (t == null) {
			t = new Thread(this);
			t.setName("DeliveryQueue THREAD");
			t.setDaemon(true);
			t.start();
		}
	}
}
