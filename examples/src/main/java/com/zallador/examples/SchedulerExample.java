/*
 * Schedules PrintJob on the scheduler that WxScheduler returns, to fire three times one second
 * apart, starts it, waits for three runs or at most ten seconds, then shuts down once running jobs
 * finish. The static latch is the only state that the job threads and main share.
 */
package com.zallador.examples;

import com.zallador.wx.scheduler.WxScheduler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.TriggerBuilder;

/**
 * Takes the shared scheduler, runs a job three times, one second apart, and shuts the scheduler
 * down.
 */
public class SchedulerExample {

    static final CountDownLatch RUNS = new CountDownLatch(3);

    public static class PrintJob implements Job {
        @Override
        public void execute(JobExecutionContext context) {
            // The count is 3 before the first countDown, so the runs print as 1, 2 and 3.
            System.out.println("Run " + (4 - RUNS.getCount()) + " of job " + context.getJobDetail().getKey() + " at " + context.getFireTime());
            RUNS.countDown();
        }
    }

    public static void main(String[] args) throws Exception {
        Scheduler scheduler = WxScheduler.getScheduler();
        scheduler.scheduleJob(JobBuilder.newJob(PrintJob.class).withIdentity("print").build(),
                TriggerBuilder.newTrigger().startNow()
                        .withSchedule(SimpleScheduleBuilder.repeatSecondlyForTotalCount(3)).build());
        scheduler.start();
        // Returns false if three runs take over ten seconds, and the shutdown follows either way.
        RUNS.await(10, TimeUnit.SECONDS);
        scheduler.shutdown(true);
        System.out.println("Scheduler shut down: " + scheduler.isShutdown());
    }
}
