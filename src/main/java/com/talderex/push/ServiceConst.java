/*
 * Holds the constants that the push client and service share: SDK and API version numbers, two
 * families of integer status codes, intent action and command strings, bundle extra keys,
 * permission names, result and setting codes, millisecond time units, a UTF-8 charset and a date
 * format. As interface fields they are all implicitly public, static and final, so any class can
 * read them by name. These strings travel between processes in intents and bundles, so both sides
 * must use exactly the same text.
 */
package com.talderex.push;

import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public interface ServiceConst {

    // api version
    int API_VERSION = 2;

    // push sdk version
    int PUSH_SDK_VERSION = 201;

    // push test package
    String PUSH_SDK_TEST_PACKAGE_NAME = "com.talderex.arterytest";

    // service status
    int STATUS_SERVICE_STOPPED = 0;
    /**
     * Service lifecycle codes run from 0 through 11. PushMonitor.getServiceStatus returns
     * STATUS_SERVICE_STOPPED (0) when no service is bound, and ArteryUtils turns the codes into
     * log text.
     */
    int STATUS_SERVICE_IDLE = 1;
    int STATUS_MQTT_CONNECTED = 2;
    int STATUS_MQTT_DISCONNECTED = 3;
    int STATUS_MQTT_CONNECTION_LOST = 4;
    int STATUS_MQTT_CONNECT_FAIL = 5;
    int STATUS_GET_CLIENT_ID = 6;
    int STATUS_MQTT_CONNECTING = 7;
    int STATUS_CONNECT_SCHEDULE = 8;
    int STATUS_WAIT_NETWORK = 9;
    int STATUS_SERVICE_SUICIDE = 10;
    int STATUS_SERVICE_DESTROYED = 11;

    // default service status
    int SERVICE_STATUS_DEFAULT = STATUS_SERVICE_IDLE;

    // mqtt status
    int MQTT_CONNECTED = 0;
    /**
     * MQTT connection codes run from 0 through 4 and overlap the service codes above, so the two
     * must not be mixed. For example, 2 is STATUS_MQTT_CONNECTED there but MQTT_DISCONNECTING
     * here, and 0 is both MQTT_CONNECTED and STATUS_SERVICE_STOPPED.
     */
    int MQTT_CONNECTING = 1;
    int MQTT_DISCONNECTING = 2;
    int MQTT_DISCONNECTED = 3;
    int MQTT_CLOSED = 4;

    // stop reason
    String STOP_REASON_UNKNOWN = "(unknown reason)";
    String STOP_REASON_HIGHER_SDK = "(found higher service version)";
    String STOP_REASON_OLD_THAN_CALLER = "(current package old than caller)";
    String STOP_REASON_OLD_THAN_RUNNING = "(current package old than running)";
    String STOP_REASON_VERSION_LOWER = "(current version is lower)";
    String STOP_REASON_ACTION_STOP = "(receive stop service action)";

    // broadcast action
    String ACTION_START = "com.talderex.artery.action.START";
    /**
     * Every broadcast action shares the prefix com.talderex.artery.action., which keeps it apart
     * from the command strings below that use com.talderex.artery.command. instead.
     */
    String ACTION_STOP = "com.talderex.artery.action.STOP";
    String ACTION_BIND = "com.talderex.artery.action.BIND";
    String ACTION_QUERY = "com.talderex.artery.action.QUERY";
    String ACTION_COMMAND = "com.talderex.artery.action.COMMAND";
    String ACTION_COMMAND_RESULT = "com.talderex.artery.action.COMMAND_RESULT";
    String ACTION_NOTIFY_DEVICE_ID = "com.talderex.artery.action.NOTIFY_DEVICE_ID";
    String ACTION_NOTICE = "com.talderex.artery.action.NOTICE";
    String ACTION_DEBUG_MESSAGE = "com.talderex.artery.action.DEBUG_MESSAGE";
    String ACTION_STATUS_CHANGE = "com.talderex.artery.action.STATUS_CHANGE";
    String ACTION_MQTT_PING = "com.talderex.artery.action.MQTT_PING";
    String ACTION_MQTT_RECONNECT = "com.talderex.artery.action.MQTT_RECONNECT";
    String ACTION_CHECK = "com.talderex.artery.action.CHECK";
    String ACTION_INTENT = "com.talderex.artery.action.INTENT";
    String ACTION_SETTING = "com.talderex.artery.action.SETTING";
    String ACTION_MESSAGE_RECEIVE = "com.talderex.artery.action.MESSAGE_RECEIVE";

    // command action
    String COMMAND_START = "com.talderex.artery.command.START";
    String COMMAND_STOP = "com.talderex.artery.command.STOP";
    String COMMAND_QUERY = "com.talderex.artery.command.QUERY";
    String COMMAND_MQTT_CONNECT = "com.talderex.artery.command.MQTT_CONNECT";
    String COMMAND_MQTT_DISCONNECT = "com.talderex.artery.command.MQTT_DISCONNECT";
    String COMMAND_MQTT_RECONNECT = "com.talderex.artery.command.MQTT_RECONNECT";
    String COMMAND_MQTT_PING = "com.talderex.artery.command.MQTT_PING";
    String COMMAND_DUMP_INFO = "com.talderex.artery.command.DUMP_INFO";
    String COMMAND_RESTART_SERVICE = "com.talderex.artery.command.RESTART_SERVICE";
    String COMMAND_KILL_SERVICE = "com.talderex.artery.command.KILL_SERVICE";
    String COMMAND_SUBSCRIBE_TOPIC = "com.talderex.artery.command.SUBSCRIBE_TOPIC";
    String COMMAND_UNSUBSCRIBE_TOPIC = "com.talderex.artery.command.UNSUBSCRIBE_TOPIC";
    String COMMAND_SET_MESSAGE = "com.talderex.artery.command.SET_MESSAGE";
    String COMMAND_SET_DEBUG_MODE = "com.talderex.artery.command.SET_DEBUG_MODE";
    String COMMAND_SET_RECEIVER = "com.talderex.artery.command.SET_RECEIVER";
    String COMMAND_SET_NO_DISTURBING = "com.talderex.artery.command.SET_NO_DISTURBING";

    // service extra content
    String EXTRA_TOPICS = "topics";

    // extra content
    String EXTRA_ID = "extra_id";
    /**
     * Key names vary in form: most start with extra_, but EXTRA_RESULT_CODE and
     * EXTRA_RESULT_MESSAGE map to result_code and result_message. Keys must therefore be taken
     * from these constants, not built from a pattern.
     */
    String EXTRA_START = "extra_start";
    String EXTRA_END = "extra_end";
    String EXTRA_TYPE = "extra_type";
    String EXTRA_MESSAGE = "extra_message";
    String EXTRA_INTENT = "extra_intent";
    String EXTRA_VERBOSE = "extra_verbose";
    String EXTRA_DEVICE_ID = "extra_device_id";
    String EXTRA_RESULT_CODE = "result_code";
    String EXTRA_RESULT_MESSAGE = "result_message";
    String EXTRA_COMMAND = "extra_command";

    // bundle content
    String EXTRA_PACKAGE_NAME = "package_name";
    String EXTRA_CLASS_NAME = "class_name";

    // service properties
    String EXTRA_SERVICE_PACKAGE = "service_package";
    /**
     * Service property keys are plain snake_case names. EXTRA_MQTT_CLIENT_ID is client_id, without
     * the mqtt_ prefix its constant name suggests.
     */
    String EXTRA_SERVICE_VERSION = "service_version";
    String EXTRA_SERVICE_PROCESS = "service_process";
    String EXTRA_SERVICE_STATUS = "service_status";
    String EXTRA_MQTT_STATUS = "mqtt_status";
    String EXTRA_MQTT_CONNECTED = "mqtt_connected";
    String EXTRA_MQTT_TOPIC = "mqtt_topic";
    String EXTRA_MQTT_CLIENT_ID = "client_id";
    String EXTRA_DEVICE_INFO = "device_info";
    String EXTRA_DEBUG_STATE = "debug_state";
    String EXTRA_LAST_ERROR = "last_error";
    String EXTRA_LAST_MESSAGE = "last_message";
    String EXTRA_VERSION_NAME = "version_name";
    String EXTRA_VERSION_CODE = "version_code";
    String EXTRA_DEBUG_MESSAGE = "debug_message";
    String EXTRA_MQTT_ACTIVE_TIME = "mqtt_active_time";
    String EXTRA_MQTT_CONNECTED_TIME = "mqtt_connected_time";
    String EXTRA_MQTT_ALIVE_RECORDS = "mqtt_alive_records";

    // bundle content
    String EXTRA_BUILD_TIME = "build_time";
    String EXTRA_GIT_SHA = "git_sha";

    // permissions
    String PERMISSION_RECEIVE_MESSAGE = "com.talderex.artery.RECEIVE_MESSAGE";
    /**
     * Permission names share the com.talderex.artery. prefix with the actions but are separate
     * strings.
     */
    String PERMISSION_CONTROL_SERVICE = "com.talderex.artery.CONTROL_SERVICE";

    // result code
    int RESULT_SUCCESS = 0;
    /**
     * Success is 0 and failure is -1, so results must be compared with these constants rather than
     * tested for sign alone.
     */
    int RESULT_FAILURE = -1;

    // minimum version code
    int MIN_VERSION_CODE = 100;

    // setting type
    int SETTING_DEBUG_MODE = 1;
    /**
     * Setting types start at 1, and no setting type uses 0.
     */
    int SETTING_RECEIVER = 2;
    int SETTING_NO_DISTURBING = 3;

    // time property
    int ONE_SECOND = 1000;
    /**
     * Times are int milliseconds: ONE_MINUTE is 60 * 1000 = 60000, HALF_MINUTE is 30000 and
     * ONE_HOUR is 60 * 60000 = 3600000. Multiplying ONE_HOUR by more than 596 overflows int, so
     * longer spans need a long.
     */
    int ONE_MINUTE = 60 * ONE_SECOND;
    int HALF_MINUTE = 30 * ONE_SECOND;
    int ONE_HOUR = 60 * ONE_MINUTE;

    // charset
    Charset CHARSET_UTF8 = Charset.forName("UTF-8");

    // date format
    DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
}
