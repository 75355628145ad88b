/*
 * A debug panel for the push service. Six text lines show app, process, device, connection and
 * status values, and a list shows incoming debug log lines. Buttons and menu items forward
 * commands to the PushClient singleton. Status reaches the screen two ways: from a broadcast
 * receiver registered in onActivityCreated, and from direct AIDL reads once the ServiceConnection
 * has bound. A handler polls every ten seconds; it reads the bound service if there is one, or
 * else asks for status and tries to bind. onDestroy stops the polling, unregisters the receiver
 * and unbinds.
 */
package com.talderex.push.app;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talderex.push.IPushService;
import com.talderex.push.PushClient;
import com.talderex.push.R;
import com.talderex.push.internal.Logger;
import com.talderex.push.internal.util.PackageUtils;
import com.talderex.push.model.MessageNotification;
import com.talderex.push.model.MessageTarget;
import com.talderex.push.model.PushMessage;
import com.talderex.push.service.PushService;
import com.talderex.push.utils.ArteryUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ControlFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = ControlFragment.class.getSimpleName();

    private TextView mTextLine1, mTextLine2, mTextLine3, mTextLine4, mTextLine5, mTextLine6;
    private ListView mListView;
    private LogAdapter mAdapter;

    private BroadcastReceiver mReceiver;
    /**
     * Non-null only while bound; mConnection sets and clears it. The polling handler reads it to
     * choose between direct reads and a rebind, and updateServiceStatus reads it for its <1>/<0>
     * marker.
     */
    private IPushService mPushService;

    private static final int MSG_UPDATE_STATUS = 1001;
    /**
     * Polling loop: each MSG_UPDATE_STATUS schedules the next one 10000 ms later. Once
     * startUpdateStatusUI sends the first message, the loop runs until onDestroy removes all
     * messages.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_UPDATE_STATUS:
                    if (mPushService != null) {
                        updateStatusUIFromService();
                    } else {
                        // 请求 Service 刷新
                        PushClient.getInstance(getActivity()).queryStatus();

                        // 请求绑定 Service
                        PushClient.Helper.bindService(getActivity(), mConnection);
                    }

                    // 刷新频率
                    mHandler.sendEmptyMessageDelayed(MSG_UPDATE_STATUS, 10000);
                    break;
            }
        }

    };

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.v(TAG, "onServiceConnected() " + name);
            Toast.makeText(getActivity(), "Connected to " + name.getPackageName(), Toast.LENGTH_LONG).show();

            // asInterface wraps the binder in a proxy. From now on the polling handler reads
            // status straight from the service instead of rebinding.
            mPushService = IPushService.Stub.asInterface(service);

            // A fresh status is requested as soon as the binding appears, and again when it is
            // lost, so the lines change without waiting for the next poll.
            PushClient.getInstance(getActivity()).queryStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.v(TAG, "onServiceDisconnected() " + name);

            Toast.makeText(getActivity(), "Disconnected from " + name.getPackageName(), Toast.LENGTH_LONG).show();
            // Clearing the field makes the next poll fall back to queryStatus and a rebind, and
            // switches the status marker to <0>.
            mPushService = null;

            PushClient.getInstance(getActivity()).queryStatus();
        }
    };

    final Runnable mCheckServiceRunnable = new Runnable() {
        @Override
        public void run() {
            PushClient.getInstance(getActivity()).queryStatus();

            // 1 分钟发送一次请求
            mHandler.postDelayed(mCheckServiceRunnable, DateUtils.MINUTE_IN_MILLIS);
        }
    };

    public ControlFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PushClient.getInstance(getActivity()).setDebug(true);

        // Without this call onCreateOptionsMenu is never invoked, and the debug menu would not
        // appear.
        setHasOptionsMenu(true);

        Log.v(TAG, "onCreate() service= " + PushClient.Helper.getRunningPushService(getActivity()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.artery_control, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setUpTextViews();
        setUpListView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This runs after onViewCreated, so the text lines found by setUpTextViews exist before
        // the receiver, updateAppInfo or the first poll write to them. The receiver is registered
        // before the bind and the status request, so status broadcasts that arrive after them are
        // caught.
        registerReceiver();

        updateAppInfo();

        // The message is only queued here, so the bind and status query below run before the first
        // poll is handled.
        startUpdateStatusUI();

        // 尝试绑定已存在的服务
        PushClient.Helper.bindService(getActivity(), mConnection);

        // 请求一次刷新服务状态
        PushClient.getInstance(getActivity()).queryStatus();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.artery_debug_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Context context = getActivity();
        PushClient pc = PushClient.getInstance(context);

        int id = item.getItemId();
        if (id == R.id.menu_start) {
            pc.start();
        } else if (id == R.id.menu_stop) {
            pc.stop();
        } else if (id == R.id.menu_connect) {
            pc.mqttConnect();
        } else if (id == R.id.menu_disconnect) {
            pc.mqttDisconnect();
        } else if (id == R.id.menu_reconnect) {
            pc.mqttReconnect();
        } else if (id == R.id.menu_ping) {
            pc.mqttPing();
        } else if (id == R.id.menu_kill) {
            pc.killService();
        } else if (id == R.id.menu_restart) {
            pc.rebootService();
        } else if (id == R.id.menu_status) {
            pc.queryStatus();
        } else if (id == R.id.menu_dump) {
            // The device fingerprint line is added to the local log first, with a [DEBUG] prefix
            // so it shows green, and then the client is asked to dump its info.
            if (mAdapter != null) {
                final String message = "[DEBUG] Device=" + android.os.Build.FINGERPRINT;
                mAdapter.add(message, getActivity().getPackageName());
            }

            pc.dumpInfo(false);
        } else if (id == R.id.menu_set_message) {
            // Builds a fixed sample notification message for one target package. It is serialised
            // to JSON with the shared Gson instance and passed to setMessage with "T" as the first
            // argument.
            MessageTarget target = new MessageTarget();
            target.packageName = "com.talderex.frodo";

            MessageNotification no = new MessageNotification();
            no.title = "测试推送[通知栏消息]";
            no.text = "push message text, hahahahapush message text, hahahahapush message text, hahahahapush message text, hahahahapush message text, hahahahapush message text, hahahah";
            no.body = "{hello,world}";
            no.click = "open_uri";
            no.uri = "douban://talderex.com/user/1000001";
            no.icon = "ic_stat_push";

            PushMessage pm = new PushMessage();
            pm.id = "12344";
            pm.type = "notification";
            pm.extras = "key:value";
            pm.createdAt = "2015-05-05 14:35:00";
            pm.target = target;
            pm.notification = no;

            pc.setMessage("T", ArteryUtils.getGson().toJson(pm));
        } else if (id == R.id.menu_clear) {
            if (mAdapter != null) {
                mAdapter.clear();
            }
        }

        return true;
    }

    private void updateAppInfo() {
        PackageInfo info = PackageUtils.getCurrentPackageInfo(getActivity());
        if (info != null) {
            mTextLine1.setText("应用信息:  " + info.packageName + "-v201 (v" + info.versionName + ")");
        }
    }

    private void updateProcessInfo(String processName) {
        // Each of these update helpers shows null as an empty value rather than the text "null".
        mTextLine2.setText("服务进程: " + (processName == null? "" : processName));
    }

    private void updateDeviceId(String deviceId) {
        mTextLine3.setText("设备ID: " + (deviceId == null ? "" : deviceId));
    }

    private void updateClientId(String clientId) {
        mTextLine4.setText("连接ID: " + (clientId == null ? "" : clientId));
    }

    private void updateServiceStatus(String status) {
        // The bracketed marker reflects the local binding, not the reported status. For example,
        // status text "running" while unbound ends in " <0>".
        boolean running = (mPushService != null);
        mTextLine5.setText("服务状态: " + (status == null ? "" : status) + " <" + (running ? 1 : 0) + ">");
    }

    private void updateMqttStatus(String status) {
        mTextLine6.setText("连接状态: " + (status == null ? "" : status));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Passing null removes every pending message and callback, which ends the
        // self-rescheduling poll; otherwise it would keep firing every ten seconds.
        mHandler.removeCallbacksAndMessages(null);

        unregisterReceiver();

        // Unbinding uses the same connection object that was passed to bindService.
        PushClient.Helper.unbindService(getActivity(), mConnection);

        // Logs whether the push service is still running after this panel has unbound.
        boolean alive = PackageUtils.isServiceRunning(getActivity(), PushService.class);
        Log.v(TAG, "onCreate() service alive=" + alive);
    }

    private void setUpListView() {
        mAdapter = new LogAdapter(getActivity());

        mListView = findById(android.R.id.list);
        mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mListView.setHeaderDividersEnabled(true);
        mListView.setFooterDividersEnabled(true);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Copies the raw message, without the colouring or the appended source package.
                LogInfo info = (LogInfo) parent.getItemAtPosition(position);
                if (info != null) {
                    copy(getActivity(), info.message);
                }
            }
        });
    }

    private void setUpTextViews() {
        mTextLine1 = findById(R.id.text1);
        mTextLine2 = findById(R.id.text2);
        mTextLine3 = findById(R.id.text3);
        mTextLine4 = findById(R.id.text4);
        mTextLine5 = findById(R.id.text5);
        mTextLine6 = findById(R.id.text6);

        // Line 1 (copied on tap) and the twelve command buttons of the header all go to onClick.
        mTextLine1.setOnClickListener(this);
        for (int id : new int[]{R.id.button11_start, R.id.button12_stop, R.id.button13_sub, R.id.button14_unsub,
                R.id.button21_connect, R.id.button22_disconn, R.id.button23_reconn, R.id.button24_ping,
                R.id.button31_kill, R.id.button32_restart, R.id.button33_status, R.id.button34_dump}) {
            findById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        final Context context = getActivity();
        final PushClient pc = PushClient.getInstance(getActivity());

        // Any exception from a client call is printed and swallowed, so a failing command does not
        // crash the click handler.
        try {
            if (id == R.id.button11_start) {
                pc.start();
            } else if (id == R.id.button12_stop) {
                pc.stop();
            } else if (id == R.id.button13_sub) {
                pc.subscribeTopics("topic1");
            } else if (id == R.id.button14_unsub) {
                pc.unsubscribeTopics("topic1");
            } else if (id == R.id.button21_connect) {
                pc.mqttConnect();
            } else if (id == R.id.button22_disconn) {
                pc.mqttDisconnect();
            } else if (id == R.id.button23_reconn) {
                pc.mqttReconnect();
            } else if (id == R.id.button24_ping) {
                pc.mqttPing();
            } else if (id == R.id.button31_kill) {
                pc.killService();
            } else if (id == R.id.button32_restart) {
                pc.rebootService();
            } else if (id == R.id.button33_status) {
                pc.queryStatus();
            } else if (id == R.id.button34_dump) {
                pc.dumpInfo(false);
            } else if (id == R.id.text1) {
                copy(context, mTextLine1.getText().toString());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void registerReceiver() {
        // The null check keeps the receiver from being registered twice. unregisterReceiver resets
        // the field, so registration can happen again later.
        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if ("com.talderex.artery.action.STATUS_CHANGE".equals(action)) {
                        String deviceId = intent.getStringExtra("extra_device_id");
                        // Missing integer extras read as 0 and missing strings as null, which the
                        // update helpers show as empty.
                        int version = intent.getIntExtra("service_version", 0);
                        String clientId = intent.getStringExtra("client_id");
                        int srvStatus = intent.getIntExtra("service_status", 0);
                        int mqttStatus = intent.getIntExtra("mqtt_status", 0);
                        String process = intent.getStringExtra("service_process");

                        Logger.v(TAG, "update status ui from broadcast receiver");

                        updateServiceStatus(ArteryUtils.getMessageByServiceStatus(srvStatus));
                        updateMqttStatus(ArteryUtils.getMessageByMqttStatus(mqttStatus));
                        updateDeviceId(deviceId);
                        updateClientId(clientId);
                        // The process line changes only when a process name is sent. For example,
                        // process "a:push" with version 3 shows "a:push-v3"; otherwise the old
                        // line stays.
                        if (!TextUtils.isEmpty(process)) {
                            updateProcessInfo(process + "-v" + version);
                        }
                    } else if ("com.talderex.artery.action.DEBUG_MESSAGE".equals(action)) {
                        String pkg = intent.getStringExtra("service_package");
                        String msg = intent.getStringExtra("debug_message");

                        // Empty or absent messages are dropped, so createSpan never gets a null
                        // message from here.
                        if (!TextUtils.isEmpty(msg)) {
                            mAdapter.add(msg, pkg);
                        }
                    } else if ("com.talderex.artery.action.COMMAND_RESULT".equals(action)) {
                        String command = intent.getStringExtra("extra_command");
                        int resultCode = intent.getIntExtra("result_code", 0);
                        String resultMessage = intent.getStringExtra("result_message");
                    } else if ("com.talderex.artery.action.NOTIFY_DEVICE_ID".equals(action)) {
                        String deviceId = intent.getStringExtra("extra_device_id");

                        // Unlike STATUS_CHANGE, a missing device id here keeps the shown value
                        // instead of blanking it.
                        if (deviceId != null) {
                            updateDeviceId(deviceId);
                        }
                    }
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.talderex.artery.action.DEBUG_MESSAGE");
            filter.addAction("com.talderex.artery.action.STATUS_CHANGE");
            filter.addAction("com.talderex.artery.action.NOTIFY_DEVICE_ID");
            filter.addAction("com.talderex.artery.action.COMMAND_RESULT");

            // Registered on the host activity, so the same activity must be used to unregister it.
            getActivity().registerReceiver(mReceiver, filter);
        }
    }

    private void unregisterReceiver() {
        if (mReceiver != null) {
            getActivity().unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    private void updateStatusUIFromService() {
        String deviceId = null;
        String clientId = null;
        String serviceProcess = null;

        int serviceStatus = 0;
        int mqttStatus = 0;
        int version = 0;

        // All AIDL reads come before any UI write. If a call throws, for instance because the
        // remote process has died, no line changes and the error is only logged.
        try {
            version = mPushService.getVersion();
            deviceId = mPushService.getDeviceId();
            clientId = mPushService.getClientId();
            serviceProcess = mPushService.getProcessName();

            serviceStatus = mPushService.getStatus();
            mqttStatus = mPushService.getMqttStatus();

            Logger.v(TAG, "update status ui from bound service");

            updateServiceStatus(ArteryUtils.getMessageByServiceStatus(serviceStatus));
            updateMqttStatus(ArteryUtils.getMessageByMqttStatus(mqttStatus));
            updateDeviceId(deviceId);
            updateClientId(clientId);
            if (!TextUtils.isEmpty(serviceProcess)) {
                updateProcessInfo(serviceProcess + "-v" + version);
            }
        } catch (Exception ex) {
            Log.e(TAG, "handleMessage() error:" + ex);
        }
    }

    private void startUpdateStatusUI() {
        mHandler.sendEmptyMessage(MSG_UPDATE_STATUS);
    }


    @SuppressWarnings("unchecked")
    private <T extends View> T findById(int id) {
        return (T) getView().findViewById(id);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void copy(Context context, String str) {
        ClipboardManager clipboard = (ClipboardManager)
                context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(null, str);
        clipboard.setPrimaryClip(clip);

        Toast.makeText(context, "Text Copied", Toast.LENGTH_SHORT).show();
    }

    /**
     * Keeps log lines in memory, newest first, and shows each one as a timestamp plus the coloured
     * message.
     */
    static class LogAdapter extends BaseAdapter {

        public static final String DATE_STRING = "yyyy-MM-dd HH:mm:ss.SSS";
        public static final String DATE_STRING_TIME = "HH:mm:ss.SSS";
        /**
         * Shared by all adapters. Timestamps keep only the time of day, e.g. 14:05:09.120.
         */
        static final DateFormat FORMAT = new SimpleDateFormat(DATE_STRING_TIME, Locale.US);

        private Context mContext;
        private LayoutInflater mInflater;

        private LinkedList<LogInfo> mData;

        public LogAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(context);

            mData = new LinkedList<LogInfo>();
        }

        public void add(String message, String srcPackage) {
            LogInfo info = new LogInfo();

            info.message = message;
            info.srcPackage = srcPackage;
            info.styledText = createSpan(message, srcPackage);
            info.createdAt = FORMAT.format(new Date(System.currentTimeMillis()));

            // Inserting at index 0 puts the newest line at the top of the list.
            mData.add(0, info);

            notifyDataSetChanged();
        }

        /**
         * Picks the colour from a case-sensitive level prefix. For example, "[ERROR] timeout" from
         * package "a.b" becomes a red "[ERROR] timeout" followed by an uncoloured " (a.b)". The
         * message must be non-null, since startsWith is called on it.
         */
        private CharSequence createSpan(String message, String srcPackage) {
            int color;

            if (message.startsWith("[ERROR]")) {
                color = Color.RED;
            } else if (message.startsWith("[WARNING]")) {
                color = Color.YELLOW;
            } else if (message.startsWith("[INFO]")) {
                color= Color.WHITE;
            } else if (message.startsWith("[DEBUG]")) {
                color = Color.GREEN;
            } else {
                color = Color.GRAY;
            }

            SpannableStringBuilder ssb = new SpannableStringBuilder(message);
            // The span is set before the suffix is appended and is exclusive at its end, so the
            // appended package text stays uncoloured.
            ssb.setSpan(new ForegroundColorSpan(color), 0, ssb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            // String.valueOf turns a null package into the text "null".
            ssb.append(" (").append(String.valueOf(srcPackage)).append(")");

            return ssb;
        }

        public void clear() {
            // Entries live only in this list, so clearing drops them for good.
            mData.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public LogInfo getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; only new rows are inflated, without a parent.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.artery_log_item, null);
            }

            TextView timeText = (TextView) convertView.findViewById(android.R.id.text1);
            TextView logText = (TextView) convertView.findViewById(android.R.id.text2);

            LogInfo info = getItem(position);
            if (info != null) {
                logText.setText(info.styledText);
                timeText.setText(info.createdAt);
            }

            return convertView;
        }
    }

    /**
     * One log entry. A tap copies the raw message, while a row shows the styled text and the time.
     */
    static class LogInfo {

        public String message;
        public CharSequence styledText;
        public String createdAt;
        public String srcPackage;

    }

}
