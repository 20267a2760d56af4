/*
 * Keeps a Bluetooth LE link to a calling-button peripheral from a foreground service, turns its
 * call packets into a looping alarm, a notification and a daily call history, and relays add,
 * delete, rename, list and factory-reset commands. onStartCommand dispatches intents; the link is
 * built in order: scan, connectGatt, MTU request, service discovery, CCCD write, first list
 * request. Every reply arrives in onCharacteristicChanged and is matched against one pending slot
 * per request kind, each under its own lock and ended by reply, failed write, disconnect or a
 * 10-second timeout. Results leave as package-only broadcasts, and static fields share the button
 * cache, alarm items and link flags.
 */
package com.example.esp32alarm;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * onCreate calls startForeground before any intent is handled, so the service is in the foreground
 * from its first callback; the static state below outlives a single instance and is reset only by
 * the stop and factory-reset paths.
 */
public class BleForegroundService extends Service {

    private static final String TAG = "BleService";

    /**
     * The scan callback accepts a device whose advertised name equals this value exactly, or one
     * whose name starts with the serial-number prefix tested in onLeScan; every other device is
     * ignored.
     */
    private static final String DEVICE_NAME = "Calling-System";

    /**
     * One service and one characteristic carry all traffic in both directions: requests are
     * written to CHARACTERISTIC_UUID and replies come back as notifications on the same
     * characteristic.
     */
    private static final UUID SERVICE_UUID =
            UUID.fromString("4fafc201-1fb5-459e-8fcc-c5c9c331914b");

    private static final UUID CHARACTERISTIC_UUID =
            UUID.fromString("beb5483e-36e1-4688-b7f5-ea07361b26a8");

    /**
     * The standard Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it makes the peripheral send notifications, and its write
     * completion is what triggers the first list request.
     */
    private static final UUID CCCD_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Each value is the first byte of a request packet; replies reuse the same byte, so the
     * receive path tells them apart by this byte together with the packet length and which request
     * is pending.
     */
    private static final byte ADD_BUTTON_REQUEST = (byte) 0xA0;
    private static final byte DELETE_BUTTON_REQUEST = (byte) 0xA3;
    private static final byte FACTORY_RESET_REQUEST = (byte) 0xA2;

    /*
     * MTU mong muốn để gửi A0 + ID + TEN.
     * ESP32 cần hỗ trợ tối thiểu 69 byte MTU.
     */
    private static final int REQUIRED_ADD_MTU = 69;

    /**
     * Each delay is posted on its own main-looper handler when a request is sent and removed when
     * the request ends another way, so a timeout runnable fires only for a request still
     * unanswered after 10 seconds.
     */
    private static final long ADD_BUTTON_TIMEOUT_MS = 10000L;
    private static final long DELETE_BUTTON_TIMEOUT_MS = 10000L;
    private static final long FACTORY_RESET_TIMEOUT_MS = 10000L;

    /**
     * Together with MIN_BUTTON_ID this bounds IDs to 1..100; the ID is sent as a single byte, so
     * every valid ID fits without sign problems.
     */
    private static final int MAX_BUTTON_ID = 100;

    /**
     * With the 2-byte opcode and ID header plus the 3-byte ATT write overhead, a full 64-byte name
     * needs an MTU of 64 + 2 + 3 = 69, the value requested when the link comes up.
     */
    private static final int MAX_BUTTON_NAME_BYTES = 64;

    /**
     * The fixed IDs let later calls replace or cancel the same notification instead of stacking
     * new ones.
     */
    private static final int ALARM_NOTIFICATION_ID = 200;
    private static final int SERVICE_NOTIFICATION_ID = 100;

    /**
     * Actions handled by onStartCommand; any other action falls through and only the sticky return
     * value is decided.
     */
    public static final String ACTION_START = "START_BLE";
    public static final String ACTION_DISCONNECT = "DISCONNECT_BLE";
    public static final String ACTION_EXIT_APP = "EXIT_APP";

    public static final String ACTION_CLEAR_NOTIFY = "CLEAR_NOTIFY";
    public static final String ACTION_STOP_ALARM = "STOP_ALARM";

    public static final String ACTION_ADD_BUTTON = "ADD_BUTTON";
    public static final String ACTION_DELETE_BUTTON = "DELETE_BUTTON";
    public static final String ACTION_REQUEST_BUTTON_LIST = "REQUEST_BUTTON_LIST";
    public static final String ACTION_RENAME_BUTTON = "RENAME_BUTTON";
    public static final String ACTION_FACTORY_RESET = "FACTORY_RESET";

    /**
     * Outgoing broadcast actions; every sender sets the package to this app, so only receivers
     * inside the app get them.
     */
    public static final String ACTION_NOTIFY_UPDATE =
            "com.example.esp32alarm.NOTIFY_UPDATE";

    public static final String ACTION_ADD_BUTTON_RESULT =
            "com.example.esp32alarm.ADD_BUTTON_RESULT";

    public static final String ACTION_BUTTON_LIST_UPDATE =
            "com.example.esp32alarm.BUTTON_LIST_UPDATE";

    public static final String ACTION_DELETE_BUTTON_RESULT =
            "com.example.esp32alarm.DELETE_BUTTON_RESULT";

    public static final String ACTION_FACTORY_RESET_RESULT =
            "com.example.esp32alarm.FACTORY_RESET_RESULT";

    public static final String ACTION_RENAME_BUTTON_RESULT =
            "com.example.esp32alarm.RENAME_BUTTON_RESULT";

    public static final String ACTION_CONNECTION_STATUS =
            "com.example.esp32alarm.BLE_CONNECTION_STATUS";

    /**
     * Boolean carried by ACTION_CONNECTION_STATUS; it is true only when the GATT callback has
     * reported a connected state or ACTION_START finds the link already up.
     */
    public static final String EXTRA_CONNECTED = "connected";

    /**
     * MAC address string passed with ACTION_START; a null or blank value makes the service stop
     * itself.
     */
    public static final String EXTRA_DEVICE_ADDRESS = "extra_device_address";

    public static final String EXTRA_ADD_SUCCESS = "add_success";
    public static final String EXTRA_ADD_ID = "add_id";
    public static final String EXTRA_ADD_NAME = "add_name";
    public static final String EXTRA_ADD_MESSAGE = "add_message";

    /**
     * Parallel arrays in the list broadcast: index i of the ID array belongs with index i of the
     * name array, both in ascending ID order.
     */
    public static final String EXTRA_BUTTON_IDS = "button_ids";
    public static final String EXTRA_BUTTON_NAMES = "button_names";

    public static final String EXTRA_DELETE_SUCCESS = "delete_success";
    public static final String EXTRA_DELETE_ID = "delete_id";
    public static final String EXTRA_DELETE_NAME = "delete_name";
    public static final String EXTRA_DELETE_MESSAGE = "delete_message";
    public static final String EXTRA_BUTTON_ID = "button_id";
    public static final String EXTRA_BUTTON_NAME = "button_name";

    private static final String SERVICE_CHANNEL = "BLE_SERVICE";
    private static final String ALARM_CHANNEL = "ALARM_CHANNEL";

    /**
     * Preference file read by getSelectedAlarmSound; the stored int is used directly as a raw
     * resource ID for MediaPlayer.create.
     */
    private static final String SOUND_PREF = "sound_config";
    private static final String KEY_SOUND_RES_ID = "sound_res_id";

    /*
     * Lịch sử cuộc gọi của mỗi ngày.
     */
    private static final String CALL_HISTORY_PREF = "call_history";
    /**
     * The date is stored as yyyy-MM-dd in the fixed time zone used by getTodayDate; the history
     * list under KEY_HISTORY_LIST is valid only while this date equals today.
     */
    private static final String KEY_HISTORY_DATE = "history_date";
    private static final String KEY_HISTORY_LIST = "history_list";

    public static final String EXTRA_RENAME_SUCCESS = "rename_success";
    public static final String EXTRA_RENAME_ID = "rename_id";
    public static final String EXTRA_RENAME_NAME = "rename_name";
    public static final String EXTRA_RENAME_MESSAGE = "rename_message";

    private static final byte RENAME_BUTTON_REQUEST = (byte) 0xA5;
    private static final long RENAME_BUTTON_TIMEOUT_MS = 10000L;

    public static final String EXTRA_FACTORY_RESET_SUCCESS = "factory_reset_success";
    public static final String EXTRA_FACTORY_RESET_MESSAGE = "factory_reset_message";

    /**
     * An incoming call is exactly two bytes, this opcode then the button ID; the same two bytes
     * are written back as the acknowledgement.
     */
    private static final byte CALLING_REQUEST = (byte) 0xA1;

    private static final int MIN_BUTTON_ID = 1;

    /**
     * Request and response share one value, so any incoming packet starting with this byte is
     * routed to handleButtonListPacket before every other check.
     */
    private static final byte BUTTON_LIST_REQUEST = (byte) 0xA4;
    private static final byte BUTTON_LIST_RESPONSE = (byte) 0xA4;

    /**
     * Process-wide map from button ID to name, ordered by ID; all reads and writes go through the
     * static synchronized helpers below, which lock the class object.
     */
    private static final TreeMap<Integer, String> BUTTON_LIST_CACHE = new TreeMap<>();

    /**
     * False from the moment a list request is sent until the end marker arrives or a factory reset
     * empties the cache.
     */
    private static volatile boolean buttonListLoaded = false;

    /**
     * Returns a copy, so callers can iterate it while a list transfer replaces the cache.
     */
    public static synchronized Map<Integer, String> getButtonListSnapshot() {
        return new TreeMap<>(BUTTON_LIST_CACHE);
    }

    public static synchronized boolean isButtonListLoaded() {
        return buttonListLoaded;
    }

    private static synchronized String getCachedButtonName(int buttonId) {
        return BUTTON_LIST_CACHE.get(buttonId);
    }

    /**
     * Only the flag changes; existing entries stay, so name lookups for incoming calls keep
     * working while a new list is loading.
     */
    private static synchronized void markButtonListLoading() {
        buttonListLoaded = false;
    }

    /**
     * putAll copies the entries, so the caller may clear its own map right afterwards without
     * emptying the cache.
     */
    private static synchronized void replaceCachedButtonList(Map<Integer, String> newMap) {
        BUTTON_LIST_CACHE.clear();
        BUTTON_LIST_CACHE.putAll(newMap);
        buttonListLoaded = true;
    }

    /**
     * An empty cache counts as loaded, because after a reset an empty button list is a known state
     * rather than a missing one.
     */
    private static synchronized void clearCachedButtonList() {
        BUTTON_LIST_CACHE.clear();
        buttonListLoaded = true;
    }

    /**
     * Silently ignores IDs outside 1..100 and null or blank names, and stores the trimmed name, so
     * the cache never holds untrimmed or empty values from this path.
     */
    private static synchronized void putCachedButton(
            int buttonId,
            String buttonName
    ) {
        if (buttonId < MIN_BUTTON_ID
                || buttonId > MAX_BUTTON_ID
                || buttonName == null
                || buttonName.trim().isEmpty()) {
            return;
        }

        BUTTON_LIST_CACHE.put(buttonId, buttonName.trim());
    }

    private static synchronized void removeCachedButton(int buttonId) {
        BUTTON_LIST_CACHE.remove(buttonId);
    }

    /**
     * Static mirrors read by other classes through the public getters; bleConnected and
     * bleConnecting are set together with the instance fields connecting and isConnected on every
     * state change below.
     */
    private static volatile boolean serviceRunning = false;
    private static volatile boolean bleConnected = false;
    private static volatile boolean bleConnecting = false;

    /**
     * Guards both notifyItems and notifyTimes, which are always changed together by the call
     * handler and the clear and stop paths.
     */
    private static final Object NOTIFY_LOCK = new Object();

    /**
     * Holds at most one item per button ID: the call handler updates an existing item before
     * adding one, and clearNotify only switches items inactive rather than removing them.
     */
    private static final ArrayList<NotifyItem> notifyItems =
            new ArrayList<>();

    /**
     * Last call time per button ID in epoch milliseconds, overwritten on each call and read by
     * getNotifyTime.
     */
    private static final HashMap<Integer, Long> notifyTimes =
            new HashMap<>();

    /*
     * Mỗi nút chỉ ghi vào lịch sử 1 lần cho đến khi người dùng ấn CLEAR NOTIFY.
     */
    private static final HashSet<Integer> historyRecordedButtons =
            new HashSet<>();

    /**
     * bluetoothGatt is the current link; GATT callbacks compare their gatt argument against it to
     * ignore events from earlier links, so it must be replaced or nulled whenever a link is
     * dropped.
     */
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    private BluetoothGattCharacteristic notifyCharacteristic;

    private MediaPlayer mediaPlayer;

    /**
     * Starts at 23, the default BLE ATT MTU, and is set by onMtuChanged; add and rename allow at
     * most negotiatedMtu - 3 bytes per packet.
     */
    private volatile int negotiatedMtu = 23;

    /**
     * Instance-level link state: connecting is true from connectGatt until a connected or
     * disconnected callback, and together with isConnected it stops a second connection attempt.
     */
    private boolean connecting = false;
    private boolean isConnected = false;
    /**
     * manualDisconnect blocks scanning, reconnects and the sticky restart until an ACTION_START
     * clears it; serviceStopping makes every callback and entry point return early during
     * shutdown.
     */
    private boolean manualDisconnect = false;
    private boolean serviceStopping = false;

    /**
     * Guards startAlarmSound so repeated calls while the sound loops do not recreate the player.
     */
    private boolean alarmPlaying = false;

    /**
     * ADD_LOCK guards the four pending-add fields below; all four are set together when a request
     * is sent and reset together by clearPendingAddRequestLocked.
     */
    private final Object ADD_LOCK = new Object();

    private boolean addButtonPending = false;
    private int pendingAddButtonId = -1;
    private String pendingAddButtonName = null;
    /**
     * The exact packet sent; its first two bytes are compared against the reply, because the
     * peripheral answers an add by echoing opcode and ID.
     */
    private byte[] pendingAddRequest = null;

    /**
     * Timeout runnables run on the main thread, while GATT callbacks run on binder threads, which
     * is why each pending slot is checked and cleared under its lock.
     */
    private final Handler addButtonHandler =
            new Handler(Looper.getMainLooper());

    /**
     * Guards pendingButtonList and buttonListRequestPending; only one list transfer runs at a
     * time, and entries collect in pendingButtonList until the end marker arrives.
     */
    private final Object BUTTON_LIST_LOCK = new Object();
    /*
     * Danh sách ID -> tên nút gọi nhận từ ESP32 bằng lệnh A4.
     */
    private final TreeMap<Integer, String> pendingButtonList = new TreeMap<>();
    /**
     * While false, handleButtonListPacket drops every A4 packet, so stray list packets never touch
     * the cache.
     */
    private boolean buttonListRequestPending = false;

    /**
     * The pending flag is checked again under the lock because a reply, failed write or disconnect
     * may have ended the request after this runnable was already queued; ID and name are saved
     * first since clearing resets them to -1 and null.
     */
    private final Runnable addButtonTimeoutRunnable = () -> {
        synchronized (ADD_LOCK) {
            if (!addButtonPending) {
                return;
            }

            int oldId = pendingAddButtonId;
            String oldName = pendingAddButtonName;

            clearPendingAddRequestLocked();

            Log.e(TAG, "ADD BUTTON TIMEOUT. ID=" + oldId);

            sendAddButtonResult(
                    false,
                    oldId,
                    oldName,
                    "Thêm nút gọi thất bại: không nhận được phản hồi từ ESP32 sau 10 giây"
            );
        }
    };

    /**
     * DELETE_LOCK guards the pending-delete fields; a delete request ends by a matching A3 reply,
     * a failed immediate write, a disconnect callback or this slot's timeout.
     */
    private final Object DELETE_LOCK = new Object();

    private boolean deleteButtonPending = false;
    private int pendingDeleteButtonId = -1;
    private String pendingDeleteButtonName = null;
    private byte[] pendingDeleteRequest = null;

    private final Handler deleteButtonHandler =
            new Handler(Looper.getMainLooper());

    /**
     * Same pattern as the add timeout: recheck under the lock, copy ID and name, clear the slot,
     * then broadcast a failed result.
     */
    private final Runnable deleteButtonTimeoutRunnable = () -> {
        synchronized (DELETE_LOCK) {
            if (!deleteButtonPending) {
                return;
            }

            int oldId = pendingDeleteButtonId;
            String oldName = pendingDeleteButtonName;

            clearPendingDeleteButtonLocked();

            Log.e(TAG, "DELETE BUTTON TIMEOUT: ID=" + oldId);

            sendDeleteButtonResult(
                    false,
                    oldId,
                    oldName,
                    "Không kết nối được Calling System nên xóa nút " + oldName + " thất bại"
            );
        }
    };

    /**
     * Factory reset has only a flag, since its one-byte request carries no ID and its reply is a
     * single A2 byte.
     */
    private final Object FACTORY_RESET_LOCK = new Object();

    private boolean factoryResetPending = false;

    private final Handler factoryResetHandler =
            new Handler(Looper.getMainLooper());

    /**
     * RENAME_LOCK guards the pending-rename fields; pendingRenameButtonId is compared against the
     * second byte of the three-byte reply.
     */
    private final Object RENAME_LOCK = new Object();

    private boolean renameButtonPending = false;
    private int pendingRenameButtonId = -1;
    private String pendingRenameButtonName = null;
    private byte[] pendingRenameRequest = null;

    private final Handler renameButtonHandler =
            new Handler(Looper.getMainLooper());

    /**
     * Runs 10 seconds after a rename is sent; the recheck under the lock skips it when the reply
     * already cleared the slot.
     */
    private final Runnable renameButtonTimeoutRunnable = () -> {
        synchronized (RENAME_LOCK) {
            if (!renameButtonPending) {
                return;
            }

            int oldId = pendingRenameButtonId;
            String oldName = pendingRenameButtonName;

            clearPendingRenameButtonLocked();

            sendRenameButtonResult(
                    false,
                    oldId,
                    oldName,
                    "Đổi tên nút gọi thất bại: không nhận được phản hồi từ ESP32"
            );
        }
    };

    /**
     * Clears only the flag, because factory reset has no other pending state, then reports
     * failure.
     */
    private final Runnable factoryResetTimeoutRunnable = () -> {
        synchronized (FACTORY_RESET_LOCK) {
            if (!factoryResetPending) {
                return;
            }

            factoryResetPending = false;

            Log.e(TAG, "FACTORY RESET TIMEOUT");

            sendFactoryResetResult(
                    false,
                    "Khôi phục cài đặt gốc thất bại: không nhận được phản hồi A2 từ ESP32 sau 10 giây"
            );
        }
    };

    /**
     * bluetoothAdapter stays null when no BluetoothManager is available, and startBleConnection
     * then only reports a disconnected state.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        serviceRunning = true;
        serviceStopping = false;

        BluetoothManager manager =
                (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);

        if (manager != null) {
            bluetoothAdapter = manager.getAdapter();
        }

        createNotificationChannels();

        startForeground(
                SERVICE_NOTIFICATION_ID,
                createServiceNotification()
        );
    }

    /**
     * Returns START_STICKY in most cases, so the system may restart the service after killing it;
     * such a restart delivers a null intent.
     */
    @Override
    public int onStartCommand(
            Intent intent,
            int flags,
            int startId
    ) {
        // A null intent is the sticky restart: a new scan begins unless the user disconnected or
        // the service is stopping.
        if (intent == null) {
            if (!serviceStopping && !manualDisconnect) {
                startBleConnection();
            }
            return START_STICKY;
        }

        String action = intent.getAction();

        // ACTION_START connects straight to a known address instead of scanning by name.
        if (ACTION_START.equals(action)) {
            String deviceAddress = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);

            // Without an address there is nothing to connect to, so the service removes its
            // foreground notification and stops; START_NOT_STICKY keeps the system from restarting
            // it.
            if (deviceAddress == null || deviceAddress.trim().isEmpty()) {
                stopForeground(true);
                stopSelf(startId);
                return START_NOT_STICKY;
            }

            // The default adapter is fetched here rather than using the field set in onCreate, so
            // this path also works when the field is null.
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

            if (adapter == null) {
                bleConnected = false;
                bleConnecting = false;
                sendConnectionStatus(false);
                return START_NOT_STICKY;
            }

            // getRemoteDevice throws IllegalArgumentException for a malformed address, handled by
            // the catch below.
            try {
                BluetoothDevice selectedDevice = adapter.getRemoteDevice(deviceAddress);

                manualDisconnect = false;
                serviceStopping = false;

                // Only when no link is up, any scan and half-open GATT are torn down and
                // connecting is reset; otherwise the guard in connectToDevice would reject the new
                // attempt.
                if (!isConnected) {
                    stopScan();
                    connecting = false;
                    bleConnecting = false;
                    bleConnected = false;
                    notifyCharacteristic = null;
                    closeGatt();
                }

                // An existing link is kept and reported as connected.
                bleConnecting = !isConnected;
                bleConnected = isConnected;
                sendConnectionStatus(isConnected);

                // When a link is already up, connectToDevice returns at once because isConnected
                // is true, so the existing link stays in place.
                connectToDevice(selectedDevice);

            } catch (IllegalArgumentException e) {
                bleConnecting = false;
                bleConnected = false;
                sendConnectionStatus(false);
                Log.e(TAG, "Địa chỉ BLE không hợp lệ", e);
            }

        } else if (ACTION_DISCONNECT.equals(action)) {
            // Setting manualDisconnect before disconnectBle keeps the disconnect path from
            // scheduling a reconnect; only a pending add is ended here, while pending delete,
            // rename and reset requests run until their reply or timeout.
            manualDisconnect = true;
            cancelPendingAddButton(
                    "Thêm nút gọi thất bại: BLE đã ngắt kết nối"
            );
            disconnectBle();

        } else if (ACTION_EXIT_APP.equals(action)) {
            stopServiceCompletely();
            return START_NOT_STICKY;

        } else if (ACTION_CLEAR_NOTIFY.equals(action)) {
            // The extra carries a button ID; the default -1 is outside 1..100, so clearNotify
            // ignores an intent without it.
            clearNotify(intent.getIntExtra("notify_index", -1));

        } else if (ACTION_STOP_ALARM.equals(action)) {
            stopAlarmCompletely();

        } else if (ACTION_ADD_BUTTON.equals(action)) {
            requestAddButton(
                    intent.getIntExtra(EXTRA_BUTTON_ID, -1),
                    intent.getStringExtra(EXTRA_BUTTON_NAME)
            );

        } else if (ACTION_DELETE_BUTTON.equals(action)) {
            requestDeleteButton(
                    intent.getIntExtra(EXTRA_BUTTON_ID, -1),
                    intent.getStringExtra(EXTRA_BUTTON_NAME)
            );
        }  else if (ACTION_REQUEST_BUTTON_LIST.equals(action)) {
            requestButtonList();
        } else if (ACTION_RENAME_BUTTON.equals(action)) {
            requestRenameButton(
                    intent.getIntExtra(EXTRA_BUTTON_ID, -1),
                    intent.getStringExtra(EXTRA_BUTTON_NAME)
            );
        } else if (ACTION_FACTORY_RESET.equals(action)) {
            requestFactoryReset();
        }

        // Any earlier shutdown leaves serviceStopping set, and START_NOT_STICKY then keeps the
        // system from reviving the service.
        if (serviceStopping) {
            return START_NOT_STICKY;
        }

        return START_STICKY;
    }

    /**
     * Runs from onStartCommand on the main thread and from the reconnect thread; each check may
     * end the attempt, and only the last step starts a scan.
     */
    private void startBleConnection() {
        if (serviceStopping || manualDisconnect) {
            return;
        }

        if (bluetoothAdapter == null) {
            bleConnected = false;
            bleConnecting = false;
            sendConnectionStatus(false);
            return;
        }

        // On Android 12 and later, without BLUETOOTH_CONNECT the attempt ends without a status
        // broadcast; bleConnected keeps its previous value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH_CONNECT
        ) != PackageManager.PERMISSION_GRANTED) {
            bleConnecting = false;
            return;
        }

        // isEnabled is wrapped because Bluetooth calls can throw, for example a SecurityException;
        // a disabled adapter is reported as disconnected.
        try {
            if (!bluetoothAdapter.isEnabled()) {
                bleConnected = false;
                bleConnecting = false;
                sendConnectionStatus(false);
                return;
            }
        } catch (Exception e) {
            bleConnected = false;
            bleConnecting = false;
            return;
        }

        // Calling this while a link is up or a connection is in progress only refreshes the static
        // flags, so repeated calls are harmless.
        if (isConnected) {
            bleConnected = true;
            bleConnecting = false;
            return;
        }

        if (connecting) {
            bleConnecting = true;
            return;
        }

        // Flags are set before the scan starts so status getters report connecting during the
        // scan.
        bleConnecting = true;
        bleConnected = false;

        scanForESP32();
    }

    /**
     * Uses the legacy unfiltered LE scan; filtering by name happens in leScanCallback, and the
     * scan keeps running until a match or stopScan.
     */
    private void scanForESP32() {
        if (serviceStopping || manualDisconnect || bluetoothAdapter == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH_SCAN
        ) != PackageManager.PERMISSION_GRANTED) {
            bleConnecting = false;
            return;
        }

        try {
            // The same leScanCallback instance must be passed to stopLeScan later, because the
            // adapter matches the scan to stop by callback object.
            bluetoothAdapter.startLeScan(leScanCallback);
        } catch (Exception e) {
            Log.e(TAG, "Không thể start BLE scan", e);
            bleConnecting = false;
        }
    }

    /**
     * Called before every connect and on disconnect and shutdown; failure is only logged, since a
     * scan that was never started needs no stop.
     */
    private void stopScan() {
        if (bluetoothAdapter == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH_SCAN
        ) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        try {
            bluetoothAdapter.stopLeScan(leScanCallback);
        } catch (Exception e) {
            Log.e(TAG, "Lỗi stop BLE scan", e);
        }
    }

    /**
     * Called once per received advertisement; the first matching device stops the scan and starts
     * a connection, and later results that slip in are dropped by the connecting guard in
     * connectToDevice.
     */
    private final BluetoothAdapter.LeScanCallback leScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(
                        BluetoothDevice device,
                        int rssi,
                        byte[] scanRecord
                ) {
                    if (device == null) {
                        return;
                    }

                    if (manualDisconnect || serviceStopping) {
                        return;
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            && ActivityCompat.checkSelfPermission(
                            BleForegroundService.this,
                            Manifest.permission.BLUETOOTH_CONNECT
                    ) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }

                    String name;

                    // getName can throw, for example when permission is revoked; such a result is
                    // skipped rather than ending the scan.
                    try {
                        name = device.getName();
                    } catch (Exception e) {
                        return;
                    }

                    // A device named exactly DEVICE_NAME passes the first test; one whose name
                    // starts with the serial-number prefix passes the second; a null name fails
                    // both and is skipped.
                    if (!DEVICE_NAME.equals(name)
                            && (name == null || !name.startsWith("Calling System SN:"))) {
                        return;
                    }

                    Log.d(TAG, "Đã tìm thấy ESP32");

                    stopScan();
                    connectToDevice(device);
                }
            };

    /**
     * Refuses to start when a connection is in progress or up, so concurrent triggers from
     * ACTION_START, the scan callback and the reconnect thread yield one GATT client.
     */
    private void connectToDevice(BluetoothDevice device) {
        if (device == null
                || manualDisconnect
                || serviceStopping
                || connecting
                || isConnected) {
            return;
        }

        // Flags are raised before the permission check, so the early return below must reset them
        // or later attempts would be blocked.
        connecting = true;
        bleConnecting = true;
        bleConnected = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH_CONNECT
        ) != PackageManager.PERMISSION_GRANTED) {
            connecting = false;
            bleConnecting = false;
            return;
        }

        try {
            // autoConnect false asks for a direct connection attempt and TRANSPORT_LE forces LE;
            // the returned object becomes the current link that later callbacks are compared
            // against.
            bluetoothGatt = device.connectGatt(
                    this,
                    false,
                    gattCallback,
                    BluetoothDevice.TRANSPORT_LE
            );
        } catch (Exception e) {
            connecting = false;
            bleConnecting = false;
            Log.e(TAG, "connectGatt lỗi", e);
            // A throwing connectGatt falls back to a new scan after the 3-second delay in
            // reconnect.
            reconnect();
        }
    }

    /*
     * Callback GATT: kết nối, MTU, dịch vụ và dữ liệu nhận từ ESP32.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        // Handles connect and disconnect of the current link; a callback for any other GATT object
        // is closed and ignored.
        @Override
        public void onConnectionStateChange(
                BluetoothGatt gatt,
                int status,
                int newState
        ) {
            super.onConnectionStateChange(gatt, status, newState);

            // A stale object can belong to a link replaced by ACTION_START; closing it frees its
            // client, and returning stops it from changing the state of the current link.
            if (gatt != bluetoothGatt) {
                Log.d(TAG, "Bỏ qua callback từ BLE cũ");

                try {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                            || ActivityCompat.checkSelfPermission(
                            BleForegroundService.this,
                            Manifest.permission.BLUETOOTH_CONNECT
                    ) == PackageManager.PERMISSION_GRANTED) {
                        gatt.close();
                    }
                } catch (Exception ignored) {
                }

                return;
            }

            // After connecting, the next step is requestMtu; its completion in onMtuChanged runs
            // discoverServices, so discovery happens here only when the MTU request cannot be
            // started.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.d(TAG, "ESP32 CONNECTED");

                connecting = false;
                isConnected = true;
                bleConnecting = false;
                bleConnected = true;

                sendConnectionStatus(true);

                if (serviceStopping) {
                    return;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        && ActivityCompat.checkSelfPermission(
                        BleForegroundService.this,
                        Manifest.permission.BLUETOOTH_CONNECT
                ) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                try {
                    // Requesting 69 makes room for a full 64-byte name; if the request is not
                    // started, negotiatedMtu keeps its earlier value.
                    boolean requestStarted = gatt.requestMtu(REQUIRED_ADD_MTU);

                    if (!requestStarted) {
                        Log.w(
                                TAG,
                                "Không yêu cầu được MTU 69; tiếp tục discover services với MTU hiện tại"
                        );
                        gatt.discoverServices();
                    }

                } catch (Exception e) {
                    Log.e(TAG, "requestMtu lỗi; thử discover services", e);

                    try {
                        gatt.discoverServices();
                    } catch (Exception discoverError) {
                        Log.e(TAG, "discoverServices lỗi", discoverError);
                    }
                }

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Every per-link state is reset and the pending requests that need this link are
                // failed, so the UI gets a result instead of waiting for a timeout; a pending
                // rename is not ended here and waits for its own timeout or reply.
                Log.d(TAG, "ESP32 DISCONNECTED");

                connecting = false;
                isConnected = false;
                bleConnecting = false;
                bleConnected = false;
                notifyCharacteristic = null;

                cancelPendingAddButton(
                        "Thêm nút gọi thất bại: BLE đã ngắt kết nối"
                );

                // A list request can no longer end on this link, so a new link may ask again.
                cancelButtonListRequest();

                // Fields are copied before clearing because clearPendingDeleteButtonLocked resets
                // them to -1 and null.
                synchronized (DELETE_LOCK) {
                    if (deleteButtonPending) {
                        int oldId = pendingDeleteButtonId;
                        String oldName = pendingDeleteButtonName;

                        clearPendingDeleteButtonLocked();

                        sendDeleteButtonResult(
                                false,
                                oldId,
                                oldName,
                                "Không kết nối được Calling System nên xóa nút "
                                        + oldName
                                        + " thất bại"
                        );
                    }
                }

                synchronized (FACTORY_RESET_LOCK) {
                    if (factoryResetPending) {
                        factoryResetPending = false;
                        factoryResetHandler.removeCallbacks(factoryResetTimeoutRunnable);

                        sendFactoryResetResult(
                                false,
                                "Khôi phục cài đặt gốc thất bại: BLE đã ngắt kết nối"
                        );
                    }
                }

                sendConnectionStatus(false);

                try {
                    // The client is closed on every disconnect of the current link, and the field
                    // is nulled so writes and requests are refused until a new link exists.
                    gatt.close();
                } catch (Exception ignored) {
                }

                if (bluetoothGatt == gatt) {
                    bluetoothGatt = null;
                }

                // After an unexpected drop, reconnect rescans after 3 seconds; a manual disconnect
                // or shutdown ends the chain here.
                if (!manualDisconnect && !serviceStopping) {
                    reconnect();
                }
            }
        }

        // Continues the setup chain after requestMtu by starting service discovery, whatever the
        // MTU status.
        @Override
        public void onMtuChanged(
                BluetoothGatt gatt,
                int mtu,
                int status
        ) {
            super.onMtuChanged(gatt, mtu, status);

            if (gatt != bluetoothGatt || serviceStopping) {
                return;
            }

            // A failed negotiation falls back to 23; for example a peer accepting 69 allows
            // 66-byte packets, the 2-byte header plus 64 name bytes, while 23 allows only 20
            // bytes, so names up to 18 bytes.
            negotiatedMtu = status == BluetoothGatt.GATT_SUCCESS
                    ? mtu
                    : 23;

            Log.d(
                    TAG,
                    "BLE MTU="
                            + mtu
                            + ", status="
                            + status
                            + ", negotiatedMtu="
                            + negotiatedMtu
            );

            try {
                gatt.discoverServices();
            } catch (Exception e) {
                Log.e(TAG, "discoverServices sau MTU lỗi", e);
            }
        }

        // Finds the single characteristic and enables notifications on it; any failure here leaves
        // notifyCharacteristic null, so every write and request is refused on this link.
        @Override
        public void onServicesDiscovered(
                BluetoothGatt gatt,
                int status
        ) {
            super.onServicesDiscovered(gatt, status);

            if (serviceStopping) {
                return;
            }

            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "discoverServices lỗi: " + status);
                return;
            }

            BluetoothGattService service =
                    gatt.getService(SERVICE_UUID);

            if (service == null) {
                Log.e(TAG, "Không tìm thấy Service UUID");
                return;
            }

            // The same characteristic object is used for notifications and for writes in
            // writeBleData.
            notifyCharacteristic =
                    service.getCharacteristic(CHARACTERISTIC_UUID);

            if (notifyCharacteristic == null) {
                Log.e(TAG, "Không tìm thấy Characteristic UUID");
                return;
            }

            Log.d(
                    TAG,
                    "Characteristic properties = "
                            + notifyCharacteristic.getProperties()
            );

            enableNotification(gatt, notifyCharacteristic);
        }

        // Only a successful write of the CCCD on the current link sends the first list request, so
        // list packets can arrive as notifications; a failed write leaves the list unloaded.
        @Override
        public void onDescriptorWrite(
                BluetoothGatt gatt,
                BluetoothGattDescriptor descriptor,
                int status
        ) {
            super.onDescriptorWrite(gatt, descriptor, status);

            if (serviceStopping || gatt != bluetoothGatt) {
                return;
            }

            if (CCCD_UUID.equals(descriptor.getUuid())) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    requestButtonList();
                }
            }
        }

        // Routes each notification by order: list packets, then rename, delete, factory reset and
        // add replies, and only then the two-byte call; each response test checks its own pending
        // slot, so a packet that matches no pending request falls through to the call check.
        @Override
        public void onCharacteristicChanged(
                BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic
        ) {
            super.onCharacteristicChanged(gatt, characteristic);

            if (serviceStopping) {
                return;
            }

            if (!CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                return;
            }

            // getValue returns the bytes of this notification; an empty payload carries no opcode
            // and is dropped.
            byte[] rawData = characteristic.getValue();

            if (rawData == null || rawData.length == 0) {
                return;
            }

            Log.d(
                    TAG,
                    "BLE RX: "
                            + bytesToHex(rawData)
            );

            // Any packet with this first byte is consumed here, even when no list request is
            // pending, so it can never be taken for a call or another reply.
            if (rawData[0] == BUTTON_LIST_RESPONSE) {
                handleButtonListPacket(rawData);
                return;
            }

            if (isRenameButtonResponse(rawData)) {
                handleRenameButtonResponse(rawData);
                return;
            }

            if (isDeleteButtonResponse(rawData)) {
                handleDeleteButtonResponse(rawData);
                return;
            }

            if (isFactoryResetResponse(rawData)) {
                handleFactoryResetResponse();
                return;
            }
            /*
             * Phản hồi thêm nút: ESP32 trả lại A0 + ID của yêu cầu đang chờ.
             */
            if (isAddButtonResponse(rawData)) {
                handleAddButtonResponse(rawData);
                return;
            }

            // From here on the packet must be a call: exactly opcode plus ID; every other length
            // is dropped.
            if (rawData.length != 2) {
                Log.d(TAG, "Bỏ qua: dữ liệu không đúng 2 byte");
                return;
            }

            // Masking with 0xFF turns the signed byte into 0..255; for example the byte 0xA1 is
            // -95 as a Java byte and 161 after masking, which is compared with CALLING_REQUEST
            // masked the same way.
            int command = rawData[0] & 0xFF;
            int buttonId = rawData[1] & 0xFF;

            if (command != (CALLING_REQUEST & 0xFF)) {
                Log.d(
                        TAG,
                        String.format("Bỏ qua: command = 0x%02X", command)
                );
                return;
            }

            Log.d(
                    TAG,
                    String.format(
                            "CALLING REQUEST: A1 %02X",
                            buttonId
                    )
            );

            if (buttonId < MIN_BUTTON_ID || buttonId > MAX_BUTTON_ID) {
                Log.d(TAG, "ID calling không hợp lệ: " + buttonId);
                return;
            }

            // Calls from IDs missing from the cache are dropped before the acknowledgement, so an
            // unregistered button gets no reply and raises no alarm.
            String buttonName = getButtonName(buttonId);

            if (buttonName == null || buttonName.trim().isEmpty()) {
                Log.d(
                        TAG,
                        "ID "
                                + buttonId
                                + " chưa được đăng ký -> bỏ qua"
                );
                return;
            }

            // One timestamp is captured and used for history, the log and notifyTimes, so all
            // three show the same moment.
            long notifyTime = System.currentTimeMillis();
            // Runs first so that on the first call of a new day the stored list is emptied before
            // this call is added.
            clearOldCallHistoryIfNeeded();

            boolean addedToHistory = false;

            // A button is added to history only on its first call since the last clearNotify for
            // it; later calls still update the time and alarm but add no history row.
            synchronized (historyRecordedButtons) {
                if (!historyRecordedButtons.contains(buttonId)) {
                    historyRecordedButtons.add(buttonId);
                    addedToHistory = true;
                }
            }

            if (addedToHistory) {
                addCallHistory(
                        buttonId,
                        buttonName,
                        notifyTime
                );
            }

            Log.d(
                    TAG,
                    "Notify time: ID="
                            + buttonId
                            + ", time="
                            + getNotifyTimeTextFromTimestamp(notifyTime)
            );

            /*
             * Ưu tiên đã ACK -> sau đó mới xử lý UI.
             */
            byte[] ackData = new byte[]{
                    rawData[0],
                    rawData[1]
            };

            // The acknowledgement echoes the call's two bytes; its result is only logged, and the
            // alarm and UI update below run even if the write was not started.
            boolean ackSent = writeBleData(ackData);

            Log.d(
                    TAG,
                    "CALLING RESPONSE: "
                            + bytesToHex(ackData)
                            + ", result="
                            + ackSent
            );

            // Updates the existing item for this ID, reactivating it with the current name, or
            // appends a new active one, keeping one item per ID.
            synchronized (NOTIFY_LOCK) {
                notifyTimes.put(buttonId, notifyTime);

                NotifyItem targetItem = null;

                for (NotifyItem item : notifyItems) {
                    if (item.getId() == buttonId) {
                        targetItem = item;
                        break;
                    }
                }

                if (targetItem != null) {
                    targetItem.setMessage(buttonName);
                    targetItem.setActive(true);
                } else {
                    NotifyItem newItem =
                            new NotifyItem(
                                    buttonId,
                                    buttonName,
                                    true
                            );

                    notifyItems.add(newItem);
                }
            }

            // startAlarmSound returns early while already looping, and the notification reuses one
            // ID, so several calls share one sound and the notification shows the latest button
            // name.
            startAlarmSound();
            showAlarmNotification(buttonName);
            sendNotifyUpdate();
        }

        // Write completions for other characteristics are ignored; for this one only failures
        // change state.
        @Override
        public void onCharacteristicWrite(
                BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic,
                int status
        ) {
            super.onCharacteristicWrite(gatt, characteristic, status);

            if (!CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                return;
            }

            Log.d(TAG, "BLE write status = " + status);

            // A failed A4 write ends the list request, so that it can be asked again. Then a
            // failed write first fails a pending factory reset and returns. Only when no reset is
            // pending does it fail a pending add. Delete and rename requests end only by reply or
            // timeout.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                // The characteristic's value is the last one set by writeBleData, so a failed
                // completion whose value is the single list opcode identifies the list request.
                if (Arrays.equals(characteristic.getValue(), new byte[]{BUTTON_LIST_REQUEST})) {
                    cancelButtonListRequest();
                }

                synchronized (FACTORY_RESET_LOCK) {
                    if (factoryResetPending) {
                        factoryResetPending = false;
                        factoryResetHandler.removeCallbacks(factoryResetTimeoutRunnable);

                        sendFactoryResetResult(
                                false,
                                "Khôi phục cài đặt gốc thất bại: gửi A2 đến ESP32 lỗi"
                        );
                        return;
                    }
                }

                synchronized (ADD_LOCK) {
                    if (addButtonPending) {
                        int oldId = pendingAddButtonId;
                        String oldName = pendingAddButtonName;

                        clearPendingAddRequestLocked();

                        sendAddButtonResult(
                                false,
                                oldId,
                                oldName,
                                "Thêm nút gọi thất bại: gửi request đến ESP32 lỗi"
                        );
                    }
                }
            }
        }
    };

    /**
     * Sets the value on the shared characteristic and starts the write; true means only that the
     * write was started, while its outcome arrives later in onCharacteristicWrite.
     */
    private boolean writeBleData(byte[] data) {
        if (bluetoothGatt == null
                || notifyCharacteristic == null
                || data == null
                || data.length == 0) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH_CONNECT
        ) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        int properties =
                notifyCharacteristic.getProperties();

        int writeType;

        // Write with response is preferred when supported, otherwise write without response; a
        // characteristic with neither property cannot be written and the call returns false.
        if ((properties
                & BluetoothGattCharacteristic.PROPERTY_WRITE)
                != 0) {
            writeType
                    = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        } else if ((properties
                & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)
                != 0) {
            writeType
                    = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        } else {
            Log.e(TAG, "Characteristic không hỗ trợ WRITE");
            return false;
        }

        try {
            notifyCharacteristic.setWriteType(writeType);
            notifyCharacteristic.setValue(data);

            boolean result =
                    bluetoothGatt.writeCharacteristic(
                            notifyCharacteristic
                    );

            Log.d(
                    TAG,
                    "BLE TX: "
                            + bytesToHex(data)
                            + ", result="
                            + result
            );

            return result;

        } catch (Exception e) {
            Log.e(TAG, "BLE write exception", e);
            return false;
        }
    }

    /**
     * Sends the single-byte list request at most once at a time; a call during a running transfer
     * is dropped and the running transfer's result is used. Callers include the CCCD write, add,
     * delete, rename, factory reset and ACTION_REQUEST_BUTTON_LIST.
     */
    private void requestButtonList() {
        if (!isConnected
                || !bleConnected
                || bluetoothGatt == null
                || notifyCharacteristic == null) {
            return;
        }

        synchronized (BUTTON_LIST_LOCK) {
            if (buttonListRequestPending) {
                return;
            }

            // Any leftovers from an earlier transfer are cleared before the pending flag is set,
            // so the new list starts empty.
            pendingButtonList.clear();
            buttonListRequestPending = true;
        }

        // The cache keeps its entries while loading, so incoming calls can still be named during
        // the transfer.
        markButtonListLoading();

        boolean sent = writeBleData(new byte[]{
                BUTTON_LIST_REQUEST
        });

        // If the write was not started, the pending state is reset at once so a later call can try
        // again.
        if (!sent) {
            synchronized (BUTTON_LIST_LOCK) {
                buttonListRequestPending = false;
                pendingButtonList.clear();
            }

            Log.e(
                    TAG,
                    "Không gửi được yêu cầu lấy danh sách nút A4"
            );
        }
    }

    /**
     * Ends a pending list request whose answer can no longer arrive, so that a later call can ask
     * again.
     */
    private void cancelButtonListRequest() {
        synchronized (BUTTON_LIST_LOCK) {
            buttonListRequestPending = false;
            pendingButtonList.clear();
        }
    }

    /**
     * A transfer is a series of packets A4, ID, UTF-8 name, ended by A4 00; entries gather in
     * pendingButtonList and replace the cache as a whole only at the end, so buttons missing from
     * the new list disappear.
     */
    private void handleButtonListPacket(byte[] rawData) {
        if (rawData == null || rawData.length < 2) {
            return;
        }

        synchronized (BUTTON_LIST_LOCK) {
            if (!buttonListRequestPending) {
                return;
            }

            int buttonId = rawData[1] & 0xFF;

            /*
             * Gói A4 00 đánh dấu kết thúc danh sách.
             */
            if (buttonId == 0 && rawData.length == 2) {
                // Copies the collected entries into the cache and marks it loaded before the
                // pending map is cleared, which replaceCachedButtonList allows because it copies
                // them.
                replaceCachedButtonList(pendingButtonList);
                buttonListRequestPending = false;
                pendingButtonList.clear();

                broadcastButtonListUpdate();

                Log.d(TAG, "Đã nhận danh sách nút từ ESP32");
                return;
            }

            // Entry packets with IDs outside 1..100 are skipped; a repeated ID overwrites the
            // earlier name, since the map keeps one value per key.
            if (buttonId >= MIN_BUTTON_ID && buttonId <= MAX_BUTTON_ID) {
                // For example A4 05 followed by five name bytes decodes those five bytes as the
                // name of button 5; a packet of only A4 05 gives an empty name and gets the
                // default label with the ID.
                String name = new String(
                        rawData,
                        2,
                        rawData.length - 2,
                        StandardCharsets.UTF_8
                ).trim();

                pendingButtonList.put(
                        buttonId,
                        name.isEmpty() ? "Nút gọi " + buttonId : name
                );
            }
        }
    }

    /**
     * Turns the cache snapshot into two parallel arrays; the TreeMap iterates in ascending ID, so
     * index i of both arrays describes the same button.
     */
    private void broadcastButtonListUpdate() {
        Map<Integer, String> snapshot = getButtonListSnapshot();

        int[] ids = new int[snapshot.size()];
        String[] names = new String[snapshot.size()];

        int index = 0;

        for (Map.Entry<Integer, String> entry : snapshot.entrySet()) {
            ids[index] = entry.getKey();
            names[index] = entry.getValue();
            index++;
        }

        Intent intent = new Intent(ACTION_BUTTON_LIST_UPDATE);
        intent.setPackage(getPackageName());

        intent.putExtra(EXTRA_BUTTON_IDS, ids);
        intent.putExtra(EXTRA_BUTTON_NAMES, names);

        try {
            sendBroadcast(intent);
        } catch (Exception e) {
            Log.e(TAG, "Không gửi được danh sách nút", e);
        }
    }

    /**
     * Checks run in order: ID range, name present, UTF-8 size, link up, no add pending, ID unused,
     * packet fits the MTU; each failure broadcasts a result at once, so every call produces
     * exactly one result broadcast eventually.
     */
    private void requestAddButton(int buttonId, String buttonName) {
        if (buttonId < MIN_BUTTON_ID || buttonId > MAX_BUTTON_ID) {
            sendAddButtonResult(
                    false,
                    buttonId,
                    buttonName,
                    "ID nút gọi không hợp lệ"
            );
            return;
        }

        if (buttonName == null || buttonName.trim().isEmpty()) {
            sendAddButtonResult(
                    false,
                    buttonId,
                    buttonName,
                    "Tên nút gọi không hợp lệ"
            );
            return;
        }

        String trimmedName = buttonName.trim();

        // The limit is in bytes: accented letters take two or three bytes in UTF-8, so 64 bytes
        // can hold fewer than 64 characters.
        byte[] nameBytes =
                trimmedName.getBytes(StandardCharsets.UTF_8);

        if (nameBytes.length > MAX_BUTTON_NAME_BYTES) {
            sendAddButtonResult(
                    false,
                    buttonId,
                    trimmedName,
                    "Tên nút gọi vượt quá 64 byte UTF-8"
            );
            return;
        }

        if (!isConnected
                || !bleConnected
                || bluetoothGatt == null
                || notifyCharacteristic == null) {
            sendAddButtonResult(
                    false,
                    buttonId,
                    trimmedName,
                    "Thêm nút gọi thất bại: ESP32 chưa kết nối"
            );
            return;
        }

        synchronized (ADD_LOCK) {
            if (addButtonPending) {
                sendAddButtonResult(
                        false,
                        buttonId,
                        trimmedName,
                        "Đang có một yêu cầu thêm nút khác"
                );
                return;
            }

            // Uses the cache, so a duplicate ID is caught only for buttons known from a loaded
            // list or an earlier add or rename.
            if (isButtonIdUsed(buttonId)) {
                sendAddButtonResult(
                        false,
                        buttonId,
                        trimmedName,
                        "ID " + buttonId + " đã được sử dụng"
                );
                return;
            }

            // Packet layout is opcode, ID, name bytes; for example a 10-byte name gives a 12-byte
            // packet.
            int payloadLength = nameBytes.length + 2;

            byte[] packet = new byte[payloadLength];
            packet[0] = ADD_BUTTON_REQUEST;
            packet[1] = (byte) buttonId;

            System.arraycopy(
                    nameBytes,
                    0,
                    packet,
                    2,
                    nameBytes.length
            );

            // With the default MTU of 23 the limit is 20 bytes, so the 12-byte example fits but a
            // 30-byte name gives 32 bytes and is refused until a larger MTU is negotiated.
            if (payloadLength > negotiatedMtu - 3) {
                sendAddButtonResult(
                        false,
                        buttonId,
                        trimmedName,
                        "Tên nút gọi dài hơn dữ liệu BLE hiện hỗ trợ. Hãy kiểm tra ESP32 có hỗ trợ MTU tối thiểu 69 hay không."
                );
                return;
            }

            // The slot and timeout are set before the write, so a reply arriving quickly on a
            // binder thread already finds a matching pending request.
            addButtonPending = true;
            pendingAddButtonId = buttonId;
            pendingAddButtonName = trimmedName;
            pendingAddRequest = packet.clone();

            addButtonHandler.removeCallbacks(addButtonTimeoutRunnable);
            addButtonHandler.postDelayed(
                    addButtonTimeoutRunnable,
                    ADD_BUTTON_TIMEOUT_MS
            );

            Log.d(TAG, "ADD REQUEST: " + bytesToHex(packet));

            boolean sent = writeBleData(packet);

            // A write that cannot start ends the request immediately and cancels the timeout
            // through clearPendingAddRequestLocked.
            if (!sent) {
                int oldId = pendingAddButtonId;
                String oldName = pendingAddButtonName;

                clearPendingAddRequestLocked();

                sendAddButtonResult(
                        false,
                        oldId,
                        oldName,
                        "Thêm nút gọi thất bại: không gửi được request đến ESP32"
                );
            }
        }
    }

    /**
     * The reply contains no name: it is exactly two bytes matching the opcode and ID of the packet
     * sent, and only while an add is pending.
     */
    private boolean isAddButtonResponse(byte[] rawData) {
        synchronized (ADD_LOCK) {
            if (!addButtonPending || pendingAddRequest == null) {
                return false;
            }

            if (rawData.length != 2) {
                return false;
            }

            return rawData[0] == pendingAddRequest[0]
                    && rawData[1] == pendingAddRequest[1];
        }
    }

    /**
     * The pending state is checked again because the lock was released after isAddButtonResponse,
     * and a timeout or disconnect may have ended the request in between.
     */
    private void handleAddButtonResponse(byte[] rawData) {
        synchronized (ADD_LOCK) {
            if (!addButtonPending || pendingAddRequest == null) {
                return;
            }

            if (rawData.length != 2) {
                return;
            }

            if (rawData[0] != pendingAddRequest[0]
                    || rawData[1] != pendingAddRequest[1]) {
                return;
            }

            int addedButtonId = pendingAddButtonId;
            String addedButtonName = pendingAddButtonName;

            Log.d(
                    TAG,
                    "ADD RESPONSE OK: "
                            + bytesToHex(rawData)
            );

            clearPendingAddRequestLocked();

            // The cache is updated at once so isButtonIdUsed and incoming calls see the new button
            // before the refreshed list arrives.
            putCachedButton(addedButtonId, addedButtonName);

            sendAddButtonResult(
                    true,
                    addedButtonId,
                    addedButtonName,
                    "Thêm nút gọi thành công: " + addedButtonName
            );

            // Called while ADD_LOCK is held, so the list lock is taken inside the add lock on this
            // path.
            requestButtonList();
        }
    }

    /**
     * Caller must hold ADD_LOCK; cancelling the timeout here keeps a queued timeout from reporting
     * a second result for a request already ended.
     */
    private void clearPendingAddRequestLocked() {
        addButtonHandler.removeCallbacks(addButtonTimeoutRunnable);

        addButtonPending = false;
        pendingAddButtonId = -1;
        pendingAddButtonName = null;
        pendingAddRequest = null;
    }

    /**
     * Ends a pending add with the given message, used on manual disconnect, link loss and
     * shutdown; with no add pending it does nothing.
     */
    private void cancelPendingAddButton(String message) {
        synchronized (ADD_LOCK) {
            if (!addButtonPending) {
                return;
            }

            int oldId = pendingAddButtonId;
            String oldName = pendingAddButtonName;

            clearPendingAddRequestLocked();

            sendAddButtonResult(
                    false,
                    oldId,
                    oldName,
                    message
            );
        }
    }

    /**
     * True only for in-range IDs that already have a cached name.
     */
    private boolean isButtonIdUsed(int buttonId) {
        return buttonId >= MIN_BUTTON_ID
                && buttonId <= MAX_BUTTON_ID
                && getCachedButtonName(buttonId) != null;
    }

    /**
     * Returns the trimmed cached name, or null for an out-of-range ID or a missing or blank name,
     * which the call handler treats as an unregistered button.
     */
    private String getButtonName(int buttonId) {
        if (buttonId < MIN_BUTTON_ID
                || buttonId > MAX_BUTTON_ID) {
            return null;
        }

        String name = getCachedButtonName(buttonId);

        if (name == null || name.trim().isEmpty()) {
            return null;
        }

        return name.trim();
    }

    /**
     * Called from the request path, the reply handler, the timeout and the failure paths, often
     * while ADD_LOCK is held; it only builds and sends the broadcast.
     */
    private void sendAddButtonResult(
            boolean success,
            int id,
            String name,
            String message
    ) {
        Intent intent = new Intent(ACTION_ADD_BUTTON_RESULT);
        intent.setPackage(getPackageName());

        intent.putExtra(EXTRA_ADD_SUCCESS, success);
        intent.putExtra(EXTRA_ADD_ID, id);
        intent.putExtra(EXTRA_ADD_NAME, name);
        intent.putExtra(EXTRA_ADD_MESSAGE, message);

        try {
            sendBroadcast(intent);
        } catch (Exception e) {
            Log.e(TAG, "Không gửi được add button result", e);
        }
    }

    /**
     * Sent on every change of the link state and on failures to start; receivers get only the
     * boolean.
     */
    private void sendConnectionStatus(boolean connected) {
        Intent intent = new Intent(ACTION_CONNECTION_STATUS);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_CONNECTED, connected);

        try {
            sendBroadcast(intent);
        } catch (Exception e) {
            Log.e(TAG, "Không gửi được connection broadcast", e);
        }
    }

    /**
     * Carries no data; receivers read the current items and times through the static getters.
     */
    private void sendNotifyUpdate() {
        Intent intent = new Intent(ACTION_NOTIFY_UPDATE);
        intent.setPackage(getPackageName());

        try {
            sendBroadcast(intent);
        } catch (Exception e) {
            Log.e(TAG, "Không gửi được notify broadcast", e);
        }
    }

    /**
     * Runs for ACTION_DISCONNECT after manualDisconnect is set; the flags are cleared first so
     * requests arriving during teardown are refused.
     */
    private void disconnectBle() {
        Log.d(TAG, "Ngắt BLE thủ công");

        stopScan();

        connecting = false;
        bleConnecting = false;
        bleConnected = false;

        if (bluetoothGatt != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                    || ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED) {
                try {
                    bluetoothGatt.disconnect();
                } catch (Exception e) {
                    Log.e(TAG, "disconnect lỗi", e);
                }
            }
        }

        isConnected = false;
        notifyCharacteristic = null;

        // Clears a pending list transfer whose end marker can no longer arrive, so the next link
        // can request the list again.
        cancelButtonListRequest();

        sendConnectionStatus(false);
        // Closing right after disconnect and nulling the field means any later disconnect callback
        // for this object is treated as coming from an old link.
        closeGatt();
    }

    /**
     * Without BLUETOOTH_CONNECT on Android 12 and later the close call is skipped, but the
     * reference is dropped anyway so no further operation uses it.
     */
    private void closeGatt() {
        if (bluetoothGatt == null) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH_CONNECT
        ) == PackageManager.PERMISSION_GRANTED) {
            try {
                bluetoothGatt.close();
            } catch (Exception ignored) {
            }
        }

        bluetoothGatt = null;
    }

    /**
     * Waits 3 seconds on a new thread, then checks again that no stop, manual disconnect,
     * connection or connecting state has appeared before scanning; an interrupt ends the attempt.
     */
    private void reconnect() {
        if (manualDisconnect || serviceStopping) {
            return;
        }

        new Thread(() -> {
            try {
                Thread.sleep(3000L);
            } catch (InterruptedException e) {
                return;
            }

            if (!manualDisconnect
                    && !serviceStopping
                    && !connecting
                    && !isConnected) {
                startBleConnection();
            }
        }).start();
    }

    /**
     * Marks the button's item inactive and lets its next call be recorded in history again; sound
     * and alarm notification stop only when no active item remains.
     */
    private void clearNotify(int buttonId) {
        if (buttonId < MIN_BUTTON_ID || buttonId > MAX_BUTTON_ID) {
            return;
        }

        synchronized (NOTIFY_LOCK) {
            for (NotifyItem item : notifyItems) {
                if (item.getId() == buttonId) {
                    item.setActive(false);
                    break;
                }
            }
        }

        /*
         * CLEAR NOTIFY cũng cho phép ghi lại lịch sử lần gọi tiếp theo.
         */
        synchronized (historyRecordedButtons) {
            historyRecordedButtons.remove(buttonId);
        }

        Log.d(TAG, "CLEAR NOTIFY: " + buttonId);

        if (!hasActiveNotify()) {
            stopAlarmSound();
            cancelAlarmNotification();
        }

        sendNotifyUpdate();
    }

    /**
     * Dates use a fixed time zone, so the day boundary for history does not follow the device's
     * own zone setting.
     */
    private String getTodayDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Ho_Chi_Minh"));

        return sdf.format(new Date());
    }

    /**
     * Appends one object with button_id, button_name and timestamp to the JSON array for today;
     * when the stored date differs, the old list is discarded and a new array started.
     */
    private void addCallHistory(int buttonId, String buttonName, long timestamp) {
        if (buttonId < MIN_BUTTON_ID || buttonId > MAX_BUTTON_ID) {
            return;
        }

        if (buttonName == null || buttonName.trim().isEmpty()) {
            return;
        }

        try {
            SharedPreferences pref =
                    getSharedPreferences(CALL_HISTORY_PREF, MODE_PRIVATE);

            String today = getTodayDate();
            String savedDate = pref.getString(KEY_HISTORY_DATE, "");

            JSONArray jsonArray;

            if (!today.equals(savedDate)) {
                jsonArray = new JSONArray();
            } else {
                jsonArray = new JSONArray(pref.getString(KEY_HISTORY_LIST, "[]"));
            }

            JSONObject item = new JSONObject();
            item.put("button_id", buttonId);
            item.put("button_name", buttonName.trim());
            item.put("timestamp", timestamp);

            jsonArray.put(item);

            // Date and list are written in one edit, so a reader never sees a new date with an old
            // day's list from this path.
            pref.edit()
                    .putString(KEY_HISTORY_DATE, today)
                    .putString(KEY_HISTORY_LIST, jsonArray.toString())
                    .apply();

            Log.d(TAG, "CALL HISTORY: " + buttonName + " - " + getNotifyTimeTextFromTimestamp(timestamp));

        } catch (Exception e) {
            Log.e(TAG, "Lỗi lưu lịch sử cuộc gọi", e);
        }
    }

    /**
     * Called before each history write; it resets the list to an empty JSON array and stores today
     * when the stored date is another day or missing.
     */
    private void clearOldCallHistoryIfNeeded() {
        try {
            SharedPreferences pref =
                    getSharedPreferences(CALL_HISTORY_PREF, MODE_PRIVATE);

            String today = getTodayDate();
            String savedDate = pref.getString(KEY_HISTORY_DATE, "");

            if (!today.equals(savedDate)) {
                pref.edit()
                        .putString(KEY_HISTORY_DATE, today)
                        .putString(KEY_HISTORY_LIST, "[]")
                        .apply();

                Log.d(TAG, "Đã xóa lịch sử ngày cũ");
            }

        } catch (Exception e) {
            Log.e(TAG, "Lỗi kiểm tra lịch sử ngày", e);
        }
    }

    /**
     * Static so other classes can read history without the service; it returns an empty list when
     * no history exists for today, and on a parse error it returns the items read before the
     * error.
     */
    public static ArrayList<CallHistoryItem> getTodayCallHistory(Context context) {
        ArrayList<CallHistoryItem> result = new ArrayList<>();

        if (context == null) {
            return result;
        }

        try {
            SharedPreferences pref =
                    context.getSharedPreferences(CALL_HISTORY_PREF, MODE_PRIVATE);

            SimpleDateFormat sdf =
                    new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Ho_Chi_Minh"));

            String today = sdf.format(new Date());
            String savedDate = pref.getString(KEY_HISTORY_DATE, "");

            if (!today.equals(savedDate)) {
                return result;
            }

            JSONArray jsonArray =
                    new JSONArray(
                            pref.getString(KEY_HISTORY_LIST, "[]")
                    );

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject item =
                        jsonArray.getJSONObject(i);

                int id =
                        item.optInt("button_id", -1);

                String name =
                        item.optString("button_name", "");

                long time =
                        item.optLong("timestamp", 0L);

                // Entries with an out-of-range ID, a blank name or a missing timestamp are skipped
                // rather than failing the whole read.
                if (id >= MIN_BUTTON_ID
                        && id <= MAX_BUTTON_ID
                        && !name.trim().isEmpty()
                        && time > 0) {
                    result.add(
                            new CallHistoryItem(
                                    id,
                                    name,
                                    time
                            )
                    );
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Lỗi đọc lịch sử cuộc gọi", e);
        }

        return result;
    }

    /**
     * The three getters read volatile statics, so other threads see the latest values without
     * locking.
     */
    public static boolean isServiceRunning() {
        return serviceRunning;
    }

    public static boolean isBleConnected() {
        return bleConnected;
    }

    public static boolean isBleConnecting() {
        return bleConnecting;
    }

    /**
     * True when any item is active; checked before showing the alarm notification and after
     * clearNotify to decide whether to stop the sound.
     */
    public static boolean hasActiveNotify() {
        synchronized (NOTIFY_LOCK) {
            for (NotifyItem item : notifyItems) {
                if (item.isActive()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A new list with the same item objects, so callers can iterate it without holding
     * NOTIFY_LOCK.
     */
    public static ArrayList<NotifyItem> getNotifyItems() {
        synchronized (NOTIFY_LOCK) {
            return new ArrayList<>(notifyItems);
        }
    }

    /**
     * Returns 0 for an ID that has never called or after the items were cleared.
     */
    public static long getNotifyTime(int notifyId) {
        synchronized (NOTIFY_LOCK) {
            Long value = notifyTimes.get(notifyId);
            return value == null ? 0L : value;
        }
    }

    /**
     * Formats the last call time as HH:mm:ss in the fixed zone; an ID without a call, or any
     * formatting error, gives an empty string.
     */
    public static String getNotifyTimeText(int notifyId) {
        long notifyTime = getNotifyTime(notifyId);

        if (notifyTime <= 0) {
            return "";
        }

        try {
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "HH:mm:ss",
                    Locale.getDefault()
            );

            sdf.setTimeZone(
                    TimeZone.getTimeZone("Asia/Ho_Chi_Minh")
            );

            return sdf.format(new Date(notifyTime));

        } catch (Exception e) {
            Log.e(TAG, "Lỗi format thời gian Notify", e);
            return "";
        }
    }

    /**
     * Same formatting for a given timestamp; a zero or negative value gives an empty string.
     */
    static String getNotifyTimeTextFromTimestamp(long timestamp) {
        if (timestamp <= 0) {
            return "";
        }

        try {
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "HH:mm:ss",
                    Locale.getDefault()
            );

            sdf.setTimeZone(
                    TimeZone.getTimeZone("Asia/Ho_Chi_Minh")
            );

            return sdf.format(new Date(timestamp));

        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Enabling takes two steps: setCharacteristicNotification on the local side, then writing
     * ENABLE_NOTIFICATION_VALUE to the CCCD on the peripheral; the remote write completes in
     * onDescriptorWrite, which sends the first list request.
     */
    private void enableNotification(
            BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic
    ) {
        if (serviceStopping) {
            return;
        }

        if (gatt == null || characteristic == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH_CONNECT
        ) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        boolean notifyState;

        try {
            notifyState = gatt.setCharacteristicNotification(
                    characteristic,
                    true
            );
        } catch (Exception e) {
            Log.e(TAG, "setCharacteristicNotification lỗi", e);
            return;
        }

        Log.d(
                TAG,
                "setCharacteristicNotification = "
                        + notifyState
        );

        BluetoothGattDescriptor descriptor =
                characteristic.getDescriptor(CCCD_UUID);

        // Without a CCCD the remote side is never told to notify, so onDescriptorWrite does not
        // run and no list request follows automatically.
        if (descriptor == null) {
            Log.e(TAG, "Không tìm thấy CCCD");
            return;
        }

        try {
            descriptor.setValue(
                    BluetoothGattDescriptor
                            .ENABLE_NOTIFICATION_VALUE
            );

            gatt.writeDescriptor(descriptor);

        } catch (Exception e) {
            Log.e(
                    TAG,
                    "Không thể bật BLE Notify",
                    e
            );
        }
    }

    /**
     * Returns the stored raw resource ID, or the default resource when none has been saved.
     */
    private int getSelectedAlarmSound() {
        SharedPreferences pref =
                getSharedPreferences(SOUND_PREF, MODE_PRIVATE);

        return pref.getInt(
                KEY_SOUND_RES_ID,
                R.raw.s2
        );
    }

    /**
     * Creates a fresh looping player for the selected sound; the alarmPlaying guard makes repeated
     * calls during a ringing alarm do nothing.
     */
    private void startAlarmSound() {
        if (alarmPlaying) {
            return;
        }

        try {
            AudioManager audioManager =
                    (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            if (audioManager != null) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }

            // A leftover player is released first so only one player exists at a time.
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.release();
                } catch (Exception ignored) {
                }

                mediaPlayer = null;
            }

            // USAGE_ALARM plays it as an alarm rather than as media. The attributes are given to
            // create, because they take effect only when set before the player is prepared.
            AudioAttributes audioAttributes =
                    new AudioAttributes.Builder()
                            .setUsage(
                                    AudioAttributes.USAGE_ALARM
                            )
                            .setContentType(
                                    AudioAttributes.CONTENT_TYPE_SONIFICATION
                            )
                            .build();

            // create returns null when the resource cannot be prepared, and alarmPlaying then
            // stays false so the next call tries again.
            mediaPlayer = MediaPlayer.create(
                    this,
                    getSelectedAlarmSound(),
                    audioAttributes,
                    AudioManager.AUDIO_SESSION_ID_GENERATE
            );

            if (mediaPlayer == null) {
                alarmPlaying = false;
                return;
            }

            // Loops until stopAlarmSound runs.
            mediaPlayer.setLooping(true);

            mediaPlayer.start();
            alarmPlaying = true;

        } catch (Exception e) {
            alarmPlaying = false;
            Log.e(TAG, "Không phát được alarm", e);
        }
    }

    /**
     * Clears the flag first, so a later startAlarmSound builds a new player even if stopping or
     * releasing throws.
     */
    private void stopAlarmSound() {
        alarmPlaying = false;

        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
            } catch (Exception ignored) {
            }

            try {
                mediaPlayer.release();
            } catch (Exception ignored) {
            }

            mediaPlayer = null;
        }
    }

    /**
     * Silences the alarm and removes its notification but leaves notifyItems unchanged, so items
     * stay active until cleared one by one.
     */
    private void stopAlarmCompletely() {
        stopAlarmSound();
        cancelAlarmNotification();
        sendNotifyUpdate();
    }

    private void cancelAlarmNotification() {
        NotificationManager manager =
                (NotificationManager) getSystemService(
                        NOTIFICATION_SERVICE
                );

        if (manager != null) {
            manager.cancel(ALARM_NOTIFICATION_ID);
        }
    }

    /**
     * Shows the alarm only while an item is active; the fixed ID replaces the previous alarm
     * notification, and the full-screen intent opens MainActivity in front.
     */
    private void showAlarmNotification(String title) {
        if (!hasActiveNotify()) {
            return;
        }

        Intent intent =
                new Intent(this, MainActivity.class);

        intent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
        );

        // Request code 999 and FLAG_UPDATE_CURRENT keep one reusable pending intent;
        // FLAG_IMMUTABLE is required for pending intents on Android 12 and later.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(
                        this,
                        999,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                                | PendingIntent.FLAG_IMMUTABLE
                );

        Notification notification =
                new NotificationCompat.Builder(
                        this,
                        ALARM_CHANNEL
                )
                        .setSmallIcon(
                                R.drawable.ic_notifications
                        )
                        .setContentTitle(
                                "CUỘC GỌI TỪ KHÁCH"
                        )
                        .setContentText(title)
                        .setPriority(
                                NotificationCompat.PRIORITY_MAX
                        )
                        .setCategory(
                                NotificationCompat.CATEGORY_ALARM
                        )
                        .setAutoCancel(false)
                        .setOngoing(true)
                        .setFullScreenIntent(
                                pendingIntent,
                                true
                        )
                        .build();

        NotificationManager manager =
                (NotificationManager) getSystemService(
                        NOTIFICATION_SERVICE
                );

        if (manager != null) {
            manager.notify(
                    ALARM_NOTIFICATION_ID,
                    notification
            );
        }
    }

    /**
     * Channels exist only on Android 8 and later; the low-importance channel holds the ongoing
     * service notification and the high-importance one the alarm with vibration.
     */
    private void createNotificationChannels() {
        NotificationManager manager =
                (NotificationManager) getSystemService(
                        NOTIFICATION_SERVICE
                );

        if (manager == null) {
            return;
        }

        if (Build.VERSION.SDK_INT
                >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel =
                    new NotificationChannel(
                            SERVICE_CHANNEL,
                            "Calling System BLE Service",
                            NotificationManager.IMPORTANCE_LOW
                    );

            manager.createNotificationChannel(
                    serviceChannel
            );

            NotificationChannel alarmChannel =
                    new NotificationChannel(
                            ALARM_CHANNEL,
                            "Calling System",
                            NotificationManager.IMPORTANCE_HIGH
                    );

            alarmChannel.setDescription(
                    "Thông báo từ Calling System"
            );
            alarmChannel.enableVibration(true);

            manager.createNotificationChannel(
                    alarmChannel
            );
        }
    }

    /**
     * The text is chosen from bleConnected when the notification is built, which happens only in
     * onCreate, so it shows the state at creation.
     */
    private Notification createServiceNotification() {
        Intent intent =
                new Intent(this, MainActivity.class);

        PendingIntent pendingIntent =
                PendingIntent.getActivity(
                        this,
                        1,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                                | PendingIntent.FLAG_IMMUTABLE
                );

        return new NotificationCompat.Builder(
                this,
                SERVICE_CHANNEL
        )
                .setSmallIcon(
                        android.R.drawable.stat_sys_data_bluetooth
                )
                .setContentTitle(
                        "Calling System BLE Service"
                )
                .setContentText(
                        bleConnected
                                ? "Đã kết nối ESP32"
                                : "Đang chờ kết nối Calling System"
                )
                .setContentIntent(
                        pendingIntent
                )
                .setOngoing(true)
                .setPriority(
                        NotificationCompat.PRIORITY_LOW
                )
                .build();
    }

    /**
     * Stops everything for ACTION_EXIT_APP; serviceStopping makes a second call return at once and
     * makes GATT callbacks and onStartCommand stop acting.
     */
    private void stopServiceCompletely() {
        if (serviceStopping) {
            return;
        }

        serviceStopping = true;
        // manualDisconnect is set together with serviceStopping so the disconnect below schedules
        // no reconnect.
        manualDisconnect = true;

        stopScan();

        cancelPendingAddButton(
                "Thêm nút gọi thất bại: dịch vụ BLE đã dừng"
        );

        stopAlarmSound();
        cancelAlarmNotification();

        if (bluetoothGatt != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                    || ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED) {
                try {
                    bluetoothGatt.disconnect();
                } catch (Exception ignored) {
                }
            }
        }

        // The GATT is disconnected and then closed, and all link flags are cleared so the static
        // getters report no link.
        closeGatt();

        connecting = false;
        isConnected = false;
        bleConnecting = false;
        bleConnected = false;
        notifyCharacteristic = null;

        synchronized (NOTIFY_LOCK) {
            notifyItems.clear();
            notifyTimes.clear();
        }

        sendConnectionStatus(false);
        sendNotifyUpdate();

        stopForeground(
                STOP_FOREGROUND_REMOVE
        );

        serviceRunning = false;

        // stopSelf leads to onDestroy, which repeats the teardown; every step there can run again
        // without harm to this state.
        stopSelf();
    }

    /**
     * Final cleanup: both stop flags are set first so late callbacks and timeouts return early,
     * then timeouts are removed and the add, delete and factory-reset slots are cleared without
     * result broadcasts.
     */
    @Override
    public void onDestroy() {
        Log.d(
                TAG,
                "BleForegroundService DESTROY"
        );

        serviceStopping = true;
        manualDisconnect = true;

        addButtonHandler.removeCallbacks(addButtonTimeoutRunnable);
        deleteButtonHandler.removeCallbacks(deleteButtonTimeoutRunnable);
        factoryResetHandler.removeCallbacks(factoryResetTimeoutRunnable);
        renameButtonHandler.removeCallbacks(renameButtonTimeoutRunnable);

        synchronized (FACTORY_RESET_LOCK) {
            factoryResetPending = false;
        }

        synchronized (ADD_LOCK) {
            addButtonPending = false;
            pendingAddButtonId = -1;
            pendingAddButtonName = null;
            pendingAddRequest = null;
        }

        synchronized (DELETE_LOCK) {
            deleteButtonPending = false;
            pendingDeleteButtonId = -1;
            pendingDeleteButtonName = null;
            pendingDeleteRequest = null;
        }

        stopAlarmSound();
        stopScan();
        closeGatt();

        isConnected = false;
        connecting = false;
        bleConnected = false;
        bleConnecting = false;
        notifyCharacteristic = null;

        sendConnectionStatus(false);

        serviceRunning = false;

        stopForeground(
                STOP_FOREGROUND_REMOVE
        );

        super.onDestroy();
    }

    /**
     * Formats bytes as upper-case hex pairs separated by spaces, for example the call packet A1 05
     * as "A1 05"; null or empty input gives an empty string.
     */
    private static String bytesToHex(byte[] data) {
        if (data == null || data.length == 0) {
            return "";
        }

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(" ");
            }

            sb.append(
                    String.format(
                            "%02X",
                            data[i] & 0xFF
                    )
            );
        }

        return sb.toString();
    }

    /**
     * A delete reply is two bytes, A3 and a status, 1 for success and 0 for failure; the ID is not
     * echoed, so any such reply is matched to the one pending delete.
     */
    private boolean isDeleteButtonResponse(byte[] rawData) {
        synchronized (DELETE_LOCK) {
            if (!deleteButtonPending || pendingDeleteRequest == null) {
                return false;
            }

            if (rawData == null || rawData.length != 2) {
                return false;
            }

            return rawData[0] == DELETE_BUTTON_REQUEST
                    && (rawData[1] == 1 || rawData[1] == 0);
        }
    }

    /**
     * The result is read before locking; the slot is cleared inside the lock and broadcasts run
     * outside it.
     */
    private void handleDeleteButtonResponse(byte[] rawData) {
        final int oldId;
        final String oldName;
        final boolean success = rawData[1] == 1;

        synchronized (DELETE_LOCK) {
            if (!deleteButtonPending || pendingDeleteRequest == null) {
                return;
            }

            oldId = pendingDeleteButtonId;
            oldName = pendingDeleteButtonName;

            clearPendingDeleteButtonLocked();
        }

        Log.d(TAG, "DELETE RESPONSE: " + bytesToHex(rawData));

        if (success) {
            // The cache entry is removed before the refreshed list arrives, so calls from the
            // deleted ID are dropped at once.
            removeCachedButton(oldId);

            sendDeleteButtonResult(
                    true,
                    oldId,
                    oldName,
                    "Đã xóa nút " + oldName
            );

            requestButtonList();
        } else {
            sendDeleteButtonResult(
                    false,
                    oldId,
                    oldName,
                    "Xóa nút " + oldName + " thất bại"
            );
        }
    }

    /**
     * Caller must hold DELETE_LOCK; removing the timeout keeps a queued runnable from reporting a
     * second result.
     */
    private void clearPendingDeleteButtonLocked() {
        deleteButtonPending = false;
        pendingDeleteButtonId = -1;
        pendingDeleteButtonName = null;
        pendingDeleteRequest = null;

        deleteButtonHandler.removeCallbacks(deleteButtonTimeoutRunnable);
    }

    private void sendDeleteButtonResult(
            boolean success,
            int id,
            String name,
            String message
    ) {
        Intent intent = new Intent(ACTION_DELETE_BUTTON_RESULT);
        intent.setPackage(getPackageName());

        intent.putExtra(EXTRA_DELETE_SUCCESS, success);
        intent.putExtra(EXTRA_DELETE_ID, id);
        intent.putExtra(EXTRA_DELETE_NAME, name);
        intent.putExtra(EXTRA_DELETE_MESSAGE, message);

        try {
            sendBroadcast(intent);
        } catch (Exception e) {
            Log.e(TAG, "Không gửi được delete button result", e);
        }
    }

    /**
     * Unlike add, a missing name does not fail the request; it is replaced by the ID as text, for
     * example ID 7 becomes "7", and used only in messages.
     */
    private void requestDeleteButton(int buttonId, String buttonName) {
        if (buttonId < MIN_BUTTON_ID || buttonId > MAX_BUTTON_ID) {
            sendDeleteButtonResult(
                    false,
                    buttonId,
                    buttonName,
                    "Xóa nút " + buttonName + " thất bại"
            );
            return;
        }

        if (buttonName == null || buttonName.trim().isEmpty()) {
            buttonName = String.valueOf(buttonId);
        }

        if (!isConnected
                || !bleConnected
                || bluetoothGatt == null
                || notifyCharacteristic == null) {
            sendDeleteButtonResult(
                    false,
                    buttonId,
                    buttonName,
                    "Không kết nối được Calling System nên xóa nút "
                            + buttonName
                            + " thất bại"
            );
            return;
        }

        // Only one delete may be pending; a second request fails at once without touching the
        // first.
        synchronized (DELETE_LOCK) {
            if (deleteButtonPending) {
                sendDeleteButtonResult(
                        false,
                        buttonId,
                        buttonName,
                        "Xóa nút " + buttonName + " thất bại: đang có yêu cầu xóa khác"
                );
                return;
            }

            // The request is two bytes, opcode and ID; the ID always fits because it was checked
            // to be in 1..100.
            byte[] request = new byte[]{
                    DELETE_BUTTON_REQUEST,
                    (byte) buttonId
            };

            deleteButtonPending = true;
            pendingDeleteButtonId = buttonId;
            pendingDeleteButtonName = buttonName.trim();
            pendingDeleteRequest = request.clone();

            deleteButtonHandler.removeCallbacks(deleteButtonTimeoutRunnable);
            deleteButtonHandler.postDelayed(
                    deleteButtonTimeoutRunnable,
                    DELETE_BUTTON_TIMEOUT_MS
            );

            Log.d(TAG, "DELETE REQUEST: " + bytesToHex(request));

            boolean sent = writeBleData(request);

            if (!sent) {
                int oldId = pendingDeleteButtonId;
                String oldName = pendingDeleteButtonName;

                clearPendingDeleteButtonLocked();

                sendDeleteButtonResult(
                        false,
                        oldId,
                        oldName,
                        "Không kết nối được Calling System nên xóa nút " + oldName + " thất bại"
                );
            }
        }
    }

    /**
     * A rename reply is three bytes: opcode, the pending ID as a byte, and status 0 or 1; other
     * shapes fall through to the later checks.
     */
    private boolean isRenameButtonResponse(byte[] rawData) {
        synchronized (RENAME_LOCK) {
            if (!renameButtonPending || pendingRenameRequest == null) {
                return false;
            }

            return rawData != null
                    && rawData.length == 3
                    && rawData[0] == RENAME_BUTTON_REQUEST
                    && rawData[1] == (byte) pendingRenameButtonId
                    && (rawData[2] == 0 || rawData[2] == 1);
        }
    }

    /**
     * The slot is cleared under the lock and the result is sent outside it; the list is refreshed
     * after success and after failure alike.
     */
    private void handleRenameButtonResponse(byte[] rawData) {
        final boolean success = rawData[2] == 1;
        final int buttonId;
        final String buttonName;

        synchronized (RENAME_LOCK) {
            if (!renameButtonPending) {
                return;
            }

            buttonId = pendingRenameButtonId;
            buttonName = pendingRenameButtonName;

            clearPendingRenameButtonLocked();
        }

        if (success) {
            // On success the cache gets the new name at once so calls show it before the refreshed
            // list arrives.
            putCachedButton(buttonId, buttonName);
        }

        sendRenameButtonResult(
                success,
                buttonId,
                buttonName,
                success
                        ? "Đã đổi tên nút gọi thành \"" + buttonName + "\""
                        : "Không tìm thấy nút gọi trên ESP32"
        );

        requestButtonList();
    }

    private void clearPendingRenameButtonLocked() {
        renameButtonPending = false;
        pendingRenameButtonId = -1;
        pendingRenameButtonName = null;
        pendingRenameRequest = null;

        renameButtonHandler.removeCallbacks(renameButtonTimeoutRunnable);
    }

    private void sendRenameButtonResult(
            boolean success,
            int buttonId,
            String buttonName,
            String message
    ) {
        Intent intent = new Intent(ACTION_RENAME_BUTTON_RESULT);
        intent.setPackage(getPackageName());

        intent.putExtra(EXTRA_RENAME_SUCCESS, success);
        intent.putExtra(EXTRA_RENAME_ID, buttonId);
        intent.putExtra(EXTRA_RENAME_NAME, buttonName);
        intent.putExtra(EXTRA_RENAME_MESSAGE, message);

        try {
            sendBroadcast(intent);
        } catch (Exception e) {
            Log.e(TAG, "Không gửi được kết quả đổi tên nút", e);
        }
    }

    /**
     * Validates the ID, name, UTF-8 size and link, then checks the packet against the MTU before
     * checking for another pending rename.
     */
    private void requestRenameButton(int buttonId, String buttonName) {
        if (buttonId < MIN_BUTTON_ID
                || buttonId > MAX_BUTTON_ID
                || buttonName == null
                || buttonName.trim().isEmpty()) {
            sendRenameButtonResult(
                    false,
                    buttonId,
                    buttonName,
                    "Tên nút gọi không hợp lệ"
            );
            return;
        }

        buttonName = buttonName.trim();

        byte[] nameBytes =
                buttonName.getBytes(StandardCharsets.UTF_8);

        if (nameBytes.length > MAX_BUTTON_NAME_BYTES) {
            sendRenameButtonResult(
                    false,
                    buttonId,
                    buttonName,
                    "Tên nút gọi tối đa 64 byte UTF-8"
            );
            return;
        }

        if (!isConnected
                || !bleConnected
                || bluetoothGatt == null
                || notifyCharacteristic == null) {
            sendRenameButtonResult(
                    false,
                    buttonId,
                    buttonName,
                    "Chưa kết nối Calling System"
            );
            return;
        }

        // For example a 40-byte name gives a 42-byte packet, which needs negotiatedMtu of at least
        // 45.
        int payloadLength = nameBytes.length + 2;
        int mtuPayload = negotiatedMtu - 3;

        byte[] packet = new byte[payloadLength];
        packet[0] = RENAME_BUTTON_REQUEST;
        packet[1] = (byte) buttonId;

        System.arraycopy(
                nameBytes,
                0,
                packet,
                2,
                nameBytes.length
        );

        if (payloadLength > mtuPayload) {
            sendRenameButtonResult(
                    false,
                    buttonId,
                    buttonName,
                    "Tên quá dài so với MTU BLE hiện tại. ESP32 cần hỗ trợ MTU tối thiểu 69."
            );
            return;
        }

        // Only one rename may be pending; the slot and timeout are set before the write so a fast
        // reply finds them.
        synchronized (RENAME_LOCK) {
            if (renameButtonPending) {
                sendRenameButtonResult(
                        false,
                        buttonId,
                        buttonName,
                        "Đang có yêu cầu đổi tên khác"
                );
                return;
            }

            renameButtonPending = true;
            pendingRenameButtonId = buttonId;
            pendingRenameButtonName = buttonName;
            pendingRenameRequest = packet.clone();

            renameButtonHandler.removeCallbacks(renameButtonTimeoutRunnable);
            renameButtonHandler.postDelayed(
                    renameButtonTimeoutRunnable,
                    RENAME_BUTTON_TIMEOUT_MS
            );

            boolean sent = writeBleData(packet);

            if (!sent) {
                clearPendingRenameButtonLocked();

                sendRenameButtonResult(
                        false,
                        buttonId,
                        buttonName,
                        "Không gửi được yêu cầu đổi tên đến ESP32"
                );
            }
        }
    }

    /**
     * The reply is the single opcode byte and counts only while a reset is pending.
     */
    private boolean isFactoryResetResponse(byte[] rawData) {
        synchronized (FACTORY_RESET_LOCK) {
            if (!factoryResetPending) {
                return false;
            }

            return rawData != null
                    && rawData.length == 1
                    && rawData[0] == FACTORY_RESET_REQUEST;
        }
    }

    /**
     * Clears the pending flag and timeout under the lock, then wipes local data, reports success
     * and asks for the list again to reload it from the peripheral.
     */
    private void handleFactoryResetResponse() {
        synchronized (FACTORY_RESET_LOCK) {
            if (!factoryResetPending) {
                return;
            }

            factoryResetPending = false;

            factoryResetHandler.removeCallbacks(
                    factoryResetTimeoutRunnable
            );
        }

        Log.d(TAG, "FACTORY RESET RESPONSE OK: A2");

        clearAllFactoryResetData();

        sendFactoryResetResult(
                true,
                "Đã khôi phục cài đặt gốc"
        );

        clearCachedButtonList();

        requestButtonList();
    }

    /**
     * Empties the button cache, alarm items and times, silences the alarm and clears the whole
     * call-history preference file.
     */
    private void clearAllFactoryResetData() {
        clearCachedButtonList();

        synchronized (NOTIFY_LOCK) {
            notifyItems.clear();
            notifyTimes.clear();
        }

        stopAlarmSound();
        cancelAlarmNotification();
        sendNotifyUpdate();

        Log.d(TAG, "FACTORY RESET DATA CLEARED");

        SharedPreferences historyPref =
                getSharedPreferences(CALL_HISTORY_PREF, MODE_PRIVATE);

        historyPref.edit().clear().apply();
    }

    private void sendFactoryResetResult(
            boolean success,
            String message
    ) {
        Intent intent = new Intent(ACTION_FACTORY_RESET_RESULT);
        intent.setPackage(getPackageName());

        intent.putExtra(EXTRA_FACTORY_RESET_SUCCESS, success);
        intent.putExtra(EXTRA_FACTORY_RESET_MESSAGE, message);

        try {
            sendBroadcast(intent);
        } catch (Exception e) {
            Log.e(TAG, "Không gửi được factory reset result", e);
        }
    }

    /**
     * Refuses without a link; a second request while one is pending is only logged, with no result
     * broadcast, since the first will report.
     */
    private void requestFactoryReset() {
        if (!isConnected
                || !bleConnected
                || bluetoothGatt == null
                || notifyCharacteristic == null) {
            sendFactoryResetResult(
                    false,
                    "Khôi phục cài đặt gốc thất bại: ESP32 chưa kết nối"
            );
            return;
        }

        synchronized (FACTORY_RESET_LOCK) {
            if (factoryResetPending) {
                Log.d(TAG, "Factory reset đang chờ phản hồi");
                return;
            }

            // FACTORY_RESET_LOCK is held while ADD_LOCK is taken, so any code that needs both must
            // lock in this order; a pending add blocks the reset.
            synchronized (ADD_LOCK) {
                if (addButtonPending) {
                    sendFactoryResetResult(
                            false,
                            "Khôi phục cài đặt gốc thất bại: đang có yêu cầu thêm nút"
                    );
                    return;
                }
            }

            byte[] request =
                    new byte[]{FACTORY_RESET_REQUEST};

            // The flag and timeout are set before the write so an immediate reply or failed write
            // finds a pending reset.
            factoryResetPending = true;

            factoryResetHandler.removeCallbacks(
                    factoryResetTimeoutRunnable
            );

            factoryResetHandler.postDelayed(
                    factoryResetTimeoutRunnable,
                    FACTORY_RESET_TIMEOUT_MS
            );

            Log.d(
                    TAG,
                    "FACTORY RESET REQUEST: "
                            + bytesToHex(request)
            );

            boolean sent = writeBleData(request);

            if (!sent) {
                factoryResetPending = false;

                factoryResetHandler.removeCallbacks(
                        factoryResetTimeoutRunnable
                );

                sendFactoryResetResult(
                        false,
                        "Khôi phục cài đặt gốc thất bại: không gửi được A2 đến ESP32"
                );
            }
        }
    }

    /**
     * The service is started through intents only and offers no binding.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
