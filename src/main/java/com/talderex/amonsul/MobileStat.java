package com.talderex.amonsul;

import android.content.Context;

import com.talderex.amonsul.constant.AppInfo;
import com.talderex.amonsul.model.StatEvent;
import com.talderex.amonsul.utils.EventUtils;
import com.talderex.amonsul.utils.LogUtils;
import com.talderex.amonsul.utils.SharedPreferencesUtils;
import com.talderex.group.GroupApplication;

import org.json.JSONArray;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stats entry point. Events are queued in memory and uploaded in one batch (the payload
 * EventUtils builds) when the queue is full or a page goes to the background. A batch whose
 * upload fails is stored and sent again on the next init. Nothing is uploaded before init has
 * given the device id, because the device part of a report needs it.
 */
public class MobileStat {
	private static final String TAG = MobileStat.class.getSimpleName();

	private static final String UPLOAD_PATH = "/v2/amonsul/log";
	private static final int MAX_QUEUED_EVENTS = 20;
	private static final int TIMEOUT = 15000;

	private static final Object sLock = new Object();
	private static final List<StatEvent> sEvents = new ArrayList<StatEvent>();
	/**
	 * Resume time of each page still in front, by page name.
	 */
	private static final Map<String, Long> sPageStarts = new HashMap<String, Long>();
	/**
	 * One daemon thread: uploads run in order and never keep the process alive.
	 */
	private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor(
			new ThreadFactory() {

				@Override
				public Thread newThread(Runnable r) {
					Thread thread = new Thread(r, "MobileStat");
					thread.setDaemon(true);
					return thread;
				}
			});

	public static void init(Context context, String deviceId) {
		final Context appContext = context.getApplicationContext();
		SharedPreferencesUtils.setDeviceId(appContext, deviceId);
		sExecutor.execute(new Runnable() {

			@Override
			public void run() {
				uploadPending(appContext);
			}
		});
	}

	/**
	 * Binds the signed-in user; later events carry this id.
	 */
	public static void onBind(Context context, long userId) {
		AppInfo.setUserId(userId);
	}

	public static void onEvent(Context context, String eventId) {
		onEvent(context, eventId, null);
	}

	public static void onEvent(Context context, String eventId, String label) {
		addEvent(context, new StatEvent(StatEvent.TYPE_EVENT, eventId, label,
				System.currentTimeMillis(), 0), false);
	}

	/**
	 * An event with a numeric value (an error code, say), kept as the event's label so all values
	 * count under the one event id.
	 */
	public static void onEvent(Context context, String eventId, int value) {
		onEvent(context, eventId, String.valueOf(value));
	}

	public static void onResume(Context context) {
		synchronized (sLock) {
			sPageStarts.put(getPageName(context), System.currentTimeMillis());
		}
	}

	/**
	 * Records the page visit since the matching onResume and uploads the queue, since the app may
	 * be stopped while in the background.
	 */
	public static void onPause(Context context) {
		final long now = System.currentTimeMillis();
		final String page = getPageName(context);
		Long start;
		synchronized (sLock) {
			start = sPageStarts.remove(page);
		}
		if (start != null) {
			addEvent(context, new StatEvent(StatEvent.TYPE_PAGE, page, null, start, now - start), true);
		} else {
			flush(context);
		}
	}

	private static String getPageName(Context context) {
		return context.getClass().getName();
	}

	private static void addEvent(Context context, StatEvent event, boolean flushNow) {
		boolean full;
		synchronized (sLock) {
			sEvents.add(event);
			full = sEvents.size() >= MAX_QUEUED_EVENTS;
		}
		if (full || flushNow) {
			flush(context);
		}
	}

	/**
	 * Hands the queued events to the upload thread. Before init (no device id) they stay queued.
	 */
	private static void flush(Context context) {
		final Context appContext = context.getApplicationContext();
		if (SharedPreferencesUtils.getDeviceId(appContext) == null) {
			return;
		}
		final List<StatEvent> batch;
		synchronized (sLock) {
			if (sEvents.isEmpty()) {
				return;
			}
			batch = new ArrayList<StatEvent>(sEvents);
			sEvents.clear();
		}
		sExecutor.execute(new Runnable() {

			@Override
			public void run() {
				JSONArray events = EventUtils.arrayEventToJsonArray(appContext, batch);
				if (events == null) {
					return;
				}
				byte[] payload = EventUtils.getEventsBytes(appContext, events);
				if (payload == null || !upload(payload)) {
					SharedPreferencesUtils.addPendingEvents(appContext, events);
				}
			}
		});
	}

	private static void uploadPending(Context context) {
		String pending = SharedPreferencesUtils.getPendingEvents(context);
		if (pending == null) {
			return;
		}
		byte[] payload = EventUtils.getEventsBytes(context, pending);
		if (payload == null) {
			// Not a JSON array: it can never be sent.
			SharedPreferencesUtils.clearPendingEvents(context);
		} else if (upload(payload)) {
			SharedPreferencesUtils.clearPendingEvents(context);
		}
	}

	/**
	 * POSTs the payload as the form field "logs"; true on a 2xx answer.
	 */
	private static boolean upload(byte[] payload) {
		HttpURLConnection conn = null;
		try {
			String body = "logs=" + URLEncoder.encode(new String(payload, "UTF-8"), "UTF-8");
			byte[] bodyBytes = body.getBytes("UTF-8");
			URL url = new URL(GroupApplication.getBaseUrl() + UPLOAD_PATH);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			conn.setFixedLengthStreamingMode(bodyBytes.length);
			OutputStream out = conn.getOutputStream();
			try {
				out.write(bodyBytes);
			} finally {
				out.close();
			}
			int code = conn.getResponseCode();
			return code >= 200 && code < 300;
		} catch (IOException e) {
			LogUtils.e(TAG, e);
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
