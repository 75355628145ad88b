/*
 * Declares the control operations a push client offers. PushClient implements it by forwarding to
 * a ClientBase subclass, whose methods return the name of the action or command they sent rather
 * than any reply from the service.
 */
package com.talderex.push;

import android.content.Intent;
import android.os.Bundle;

interface IPushClient {
    String start(boolean debug);

    String debugStart(int serviceVersion, String pkgName, String pkgPath, final int versionCode);

    String stop();

    String queryStatus();

    String setDebug(boolean debug);

    String setReceiver(Class<?> receiver);

    String setNoDisturb(int start, int end);

    String subscribeTopics(String topics);

    String unsubscribeTopics(String topics);

    String mqttReconnect();

    String mqttPing();

    String mqttConnect();

    String mqttDisconnect();

    String killService();

    String rebootService();

    String setMessage(String topic, String message);

    String dumpInfo(boolean verbose);

    String sendCommand(final String command, Bundle args);

    void sendIntent(final Intent intent);
}
