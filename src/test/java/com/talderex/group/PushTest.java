/*
 * Exercises the app's push path end to end under Robolectric against an in-process MQTT broker. A
 * static intercept handler records which client holds which topic subscription and counts
 * connects. publish() wraps the app's notice in the service's JSON envelope and injects it into
 * the broker. The outcome is then read back from broadcasts, posted notifications and the local
 * server's push_report records. Each test waits for the device's client id to appear among the
 * broker's connected clients before subscribing, because subscriptions are keyed by that id. The
 * subscription set and connect counter are static and shared by every test, and each test uses
 * topics of its own.
 */
package com.talderex.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.talderex.group.app.MailsListActivity;
import com.talderex.group.app.NotificationListActivity;
import com.talderex.group.model.ArteryStatus;
import com.talderex.group.utils.ApiUtils;
import com.talderex.group.utils.PreferenceUtils;
import com.talderex.push.PushClient;
import com.talderex.push.utils.ArteryUtils;

import io.moquette.broker.ClientDescriptor;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.moquette.interception.messages.InterceptUnsubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PushTest extends AppTestBase {
	/** The broker's subscriptions: client id and topic. */
	static final Set<String> subscriptions = ConcurrentHashMap.newKeySet();
	/**
	 * Counts CONNECT messages the broker intercepts from any client; the debug-screen test
	 * snapshots it to tell a fresh reconnect apart from a client that was already connected.
	 */
	static final AtomicInteger connections = new AtomicInteger();

	/**
	 * Registered once per class before any test runs, so the handler sees every subscribe the
	 * tests make; entries are kept as "clientId topicFilter" so subscribed() can test membership
	 * with one string.
	 */
	@BeforeClass
	public static void watchSubscriptions() {
		broker.addInterceptHandler(new AbstractInterceptHandler() {
			@Override public String getID() { return "subscriptions"; }
			// Because the set holds strings, subscribing the same client and topic twice leaves
			// one entry, and a single unsubscribe then removes it.
			@Override public void onSubscribe(InterceptSubscribeMessage m) { subscriptions.add(m.getClientID() + " " + m.getTopicFilter()); }
			@Override public void onUnsubscribe(InterceptUnsubscribeMessage m) { subscriptions.remove(m.getClientID() + " " + m.getTopicFilter()); }
			@Override public void onConnect(InterceptConnectMessage m) { connections.incrementAndGet(); }
			// Errors in a client's session loop are ignored rather than recorded.
			@Override public void onSessionLoopError(Throwable error) { }
		});
	}

	/** From the start: the signed-out home, its sign-in dialog, and the home that the user reaches. */
	static Activity signedIn(String email, String password) {
		// next(launch()) reaches the signed-out home, and tapping its login button opens the
		// dialog fragment tagged "login".
		Activity guest = next(launch());
		guest.findViewById(R.id.btn_login).performClick();
		DialogFragment[] login = new DialogFragment[1];
		// Each poll re-reads the fragment until both it and its Dialog exist; the one-element
		// array lets the lambda hand the found fragment out, since a lambda cannot assign a local.
		waitUntil(() -> (login[0] = (DialogFragment) ((FragmentActivity) guest).getSupportFragmentManager()
				.findFragmentByTag("login")) != null && login[0].getDialog() != null);
		Dialog dialog = login[0].getDialog();
		((EditText) dialog.findViewById(R.id.name)).setText(email);
		((EditText) dialog.findViewById(R.id.password)).setText(password);
		dialog.findViewById(R.id.btn_login).performClick();
		// The activity started after the guest home is returned as the signed-in home.
		return next(guest);
	}

	/** The service publishes a push to this app: a message whose payload is the app's notice. */
	static void publish(String topic, String id, String type, String userId, String text) {
		// Targets this app's own package name, so the push service hands the message to this app
		// rather than another.
		publish(topic, "com.talderex.group", id, type, userId, text);
	}

	static void publish(String topic, String app, String id, String type, String userId, String text) {
		Gson gson = new Gson();
		// The notice is serialized twice: the inner JSON (type, message, target_user_id) becomes a
		// string value under message.payload in the outer envelope, which also carries the id at
		// top level and the target package.
		String payload = gson.toJson(Map.of("type", type, "message", text, "target_user_id", userId));
		String push = gson.toJson(Map.of("id", id, "type", "message", "message", Map.of("id", id, "payload", payload),
				"target", Map.of("app_package_name", app)));
		// Published at QoS 1 as if sent by a client named "service"; copiedBuffer encodes the
		// envelope as UTF-8, which keeps non-ASCII notice texts intact.
		broker.internalPublish(MqttMessageBuilders.publish().topicName(topic).qos(MqttQoS.AT_LEAST_ONCE)
				.payload(Unpooled.copiedBuffer(push, StandardCharsets.UTF_8)).build(), "service");
	}

	/** Whether the connected client holds a subscription to the topic. */
	static boolean subscribed(String topic) {
		// The key is built in the same "clientId topicFilter" form the intercept handler stores.
		return subscriptions.contains(connectedClient() + " " + topic);
	}

	/** The client id that the local server gave this device, while it is connected to the broker. */
	static String connectedClient() {
		// The local server maps the push client's device id to the MQTT client id it issued; that
		// id is returned only while the broker lists it as connected, otherwise null.
		String id = server.pushClientId(PushClient.getInstance(RuntimeEnvironment.getApplication()).getDeviceId());
		for (ClientDescriptor c : broker.listConnectedClients()) if (c.getClientID().equals(id)) return id;
		return null;
	}

	/** The broadcasts sent so far (the push service sends from its own threads). */
	static List<Intent> broadcasts() {
		// Robolectric's broadcast list is appended from the push service's threads, so copying it
		// can throw ConcurrentModificationException; the copy is retried until one completes, and
		// callers iterate that snapshot.
		while (true) {
			try {
				return new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents());
			} catch (ConcurrentModificationException sentMeanwhile) {
			}
		}
	}

	/** Whether the push with this id reached the app's message receiver. */
	static boolean delivered(String id) {
		for (Intent i : broadcasts()) {
			// Matches the id in its JSON form "id":"<id>" inside the message extra; the closing
			// quote keeps quiet-1 from matching a push with id quiet-10.
			if ("com.talderex.artery.action.MESSAGE_RECEIVE".equals(i.getAction())
					&& i.getStringExtra("extra_message").contains("\"id\":\"" + id + "\"")) return true;
		}
		return false;
	}

	static Notification notification(int id) {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads the notification posted under this id from Robolectric's shadow
		// NotificationManager.
		return shadowOf(nm).getNotification(id);
	}

	static String notificationText(int id) {
		Notification n = notification(id);
		// A missing notification gives null, while a notification without text gives the string
		// "null" through String.valueOf.
		return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	/** Whether the app told the push API that it received the push with this id. */
	static boolean reported(String id) {
		// Requires this id followed by a comma at the start of the ids field, so "notice-4" does
		// not match a report beginning "notice-40,".
		return server.records("push_report").stream().anyMatch(r -> r.get("ids").startsWith(id + ","));
	}

	@Test
	public void theServiceConnectsWithItsClientIdFromTheServerAndComesBackAfterTheBrokerDropsIt() {
		Activity home = next(launch());
		// The service connects by itself after launch; the subscribe waits for the client id
		// because subscriptions are recorded under it.
		waitUntil(() -> connectedClient() != null);
		PushClient.getInstance(home).subscribeTopics("reconnect-news");
		waitUntil(() -> subscribed("reconnect-news"));

		// After the broker drops the client, the test looks among Robolectric's scheduled alarms
		// for one whose PendingIntent starts a service with the START action.
		broker.disconnectClient(connectedClient());
		AlarmManager alarms = (AlarmManager) home.getSystemService(Context.ALARM_SERVICE);
		waitUntil(() -> shadowOf(alarms).getScheduledAlarms().stream().anyMatch(a -> a.operation != null && shadowOf(a.operation).isServiceIntent()
				&& "com.talderex.artery.action.START".equals(shadowOf(a.operation).getSavedIntent().getAction())));
		assertNull(connectedClient());
		// Advances the main looper's clock by six minutes, after which the test expects the client
		// to be back on the broker.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
		waitUntil(() -> connectedClient() != null);
		// No new subscribe call is made after the drop, yet a push on the earlier topic is still
		// reported by the app.
		publish("reconnect-news", "reconnect", "12", "0", "back");
		waitUntil(() -> reported("reconnect"));
	}

	@Test
	public void pushedCommentMailAndJoinRequestBecomeTheUsersNotificationsAnotherUsersAndRepeatsDoNot() {
		signedIn("ava@example.com", "ava-pass");
		waitUntil(() -> connectedClient() != null);
		// Subscribes through the app's own controller to the topic of user 1001, the
		// target_user_id the delivered notices below carry.
		GroupApplication.getGroupApplication().getArteryController().subscribeTopic("user_1001");
		waitUntil(() -> subscribed("user_1001"));

		publish("user_1001", "notice-1", "12", "1001", "Ben replied to your topic");
		// Type 12 lands in notification id 2 and opens NotificationListActivity; type 10 lands in
		// id 1 and opens MailsListActivity; type 14 then reuses id 2 and replaces its text.
		waitUntil(() -> "Ben replied to your topic".equals(notificationText(2)));
		assertEquals(NotificationListActivity.class.getName(),
				shadowOf(notification(2).contentIntent).getSavedIntent().getComponent().getClassName());
		publish("user_1001", "notice-2", "10", "1001", "A new mail from Ben");
		waitUntil(() -> "A new mail from Ben".equals(notificationText(1)));
		assertEquals(MailsListActivity.class.getName(),
				shadowOf(notification(1).contentIntent).getSavedIntent().getComponent().getClassName());
		publish("user_1001", "notice-3", "14", "1001", "Chen asks to join Reading Club");
		waitUntil(() -> "Chen asks to join Reading Club".equals(notificationText(2)));

		// A repeat of notice-3 and a push aimed at user 1002; the wait for notice-4's report makes
		// the following steps come after both were sent.
		publish("user_1001", "notice-3", "14", "1001", "the same push again");
		publish("user_1001", "notice-4", "12", "1002", "a reply for Ben");
		waitUntil(() -> reported("notice-4"));
		publish("user_1001", "notice-5", "10", "1001", "Another mail");
		waitUntil(() -> "Another mail".equals(notificationText(1)));
		// Notification 2 still holds the join-request text, so neither the repeated id nor the
		// other user's reply replaced it.
		assertEquals("Chen asks to join Reading Club", notificationText(2));
	}

	@Test
	public void pushClientRefusesHoursOutOfRangeAndItsNoDisturbHoursAndTopicsRuleWhatArrives() {
		Activity home = next(launch());
		PushClient pc = PushClient.getInstance(home);
		// Hours outside 0..23 throw IllegalArgumentException, checked at both ends: 24 and -1.
		assertThrows(IllegalArgumentException.class, () -> pc.setNoDisturb(24, 7));
		assertThrows(IllegalArgumentException.class, () -> pc.setNoDisturb(-1, 7));
		waitUntil(() -> connectedClient() != null);
		// Several topics go in one comma-separated string.
		pc.subscribeTopics("quiet-news,quiet-sports");
		waitUntil(() -> subscribed("quiet-news") && subscribed("quiet-sports"));

		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// A quiet window from the current hour to two hours later, wrapped by % 24: at hour 23 it
		// runs from 23 to 1.
		pc.setNoDisturb(hour, (hour + 2) % 24);
		// The main looper is idled before publishing, so any work posted by setNoDisturb runs
		// first.
		shadowOf(Looper.getMainLooper()).idle();
		publish("quiet-news", "quiet-1", "12", "0", "in the quiet hours");
		// The second push targets another package, which has no quiet hours; once it is delivered,
		// the absence of the earlier push on the same topic shows the quiet window held it back.
		publish("quiet-news", "com.talderex.arterytest", "quiet-2", "12", "0", "for an app without quiet hours");
		waitUntil(() -> delivered("quiet-2"));
		assertFalse(delivered("quiet-1"));

		// Start equal to end is used here to lift the quiet hours before the next pushes.
		pc.setNoDisturb(0, 0);
		pc.unsubscribeTopics("quiet-news");
		waitUntil(() -> !subscribed("quiet-news"));
		publish("quiet-news", "quiet-3", "12", "0", "unsubscribed");
		publish("quiet-sports", "quiet-4", "12", "0", "still subscribed");
		// Waiting for quiet-4's report, sent after quiet-3, makes quiet-3's absence a result of
		// the unsubscribe rather than of timing.
		waitUntil(() -> reported("quiet-4"));
		assertFalse(delivered("quiet-3"));

		// With the last topic gone, the next start subscribes none of them again.
		pc.unsubscribeTopics("quiet-sports");
		waitUntil(() -> !subscribed("quiet-sports"));
		// endProcess and a fresh launch start the push client anew.
		endProcess();
		PushClient.getInstance(next(launch())).subscribeTopics("quiet-later");
		// The subscription to quiet-later shows the new session is subscribing, so the missing
		// quiet-sports entry is meaningful.
		waitUntil(() -> subscribed("quiet-later"));
		assertFalse(subscribed("quiet-sports"));
	}

	/** Whether the push service told its debug listeners a line containing this. */
	static boolean debugLine(String part) {
		return debugLines(part) > 0;
	}

	/** How many of the service's debug lines hold this text. */
	static int debugLines(String part) {
		// Counts DEBUG_MESSAGE broadcasts whose debug_message extra contains the text;
		// String.valueOf turns a missing extra into "null" instead of throwing.
		int n = 0;
		for (Intent i : broadcasts()) {
			if ("com.talderex.artery.action.DEBUG_MESSAGE".equals(i.getAction())
					&& String.valueOf(i.getStringExtra("debug_message")).contains(part)) n++;
		}
		return n;
	}

	@Test
	public void theDebugScreensButtonsDriveThePushService() {
		Activity home = next(launch());
		waitUntil(() -> connectedClient() != null);
		String clientId = connectedClient();
		PushClient.getInstance(home).showControlPanel();
		// showControlPanel starts an activity by intent; the test takes that intent from
		// Robolectric's started-activity queue and starts it itself.
		Activity control = startIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		TextView status = control.findViewById(R.id.text5), mqtt = control.findViewById(R.id.text6),
				device = control.findViewById(R.id.text3);

		control.findViewById(R.id.button33_status).performClick();
		// The expected texts come from ArteryUtils for service status 2 and MQTT status 0.
		waitUntil(() -> status.getText().toString().contains(ArteryUtils.getMessageByServiceStatus(2))
				&& mqtt.getText().toString().contains(ArteryUtils.getMessageByMqttStatus(0)));
		control.findViewById(R.id.button13_sub).performClick();
		waitUntil(() -> subscribed("topic1"));
		control.findViewById(R.id.button14_unsub).performClick();
		waitUntil(() -> !subscribed("topic1"));
		control.findViewById(R.id.button22_disconn).performClick();
		waitUntil(() -> connectedClient() == null);
		control.findViewById(R.id.button21_connect).performClick();
		// After connect, the client id must equal the one captured at the start of the test.
		waitUntil(() -> clientId.equals(connectedClient()));
		// Snapshot of the connect count: reconnect must raise it even when the same client id ends
		// up connected again, which connectedClient() alone could not show.
		int connected = connections.get();
		control.findViewById(R.id.button23_reconn).performClick();
		waitUntil(() -> connections.get() > connected && connectedClient() != null);
		control.findViewById(R.id.button24_ping).performClick();
		// Ping and dump are checked only through the service's debug broadcasts, dump by the
		// client id line it prints.
		waitUntil(() -> debugLine("checkPingMQTT() end, ret=true"));
		control.findViewById(R.id.button34_dump).performClick();
		waitUntil(() -> debugLine("client_id = " + clientId));

		control.findViewById(R.id.button31_kill).performClick();
		waitUntil(() -> connectedClient() == null);
		// The service's own connect ends (and cancels any pending start) before the restart is tapped.
		int ends = debugLines("connectMQTT() end, connected=true");
		// Counting the connect-end lines before the tap makes the wait below require a new line,
		// not one logged earlier.
		control.findViewById(R.id.button11_start).performClick();
		waitUntil(() -> debugLines("connectMQTT() end, connected=true") > ends && connectedClient() != null
				&& device.getText().toString().contains(PushClient.getInstance(home).getDeviceId()));
		control.findViewById(R.id.button32_restart).performClick();
		waitUntil(() -> connectedClient() == null);
		waitUntil(() -> { // the service's start alarm, 30 s after the restart, whenever it was set
			// Stepping five seconds per poll, rather than one large jump, lets the check end soon
			// after the alarm wherever it falls.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			return connectedClient() != null;
		});
		control.findViewById(R.id.button12_stop).performClick();
		waitUntil(() -> connectedClient() == null);
	}

	/**
	 * Rethrows the checked exceptions from ApiUtils as AssertionError, so callers, including the
	 * wait lambda in the last test, need not declare them and the test fails on them.
	 */
	private static ArteryStatus serverSetting() {
		try {
			return ApiUtils.getNotificationSetting();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void theHomeRegistersThePushDeviceAndSendsAStoredSettingThatTheServerLacks() {
		Activity home = signedIn("ben@example.com", "ben-pass");
		String device = PushClient.getInstance(home).getDeviceId();
		// The test waits until the server binds the device to user 1002 and the app has stored a
		// notification setting.
		waitUntil(() -> "1002".equals(server.pushDeviceUser(device)) && PreferenceUtils.getArteryStatus(home) != null);
		// The server's notificationDoumail flag starts out true.
		assertTrue(serverSetting().notificationDoumail);

		// The settings screen stores a switch before it sends it: one whose sending failed.
		ArteryStatus stored = new Gson().fromJson(PreferenceUtils.getArteryStatus(home), ArteryStatus.class);
		stored.notificationDoumail = false;
		PreferenceUtils.saveArteryStatus(home, stored);
		// After the process ends and the app launches again, the test expects the stored false to
		// reach the server.
		endProcess();
		next(launch());
		waitUntil(() -> !serverSetting().notificationDoumail);
	}
}
