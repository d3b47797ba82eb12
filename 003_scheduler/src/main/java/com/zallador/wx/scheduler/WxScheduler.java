package com.zallador.wx.scheduler;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.impl.StdSchedulerFactory;

/**
 * 
 * This class defines an object representation of a scheduler.
 *
 */
public class WxScheduler {

	private static volatile Scheduler sched = null;
	private static Object synchronizedObject = new Object();
	
	/**
	 * Not instantiable; callers share one scheduler through getScheduler.
	 */
	private WxScheduler() {

	}
	
	/**
	 * This method is used to create or get the existing instance 
	 * of this scheduler instance.
	 * @return the shared scheduler instance
	 * @throws SchedulerException
	 */
	public static Scheduler getScheduler()
			throws SchedulerException {

		if (sched == null) {
			synchronized (synchronizedObject) {
				// Checked again inside the lock so a thread that waited on it reuses the scheduler
				// another thread just created.
				if (sched == null) {
					SchedulerFactory sf = new StdSchedulerFactory();

					// Created lazily on first request; later calls return this same instance.
					sched = sf.getScheduler();

					
				}
			}
		}
		return sched;

	}
}
