/*
 * Holds one process-wide partial wake lock from an alarm broadcast until playback starts. Both
 * methods are static and synchronized, so repeated alarms share the one lock and the release can
 * run from any class.
 */
package com.talvetix.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * Receives the app's alarms and keeps the CPU awake until the alarm's stream plays
 * ({@link PlayerFragment#onPlaying(String)} releases the lock).
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AlarmWakeLock.acquireCpuLock(context);
	}

	public static class AlarmWakeLock {

		private static PowerManager.WakeLock _cpuLock;

		static synchronized void acquireCpuLock(Context context) {
			// A second alarm while the lock is held acquires nothing, so a single release always
			// frees it.
			if (_cpuLock == null) {
				PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
				_cpuLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "talvetix:alarm");
				// Acquired with no timeout, so only releaseCpuLock ends it.
				_cpuLock.acquire();
			}
		}

		/**
		 * Releases the CPU wake lock an alarm holds, when one is held.
		 */
		public static synchronized void releaseCpuLock() {
			if (_cpuLock != null) {
				_cpuLock.release();
				_cpuLock = null;
			}
		}
	}
}
