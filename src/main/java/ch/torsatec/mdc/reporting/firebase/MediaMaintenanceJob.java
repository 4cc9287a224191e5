/*
 * Schedules MediaMaintenance as a JobScheduler job and runs it on a background thread, carrying
 * the cleanup flag in the job's persistable extras.
 */
package ch.torsatec.mdc.reporting.firebase;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

import ch.torsatec.mdc.provider.media.MediaMaintenance;

/**
 * Runs the orphaned media check off the main thread; with cleanup set, the orphaned files are
 * deleted as well.
 */
public class MediaMaintenanceJob extends JobService {

	private static final int JOB_ID = 4;
	private static final String EXTRA_CLEANUP = "cleanup";

	public static void schedule(Context context, boolean cleanup) {
		PersistableBundle extras = new PersistableBundle();
		extras.putBoolean(EXTRA_CLEANUP, cleanup);
		// With the fixed JOB_ID, a new schedule call replaces a still pending job. An override
		// deadline of 0 lets the job start without waiting on other constraints.
		JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, MediaMaintenanceJob.class))
				.setExtras(extras)
				.setOverrideDeadline(0)
				.build();
		context.getSystemService(JobScheduler.class).schedule(job);
	}

	@Override
	public boolean onStartJob(final JobParameters params) {
		// Returning true tells the scheduler that work goes on in the thread, which ends the job
		// through jobFinished without asking for a reschedule.
		new Thread(() -> {
			MediaMaintenance.run(this, params.getExtras().getBoolean(EXTRA_CLEANUP));
			jobFinished(params, false);
		}).start();
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		return false;
	}
}
