/*
 * Checks that WxScheduler.getScheduler hands out one shared Quartz scheduler and that this
 * scheduler runs jobs: a trigger that fires at once makes CountingJob count down the latch.
 */
package com.zallador.wx.scheduler;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.TriggerBuilder;
import org.junit.Test;

public class WxSchedulerTest {

	/**
	 * Kept static because Quartz creates its own CountingJob instance for each run, so the job can
	 * reach the test only through shared state.
	 */
	static final CountDownLatch RAN = new CountDownLatch(1);

	public static class CountingJob implements Job {
		@Override
		public void execute(JobExecutionContext context) {
			RAN.countDown();
		}
	}

	@Test
	public void sharesOneSchedulerThatRunsJobs() throws Exception {
		Scheduler scheduler = WxScheduler.getScheduler();
		assertSame(scheduler, WxScheduler.getScheduler());

		scheduler.scheduleJob(JobBuilder.newJob(CountingJob.class).build(), TriggerBuilder.newTrigger().startNow().build());
		scheduler.start();
		try {
			assertTrue(RAN.await(10, TimeUnit.SECONDS));
		} finally {
			// shutdown(true) waits for running jobs to finish; a Quartz scheduler cannot be
			// started again after shutdown.
			scheduler.shutdown(true);
		}
	}
}
