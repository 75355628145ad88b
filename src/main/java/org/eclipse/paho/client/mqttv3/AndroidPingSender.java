/*
 * Drives MQTT keep-alive pings with Android alarms instead of a timer thread. After init() stores
 * the ClientComms, start() schedules the first alarm one keep-alive interval ahead. The client can
 * reschedule through schedule(), and stop() cancels the alarm. When the alarm fires it sends the
 * given PendingIntent, and the optional callback is told of each scheduled time and each cancel.
 */
package org.eclipse.paho.client.mqttv3;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import org.eclipse.paho.client.mqttv3.internal.ClientComms;
import org.eclipse.paho.client.mqttv3.logging.Logger;
import org.eclipse.paho.client.mqttv3.logging.LoggerFactory;

public class AndroidPingSender implements MqttPingSender {

	private static final String CLASS_NAME = AndroidPingSender.class.getSimpleName();
    private static final Logger log = LoggerFactory.getLogger(
    		"org.eclipse.paho.client.mqttv3.internal.nls.logcat", CLASS_NAME);
    
	private ClientComms comms;
	private Context mContext;
	private PendingIntent mPendingIntent;
	private PingCallback mCallback;
	
	public AndroidPingSender(Context context, PendingIntent pendingIntent) {
		mContext = context;
		mPendingIntent = pendingIntent;
	}
	
	public void setCallback(PingCallback callback) {
		mCallback = callback;
	}

	public void init(ClientComms comms) {
		if (comms == null) {
			throw new IllegalArgumentException("ClientComms cannot be null.");
		}
		this.comms = comms;
	}

	/**
	 * init() must run first, since comms is read here.
	 */
	public void start() {
		String clientid = comms.getClient().getClientId();
		log.fine(CLASS_NAME, "start", "659", new Object[] { clientid });
		
		scheduleNext(comms.getKeepAlive());
	}
	
	@Override
	public void schedule(long delayInMilliseconds) {
		scheduleNext(delayInMilliseconds);
	}
	
	/**
	 * Uses the wall clock with RTC_WAKEUP so the device wakes to deliver the intent; a delay of
	 * 60000 at time T sets the alarm for T + 60000.
	 */
	private void scheduleNext(long delayInMilliseconds) {
		final Context context = mContext;
		final PendingIntent pendingIntent = mPendingIntent;

		// A null context or intent makes scheduling a silent no-op, and the callback is not called
		// either.
		if (context != null && pendingIntent != null) {
			long nextAlarmInMilliseconds = System.currentTimeMillis()
					+ delayInMilliseconds;
			
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// Setting an alarm for the same PendingIntent replaces any earlier one, so only the
			// latest schedule stays pending.
			alarmManager.set(AlarmManager.RTC_WAKEUP, nextAlarmInMilliseconds, pendingIntent);
			if (mCallback != null) { mCallback.onSchedule(nextAlarmInMilliseconds); }
		}
	}

	public void stop() {
		log.fine(CLASS_NAME, "stop", "661", null);
		
		final Context context = mContext;
		final PendingIntent pendingIntent = mPendingIntent;

		if (context != null && pendingIntent != null) {
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
			// onCancel runs only when an alarm could actually be cancelled, matching the guard in
			// scheduleNext.
			if (mCallback != null) { mCallback.onCancel(); }
		}
	}
	
	
	
	public interface PingCallback {
		public void onSchedule(long time);
		public void onCancel();
	}
	
}
