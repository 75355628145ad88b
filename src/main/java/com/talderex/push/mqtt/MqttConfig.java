/*
 * Mutable holder for the settings of one MQTT connection: server URI, keep-alive value, user name,
 * a Paho ping sender and a Paho callback. All five are set together in the constructor and each
 * can be replaced later through its setter, so a caller can adjust one value before connecting
 * without rebuilding the object. toString prints every field except the user name.
 */
package com.talderex.push.mqtt;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttPingSender;

public class MqttConfig {
    private String mServerURI;
    private int mKeepAlive;
    private String mUserName;
    private MqttPingSender mPingSender;
    private MqttCallback mCallback;

    /**
     * Values are stored exactly as given; nothing here checks for null, empty strings or the range
     * of the keep-alive value.
     */
    public MqttConfig(String serverURI, int keepAlive, String userName,
            MqttPingSender pingSender, MqttCallback callback) {
        mServerURI = serverURI;
        mKeepAlive = keepAlive;
        mUserName = userName;
        mPingSender = pingSender;
        mCallback = callback;
    }

    public String getServerURI() {
        return mServerURI;
    }

    public void setServerURI(String serverURI) {
        mServerURI = serverURI;
    }

    public int getKeepAlive() {
        return mKeepAlive;
    }

    public void setKeepAlive(int keepAlive) {
        mKeepAlive = keepAlive;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String userName) {
        mUserName = userName;
    }

    public MqttPingSender getPingSender() {
        return mPingSender;
    }

    public void setPingSender(MqttPingSender pingSender) {
        mPingSender = pingSender;
    }

    public MqttCallback getCallback() {
        return mCallback;
    }

    public void setCallback(MqttCallback callback) {
        mCallback = callback;
    }

    @Override
    public String toString() {
        // The user name is left out of this text, unlike every other field.
        return "MqttConfig{"
                + "mServerURI='" + mServerURI + '\''
                + ", mKeepAlive=" + mKeepAlive
                + ", mPingSender=" + mPingSender
                + ", mCallback=" + mCallback
                + '}';
    }
}
