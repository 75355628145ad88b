/*
 * Sends MQTT client log calls to Android's Log, filtered by one threshold held in
 * AndroidMqttClient.LOG_LEVEL. Each level method checks isLoggable with an Android priority,
 * builds "class:method : text" and passes the text through formatMessage. The variants that take a
 * Throwable then print its stack frames through dumpTrace. The catalog, logger ID and resource
 * name passed in have no effect, so messages are written as given.
 */
package org.eclipse.paho.client.mqttv3.logging;

import android.annotation.SuppressLint;
import android.util.Log;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.eclipse.paho.client.mqttv3.AndroidMqttClient;

@SuppressLint("LogTagMismatch")
class AndroidLogger implements Logger {

	public final static String TAG= "MQTT";
	/**
	 * Every output line from the level methods uses this tag, while stack frames are written under
	 * TAG directly.
	 */
	private String mLogTag=TAG;
	
	/**
	 * The catalog argument is not stored, so setup here has nothing to do.
	 */
	public AndroidLogger(String catalog) {

	}
	
	public void initialise(ResourceBundle messageCatalog, String loggerID,
			String resourceName) {
	}

	public void setResourceName(String logContext) {
	}

	/**
	 * Logs when the threshold is at or below the requested Android priority (VERBOSE 2, DEBUG 3,
	 * INFO 4, WARN 5, ERROR 6). For example, with LOG_LEVEL set to INFO (4), severe, warning and
	 * info pass, while config, the fine levels, log and trace are dropped.
	 */
	public boolean isLoggable(int level) {
	   return AndroidMqttClient.LOG_LEVEL<=level;
	}

	public void severe(String sourceClass, String sourceMethod, String msg) {
		if (isLoggable(Log.ERROR)) {
			Log.e(mLogTag, sourceClass + ":" + sourceMethod + " : "
					+ this.formatMessage(msg, null));
		}
	}

	public void severe(String sourceClass, String sourceMethod, String msg,
			Object[] inserts) {
		if (isLoggable(Log.ERROR)) {
			Log.e(mLogTag, sourceClass + ":" + sourceMethod + " : "
					+ this.formatMessage(msg, inserts));
		}
	}

	public void severe(String sourceClass, String sourceMethod, String msg,
			Object[] inserts, Throwable thrown) {
		if (isLoggable(Log.ERROR)) {
			Log.e(mLogTag, sourceClass + ":" + sourceMethod + " : "
					+ this.formatMessage(msg, inserts));
			
			// Frames go out as warnings, even though the message above is an error.
			dumpTrace(thrown);
		}

	}

	public void warning(String sourceClass, String sourceMethod, String msg) {
		if (isLoggable(Log.WARN)) {
			Log.w(mLogTag, sourceClass + ":" + sourceMethod + " : "
					+ this.formatMessage(msg, null));
		}

	}

	public void warning(String sourceClass, String sourceMethod, String msg,
			Object[] inserts) {
		if (isLoggable(Log.WARN)) {
			Log.w(mLogTag, sourceClass + ":" + sourceMethod + " : "
					+ this.formatMessage(msg, inserts));
		}

	}

	public void warning(String sourceClass, String sourceMethod, String msg,
			Object[] inserts, Throwable thrown) {
		if (isLoggable(Log.WARN)) {
			Log.w(mLogTag, sourceClass + ":" + sourceMethod + " : "
					+ this.formatMessage(msg, inserts));
			dumpTrace(thrown);
		}

	}

	public void info(String sourceClass, String sourceMethod, String msg) {
		if (isLoggable(Log.INFO)) {
			Log.i(mLogTag, sourceClass + ":" + sourceMethod + " : "
					+ this.formatMessage(msg, null));
		}

	}

	public void info(String sourceClass, String sourceMethod, String msg,
			Object[] inserts) {

		if (isLoggable(Log.INFO)) {
			Log.i(mLogTag, sourceClass + ":" + sourceMethod + " : "
					+ this.formatMessage(msg, inserts));
		}

	}

	public void info(String sourceClass, String sourceMethod, String msg,
			Object[] inserts, Throwable thrown) {
		if (isLoggable(Log.INFO)) {
			Log.i(mLogTag, sourceClass + ":" + sourceMethod + " : "
					+ this.formatMessage(msg, inserts));
			dumpTrace(thrown);
		}

	}

	/**
	 * config and all three fine levels share the VERBOSE priority, so only a threshold of VERBOSE
	 * shows them.
	 */
	public void config(String sourceClass, String sourceMethod, String msg) {
		if (isLoggable(Log.VERBOSE)) {
			Log.v(mLogTag, sourceClass + ":" + sourceMethod + " : "
					+ this.formatMessage(msg, null));
		}
	}

	public void config(String sourceClass, String sourceMethod, String msg,
			Object[] inserts) {
		if (isLoggable(Log.VERBOSE)) {
			Log.v(mLogTag, sourceClass + ":" + sourceMethod + " : "
					+ this.formatMessage(msg, inserts));
		}

	}

	public void config(String sourceClass, String sourceMethod, String msg,
			Object[] inserts, Throwable thrown) {
		if (isLoggable(Log.VERBOSE)) {
			Log.v(mLogTag, sourceClass + ":" + sourceMethod + " : "
					+ this.formatMessage(msg, inserts));
			dumpTrace(thrown);
		}

	}

	public void fine(String sourceClass, String sourceMethod, String msg) {
		if (isLoggable(Log.VERBOSE)) {
			Log.v(mLogTag, sourceClass + ":" + sourceMethod + " : "
					+ this.formatMessage(msg, null));
		}

	}

	public void fine(String sourceClass, String sourceMethod, String msg,
			Object[] inserts) {
		if (isLoggable(Log.VERBOSE)) {
			Log.v(mLogTag, sourceClass + ":" + sourceMethod + " : "
					+ this.formatMessage(msg, inserts));
		}

	}

	public void fine(String sourceClass, String sourceMethod, String msg,
			Object[] inserts, Throwable ex) {
		if (isLoggable(Log.VERBOSE)) {
			Log.v(mLogTag, sourceClass + ":" + sourceMethod + " : "
					+ this.formatMessage(msg, inserts));
			dumpTrace(ex);
		}

	}

	public void finer(String sourceClass, String sourceMethod, String msg) {
		if (isLoggable(Log.VERBOSE)) {
			Log.v(mLogTag, sourceClass + ":" + sourceMethod + " : "
					+ this.formatMessage(msg, null));
		}

	}

	public void finer(String sourceClass, String sourceMethod, String msg,
			Object[] inserts) {
		if (isLoggable(Log.VERBOSE)) {
			Log.v(mLogTag, sourceClass + ":" + sourceMethod + " : "
					+ this.formatMessage(msg, inserts));
		}

	}

	public void finer(String sourceClass, String sourceMethod, String msg,
			Object[] inserts, Throwable ex) {
		if (isLoggable(Log.VERBOSE)) {
			Log.v(mLogTag, sourceClass + ":" + sourceMethod + " : "
					+ this.formatMessage(msg, inserts));
			dumpTrace(ex);
		}

	}

	public void finest(String sourceClass, String sourceMethod, String msg) {
		if (isLoggable(Log.VERBOSE)) {
			Log.v(mLogTag, sourceClass + ":" + sourceMethod + " : "
					+ this.formatMessage(msg, null));
		}

	}

	public void finest(String sourceClass, String sourceMethod, String msg,
			Object[] inserts) {
		if (isLoggable(Log.VERBOSE)) {
			Log.v(mLogTag, sourceClass + ":" + sourceMethod + " : "
					+ this.formatMessage(msg, inserts));
		}

	}

	public void finest(String sourceClass, String sourceMethod, String msg,
			Object[] inserts, Throwable ex) {
		if (isLoggable(Log.VERBOSE)) {
			Log.v(mLogTag, sourceClass + ":" + sourceMethod + " : "
					+ this.formatMessage(msg, inserts));
			dumpTrace(ex);
		}

	}

	/**
	 * The level argument is not used; the check always uses DEBUG.
	 */
	public void log(int level, String sourceClass, String sourceMethod,
			String msg, Object[] inserts, Throwable thrown) {
		if (isLoggable(Log.DEBUG)) {
			Log.d(mLogTag, sourceClass + ":" + sourceMethod + " : "
					+ this.formatMessage(msg, inserts));
			dumpTrace(thrown);
		}
	}

	/**
	 * Same as log: gated on DEBUG whatever level is passed, then frames are dumped if ex is
	 * non-null.
	 */
	public void trace(int level, String sourceClass, String sourceMethod,
			String msg, Object[] inserts, Throwable ex) {
		if (isLoggable(Log.DEBUG)) {
			Log.d(mLogTag, sourceClass + ":" + sourceMethod + " : "
					+ this.formatMessage(msg, inserts));
			dumpTrace(ex);
		}

	}

	/**
	 * With no inserts the text is returned untouched, so braces and quotes stay literal. With
	 * inserts, MessageFormat replaces the placeholders, e.g. "{0} lost" with ["conn"] gives "conn
	 * lost", and a single quote in the pattern then starts quoted text.
	 */
	public String formatMessage(String message, Object[] inserts) {
		if ((message == null) || (inserts == null)) {
			return message;
		} else {
			return MessageFormat.format(message, inserts);
		}
	}

	private void dumpTrace(Throwable throwable) {
		// A null Throwable logs nothing extra, so callers may always pass their exception
		// argument.
		if(throwable!=null){
			dumpTrace(throwable.getStackTrace());
		}
	}

	/**
	 * Takes the current thread's stack, so the output also lists getStackTrace and this method. It
	 * is not gated by isLoggable and prints at any threshold.
	 */
	public void dumpTrace() {
		StackTraceElement[] traces = Thread.currentThread().getStackTrace();
		dumpTrace(traces);
	}

	private void dumpTrace(StackTraceElement[] traces) {
		if (traces != null) {

			int len = traces.length;
			// One WARN line per frame as "Class.method:line", top frame first; an empty array
			// prints nothing.
			for (int i = 0; i <len ; i++) {
				StackTraceElement frame = traces[i];
				Log.w(TAG, frame.getClassName() + "." + frame.getMethodName() + ":"
						+ frame.getLineNumber());

			}

		}
	}
}
