package com.ixlelin.sceptre.watchdog;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import com.ixlelin.sceptre.SceptreManager;

/**
 * The periodic job that keeps the SIM unlocked when the interval is 15 minutes or more: each run
 * checks the unlock as WatchdogService does.
 */
public class WatchdogJobService extends JobService {

	private static final String TAG = "WatchdogJobService";
	
	@Override
	public boolean onStartJob(JobParameters params) {
		Log.d(TAG, "Checking the unlock of app " + params.getExtras().getInt("AppIndex"));
		SceptreManager.initialise(getApplication()).unlockSim(SceptreManager.getListener());
		// The flow runs on its own thread and reports through the listener.
		return false;
	}
	
	@Override
	public boolean onStopJob(JobParameters params) {
		return false;
	}
}
