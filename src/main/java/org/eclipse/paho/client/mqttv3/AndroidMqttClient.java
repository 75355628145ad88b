/*
 * Wraps the Paho blocking MQTT client for Android, keeping its messages in memory and exposing the
 * underlying async client's connection internals. When a ping sender is supplied, the async client
 * is rebuilt around it. ping() asks that client to check the link with the stored Context and
 * waits for the result. The accessor chain runs from the async client to its ClientComms to the
 * ClientState and connect options. dump() flattens their debug maps into a Bundle of strings for
 * inspection.
 */
package org.eclipse.paho.client.mqttv3;

import android.content.Context;
import android.os.Bundle;

import java.util.Map;
import java.util.Set;

import org.eclipse.paho.client.mqttv3.internal.ClientComms;
import org.eclipse.paho.client.mqttv3.internal.ClientState;
import org.eclipse.paho.client.mqttv3.logging.Logger;
import org.eclipse.paho.client.mqttv3.logging.LoggerFactory;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.paho.client.mqttv3.util.Debug;

public class AndroidMqttClient extends MqttClient {

	public static final byte MQTT_CLOSED = 0x04;
	public static final byte MQTT_CONNECTED = 0x00;
	public static final byte MQTT_CONNECTING = 0x01;
	public static final byte MQTT_DISCONNECTED = 0x03;
	public static final byte MQTT_DISCONNECTING = 0x02;
	
    public static int                   LOG_LEVEL     = 7; 
	
    private static final String CLASS_NAME = AndroidMqttClient.class.getSimpleName();
    private static final Logger log = LoggerFactory.getLogger(
    		"org.eclipse.paho.client.mqttv3.internal.nls.logcat", CLASS_NAME);
    
	private Context mContext;
	
	public AndroidMqttClient(Context context, String serverURI, String clientId) throws MqttException {
		super(serverURI, clientId, new MemoryPersistence());
		
		setUp(context);
	}
	
	/**
	 * The ping sender decides how keep-alive pings are timed.
	 */
	public AndroidMqttClient(Context context, String serverURI, String clientId, MqttPingSender pingSender) throws MqttException {
		super(serverURI, clientId, new MemoryPersistence());
		// Reassigns aClient so the client uses the given ping sender, again with its own
		// MemoryPersistence.
		aClient = new MqttAsyncClient(serverURI, clientId, new MemoryPersistence(), pingSender);
		
		setUp(context);
	}
	
	private void setUp(final Context context) {
		mContext = context;
	}
	
	/**
	 * Returns true whenever no MqttException escapes; a null token is only logged, not treated as
	 * failure.
	 */
	public boolean ping() throws MqttException {
		try {
			log.fine(CLASS_NAME, "ping", "ping send", null);
			
			IMqttToken token = aClient.checkPing(mContext, null);
            // Blocks the calling thread until the ping completes or fails.
            if (token != null)
                token.waitForCompletion();
            else
                log.fine(CLASS_NAME, "ping", "ping send, token is null", null);
            
            return true;
        } catch (MqttException e) {
        	log.warning(CLASS_NAME, "ping", "ping error", null, e);
            // The failure is logged and rethrown unchanged to the caller.
            throw e;
        }
	}
	
	public MqttAsyncClient getClient() {
		return aClient;
	}
	
    public long getKeepAlive() {
    	return getClientComms().getKeepAlive();
    }
    
    public ClientComms getClientComms() {
    	return getClient().comms;
    }
    
    public ClientState getClientState() {
    	return getClientComms().getClientState();
    }
    
    public MqttConnectOptions getOptions() {
    	return getClientComms().getConOptions();
    }
    
    /**
     * Reads the connection state from the comms debug map; the cast and unboxing require a
     * "conState" entry holding an Integer.
     */
    public int getConnState() {
    	return (Integer) getClientComms().getDebug().get("conState");
    }
    
    /**
     * Every value is stored as a String via String.valueOf, so missing entries appear as "null"
     * rather than being skipped.
     */
    public Bundle dump() {
    	Bundle debugBundle = new Bundle();
    	
        debugBundle.putString("ServerURI", aClient.getServerURI());
        debugBundle.putString("ClientId", aClient.getClientId());
        
        ClientComms comms = aClient.comms;
        if (comms != null) {
        	debugBundle.putString("ConnectionState", String.valueOf(comms.getDebug().get("conState")));
        	debugBundle.putString("StoppingConnection", String.valueOf(comms.getDebug().get("stoppingComms")));
        	
        	ClientState clientState = comms.getClientState();
        	// Connect options are only read inside this branch, so they are absent from the Bundle
        	// when the client state is null.
        	if (clientState != null) {
        		Set<Map.Entry<Object, Object>> debugItems = clientState.getDebug().entrySet();
        		for (Map.Entry<Object, Object> entry : debugItems) {
        			debugBundle.putString(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
        		}
        		
        		MqttConnectOptions mqttConnOpts = comms.getConOptions();
        		if (mqttConnOpts != null) {
            		// Keys from the options map are put after the client-state keys, so a shared
            		// key keeps the options value.
            		debugItems = mqttConnOpts.getDebug().entrySet();
            		for (Map.Entry<Object, Object> entry : debugItems) {
            			debugBundle.putString(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            		}
        		}

        	}

        }
        
        return debugBundle;
    }

	/**
	 * Delegates to the async client so the report reflects the client actually in use.
	 */
	@Override
	public Debug getDebug() {
        return getClient().getDebug();
	}
}
