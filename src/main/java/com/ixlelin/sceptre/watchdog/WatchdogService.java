package com.ixlelin.sceptre.watchdog;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.ixlelin.sceptre.SceptreManager;

/**
 * Keeps the SIM unlocked: once every interval it runs the unlock flow again, which fetches and
 * verifies a new token when the SIM has dropped it.
 */
public class WatchdogService extends Service {

	private static final String TAG = "WatchdogService";
	
	/**
	 * Extra of the starting Intent: the interval between checks, in milliseconds.
	 */
	public static final String INTERVAL = "Interval";
	
	private static boolean running = false;
	
	private final Handler handler = new Handler(Looper.getMainLooper());
	private long interval;
	
	private final Runnable check = new Runnable() {
		public void run() {
			Log.d(TAG, "Checking the unlock");
			SceptreManager.initialise(getApplication()).unlockSim(SceptreManager.getListener());
			handler.postDelayed(this, interval);
		}
	};
	
	public static boolean isRunning() {
		return running;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		running = true;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		interval = intent.getLongExtra(INTERVAL, interval);
		handler.removeCallbacks(check);
		handler.postDelayed(check, interval);
		return START_REDELIVER_INTENT;
	}
	
	@Override
	public void onDestroy() {
		handler.removeCallbacks(check);
		running = false;
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
