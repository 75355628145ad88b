package com.talderex.push.service;

import android.app.Service;
import android.os.Bundle;

import com.talderex.push.ServiceConst;
import com.talderex.push.internal.Logger;
import com.talderex.push.mqtt.MqttConfig;

import java.util.Arrays;

import org.eclipse.paho.client.mqttv3.AndroidMqttClient;
import org.eclipse.paho.client.mqttv3.AndroidPingSender;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * The MQTT connection of PushService, on a Paho AndroidMqttClient whose keep-alive pings are
 * scheduled by the given AndroidPingSender. The broker URL is the System property
 * talderex.mqtt_url (default tcp://push.talderex.com:1883). The client id comes from the push
 * API and the device id is sent as the MQTT user name. Calls block until the broker answers.
 */
public class MqttClient implements ServiceConst {

    private static final String TAG = "DPush-v201:" + MqttClient.class.getSimpleName();

    private static final String DEFAULT_SERVER_URI = "tcp://push.talderex.com:1883";

    /**
     * Keep-alive interval in seconds.
     */
    private static final int KEEP_ALIVE = 5 * 60;

    /**
     * Quality of service of every subscription: at least once; PushService drops repeats by id.
     */
    private static final int QOS = 1;

    private final Service mService;
    private final MqttConfig mConfig;
    private volatile AndroidMqttClient mClient;

    public MqttClient(Service service, AndroidPingSender pingSender, MqttCallback callback) {
        mService = service;
        mConfig = new MqttConfig(System.getProperty("talderex.mqtt_url", DEFAULT_SERVER_URI),
                KEEP_ALIVE, null, pingSender, callback);
    }

    /**
     * Connects with a persistent session (clean session off), so the broker keeps the
     * subscriptions and queued messages of this client id between connections. A new client id
     * replaces the Paho client.
     */
    public synchronized void connect(String clientId, String deviceId) throws MqttException {
        if (mClient != null && !mClient.getClientId().equals(clientId)) {
            close();
        }
        if (mClient == null) {
            mClient = new AndroidMqttClient(mService, mConfig.getServerURI(), clientId,
                    mConfig.getPingSender());
            mClient.setCallback(mConfig.getCallback());
            mClient.setTimeToWait(HALF_MINUTE);
        }
        mConfig.setUserName(deviceId);

        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(false);
        options.setKeepAliveInterval(mConfig.getKeepAlive());
        options.setUserName(mConfig.getUserName());

        Logger.v(TAG, "connect() " + mConfig + " clientId=" + clientId);
        mClient.connect(options);
    }

    public boolean isConnected() {
        AndroidMqttClient client = mClient;
        return client != null && client.isConnected();
    }

    public boolean subscribe(String[] topics) throws MqttException {
        AndroidMqttClient client = mClient;
        if (client == null || !client.isConnected()) {
            return false;
        }
        int[] qos = new int[topics.length];
        Arrays.fill(qos, QOS);
        client.subscribe(topics, qos);
        return true;
    }

    public boolean unsubscribe(String[] topics) throws MqttException {
        AndroidMqttClient client = mClient;
        if (client == null || !client.isConnected()) {
            return false;
        }
        client.unsubscribe(topics);
        return true;
    }

    public synchronized void disconnect() throws MqttException {
        if (mClient != null && mClient.isConnected()) {
            mClient.disconnect();
        }
    }

    private void close() throws MqttException {
        disconnect();
        mClient.close();
        mClient = null;
    }

    /**
     * Sends a PINGREQ when the connection has been quiet for the keep-alive interval.
     */
    public boolean ping() throws MqttException {
        AndroidMqttClient client = mClient;
        return client != null && client.ping();
    }

    /**
     * One of ServiceConst.MQTT_CONNECTED ... MQTT_CLOSED; MQTT_CLOSED before the first connect.
     */
    public int getConnState() {
        AndroidMqttClient client = mClient;
        return client != null ? client.getConnState() : MQTT_CLOSED;
    }

    /**
     * Keep-alive interval in milliseconds.
     */
    public long getKeepAliveInterval() {
        return mConfig.getKeepAlive() * 1000L;
    }

    public Bundle dump() {
        AndroidMqttClient client = mClient;
        Bundle bundle = client != null ? client.dump() : new Bundle();
        bundle.putString("ServerURI", mConfig.getServerURI());
        bundle.putString("KeepAlive", String.valueOf(mConfig.getKeepAlive()));
        return bundle;
    }
}
