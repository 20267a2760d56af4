/*
 * Runs the phone side of a Bluetooth LE calling system as one activity. It shows connection state,
 * lets the user scan for and pick a device, shows active calls as a grid of blinking cards, and
 * offers configuration pages for call buttons, the ring sound and factory reset. Work for the
 * device is sent to BleForegroundService as intents carrying action strings, and current state is
 * read back from that service's static getters. Results return as broadcasts to a receiver that is
 * registered only between onStart and onStop. The content area swaps between the static home and
 * alarm views and at most one configuration page built in code. Each pending request keeps its
 * dialog in a field until the matching result broadcast closes it.
 */
package com.example.esp32alarm;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps all screen state in fields and runs on the main thread, apart from the BLE scan callback.
 * Every page, dialog and list row below is built in code rather than inflated from XML.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Broadcast action the receiver routes to handleAddButtonResult. That handler reads only the
     * success flag and the message extra of the EXTRA_ADD_* group.
     */
    public static final String ACTION_ADD_BUTTON_RESULT =
            "com.example.esp32alarm.ADD_BUTTON_RESULT";

    public static final String EXTRA_ADD_SUCCESS =
            "add_success";

    public static final String EXTRA_ADD_MESSAGE =
            "add_message";

    public static final String EXTRA_ADD_ID =
            "add_id";

    public static final String EXTRA_ADD_NAME =
            "add_name";

    /**
     * The three connection states are stored in connectionState by updateConnectionUI. A tap on
     * the status label connects in DISCONNECTED, disconnects in CONNECTED, and does nothing while
     * CONNECTING.
     */
    private static final int CONNECTION_DISCONNECTED = 0;
    private static final int CONNECTION_CONNECTING = 1;
    private static final int CONNECTION_CONNECTED = 2;

    /**
     * Broadcast action the receiver routes to handleDeleteButtonResult. It carries the
     * EXTRA_DELETE_* extras declared next to it.
     */
    public static final String ACTION_DELETE_BUTTON_RESULT =
            "com.example.esp32alarm.DELETE_BUTTON_RESULT";

    public static final String EXTRA_DELETE_SUCCESS =
            "delete_success";

    public static final String EXTRA_DELETE_MESSAGE =
            "delete_message";

    public static final String EXTRA_DELETE_ID =
            "delete_id";

    public static final String EXTRA_DELETE_NAME =
            "delete_name";

    /**
     * Broadcast action that ends the factory reset wait. The success flag decides whether the
     * message extra is shown or a fixed text is used.
     */
    public static final String ACTION_FACTORY_RESET_RESULT =
            "com.example.esp32alarm.FACTORY_RESET_RESULT";

    public static final String EXTRA_FACTORY_RESET_SUCCESS =
            "factory_reset_success";

    public static final String EXTRA_FACTORY_RESET_MESSAGE =
            "factory_reset_message";

    /**
     * All three preference keys are written together by loadSelectedSound and saveSelectedSound.
     * Only KEY_SOUND_ID is read back here, and the resource id and the name are derived again from
     * it.
     */
    private static final String KEY_SOUND_ID = "sound_id";
    private static final String KEY_SOUND_RES_ID = "sound_res_id";
    private static final String KEY_SOUND_NAME = "sound_name";

    /**
     * On this broadcast the UI re-reads the service's static connection state. When
     * EXTRA_CONNECTED is true, it also asks the service for the button list.
     */
    public static final String ACTION_CONNECTION_STATUS =
            "com.example.esp32alarm.BLE_CONNECTION_STATUS";

    /**
     * Sent when active calls change. The receiver answers by rebuilding the alarm grid from the
     * service's notify items.
     */
    public static final String ACTION_NOTIFY_UPDATE =
            "com.example.esp32alarm.NOTIFY_UPDATE";

    public static final String EXTRA_CONNECTED =
            "connected";

    /**
     * Request code passed to ActivityCompat.requestPermissions. It is matched again in
     * onRequestPermissionsResult so that other requests are ignored.
     */
    private static final int REQUEST_PERMISSIONS = 1001;
    /**
     * A scan started by startBleScan is stopped by finishBleScan after 10,000 ms unless the user
     * picks a device, closes the picker or rescans first.
     */
    private static final long BLE_SCAN_DURATION_MS = 10000;

    /**
     * Name of the private SharedPreferences file that holds the chosen ring sound.
     */
    private static final String SOUND_PREF = "sound_config";
    /**
     * Inclusive ID range searched by findFreeButtonId, lowest first. With IDs 1 and 2 taken, a new
     * button gets 3.
     */
    private static final int MIN_BUTTON_ID = 1;
    private static final int MAX_BUTTON_ID = 100;

    private TextView txtDeviceName;
    private TextView txtConnectionStatus;
    private TextView txtStatus;

    private LinearLayout alarmContent;
    private LinearLayout layoutAlarmMessages;

    private Button btnStopAlarm;

    private LinearLayout navHome;
    private LinearLayout navConfig;
    private LinearLayout navProfile;

    private TextView txtAlarmSubtitle;

    private FrameLayout contentContainer;
    private LinearLayout homeContent;
    private LinearLayout configContent;
    private ImageView imgAlarmIcon;
    private TextView txtAlarmTitle;
    /**
     * At most one preview player exists at a time. stopSoundPreview stops it, releases it and sets
     * this field to null.
     */
    private MediaPlayer soundPreviewPlayer;
    /**
     * Defaults used until loadSelectedSound runs in onCreate and replaces both fields from
     * preferences.
     */
    private int selectedSoundResId = R.raw.s1;
    private String selectedSoundName = "Âm 1";
    /**
     * Resource of the sound currently being previewed, or -1 when none is. createSoundItem reads
     * it to pick the orange preview style.
     */
    private int previewingSoundResId = -1;
    /**
     * Last state given to updateConnectionUI. The status label's click handler reads it to choose
     * between connect and disconnect.
     */
    private int connectionState = CONNECTION_DISCONNECTED;


    /**
     * Null when the system has no Bluetooth service. Every scan and enable path checks for null
     * before using it.
     */
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Fetched again each time the picker opens, because the adapter can hand out a different
     * scanner after Bluetooth is toggled.
     */
    private BluetoothLeScanner bleScanner;

    /**
     * The picker that is currently open. Its dismiss listener compares against this field so that
     * a closed, replaced picker cannot stop the scan of its successor.
     */
    private AlertDialog bleScanDialog;

    /**
     * Status line inside the current picker. Scan callbacks and finishBleScan write progress and
     * errors to it.
     */
    private TextView bleScanStatus;

    /**
     * Adapter that wraps scannedBleLabels directly, so adding or replacing a label only needs
     * notifyDataSetChanged.
     */
    private ArrayAdapter<String> scannedBleAdapter;

    /**
     * Non-cancelable progress dialog shown while an add request is pending. It is closed by the
     * add result broadcast, by a failed startService, or in onDestroy.
     */
    private AlertDialog addButtonWaitingDialog;


    /**
     * Non-cancelable progress dialog for a pending factory reset. It is closed by the reset result
     * broadcast or in onDestroy.
     */
    private AlertDialog factoryResetWaitingDialog;

    /**
     * The button list dialog that is currently showing, if any. List update broadcasts refresh it,
     * and its dismiss listener clears the field only if the field still points at it.
     */
    private AlertDialog buttonListDialog;

    /**
     * Set only once a rename request has actually been sent. handleRenameButtonResult can then
     * close the edit dialog, whatever the outcome.
     */
    private AlertDialog renameButtonEditDialog;

    private AlertDialog renameButtonParentDialog;

    /**
     * Scrollable body of the current button list dialog. refreshButtonListContents clears it and
     * fills it again.
     */
    private LinearLayout buttonListContainer;

    /**
     * Bound to the main looper, so the delayed stopBleScanRunnable touches views on the UI thread.
     */
    private final Handler bleScanHandler =
            new Handler(Looper.getMainLooper());

    /**
     * Keyed by device address in first-seen order. Key i always corresponds to label i in
     * scannedBleLabels, and getAddressForLabelPosition depends on that alignment.
     */
    private final Map<String, BluetoothDevice> scannedBleDevices =
            new LinkedHashMap<>();

    /**
     * Display names in the same order as the keys of scannedBleDevices. This list is the data
     * behind the picker's ListView.
     */
    private final ArrayList<String> scannedBleLabels =
            new ArrayList<>();

    /**
     * True from startScan until stopBleScan. It keeps stopScan from being called when no scan is
     * running.
     */
    private boolean bleScanActive =
            false;

    /**
     * Held as one instance so that removeCallbacks can cancel exactly the runnable that
     * postDelayed scheduled.
     */
    private final Runnable stopBleScanRunnable =
            this::finishBleScan;

    /**
     * Prevents registering appReceiver twice and unregistering it when it was never registered.
     */
    private boolean receiverRegistered =
            false;

    /**
     * The blink animation cycles from the normal colour to the lighter blink colour and back. The
     * border colour is the stroke of every alarm card.
     */
    private final int BUTTON_COLOR_NORMAL =
            Color.parseColor("#3B82F6");

    private final int BUTTON_COLOR_BLINK =
            Color.parseColor("#60A5FA");

    private final int BUTTON_BORDER_COLOR =
            Color.parseColor("#BFDBFE");

    /**
     * Registered when the field is initialised, because registerForActivityResult must be called
     * before the activity is started. The result code is ignored, and the adapter state is checked
     * again instead.
     */
    private final ActivityResultLauncher<Intent> enableBluetoothLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // Bluetooth on: continue directly to the device picker. Otherwise the user
                        // declined, and the UI is reset to disconnected with a status message.
                        if (isBluetoothEnabled()) {
                            showBleDevicePicker();
                        } else {
                            updateConnectionUI(
                                    CONNECTION_DISCONNECTED
                            );
                            txtStatus.setText(
                                    "Bluetooth chưa được bật"
                            );
                        }
                    }
            );

    /**
     * Gathers advertisers into the two parallel collections and keeps the picker list and its
     * count text current.
     */
    private final ScanCallback bleScanCallback =
            new ScanCallback() {
                @Override
                public void onScanResult(
                        int callbackType,
                        ScanResult result
                ) {
                    // Results without a device carry nothing that can be listed or connected to.
                    if (result == null || result.getDevice() == null) {
                        return;
                    }

                    BluetoothDevice device =
                            result.getDevice();

                    // On Android 12 and later, getAddress and getName can throw SecurityException
                    // without BLUETOOTH_CONNECT. Such a result is dropped silently by the empty
                    // catch below.
                    try {
                        String address =
                                device.getAddress();

                        // The address is the map key, so a device without one cannot be tracked.
                        if (address == null) {
                            return;
                        }

                        String name =
                                device.getName();

                        // Many LE devices expose no cached name. The name from the advertisement's
                        // scan record is tried next, and a fixed placeholder is the last resort.
                        if ((name == null
                                || name.trim().isEmpty())
                                && result.getScanRecord() != null) {
                            name =
                                    result.getScanRecord()
                                            .getDeviceName();
                        }

                        if (name == null
                                || name.trim().isEmpty()) {
                            name =
                                    "Thiết bị BLE không tên";
                        }

                        // Checked before put. Putting an existing key into a LinkedHashMap keeps
                        // its original position, so the label index for that device does not
                        // change.
                        boolean alreadyExists =
                                scannedBleDevices.containsKey(address);

                        scannedBleDevices.put(
                                address,
                                device
                        );

                        if (!alreadyExists) {
                            scannedBleLabels.add(name);
                        } else {
                            // A repeated device finds its position in key order and updates that
                            // label. Example: with A, B and C found, a new result for B gives
                            // index 1, and label 1 takes the latest name.
                            int index =
                                    new ArrayList<>(
                                            scannedBleDevices.keySet()
                                    ).indexOf(address);

                            // Guards the update in case the two collections ever differ in length.
                            if (index >= 0
                                    && index < scannedBleLabels.size()) {
                                scannedBleLabels.set(
                                        index,
                                        name
                                );
                            }
                        }

                        // Null until the picker has created the adapter.
                        if (scannedBleAdapter != null) {
                            scannedBleAdapter.notifyDataSetChanged();
                        }

                        // The count comes from the map, so repeated results from the same device
                        // do not raise it.
                        if (bleScanStatus != null) {
                            bleScanStatus.setText(
                                    "Tìm thấy "
                                            + scannedBleDevices.size()
                                            + " thiết bị. "
                                            + "Chọn thiết bị muốn kết nối."
                            );
                        }

                    } catch (SecurityException ignored) {
                    }
                }

                // Posted to the UI thread before the picker's status line is changed. The platform
                // error code is shown as is.
                @Override
                public void onScanFailed(int errorCode) {
                    runOnUiThread(() -> {
                        if (bleScanStatus != null) {
                            bleScanStatus.setText(
                                    "Quét BLE thất bại "
                                            + "(mã "
                                            + errorCode
                                            + ")"
                            );
                        }
                    });
                }
            };

    /**
     * One receiver handles every result and update action registered in registerAppReceivers. Each
     * branch refreshes a part of the UI or closes a pending dialog.
     */
    private final BroadcastReceiver appReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(
                        Context context,
                        Intent intent
                ) {
                    // A null intent carries no action and is ignored.
                    if (intent == null) {
                        return;
                    }

                    String action =
                            intent.getAction();

                    // Connection changes rebuild the status label from the service's static flags
                    // instead of trusting the extra alone.
                    if (ACTION_CONNECTION_STATUS.equals(action)) {
                        refreshConnectionUI();

                        // Right after a connection is made, the button list is requested so that
                        // findFreeButtonId and the list dialog have data without waiting.
                        if (intent.getBooleanExtra(
                                EXTRA_CONNECTED,
                                false
                        )) {
                            Intent requestIntent =
                                    new Intent(
                                            MainActivity.this,
                                            BleForegroundService.class
                                    );

                            requestIntent.setAction(
                                    "REQUEST_BUTTON_LIST"
                            );

                            // Any exception from startService is ignored here. The list is
                            // requested again later by findFreeButtonId or getSavedButtonList.
                            try {
                                startService(requestIntent);
                            } catch (Exception ignored) {
                            }
                        }

                        // A connection broadcast is handled completely here, so none of the later
                        // checks run for it.
                        return;
                    }

                    if (ACTION_NOTIFY_UPDATE.equals(action)) {
                        refreshAlarmUI();

                        return;
                    }

                    // An intent has only one action, so at most one of the following independent
                    // checks matches.
                    if (ACTION_ADD_BUTTON_RESULT.equals(action)) {
                        handleAddButtonResult(intent);
                    }

                    if (ACTION_FACTORY_RESET_RESULT.equals(action)) {
                        handleFactoryResetResult(
                                intent
                        );
                    }

                    if (ACTION_DELETE_BUTTON_RESULT.equals(action)) {
                        handleDeleteButtonResult(intent);
                    }

                    // This literal must stay identical to the one added in registerAppReceivers,
                    // or rename results will never arrive.
                    if ("com.example.esp32alarm.RENAME_BUTTON_RESULT"
                            .equals(action)) {
                        handleRenameButtonResult(intent);
                    }

                    // List updates are applied only while a list dialog is on screen. A closed
                    // list is rebuilt from the snapshot when it is opened again.
                    if ("com.example.esp32alarm.BUTTON_LIST_UPDATE".equals(
                            action
                    )
                            && buttonListDialog != null
                            && buttonListDialog.isShowing()
                            && buttonListContainer != null) {
                        refreshButtonListContents(
                                buttonListDialog
                        );
                    }
                }
            };

    /**
     * Asks the service to delete one button, passing the ID and the name as extras. The outcome
     * returns through ACTION_DELETE_BUTTON_RESULT, and a failed start is reported at once with a
     * toast.
     */
    private void sendDeleteButtonRequest(
            int deleteId,
            String buttonName
    ) {
        Intent serviceIntent =
                new Intent(
                        this,
                        BleForegroundService.class
                );

        serviceIntent.setAction(
                "DELETE_BUTTON"
        );

        serviceIntent.putExtra(
                "button_id",
                deleteId
        );

        serviceIntent.putExtra(
                "button_name",
                buttonName
        );

        try {
            startService(serviceIntent);
        } catch (Exception e) {
            Toast.makeText(
                    this,
                    "Không kết nối được Calling System "
                            + "nên xóa nút "
                            + buttonName
                            + " thất bại",
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Shows the outcome of a rename and closes the edit dialog in both the success and the failure
     * case. Clearing both fields means a later stray result finds nothing to close.
     */
    private void handleRenameButtonResult(
            Intent intent
    ) {
        // A missing success extra counts as failure.
        boolean success =
                intent.getBooleanExtra(
                        "rename_success",
                        false
                );

        String message =
                intent.getStringExtra(
                        "rename_message"
                );

        // A blank message from the service is replaced by a generic success or failure text chosen
        // by the flag.
        if (message == null
                || message.trim().isEmpty()) {
            message = success
                    ? "Đổi tên nút gọi thành công"
                    : "Đổi tên nút gọi thất bại";
        }

        Toast.makeText(
                this,
                message,
                Toast.LENGTH_LONG
        ).show();

        // dismiss is wrapped in a catch, so a dialog whose window is already gone cannot crash the
        // receiver.
        if (renameButtonEditDialog != null) {
            try {
                if (renameButtonEditDialog.isShowing()) {
                    renameButtonEditDialog.dismiss();
                }
            } catch (Exception ignored) {
            }
        }

        renameButtonEditDialog = null;
        renameButtonParentDialog = null;
    }

    /**
     * initViews must run before anything that touches a view. refreshAllUI runs last and replaces
     * the forced disconnected state with the service's real state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        setupWindow();
        initViews();
        loadSelectedSound();
        initBluetooth();
        setupConnectionStatus();
        setupBottomNavigation();

        updateConnectionUI(
                CONNECTION_DISCONNECTED
        );

        refreshAllUI();
    }

    /**
     * Placeholder with an icon and a short text. It is shown inside the list dialog when no button
     * has a non-blank name.
     */
    private LinearLayout createEmptyButtonListView() {
        LinearLayout emptyLayout =
                new LinearLayout(this);

        emptyLayout.setOrientation(
                LinearLayout.VERTICAL
        );

        emptyLayout.setGravity(
                Gravity.CENTER
        );

        emptyLayout.setPadding(
                dpToPx(20),
                dpToPx(40),
                dpToPx(20),
                dpToPx(40)
        );

        ImageView emptyIcon =
                new ImageView(this);

        emptyIcon.setImageResource(
                R.drawable.ic_notifications
        );

        // Grey tint, so the icon reads as inactive.
        emptyIcon.setColorFilter(
                Color.rgb(
                        150,
                        160,
                        170
                )
        );

        LinearLayout.LayoutParams iconParams =
                new LinearLayout.LayoutParams(
                        dpToPx(55),
                        dpToPx(55)
                );

        emptyLayout.addView(
                emptyIcon,
                iconParams
        );

        TextView emptyText =
                new TextView(this);

        emptyText.setText(
                "Chưa có nút gọi nào"
        );

        emptyText.setTextColor(
                Color.rgb(
                        100,
                        110,
                        120
                )
        );

        emptyText.setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                15
        );

        emptyText.setGravity(
                Gravity.CENTER
        );

        LinearLayout.LayoutParams textParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

        textParams.setMargins(
                0,
                dpToPx(10),
                0,
                0
        );

        emptyLayout.addView(
                emptyText,
                textParams
        );

        return emptyLayout;
    }

    /**
     * Lets an incoming call turn the screen on and appear above the lock screen.
     */
    private void setupWindow() {
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        );
    }

    /**
     * Can be called repeatedly. After the first call the field is null and later calls return at
     * once.
     */
    private void dismissAddButtonWaitingDialog() {
        if (addButtonWaitingDialog == null) {
            return;
        }

        try {
            if (addButtonWaitingDialog.isShowing()) {
                addButtonWaitingDialog.dismiss();
            }
        } catch (Exception ignored) {
        }

        addButtonWaitingDialog = null;
    }

    /**
     * Broadcasts sent while the activity was stopped were missed, so the whole UI is read again
     * from the service right after the receiver is registered.
     */
    @Override
    protected void onStart() {
        super.onStart();

        registerAppReceivers();
        refreshAllUI();
    }

    /**
     * The stored sound is reloaded in case it changed while the activity was in the background.
     */
    @Override
    protected void onResume() {
        super.onResume();

        loadSelectedSound();
        refreshAllUI();
    }

    /**
     * Unregistering in onStop matches the registration in onStart, so no broadcast reaches the
     * activity while it is not visible.
     */
    @Override
    protected void onStop() {
        unregisterAppReceivers();

        super.onStop();
    }

    /**
     * Stops the scan and its timer, cancels the card animators, releases the preview player and
     * closes the waiting dialogs, so none of them outlive the activity.
     */
    @Override
    protected void onDestroy() {
        stopBleScan();
        stopAllButtonAnimations();
        stopSoundPreview();
        dismissAddButtonWaitingDialog();
        dismissFactoryResetWaitingDialog();

        super.onDestroy();
    }

    /**
     * Binds the views from activity_main. Home, alarm and configuration pages share
     * contentContainer and are switched by visibility or by adding and removing views.
     */
    private void initViews() {
        txtDeviceName =
                findViewById(R.id.txtDeviceName);

        txtConnectionStatus =
                findViewById(R.id.txtConnectionStatus);

        txtStatus =
                findViewById(R.id.txtStatus);

        navHome =
                findViewById(R.id.navHome);

        navConfig =
                findViewById(R.id.navConfig);

        navProfile =
                findViewById(R.id.navProfile);

        contentContainer =
                findViewById(R.id.contentContainer);

        homeContent =
                findViewById(R.id.homeContent);

        alarmContent =
                findViewById(R.id.alarmContent);

        layoutAlarmMessages =
                findViewById(R.id.layoutAlarmMessages);

        imgAlarmIcon =
                findViewById(R.id.imgAlarmIcon);

        txtAlarmTitle =
                findViewById(R.id.txtAlarmTitle);

        txtAlarmSubtitle =
                findViewById(R.id.txtAlarmSubtitle);

        btnStopAlarm =
                findViewById(R.id.btnStopAlarm);

        // Stop sends STOP_ALARM and then refreshes at once from the service's static state. A
        // later ACTION_NOTIFY_UPDATE broadcast refreshes the grid again.
        btnStopAlarm.setOnClickListener(view -> {
            Intent stopIntent =
                    new Intent(
                            this,
                            BleForegroundService.class
                    );

            stopIntent.setAction(
                    "STOP_ALARM"
            );

            startService(stopIntent);

            refreshAlarmUI();
        });
    }

    /**
     * Leaves bluetoothAdapter null when the system service is missing. Callers treat null as "no
     * Bluetooth".
     */
    private void initBluetooth() {
        BluetoothManager manager =
                (BluetoothManager)
                        getSystemService(Context.BLUETOOTH_SERVICE);

        if (manager != null) {
            bluetoothAdapter =
                    manager.getAdapter();
        } else {
            bluetoothAdapter =
                    null;
        }
    }

    /**
     * The status label doubles as the connect and disconnect control. Its action depends on
     * connectionState when it is tapped.
     */
    private void setupConnectionStatus() {
        txtConnectionStatus.setOnClickListener(view -> {
            if (connectionState == CONNECTION_DISCONNECTED) {
                handleConnectRequest();
            } else if (connectionState == CONNECTION_CONNECTED) {
                disconnectBle();
            }
        });
    }

    /**
     * Checks run in order: permissions, adapter present, adapter enabled, then the picker. A
     * permission grant comes back through onRequestPermissionsResult, which calls this method
     * again.
     */
    private void handleConnectRequest() {
        if (!checkPermissions()) {
            requestPermissions();
            return;
        }

        if (bluetoothAdapter == null) {
            updateConnectionUI(CONNECTION_DISCONNECTED);

            txtStatus.setText(
                    "Thiết bị không hỗ trợ Bluetooth"
            );

            return;
        }

        if (!isBluetoothEnabled()) {
            showEnableBluetoothDialog();
            return;
        }

        showBleDevicePicker();
    }

    /**
     * Not cancelable, so the user must choose: enable Bluetooth through the system prompt, or
     * cancel and leave the UI disconnected.
     */
    private void showEnableBluetoothDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Bluetooth đang tắt")
                .setMessage(
                        "Bluetooth đang tắt. Bạn có muốn bật "
                                + "Bluetooth để kết nối với "
                                + "Calling System không?"
                )
                .setPositiveButton(
                        "Bật Bluetooth",
                        (dialog, which) -> requestEnableBluetooth()
                )
                .setNegativeButton(
                        "Hủy",
                        (dialog, which) -> {
                            updateConnectionUI(
                                    CONNECTION_DISCONNECTED
                            );

                            txtStatus.setText(
                                    "Đã hủy kết nối"
                            );
                        }
                )
                .setCancelable(false)
                .show();
    }

    /**
     * Launches the system enable prompt. enableBluetoothLauncher receives the answer and opens the
     * picker if Bluetooth is now on.
     */
    private void requestEnableBluetooth() {
        if (bluetoothAdapter == null) {
            txtStatus.setText(
                    "Không tìm thấy Bluetooth"
            );

            return;
        }

        Intent enableIntent =
                new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE
                );

        enableBluetoothLauncher.launch(
                enableIntent
        );
    }

    /**
     * Reached from the connect flow, the enable launcher and the rescan button, so permissions and
     * adapter state are checked again on each call.
     */
    private void showBleDevicePicker() {
        if (!checkPermissions()) {
            requestPermissions();
            return;
        }

        if (bluetoothAdapter == null
                || !isBluetoothEnabled()) {
            txtStatus.setText(
                    "Bluetooth chưa sẵn sàng"
            );

            return;
        }

        // getBluetoothLeScanner can throw SecurityException when scan permission has been revoked
        // since the last check.
        try {
            bleScanner =
                    bluetoothAdapter.getBluetoothLeScanner();
        } catch (SecurityException e) {
            txtStatus.setText(
                    "Chưa được cấp quyền quét Bluetooth"
            );

            return;
        }

        // The scanner can be null while Bluetooth is turning on or off.
        if (bleScanner == null) {
            txtStatus.setText(
                    "Không thể khởi tạo bộ quét BLE"
            );

            return;
        }

        // The previous scan is stopped before the lists are cleared, so its late results cannot
        // refill the new list.
        stopBleScan();

        scannedBleDevices.clear();
        scannedBleLabels.clear();

        LinearLayout container =
                new LinearLayout(this);

        container.setOrientation(
                LinearLayout.VERTICAL
        );

        // No bottom padding; the dialog's buttons sit directly below the list.
        container.setPadding(
                dpToPx(20),
                dpToPx(12),
                dpToPx(20),
                0
        );

        bleScanStatus =
                new TextView(this);

        bleScanStatus.setText(
                "Đang quét thiết bị BLE ở gần..."
        );

        bleScanStatus.setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                14
        );

        bleScanStatus.setTextColor(
                Color.rgb(
                        90,
                        100,
                        115
                )
        );

        container.addView(
                bleScanStatus,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                )
        );

        ListView deviceListView =
                new ListView(this);

        // Backed by scannedBleLabels itself. The callback's add and set calls become visible after
        // notifyDataSetChanged.
        scannedBleAdapter =
                new ArrayAdapter<>(
                        this,
                        android.R.layout.simple_list_item_1,
                        scannedBleLabels
                );

        deviceListView.setAdapter(
                scannedBleAdapter
        );

        // Fixed height of 280dp, so the dialog does not grow as devices are found.
        LinearLayout.LayoutParams listParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        dpToPx(280)
                );

        container.addView(
                deviceListView,
                listParams
        );

        bleScanDialog =
                new AlertDialog.Builder(this)
                        .setTitle("Chọn thiết bị Bluetooth")
                        .setView(container)
                        .setNegativeButton(
                                "Đóng",
                                (dialog, which) -> stopBleScan()
                        )
                        .setNeutralButton(
                                "Quét lại",
                                null
                        )
                        .create();

        // Every way of closing the picker, including back and the buttons, ends the scan. The
        // identity check keeps a rescan running when the replaced picker's dismissal arrives late.
        bleScanDialog.setOnDismissListener(
                dialog -> {
                    if (dialog == bleScanDialog) {
                        stopBleScan();
                    }
                }
        );

        // getButton returns a button only once the dialog is shown, so the rescan listener is
        // attached in the show listener.
        bleScanDialog.setOnShowListener(dialog -> {
            Button scanAgainButton =
                    bleScanDialog.getButton(
                            AlertDialog.BUTTON_NEUTRAL
                    );

            // The neutral button restarts the scan without the dialog's default dismiss handling.
            scanAgainButton.setOnClickListener(view -> {
                // The rescan closes the current picker and opens a new one, which clears the lists
                // and restarts the scan and its 10-second timer.
                stopBleScan();

                if (bleScanDialog != null
                        && bleScanDialog.isShowing()) {
                    bleScanDialog.dismiss();
                }

                showBleDevicePicker();
            });
        });

        // Maps the tapped row to an address by position, then to the device object kept for that
        // address.
        deviceListView.setOnItemClickListener((parent, view, position, id) -> {
            // Rejects a position outside the labels, which can happen if a scan result changed the
            // list between layout and tap.
            if (position < 0
                    || position >= scannedBleLabels.size()) {
                return;
            }

            String selectedAddress =
                    getAddressForLabelPosition(position);

            if (selectedAddress == null) {
                return;
            }

            BluetoothDevice selectedDevice =
                    scannedBleDevices.get(
                            selectedAddress
                    );

            if (selectedDevice == null) {
                return;
            }

            // The scan is stopped before connecting, and the picker closes. Its dismiss listener
            // then finds the scan already stopped.
            stopBleScan();

            if (bleScanDialog != null
                    && bleScanDialog.isShowing()) {
                bleScanDialog.dismiss();
            }

            connectToSelectedBleDevice(
                    selectedDevice
            );
        });

        // Shown before the scan starts, so early results can update bleScanStatus and the adapter
        // right away.
        bleScanDialog.show();

        startBleScan();
    }

    /**
     * Returns the address at the given position in the map's insertion order, which matches the
     * label order. Example: position 2 returns the third address first seen. Out of range gives
     * null.
     */
    private String getAddressForLabelPosition(
            int position
    ) {
        if (position < 0
                || position >= scannedBleDevices.size()) {
            return null;
        }

        ArrayList<String> addresses =
                new ArrayList<>(
                        scannedBleDevices.keySet()
                );

        return addresses.get(position);
    }

    /**
     * Sets the active flag, replaces any earlier timeout with a new 10-second one, and starts a
     * low-latency scan with no filters, so every advertiser is reported.
     */
    private void startBleScan() {
        if (bleScanner == null) {
            return;
        }

        try {
            bleScanActive = true;

            // Removing the old callback first means each rescan gets its full 10 seconds and is
            // not cut short by an earlier timer.
            bleScanHandler.removeCallbacks(
                    stopBleScanRunnable
            );

            bleScanHandler.postDelayed(
                    stopBleScanRunnable,
                    BLE_SCAN_DURATION_MS
            );

            ScanSettings settings =
                    new ScanSettings.Builder()
                            .setScanMode(
                                    ScanSettings.SCAN_MODE_LOW_LATENCY
                            )
                            .build();

            bleScanner.startScan(
                    null,
                    settings,
                    bleScanCallback
            );

        } catch (SecurityException e) {
            // If startScan fails, the flag is reset so that stopBleScan does not call stopScan for
            // a scan that never ran.
            bleScanActive = false;

            if (bleScanStatus != null) {
                bleScanStatus.setText(
                        "Không có quyền quét Bluetooth"
                );
            }

        } catch (Exception e) {
            bleScanActive = false;

            if (bleScanStatus != null) {
                bleScanStatus.setText(
                        "Không thể bắt đầu quét BLE"
                );
            }
        }
    }

    /**
     * Called by the timer. Stops the scan and tells the user either that nothing was found or to
     * pick from the list.
     */
    private void finishBleScan() {
        stopBleScan();

        if (bleScanStatus != null
                && scannedBleDevices.isEmpty()) {
            bleScanStatus.setText(
                    "Không tìm thấy thiết bị. Hãy thử quét lại."
            );

            return;
        }

        if (bleScanStatus != null) {
            bleScanStatus.setText(
                    "Đã dừng quét. Chọn thiết bị muốn kết nối."
            );
        }
    }

    /**
     * Can be called repeatedly: it cancels the timer, calls stopScan only while bleScanActive is
     * set, and always leaves the flag false.
     */
    private void stopBleScan() {
        // Cancelling the timer keeps finishBleScan from overwriting the status text after a manual
        // stop or a device choice.
        bleScanHandler.removeCallbacks(
                stopBleScanRunnable
        );

        if (bleScanActive
                && bleScanner != null) {
            try {
                // Both catches cover stopScan throwing when permission is gone or when Bluetooth
                // was turned off during the scan.
                bleScanner.stopScan(
                        bleScanCallback
                );

            } catch (SecurityException ignored) {

            } catch (IllegalStateException ignored) {
            }
        }

        bleScanActive = false;
    }

    /**
     * Shows the connecting state and hands the chosen address to the service as START_BLE. The
     * final state arrives later through ACTION_CONNECTION_STATUS.
     */
    private void connectToSelectedBleDevice(
            BluetoothDevice device
    ) {
        String deviceAddress;
        String deviceName;

        // If the device can no longer be read, nothing is sent and the state stays as it was.
        try {
            deviceAddress =
                    device.getAddress();

            deviceName =
                    device.getName();

        } catch (SecurityException e) {
            txtStatus.setText(
                    "Không thể đọc thông tin thiết bị BLE"
            );

            return;
        }

        updateConnectionUI(
                CONNECTION_CONNECTING
        );

        // Shows the device name, or the address when the name is null or blank.
        txtStatus.setText(
                "Đang kết nối "
                        + (
                        deviceName == null
                                || deviceName.trim().isEmpty()
                                ? deviceAddress
                                : deviceName
                )
                        + "..."
        );

        Intent serviceIntent =
                new Intent(
                        this,
                        BleForegroundService.class
                );

        serviceIntent.setAction(
                "START_BLE"
        );

        serviceIntent.putExtra(
                "extra_device_address",
                deviceAddress
        );

        // Starts the service as a foreground service, so a connection can be opened even when the
        // service was not running.
        ContextCompat.startForegroundService(
                this,
                serviceIntent
        );
    }

    /**
     * Sends DISCONNECT_BLE and shows disconnected at once, without waiting for a broadcast from
     * the service.
     */
    private void disconnectBle() {
        Intent disconnectIntent =
                new Intent(
                        this,
                        BleForegroundService.class
                );

        disconnectIntent.setAction(
                "DISCONNECT_BLE"
        );

        startService(disconnectIntent);

        updateConnectionUI(
                CONNECTION_DISCONNECTED
        );

        txtStatus.setText(
                "Đã ngắt kết nối Calling System"
        );
    }

    /**
     * Stops the service, ignoring any failure, then closes the activity and removes its task from
     * recents.
     */
    private void exitApp() {
        try {
            Intent serviceIntent =
                    new Intent(
                            this,
                            BleForegroundService.class
                    );

            stopService(serviceIntent);

        } catch (Exception ignored) {
        }

        finishAndRemoveTask();
    }

    /**
     * False when there is no adapter, when BLUETOOTH_CONNECT is missing on Android 12 and later,
     * or when isEnabled throws. Callers then take the "Bluetooth off" path.
     */
    private boolean isBluetoothEnabled() {
        if (bluetoothAdapter == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH_CONNECT
        ) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        try {
            return bluetoothAdapter.isEnabled();

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Registers one receiver for every action this screen handles. On API 33 and later it is
     * registered as not exported, so only this app's broadcasts reach it.
     */
    private void registerAppReceivers() {
        if (receiverRegistered) {
            return;
        }

        IntentFilter filter =
                new IntentFilter();

        filter.addAction(
                ACTION_CONNECTION_STATUS
        );

        filter.addAction(
                ACTION_NOTIFY_UPDATE
        );

        filter.addAction(
                MainActivity.ACTION_ADD_BUTTON_RESULT
        );

        filter.addAction(
                MainActivity.ACTION_FACTORY_RESET_RESULT
        );

        filter.addAction(
                MainActivity.ACTION_DELETE_BUTTON_RESULT
        );

        filter.addAction(
                "com.example.esp32alarm.BUTTON_LIST_UPDATE"
        );

        filter.addAction(
                "com.example.esp32alarm.RENAME_BUTTON_RESULT"
        );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(
                    appReceiver,
                    filter,
                    Context.RECEIVER_NOT_EXPORTED
            );

        } else {
            registerReceiver(
                    appReceiver,
                    filter
            );
        }

        // Set only after registration succeeded, so unregisterAppReceivers never unregisters a
        // receiver that was never registered.
        receiverRegistered =
                true;
    }

    /**
     * Exceptions from unregisterReceiver are ignored. The flag is cleared either way.
     */
    private void unregisterAppReceivers() {
        if (!receiverRegistered) {
            return;
        }

        try {
            unregisterReceiver(
                    appReceiver
            );
        } catch (Exception ignored) {
        }

        receiverRegistered =
                false;
    }

    /**
     * Closes the add progress dialog first, then shows the service's message or a fallback text.
     * On success the configuration menu is rebuilt.
     */
    private void handleAddButtonResult(
            Intent intent
    ) {
        dismissAddButtonWaitingDialog();

        boolean success =
                intent.getBooleanExtra(
                        EXTRA_ADD_SUCCESS,
                        false
                );

        String message =
                intent.getStringExtra(
                        EXTRA_ADD_MESSAGE
                );

        if (message == null
                || message.trim().isEmpty()) {
            message = success
                    ? "Thêm nút gọi thành công"
                    : "Thêm nút gọi thất bại";
        }

        Toast.makeText(
                this,
                message,
                Toast.LENGTH_LONG
        ).show();

        // Nothing more happens on failure; the user is left on the current page.
        if (success) {
            showConfigMenu();
        }
    }

    /**
     * Shows the delete outcome. On success any open list is replaced by a new list dialog, which
     * reads the service's button snapshot again.
     */
    private void handleDeleteButtonResult(
            Intent intent
    ) {
        boolean success =
                intent.getBooleanExtra(
                        EXTRA_DELETE_SUCCESS,
                        false
                );

        int deleteId =
                intent.getIntExtra(
                        EXTRA_DELETE_ID,
                        -1
                );

        String deleteName =
                intent.getStringExtra(
                        EXTRA_DELETE_NAME
                );

        String message =
                intent.getStringExtra(
                        EXTRA_DELETE_MESSAGE
                );

        // Fallback text built from the name. Example: success with name "Bàn 01" gives "Đã xóa nút
        // Bàn 01". A null name adds nothing to the text.
        if (message == null
                || message.trim().isEmpty()) {
            message = success
                    ? "Đã xóa nút "
                    + (
                    deleteName == null
                            ? ""
                            : deleteName
            )
                    : "Xóa nút "
                    + (
                    deleteName == null
                            ? ""
                            : deleteName
            )
                    + " thất bại";
        }

        Toast.makeText(
                this,
                message,
                Toast.LENGTH_LONG
        ).show();

        if (success) {
            if (buttonListDialog != null) {
                try {
                    if (buttonListDialog.isShowing()) {
                        buttonListDialog.dismiss();
                    }
                } catch (Exception ignored) {
                }

                // Cleared here before showButtonListDialog stores its new dialog in the same
                // field.
                buttonListDialog = null;
            }

            showButtonListDialog();
        }
    }

    /**
     * Connection first, then alarm. refreshAlarmUI decides which page is visible.
     */
    private void refreshAllUI() {
        refreshConnectionUI();
        refreshAlarmUI();
    }

    /**
     * Priority is connected, then connecting, then disconnected. In the disconnected case the text
     * also tells whether the service is running.
     */
    private void refreshConnectionUI() {
        if (BleForegroundService.isBleConnected()) {
            updateConnectionUI(
                    CONNECTION_CONNECTED
            );

            txtStatus.setText(
                    "Chuông Gọi đã kết nối"
            );

            return;
        }

        if (BleForegroundService.isBleConnecting()) {
            updateConnectionUI(
                    CONNECTION_CONNECTING
            );

            txtStatus.setText(
                    "Đang kết nối Calling System..."
            );

            return;
        }

        updateConnectionUI(
                CONNECTION_DISCONNECTED
        );

        if (BleForegroundService.isServiceRunning()) {
            txtStatus.setText(
                    "Calling System chưa kết nối"
            );
        } else {
            txtStatus.setText(
                    "Sẵn sàng"
            );
        }
    }

    /**
     * Stores the state for the status label's click handler, then sets the label's emoji text and
     * colour. A value outside the three constants is stored but changes nothing on screen.
     */
    private void updateConnectionUI(
            int state
    ) {
        connectionState = state;

        if (state == CONNECTION_DISCONNECTED) {
            txtConnectionStatus.setText(
                    "🔴 Chưa kết nối"
            );

            txtConnectionStatus.setTextColor(
                    0xFFC62828
            );

            return;
        }

        if (state == CONNECTION_CONNECTING) {
            txtConnectionStatus.setText(
                    "🟠 Đang kết nối"
            );

            txtConnectionStatus.setTextColor(
                    0xFFEF6C00
            );

            return;
        }

        if (state == CONNECTION_CONNECTED) {
            txtConnectionStatus.setText(
                    "🟢 Đã kết nối"
            );

            txtConnectionStatus.setTextColor(
                    0xFF2E7D32
            );
        }
    }

    /**
     * With no active call, the home content is shown and the animators are stopped. With an active
     * call, the alarm grid replaces home and any configuration page, and the grid is rebuilt.
     */
    private void refreshAlarmUI() {
        if (!BleForegroundService.hasActiveNotify()) {
            alarmContent.setVisibility(LinearLayout.GONE);
            homeContent.setVisibility(LinearLayout.VISIBLE);

            stopAllButtonAnimations();
            return;
        }

        homeContent.setVisibility(LinearLayout.GONE);
        alarmContent.setVisibility(LinearLayout.VISIBLE);

        if (configContent != null) {
            contentContainer.removeView(configContent);
            configContent = null;
        }

        updateAlarmButtons();
    }

    /**
     * Rebuilds the grid from scratch, placing active items two per row. Example: three active
     * items give row one [A, B] and row two [C, spacer].
     */
    private void updateAlarmButtons() {
        // Old cards are removed next, so their infinite animators must be cancelled first or they
        // keep running.
        stopAllButtonAnimations();

        layoutAlarmMessages.removeAllViews();

        LinearLayout currentRow = null;

        int itemCountInRow = 0;

        // Inactive items are skipped before the row counter changes, so they leave no gap in the
        // grid.
        for (NotifyItem item :
                BleForegroundService.getNotifyItems()) {
            if (!item.isActive()) {
                continue;
            }

            // A counter of 0 means this item starts a new row, which is created and added before
            // the card.
            if (itemCountInRow == 0) {
                currentRow =
                        new LinearLayout(this);

                currentRow.setOrientation(
                        LinearLayout.HORIZONTAL
                );

                currentRow.setGravity(
                        Gravity.CENTER
                );

                currentRow.setLayoutParams(
                        new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                );

                layoutAlarmMessages.addView(
                        currentRow
                );
            }

            // The left-in-row flag tells createAlarmButton which side gets the 3dp inner margin.
            View alarmButton =
                    createAlarmButton(
                            item.getId(),
                            item.getMessage(),
                            itemCountInRow == 0
                    );

            currentRow.addView(
                    alarmButton
            );

            itemCountInRow++;

            // After the second card, the counter and the row are reset, so the next item opens a
            // new row.
            if (itemCountInRow == 2) {
                itemCountInRow = 0;
                currentRow = null;
            }
        }

        // Chỉ thêm ô trống khi lẻ 1 nút.
        // Khi chẵn 2, 4, 6... KHÔNG thêm spacer.
        if (itemCountInRow == 1
                && currentRow != null) {
            // The spacer copies a card's weight, height and right-side margins, so a lone last
            // card keeps half the width instead of filling the row.
            View spacer =
                    new View(this);

            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(
                            0,
                            dpToPx(105),
                            1f
                    );

            int margin =
                    dpToPx(6);

            params.setMargins(
                    margin / 2,
                    margin,
                    0,
                    margin
            );

            spacer.setLayoutParams(
                    params
            );

            currentRow.addView(
                    spacer
            );
        }
    }

    /**
     * Builds one tappable card with the item's message and the service's time text. It starts the
     * card blinking, adds a press effect, and clears that notify when tapped.
     */
    private View createAlarmButton(
            int id,
            String message,
            boolean leftInRow
    ) {
        LinearLayout card =
                new LinearLayout(this);

        card.setOrientation(
                LinearLayout.VERTICAL
        );

        card.setGravity(
                Gravity.CENTER
        );

        card.setPadding(
                dpToPx(8),
                dpToPx(8),
                dpToPx(8),
                dpToPx(8)
        );

        GradientDrawable background =
                new GradientDrawable();

        background.setColor(
                BUTTON_COLOR_NORMAL
        );

        background.setCornerRadius(
                dpToPx(24)
        );

        background.setStroke(
                dpToPx(2),
                BUTTON_BORDER_COLOR
        );

        card.setBackground(
                background
        );

        card.setElevation(
                dpToPx(8)
        );

        // A blank or null message falls back to the numeric id, so the card is never empty.
        String safeMessage =
                message == null
                        || message.trim().isEmpty()
                        ? String.valueOf(id)
                        : message;

        TextView txtName =
                new TextView(this);

        txtName.setText(
                safeMessage
        );

        txtName.setTextColor(
                Color.WHITE
        );

        txtName.setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                22
        );

        txtName.setTypeface(
                Typeface.DEFAULT,
                Typeface.BOLD
        );

        txtName.setGravity(
                Gravity.CENTER
        );

        txtName.setSingleLine(
                true
        );

        txtName.setEllipsize(
                TextUtils.TruncateAt.END
        );

        // The time text comes from the service for this id, not from the item.
        String timeText =
                BleForegroundService.getNotifyTimeText(
                        id
                );

        TextView txtTime =
                new TextView(this);

        txtTime.setText(
                timeText
        );

        txtTime.setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                16
        );

        txtTime.setTextColor(
                Color.parseColor(
                        "#EAF4FF"
                )
        );

        txtTime.setGravity(
                Gravity.CENTER
        );

        txtTime.setSingleLine(
                true
        );

        card.addView(
                txtName,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                )
        );

        LinearLayout.LayoutParams timeParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

        timeParams.setMargins(
                0,
                dpToPx(3),
                0,
                0
        );

        card.addView(
                txtTime,
                timeParams
        );

        // Width 0 with weight 1 splits a row into two equal halves. The two inner 3dp margins add
        // up to a 6dp gap.
        LinearLayout.LayoutParams cardParams =
                new LinearLayout.LayoutParams(
                        0,
                        dpToPx(105),
                        1f
                );

        int margin =
                dpToPx(6);

        // Ô bên trái của hàng:
        // - cách lề trên 6, lề dưới 6
        // - lề trái 0
        // - lề phải 3
        //
        // Ô bên phải của hàng:
        // - cách lề trên 6, lề dưới 6
        // - lề trái 3
        // - lề phải 0

        if (leftInRow) {
            // ô 1, 3, 5...
            cardParams.setMargins(
                    0,
                    margin,
                    margin / 2,
                    margin
            );

        } else {
            // ô 2, 4, 6...
            cardParams.setMargins(
                    margin / 2,
                    margin,
                    0,
                    margin
            );
        }

        card.setLayoutParams(
                cardParams
        );

        startBlinkAnimation(
                card
        );

        setupButtonTouchEffect(
                card
        );

        // Each card captures its own id, so a tap clears exactly that call.
        card.setOnClickListener(view ->
                clearNotify(
                        id
                )
        );

        return card;
    }

    /**
     * Replaces the card's background with one whose colour the animator drives, cycling normal,
     * light and normal every 1,400 ms without end.
     */
    private void startBlinkAnimation(
            View button
    ) {
        GradientDrawable background =
                new GradientDrawable();

        background.setColor(
                BUTTON_COLOR_NORMAL
        );

        background.setCornerRadius(
                dpToPx(24)
        );

        background.setStroke(
                dpToPx(3),
                BUTTON_BORDER_COLOR
        );

        button.setBackground(
                background
        );

        ValueAnimator animator =
                ValueAnimator.ofObject(
                        new ArgbEvaluator(),
                        BUTTON_COLOR_NORMAL,
                        BUTTON_COLOR_BLINK,
                        BUTTON_COLOR_NORMAL
                );

        animator.setDuration(
                1400
        );

        animator.setRepeatCount(
                ValueAnimator.INFINITE
        );

        animator.setRepeatMode(
                ValueAnimator.RESTART
        );

        // Updates are skipped once the card is detached from its row. stopAllButtonAnimations
        // cancels the animator itself.
        animator.addUpdateListener(valueAnimator -> {
            if (button.getParent() == null) {
                return;
            }

            int color =
                    (int) valueAnimator.getAnimatedValue();

            background.setColor(
                    color
            );
        });

        // The animator is kept as the tag so stopAllButtonAnimations can cancel it.
        button.setTag(
                animator
        );

        animator.start();
    }

    /**
     * Press feedback only: a short vibration and a scale to 94 percent on press, back to full size
     * on release or cancel.
     */
    private void setupButtonTouchEffect(
            View button
    ) {
        button.setOnTouchListener((view, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    vibrateButton();

                    view.animate()
                            .scaleX(
                                    0.94f
                            )
                            .scaleY(
                                    0.94f
                            )
                            .setDuration(
                                    80
                            )
                            .start();

                    // Returning false lets the view's own click handling continue, so the card's
                    // click listener still fires.
                    return false;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    view.animate()
                            .scaleX(
                                    1f
                            )
                            .scaleY(
                                    1f
                            )
                            .setDuration(
                                    100
                            )
                            .start();

                    return false;
            }

            return false;
        });
    }

    /**
     * 60 ms pulse. On Android 8 and later it is built as a VibrationEffect with the default
     * amplitude.
     */
    private void vibrateButton() {
        Vibrator vibrator =
                (Vibrator)
                        getSystemService(VIBRATOR_SERVICE);

        if (vibrator == null
                || !vibrator.hasVibrator()) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(
                    VibrationEffect.createOneShot(
                            60,
                            VibrationEffect.DEFAULT_AMPLITUDE
                    )
            );

        } else {
            vibrator.vibrate(
                    60
            );
        }
    }

    /**
     * Sends CLEAR_NOTIFY with the item id in the notify_index extra, then rebuilds the grid from
     * the service's current state.
     */
    private void clearNotify(
            int id
    ) {
        Intent clearIntent =
                new Intent(
                        this,
                        BleForegroundService.class
                );

        clearIntent.setAction(
                "CLEAR_NOTIFY"
        );

        clearIntent.putExtra(
                "notify_index",
                id
        );

        startService(clearIntent);

        refreshAlarmUI();
    }

    /**
     * Walks rows, then cards, and cancels every animator stored as a view tag. Spacers have no tag
     * and are skipped.
     */
    private void stopAllButtonAnimations() {
        if (layoutAlarmMessages == null) {
            return;
        }

        for (int i = 0; i < layoutAlarmMessages.getChildCount(); i++) {
            View rowView =
                    layoutAlarmMessages.getChildAt(i);

            if (!(rowView instanceof LinearLayout)) {
                continue;
            }

            LinearLayout rowLayout =
                    (LinearLayout) rowView;

            for (int j = 0; j < rowLayout.getChildCount(); j++) {
                View buttonView =
                        rowLayout.getChildAt(j);

                Object tag =
                        buttonView.getTag();

                if (tag instanceof ValueAnimator) {
                    ((ValueAnimator) tag).cancel();
                }
            }
        }
    }

    /**
     * Drops any existing configuration page and adds a freshly built menu, so at most one page
     * sits in contentContainer.
     */
    private void showConfigMenu() {
        stopSoundPreview();

        homeContent.setVisibility(
                LinearLayout.GONE
        );

        alarmContent.setVisibility(
                LinearLayout.GONE
        );

        if (configContent != null) {
            contentContainer.removeView(
                    configContent
            );

            configContent = null;
        }

        configContent =
                createConfigMenu();

        contentContainer.addView(
                configContent
        );
    }

    /**
     * Six entries: button list, add button, call history, ring sound, factory reset and back to
     * home. Each entry opens its page or dialog when tapped.
     */
    private LinearLayout createConfigMenu() {
        LinearLayout menu =
                new LinearLayout(this);

        menu.setOrientation(
                LinearLayout.VERTICAL
        );

        menu.setBackgroundColor(
                Color.rgb(
                        247,
                        248,
                        250
                )
        );

        menu.setPadding(
                dpToPx(20),
                dpToPx(18),
                dpToPx(20),
                dpToPx(18)
        );

        TextView title =
                new TextView(this);

        title.setText(
                "Cấu hình"
        );

        title.setTextColor(
                Color.rgb(
                        23,
                        32,
                        42
                )
        );

        title.setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                22
        );

        title.setTypeface(
                Typeface.DEFAULT,
                Typeface.BOLD
        );

        LinearLayout.LayoutParams titleParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

        titleParams.setMargins(
                0,
                0,
                0,
                dpToPx(20)
        );

        menu.addView(
                title,
                titleParams
        );

        menu.addView(
                createConfigItem(
                        R.drawable.ic_buttons,
                        "Danh sách nút gọi",
                        view -> showButtonListDialog()
                )
        );

        menu.addView(
                createConfigItem(
                        R.drawable.ic_add,
                        "Thêm nút gọi",
                        view -> showAddButtonDialog()
                )
        );

        menu.addView(
                createConfigItem(
                        R.drawable.ic_history,
                        "Lịch sử khách gọi",
                        view -> showCallHistory()
                )
        );

        menu.addView(
                createConfigItem(
                        R.drawable.ic_sound,
                        "Âm chuông báo",
                        view -> showSoundPage()
                )
        );

        menu.addView(
                createConfigItem(
                        R.drawable.ic_reset,
                        "Khôi phục cài đặt gốc",
                        view -> showFactoryResetConfirmDialog()
                )
        );

        menu.addView(
                createConfigItem(
                        R.drawable.ic_arrow_back,
                        "Quay về",
                        view -> showHomePage()
                )
        );

        return menu;
    }

    /**
     * Opens call history as its own activity; nothing here waits for a result.
     */
    private void showCallHistory() {
        Intent historyIntent =
                new Intent(
                        this,
                        CallHistoryActivity.class
                );

        startActivity(
                historyIntent
        );
    }

    /**
     * One clickable menu row with an icon and a label, followed by an inset 1dp divider, wrapped
     * in a white container.
     */
    private LinearLayout createConfigItem(
            int iconResId,
            String text,
            View.OnClickListener clickListener
    ) {
        LinearLayout container =
                new LinearLayout(this);

        container.setOrientation(
                LinearLayout.VERTICAL
        );

        container.setBackgroundColor(
                Color.WHITE
        );

        LinearLayout item =
                new LinearLayout(this);

        item.setOrientation(
                LinearLayout.HORIZONTAL
        );

        item.setGravity(
                Gravity.CENTER_VERTICAL
        );

        item.setClickable(
                true
        );

        item.setFocusable(
                true
        );

        item.setPadding(
                dpToPx(4),
                dpToPx(14),
                dpToPx(4),
                dpToPx(14)
        );

        item.setOnClickListener(
                clickListener
        );

        ImageView icon =
                new ImageView(this);

        icon.setImageResource(
                iconResId
        );

        icon.setColorFilter(
                Color.rgb(
                        51,
                        78,
                        104
                )
        );

        LinearLayout.LayoutParams iconParams =
                new LinearLayout.LayoutParams(
                        dpToPx(28),
                        dpToPx(28)
                );

        iconParams.setMargins(
                0,
                0,
                dpToPx(8),
                0
        );

        item.addView(
                icon,
                iconParams
        );

        TextView textView =
                new TextView(this);

        textView.setText(
                text
        );

        textView.setTextColor(
                Color.rgb(
                        51,
                        78,
                        104
                )
        );

        textView.setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                16
        );

        textView.setGravity(
                Gravity.CENTER_VERTICAL
        );

        LinearLayout.LayoutParams textParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

        item.addView(
                textView,
                textParams
        );

        container.addView(
                item,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                )
        );

        View divider =
                new View(this);

        divider.setBackgroundColor(
                Color.rgb(
                        225,
                        229,
                        233
                )
        );

        LinearLayout.LayoutParams dividerParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        dpToPx(1)
                );

        dividerParams.setMargins(
                dpToPx(20),
                0,
                dpToPx(20),
                0
        );

        container.addView(
                divider,
                dividerParams
        );

        return container;
    }

    /**
     * Add flow: the name is checked for being non-empty and at most 64 UTF-8 bytes, then a
     * connection and a free ID are required. After that the dialog closes, the waiting dialog
     * opens and the request is sent.
     */
    private void showAddButtonDialog() {
        MaterialAlertDialogBuilder builder =
                new MaterialAlertDialogBuilder(this);

        LinearLayout content =
                new LinearLayout(this);

        content.setOrientation(
                LinearLayout.VERTICAL
        );

        content.setPadding(
                dpToPx(24),
                dpToPx(22),
                dpToPx(24),
                dpToPx(20)
        );

        GradientDrawable background =
                new GradientDrawable();

        background.setColor(
                Color.WHITE
        );

        background.setCornerRadius(
                dpToPx(24)
        );

        content.setBackground(
                background
        );

        TextView titleView =
                new TextView(this);

        titleView.setText(
                "Thêm nút gọi"
        );

        titleView.setTextColor(
                Color.parseColor(
                        "#17202A"
                )
        );

        titleView.setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                20
        );

        titleView.setTypeface(
                Typeface.create(
                        "sans-serif-medium",
                        Typeface.BOLD
                )
        );

        titleView.setGravity(
                Gravity.CENTER_VERTICAL
        );

        content.addView(
                titleView,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                )
        );

        Space titleSpace =
                new Space(this);

        content.addView(
                titleSpace,
                new LinearLayout.LayoutParams(
                        1,
                        dpToPx(18)
                )
        );

        TextInputLayout inputLayout =
                new TextInputLayout(this);

        inputLayout.setBoxBackgroundMode(
                TextInputLayout.BOX_BACKGROUND_OUTLINE
        );

        inputLayout.setBoxCornerRadii(
                dpToPx(12),
                dpToPx(12),
                dpToPx(12),
                dpToPx(12)
        );

        // With a null hint on the layout, the hint is shown by the edit text itself instead of
        // floating above the box.
        inputLayout.setHint(
                null
        );

        inputLayout.setBoxStrokeColor(
                Color.parseColor(
                        "#D6D9DE"
                )
        );

        // The first state set that matches wins. Focused gives a blue outline, and the empty set
        // matches every other state and gives grey.
        int[][] strokeStates =
                new int[][]{
                        new int[]{
                                android.R.attr.state_focused
                        },
                        new int[]{}
                };

        int[] strokeColors =
                new int[]{
                        Color.parseColor(
                                "#1976D2"
                        ),

                        Color.parseColor(
                                "#D6D9DE"
                        )
                };

        ColorStateList strokeColorStateList =
                new ColorStateList(
                        strokeStates,
                        strokeColors
                );

        inputLayout.setBoxStrokeColorStateList(
                strokeColorStateList
        );

        // Created with the layout's context so the field takes the Material theme of its
        // TextInputLayout.
        TextInputEditText editText =
                new TextInputEditText(
                        inputLayout.getContext()
                );

        editText.setHint(
                "Ví dụ: Bàn 01"
        );

        editText.setTextColor(
                Color.parseColor(
                        "#17202A"
                )
        );

        editText.setHintTextColor(
                Color.parseColor(
                        "#9AA0A6"
                )
        );

        editText.setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                16
        );

        editText.setSingleLine(
                true
        );

        editText.setInputType(
                InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        );

        editText.setPadding(
                dpToPx(16),
                0,
                dpToPx(16),
                0
        );

        inputLayout.addView(
                editText,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        dpToPx(52)
                )
        );

        content.addView(
                inputLayout,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                )
        );

        Space inputSpace =
                new Space(this);

        content.addView(
                inputSpace,
                new LinearLayout.LayoutParams(
                        1,
                        dpToPx(22)
                )
        );

        LinearLayout buttonLayout =
                new LinearLayout(this);

        buttonLayout.setOrientation(
                LinearLayout.HORIZONTAL
        );

        buttonLayout.setGravity(
                Gravity.CENTER_VERTICAL
        );

        TextView cancelButton =
                new TextView(this);

        cancelButton.setText(
                "Hủy"
        );

        cancelButton.setTextColor(
                Color.parseColor(
                        "#44474E"
                )
        );

        cancelButton.setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                15
        );

        cancelButton.setTypeface(
                Typeface.create(
                        "sans-serif-medium",
                        Typeface.NORMAL
                )
        );

        cancelButton.setGravity(
                Gravity.CENTER
        );

        cancelButton.setClickable(
                true
        );

        cancelButton.setFocusable(
                true
        );

        GradientDrawable cancelBackground =
                new GradientDrawable();

        cancelBackground.setColor(
                Color.parseColor(
                        "#F1F3F9"
                )
        );

        cancelBackground.setCornerRadius(
                dpToPx(14)
        );

        cancelButton.setBackground(
                getRippleDrawable(
                        cancelBackground,
                        Color.parseColor(
                                "#E0E2EC"
                        )
                )
        );

        LinearLayout.LayoutParams cancelParams =
                new LinearLayout.LayoutParams(
                        0,
                        dpToPx(48),
                        1f
                );

        cancelParams.setMargins(
                0,
                0,
                dpToPx(6),
                0
        );

        buttonLayout.addView(
                cancelButton,
                cancelParams
        );

        TextView addButton =
                new TextView(this);

        addButton.setText(
                "Thêm nút"
        );

        addButton.setTextColor(
                Color.WHITE
        );

        addButton.setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                15
        );

        addButton.setTypeface(
                Typeface.create(
                        "sans-serif-medium",
                        Typeface.BOLD
                )
        );

        addButton.setGravity(
                Gravity.CENTER
        );

        addButton.setClickable(
                true
        );

        addButton.setFocusable(
                true
        );

        GradientDrawable addBackground =
                new GradientDrawable();

        addBackground.setColor(
                Color.parseColor(
                        "#1976D2"
                )
        );

        addBackground.setCornerRadius(
                dpToPx(14)
        );

        addButton.setBackground(
                getRippleDrawable(
                        addBackground,
                        Color.parseColor(
                                "#1565C0"
                        )
                )
        );

        LinearLayout.LayoutParams addParams =
                new LinearLayout.LayoutParams(
                        0,
                        dpToPx(48),
                        1f
                );

        addParams.setMargins(
                dpToPx(6),
                0,
                0,
                0
        );

        buttonLayout.addView(
                addButton,
                addParams
        );

        content.addView(
                buttonLayout
        );

        AlertDialog dialog =
                builder
                        .setView(
                                content
                        )
                        .create();

        dialog.setCanceledOnTouchOutside(
                true
        );

        // Window settings need a shown dialog. Width is 88 percent of the screen, and a
        // transparent window lets the rounded white background show.
        dialog.setOnShowListener(shownDialog -> {
            Window window =
                    dialog.getWindow();

            if (window != null) {
                window.setBackgroundDrawableResource(
                        android.R.color.transparent
                );

                WindowManager.LayoutParams params =
                        window.getAttributes();

                params.width =
                        (int) (
                                getResources()
                                        .getDisplayMetrics()
                                        .widthPixels
                                        * 0.88f
                        );

                window.setAttributes(
                        params
                );

                editText.requestFocus();

                // Opens the keyboard as soon as the dialog appears.
                window.setSoftInputMode(
                        WindowManager.LayoutParams
                                .SOFT_INPUT_STATE_ALWAYS_VISIBLE
                );
            }

            cancelButton.setOnClickListener(view ->
                    dialog.dismiss()
            );

            addButton.setOnClickListener(view -> {
                // A null editable is treated as empty, and surrounding spaces are trimmed before
                // any check.
                String inputText =
                        editText.getText() == null
                                ? ""
                                : editText.getText()
                                .toString()
                                .trim();

                if (inputText.isEmpty()) {
                    inputLayout.setError(
                            "Vui lòng nhập tên nút gọi"
                    );

                    editText.requestFocus();

                    return;
                }

                // The limit counts bytes, not characters. Example: "Bàn 01" has 6 characters but 7
                // bytes, because "à" takes two; many Vietnamese letters take three.
                int utf8Length =
                        inputText
                                .getBytes(
                                        StandardCharsets.UTF_8
                                )
                                .length;

                if (utf8Length > 64) {
                    inputLayout.setError(
                            "Tên nút gọi tối đa 64 byte UTF-8 "
                                    + "(hiện tại: "
                                    + utf8Length
                                    + " byte)"
                    );

                    editText.requestFocus();

                    return;
                }

                inputLayout.setError(
                        null
                );

                // Checked before an ID is chosen, so nothing is sent without a connection.
                if (!BleForegroundService.isBleConnected()) {
                    Toast.makeText(
                            this,
                            "Chưa kết nối Calling System",
                            Toast.LENGTH_SHORT
                    ).show();

                    return;
                }

                int freeId =
                        findFreeButtonId();

                // -1 has two meanings, told apart by isButtonListLoaded. Either all 100 IDs are in
                // use, or the list has not arrived yet and findFreeButtonId has just requested it.
                if (freeId == -1) {
                    String errorMessage =
                            BleForegroundService.isButtonListLoaded()
                                    ? "Đã hết ID nút gọi khả dụng "
                                    + "(1-100)"
                                    : "Đang tải danh sách nút từ ESP32, "
                                    + "vui lòng thử lại sau ít giây";

                    Toast.makeText(
                            this,
                            errorMessage,
                            Toast.LENGTH_LONG
                    ).show();

                    return;
                }

                // The waiting dialog is shown before sending, so a failed startService in
                // sendAddButtonRequest can close it again.
                dialog.dismiss();

                showAddButtonWaitingDialog(
                        freeId,
                        inputText
                );

                sendAddButtonRequest(
                        freeId,
                        inputText
                );
            });
        });

        dialog.show();
    }

    /**
     * Not cancelable, so only the add result broadcast, a send failure or onDestroy can close it.
     * It shows the ID that was assigned and the name.
     */
    private void showAddButtonWaitingDialog(
            int freeId,
            String buttonName
    ) {
        LinearLayout content =
                new LinearLayout(this);

        content.setOrientation(
                LinearLayout.VERTICAL
        );

        content.setGravity(
                Gravity.CENTER_HORIZONTAL
        );

        content.setPadding(
                dpToPx(24),
                dpToPx(28),
                dpToPx(24),
                dpToPx(28)
        );

        GradientDrawable background =
                new GradientDrawable();

        background.setColor(
                Color.WHITE
        );

        background.setCornerRadius(
                dpToPx(28)
        );

        content.setBackground(
                background
        );

        CircularProgressIndicator progressBar =
                new CircularProgressIndicator(this);

        progressBar.setIndeterminate(
                true
        );

        progressBar.setIndicatorColor(
                Color.parseColor(
                        "#1976D2"
                )
        );

        progressBar.setTrackCornerRadius(
                dpToPx(4)
        );

        LinearLayout.LayoutParams progressParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

        progressParams.setMargins(
                0,
                0,
                0,
                dpToPx(20)
        );

        content.addView(
                progressBar,
                progressParams
        );

        TextView titleView =
                new TextView(this);

        titleView.setText(
                "Đang thêm nút gọi"
        );

        titleView.setTextColor(
                Color.parseColor(
                        "#1A1C1E"
                )
        );

        titleView.setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                18
        );

        titleView.setTypeface(
                Typeface.create(
                        "sans-serif-medium",
                        Typeface.BOLD
                )
        );

        titleView.setGravity(
                Gravity.CENTER
        );

        content.addView(
                titleView
        );

        TextView messageView =
                new TextView(this);

        messageView.setText(
                "Đang gửi yêu cầu thiết lập đến "
                        + "Calling System...\n\n"
                        + "• ID cấp phát: " + freeId + "\n"
                        + "• Tên nút: " + buttonName
        );

        messageView.setTextColor(
                Color.parseColor(
                        "#44474E"
                )
        );

        messageView.setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                14
        );

        messageView.setLineSpacing(
                dpToPx(2),
                1.1f
        );

        LinearLayout.LayoutParams messageParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

        messageParams.setMargins(
                0,
                dpToPx(12),
                0,
                0
        );

        content.addView(
                messageView,
                messageParams
        );

        addButtonWaitingDialog =
                new MaterialAlertDialogBuilder(this)
                        .setView(
                                content
                        )
                        .setCancelable(
                                false
                        )
                        .create();

        // Width changes go through getWindow after show; the dialog takes 85 percent of the screen
        // width.
        addButtonWaitingDialog.show();

        Window window =
                addButtonWaitingDialog.getWindow();

        if (window != null) {
            window.setBackgroundDrawableResource(
                    android.R.color.transparent
            );

            WindowManager.LayoutParams params =
                    window.getAttributes();

            params.width =
                    (int) (
                            getResources()
                                    .getDisplayMetrics()
                                    .widthPixels
                                    * 0.85f
                    );

            window.setAttributes(
                    params
            );
        }
    }

    /**
     * Wraps the given background in a RippleDrawable in rippleColor, with no separate mask, so
     * presses show a ripple over the shape.
     */
    private RippleDrawable getRippleDrawable(
            Drawable background,
            int rippleColor
    ) {
        ColorStateList colorStateList =
                ColorStateList.valueOf(
                        rippleColor
                );

        return new RippleDrawable(
                colorStateList,
                background,
                null
        );
    }

    /**
     * Returns the lowest ID from 1 to 100 missing from the service's snapshot. Example: keys {1,
     * 2, 4} give 3. If the list is not loaded, it requests the list and returns -1.
     */
    private int findFreeButtonId() {
        Map<Integer, String> currentButtons =
                BleForegroundService.getButtonListSnapshot();

        if (!BleForegroundService.isButtonListLoaded()) {
            Intent requestIntent =
                    new Intent(
                            this,
                            BleForegroundService.class
                    );

            requestIntent.setAction(
                    "REQUEST_BUTTON_LIST"
            );

            try {
                startService(requestIntent);
            } catch (Exception ignored) {
            }

            return -1;
        }

        for (int id = MIN_BUTTON_ID; id <= MAX_BUTTON_ID; id++) {
            if (!currentButtons.containsKey(id)) {
                return id;
            }
        }

        return -1;
    }

    /**
     * Sends ADD_BUTTON with the ID and the name. If the service cannot be started, the waiting
     * dialog is closed and a toast appears, since no result will come.
     */
    private void sendAddButtonRequest(
            int id,
            String name
    ) {
        Intent serviceIntent =
                new Intent(
                        this,
                        BleForegroundService.class
                );

        serviceIntent.setAction(
                "ADD_BUTTON"
        );

        serviceIntent.putExtra(
                "button_id",
                id
        );

        serviceIntent.putExtra(
                "button_name",
                name
        );

        try {
            startService(serviceIntent);

        } catch (Exception e) {
            dismissAddButtonWaitingDialog();

            Toast.makeText(
                    this,
                    "Không thể gửi yêu cầu thêm nút",
                    Toast.LENGTH_LONG
            ).show();
        }
    }


    /**
     * Clears the container and fills it from getSavedButtonList: one row per named button, or the
     * empty placeholder. The dialog is passed on to the rows for their edit and delete actions.
     */
    private void refreshButtonListContents(
            AlertDialog dialog
    ) {
        if (buttonListContainer == null
                || dialog == null) {
            return;
        }

        buttonListContainer.removeAllViews();

        ArrayList<ButtonConfigItem> buttonList =
                getSavedButtonList();

        if (buttonList.isEmpty()) {
            buttonListContainer.addView(
                    createEmptyButtonListView()
            );

            return;
        }

        for (int i = 0; i < buttonList.size(); i++) {
            ButtonConfigItem item =
                    buttonList.get(i);

            View row =
                    createButtonListRow(
                            item,
                            i,
                            dialog
                    );

            buttonListContainer.addView(
                    row
            );
        }
    }

    /**
     * The dialog is stored in buttonListDialog before its content is built, so broadcasts arriving
     * meanwhile can already refresh it.
     */
    private void showButtonListDialog() {
        AlertDialog dialog =
                new AlertDialog.Builder(this).create();

        this.buttonListDialog =
                dialog;

        LinearLayout root =
                new LinearLayout(this);

        root.setOrientation(
                LinearLayout.VERTICAL
        );

        root.setPadding(
                dpToPx(18),
                dpToPx(18),
                dpToPx(18),
                dpToPx(16)
        );

        GradientDrawable rootBackground =
                new GradientDrawable();

        rootBackground.setColor(
                Color.WHITE
        );

        rootBackground.setCornerRadius(
                dpToPx(20)
        );

        root.setBackground(
                rootBackground
        );

        TextView titleView =
                new TextView(this);

        titleView.setText(
                "Danh Sách Nút Gọi"
        );

        titleView.setTextColor(
                Color.rgb(
                        40,
                        55,
                        70
                )
        );

        titleView.setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                20
        );

        titleView.setTypeface(
                Typeface.DEFAULT,
                Typeface.BOLD
        );

        root.addView(
                titleView,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                )
        );

        TextView hintView =
                new TextView(this);

        hintView.setText(
                "Nhấn biểu tượng thùng rác để xóa nút"
        );

        hintView.setTextColor(
                Color.rgb(
                        110,
                        120,
                        130
                )
        );

        hintView.setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                13
        );

        LinearLayout.LayoutParams hintParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

        hintParams.setMargins(
                0,
                dpToPx(4),
                0,
                0
        );

        root.addView(
                hintView,
                hintParams
        );

        ScrollView scrollView =
                new ScrollView(this);

        scrollView.setFillViewport(
                true
        );

        LinearLayout listContainer =
                new LinearLayout(this);

        listContainer.setOrientation(
                LinearLayout.VERTICAL
        );

        // Stored in the field before the first fill, because refreshButtonListContents works on
        // this field.
        this.buttonListContainer =
                listContainer;

        refreshButtonListContents(
                dialog
        );

        scrollView.addView(
                listContainer
        );

        // Height 0 with weight 1 makes the scroll area take the space left between the header and
        // the close button inside the fixed-height window.
        LinearLayout.LayoutParams scrollParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        0,
                        1f
                );

        scrollParams.setMargins(
                0,
                dpToPx(14),
                0,
                dpToPx(8)
        );

        root.addView(
                scrollView,
                scrollParams
        );

        TextView closeButton =
                new TextView(this);

        closeButton.setText(
                "Đóng"
        );

        closeButton.setTextColor(
                Color.WHITE
        );

        closeButton.setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                16
        );

        closeButton.setTypeface(
                Typeface.DEFAULT,
                Typeface.BOLD
        );

        closeButton.setGravity(
                Gravity.CENTER
        );

        GradientDrawable closeBackground =
                new GradientDrawable();

        closeBackground.setColor(
                Color.rgb(
                        50,
                        137,
                        235
                )
        );

        closeBackground.setCornerRadius(
                dpToPx(12)
        );

        closeButton.setBackground(
                closeBackground
        );

        root.addView(
                closeButton,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        dpToPx(50)
                )
        );

        closeButton.setOnClickListener(view ->
                dialog.dismiss()
        );

        dialog.setView(
                root
        );

        dialog.setCanceledOnTouchOutside(
                true
        );

        // Clears the field only if it still refers to this dialog. A newer list opened in
        // handleDeleteButtonResult is not affected by the old one closing.
        dialog.setOnDismissListener(
                closedDialog -> {
                    if (buttonListDialog == dialog) {
                        buttonListDialog = null;
                    }
                }
        );

        dialog.show();

        Window window =
                dialog.getWindow();

        if (window != null) {
            window.setBackgroundDrawableResource(
                    android.R.color.transparent
            );

            WindowManager.LayoutParams params =
                    window.getAttributes();

            params.width =
                    (int) (
                            getResources()
                                    .getDisplayMetrics()
                                    .widthPixels
                                    * 0.90f
                    );

            // Fixed 520dp height, so the list scrolls inside a stable window whatever the number
            // of buttons.
            params.height =
                    dpToPx(520);

            window.setAttributes(
                    params
            );
        }
    }

    /**
     * Requests the list when the snapshot is not loaded but a connection exists. It then returns
     * the snapshot's entries that have non-blank names, trimmed, in the map's iteration order.
     */
    private ArrayList<ButtonConfigItem> getSavedButtonList() {
        if (!BleForegroundService.isButtonListLoaded()
                && BleForegroundService.isBleConnected()) {
            Intent requestIntent =
                    new Intent(
                            this,
                            BleForegroundService.class
                    );

            requestIntent.setAction(
                    "REQUEST_BUTTON_LIST"
            );

            try {
                startService(requestIntent);
            } catch (Exception ignored) {
            }
        }

        ArrayList<ButtonConfigItem> list =
                new ArrayList<>();

        Map<Integer, String> allButtons =
                BleForegroundService.getButtonListSnapshot();

        for (Map.Entry<Integer, String> entry :
                allButtons.entrySet()) {
            String buttonName =
                    entry.getValue();

            // Blank names are left out, so an ID the snapshot holds with a blank name does not
            // appear in the list.
            if (buttonName == null
                    || buttonName.trim().isEmpty()) {
                continue;
            }

            list.add(
                    new ButtonConfigItem(
                            entry.getKey(),
                            buttonName.trim()
                    )
            );
        }

        return list;
    }

    /**
     * One row: icon, name and ID, edit and delete controls. Background colours alternate by index
     * parity, starting light at index 0.
     */
    private View createButtonListRow(
            ButtonConfigItem item,
            int index,
            AlertDialog dialog
    ) {
        LinearLayout row =
                new LinearLayout(this);

        row.setOrientation(
                LinearLayout.HORIZONTAL
        );

        row.setGravity(
                Gravity.CENTER_VERTICAL
        );

        row.setPadding(
                dpToPx(10),
                dpToPx(8),
                dpToPx(6),
                dpToPx(8)
        );

        int backgroundColor =
                index % 2 == 0
                        ? Color.rgb(
                        247,
                        249,
                        251
                )
                        : Color.rgb(
                        238,
                        242,
                        246
                );

        GradientDrawable rowBackground =
                new GradientDrawable();

        rowBackground.setColor(
                backgroundColor
        );

        row.setBackground(
                rowBackground
        );

        ImageView iconView =
                new ImageView(this);

        iconView.setImageResource(
                R.drawable.ic_notifications
        );

        iconView.setColorFilter(
                Color.rgb(
                        50,
                        137,
                        235
                )
        );

        iconView.setScaleType(
                ImageView.ScaleType.CENTER_INSIDE
        );

        LinearLayout.LayoutParams iconParams =
                new LinearLayout.LayoutParams(
                        dpToPx(42),
                        dpToPx(42)
                );

        iconParams.setMargins(
                0,
                0,
                dpToPx(10),
                0
        );

        row.addView(
                iconView,
                iconParams
        );

        LinearLayout textLayout =
                new LinearLayout(this);

        textLayout.setOrientation(
                LinearLayout.VERTICAL
        );

        TextView nameView =
                new TextView(this);

        nameView.setText(
                item.getName()
        );

        nameView.setTextColor(
                Color.rgb(
                        45,
                        60,
                        75
                )
        );

        nameView.setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                16
        );

        nameView.setTypeface(
                Typeface.DEFAULT,
                Typeface.BOLD
        );

        nameView.setSingleLine(
                true
        );

        nameView.setEllipsize(
                TextUtils.TruncateAt.END
        );

        TextView idView =
                new TextView(this);

        idView.setText(
                "ID: " + item.getId()
        );

        idView.setTextColor(
                Color.rgb(
                        120,
                        130,
                        140
                )
        );

        idView.setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                13
        );

        textLayout.addView(
                nameView
        );

        LinearLayout.LayoutParams idParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

        idParams.setMargins(
                0,
                dpToPx(2),
                0,
                0
        );

        textLayout.addView(
                idView,
                idParams
        );

        LinearLayout.LayoutParams textParams =
                new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1f
                );

        textParams.setMargins(
                0,
                0,
                dpToPx(4),
                0
        );

        row.addView(
                textLayout,
                textParams
        );

        ImageView editButton =
                new ImageView(this);

        editButton.setImageResource(
                R.drawable.ic_edit
        );

        editButton.setColorFilter(
                Color.rgb(
                        50,
                        137,
                        235
                )
        );

        editButton.setScaleType(
                ImageView.ScaleType.CENTER
        );

        editButton.setPadding(
                dpToPx(10),
                dpToPx(10),
                dpToPx(10),
                dpToPx(10)
        );

        editButton.setClickable(
                true
        );

        editButton.setFocusable(
                true
        );

        row.addView(
                editButton,
                new LinearLayout.LayoutParams(
                        dpToPx(48),
                        dpToPx(48)
                )
        );

        editButton.setOnClickListener(view ->
                showEditButtonNameDialog(
                        item,
                        dialog
                )
        );

        ImageView deleteButton =
                new ImageView(this);

        deleteButton.setImageResource(
                R.drawable.ic_delete
        );

        deleteButton.setColorFilter(
                Color.rgb(
                        210,
                        50,
                        50
                )
        );

        deleteButton.setScaleType(
                ImageView.ScaleType.CENTER
        );

        deleteButton.setPadding(
                dpToPx(10),
                dpToPx(10),
                dpToPx(10),
                dpToPx(10)
        );

        deleteButton.setClickable(
                true
        );

        deleteButton.setFocusable(
                true
        );

        row.addView(
                deleteButton,
                new LinearLayout.LayoutParams(
                        dpToPx(48),
                        dpToPx(48)
                )
        );

        deleteButton.setOnClickListener(view ->
                showDeleteConfirmDialog(
                        item,
                        dialog
                )
        );

        return row;
    }

    /**
     * Asks for confirmation and sends the delete request on "Có". The list dialog stays open until
     * handleDeleteButtonResult replaces it.
     */
    private void showDeleteConfirmDialog(
            ButtonConfigItem item,
            AlertDialog parentDialog
    ) {
        final String buttonName =
                item.getName();

        AlertDialog confirmDialog =
                new AlertDialog.Builder(this)
                        .setTitle(
                                "Xóa nút gọi"
                        )
                        .setMessage(
                                "Bạn có chắc muốn xóa nút \""
                                        + buttonName
                                        + "\" không?"
                        )
                        .setNegativeButton(
                                "Không",
                                null
                        )
                        .setPositiveButton(
                                "Có",
                                null
                        )
                        .create();

        confirmDialog.show();

        // Buttons exist only after show. Replacing the positive listener means the confirm dialog
        // closes only through the explicit dismiss.
        Button positiveButton =
                confirmDialog.getButton(
                        DialogInterface.BUTTON_POSITIVE
                );

        Button negativeButton =
                confirmDialog.getButton(
                        DialogInterface.BUTTON_NEGATIVE
                );

        if (positiveButton != null) {
            positiveButton.setTextColor(
                    Color.rgb(
                            210,
                            50,
                            50
                    )
            );

            positiveButton.setOnClickListener(view -> {
                confirmDialog.dismiss();

                sendDeleteButtonRequest(
                        item.getId(),
                        buttonName
                );
            });
        }

        if (negativeButton != null) {
            negativeButton.setTextColor(
                    Color.rgb(
                            80,
                            90,
                            100
                    )
            );
        }
    }

    /**
     * Rename dialog prefilled with the current name and the cursor at its end. Save runs the same
     * empty and 64-byte checks as the add flow, then needs a connection before RENAME_BUTTON is
     * sent.
     */
    private void showEditButtonNameDialog(
            ButtonConfigItem item,
            AlertDialog parentDialog
    ) {
        String currentName =
                item.getName();

        LinearLayout content =
                new LinearLayout(this);

        content.setOrientation(
                LinearLayout.VERTICAL
        );

        content.setPadding(
                dpToPx(20),
                dpToPx(20),
                dpToPx(20),
                dpToPx(16)
        );

        GradientDrawable background =
                new GradientDrawable();

        background.setColor(
                Color.WHITE
        );

        background.setCornerRadius(
                dpToPx(20)
        );

        content.setBackground(
                background
        );

        TextView titleView =
                new TextView(this);

        titleView.setText(
                "Sửa tên nút gọi"
        );

        titleView.setTextColor(
                Color.rgb(
                        40,
                        55,
                        70
                )
        );

        titleView.setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                20
        );

        titleView.setTypeface(
                Typeface.DEFAULT,
                Typeface.BOLD
        );

        content.addView(
                titleView,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                )
        );

        TextView idView =
                new TextView(this);

        idView.setText(
                "ID: " + item.getId()
        );

        idView.setTextColor(
                Color.rgb(
                        120,
                        130,
                        140
                )
        );

        idView.setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                13
        );

        LinearLayout.LayoutParams idParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

        idParams.setMargins(
                0,
                dpToPx(4),
                0,
                dpToPx(14)
        );

        content.addView(
                idView,
                idParams
        );

        TextInputLayout inputLayout =
                new TextInputLayout(
                        this,
                        null,
                        com.google.android.material.R.attr.textInputStyle
                );

        inputLayout.setHint(
                "Tên nút gọi"
        );

        inputLayout.setBoxBackgroundMode(
                TextInputLayout.BOX_BACKGROUND_OUTLINE
        );

        TextInputEditText editText =
                new TextInputEditText(
                        this
                );

        editText.setSingleLine(
                true
        );

        editText.setText(
                currentName
        );

        // Puts the cursor after the existing name so that typing appends to it.
        editText.setSelection(
                editText.length()
        );

        editText.setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                16
        );

        inputLayout.addView(
                editText,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                )
        );

        content.addView(
                inputLayout
        );

        LinearLayout buttonRow =
                new LinearLayout(this);

        buttonRow.setOrientation(
                LinearLayout.HORIZONTAL
        );

        buttonRow.setGravity(
                Gravity.CENTER_VERTICAL
        );

        LinearLayout.LayoutParams rowParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

        rowParams.setMargins(
                0,
                dpToPx(18),
                0,
                0
        );

        content.addView(
                buttonRow,
                rowParams
        );

        TextView backButton =
                new TextView(this);

        backButton.setText(
                "Quay lại"
        );

        backButton.setTextColor(
                Color.rgb(
                        70,
                        80,
                        90
                )
        );

        backButton.setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                15
        );

        backButton.setTypeface(
                Typeface.DEFAULT,
                Typeface.BOLD
        );

        backButton.setGravity(
                Gravity.CENTER
        );

        GradientDrawable backBackground =
                new GradientDrawable();

        backBackground.setColor(
                Color.rgb(
                        235,
                        238,
                        242
                )
        );

        backBackground.setCornerRadius(
                dpToPx(12)
        );

        backButton.setBackground(
                backBackground
        );

        LinearLayout.LayoutParams backParams =
                new LinearLayout.LayoutParams(
                        0,
                        dpToPx(50),
                        1f
                );

        backParams.setMargins(
                0,
                0,
                dpToPx(6),
                0
        );

        buttonRow.addView(
                backButton,
                backParams
        );

        TextView saveButton =
                new TextView(this);

        saveButton.setText(
                "Lưu tên mới"
        );

        saveButton.setTextColor(
                Color.WHITE
        );

        saveButton.setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                15
        );

        saveButton.setTypeface(
                Typeface.DEFAULT,
                Typeface.BOLD
        );

        saveButton.setGravity(
                Gravity.CENTER
        );

        GradientDrawable saveBackground =
                new GradientDrawable();

        saveBackground.setColor(
                Color.rgb(
                        50,
                        137,
                        235
                )
        );

        saveBackground.setCornerRadius(
                dpToPx(12)
        );

        saveButton.setBackground(
                saveBackground
        );

        LinearLayout.LayoutParams saveParams =
                new LinearLayout.LayoutParams(
                        0,
                        dpToPx(50),
                        1f
                );

        saveParams.setMargins(
                dpToPx(6),
                0,
                0,
                0
        );

        buttonRow.addView(
                saveButton,
                saveParams
        );

        AlertDialog editDialog =
                new AlertDialog.Builder(this)
                        .create();

        editDialog.setView(
                content
        );

        // Outside taps do not close it, so a pending rename cannot lose its dialog by accident.
        editDialog.setCanceledOnTouchOutside(
                false
        );

        // Going back closes only the edit dialog; the list behind it stays open.
        backButton.setOnClickListener(view ->
                editDialog.dismiss()
        );

        saveButton.setOnClickListener(view -> {
            String newName =
                    editText.getText() == null
                            ? ""
                            : editText.getText()
                            .toString()
                            .trim();

            if (newName.isEmpty()) {
                inputLayout.setError(
                        "Vui lòng nhập tên nút gọi"
                );

                editText.requestFocus();

                return;
            }

            int utf8Length =
                    newName
                            .getBytes(
                                    StandardCharsets.UTF_8
                            )
                            .length;

            if (utf8Length > 64) {
                inputLayout.setError(
                        "Tên nút gọi tối đa 64 byte UTF-8"
                );

                editText.requestFocus();

                return;
            }

            inputLayout.setError(
                    null
            );

            if (!BleForegroundService.isBleConnected()) {
                Toast.makeText(
                        this,
                        "Chưa kết nối Calling System",
                        Toast.LENGTH_SHORT
                ).show();

                return;
            }

            // Stored before sending, so handleRenameButtonResult can close this dialog when the
            // result arrives.
            renameButtonEditDialog =
                    editDialog;

            renameButtonParentDialog =
                    parentDialog;

            // Disabled while the request is pending, to prevent duplicate rename requests from
            // repeated taps.
            saveButton.setEnabled(
                    false
            );

            Intent serviceIntent =
                    new Intent(
                            this,
                            BleForegroundService.class
                    );

            serviceIntent.setAction(
                    "RENAME_BUTTON"
            );

            serviceIntent.putExtra(
                    "button_id",
                    item.getId()
            );

            serviceIntent.putExtra(
                    "button_name",
                    newName
            );

            try {
                startService(
                        serviceIntent
                );

            } catch (Exception e) {
                // Send failed: the button is enabled again and the fields are cleared, so no later
                // result closes this dialog.
                saveButton.setEnabled(
                        true
                );

                renameButtonEditDialog =
                        null;

                renameButtonParentDialog =
                        null;

                Toast.makeText(
                        this,
                        "Không thể gửi yêu cầu đổi tên",
                        Toast.LENGTH_LONG
                ).show();
            }
        });

        // Width and keyboard settings follow show, as in the other dialogs, at 90 percent of the
        // screen width.
        editDialog.show();

        Window window =
                editDialog.getWindow();

        if (window != null) {
            window.setBackgroundDrawableResource(
                    android.R.color.transparent
            );

            WindowManager.LayoutParams params =
                    window.getAttributes();

            params.width =
                    (int) (
                            getResources()
                                    .getDisplayMetrics()
                                    .widthPixels
                                    * 0.90f
                    );

            window.setAttributes(
                    params
            );

            editText.requestFocus();

            window.setSoftInputMode(
                    WindowManager.LayoutParams
                            .SOFT_INPUT_STATE_ALWAYS_VISIBLE
            );
        }
    }


    /**
     * Reads the stored key and maps it to a raw resource. An unknown key resets to "s1". All three
     * preference values are then written back, so the stored name and id stay consistent with the
     * key.
     */
    private void loadSelectedSound() {
        SharedPreferences prefs =
                getSharedPreferences(
                        SOUND_PREF,
                        MODE_PRIVATE
                );

        String savedSoundId =
                prefs.getString(
                        KEY_SOUND_ID,
                        "s1"
                );

        int soundResId =
                getSoundResIdFromKey(
                        savedSoundId
                );

        // 0 is the not-found value of getSoundResIdFromKey. Example: a stored "s12" gives 0 and is
        // replaced by the "s1" default.
        if (soundResId == 0) {
            savedSoundId =
                    "s1";

            soundResId =
                    R.raw.s1;
        }

        selectedSoundResId =
                soundResId;

        selectedSoundName =
                getSoundNameFromKey(
                        savedSoundId
                );

        prefs.edit()
                .putString(
                        KEY_SOUND_ID,
                        savedSoundId
                )
                .putInt(
                        KEY_SOUND_RES_ID,
                        selectedSoundResId
                )
                .putString(
                        KEY_SOUND_NAME,
                        selectedSoundName
                )
                .apply();
    }

    /**
     * Derives the key from the resource id. An id outside the ten sounds falls back to the first
     * sound and its default name before anything is saved.
     */
    private void saveSelectedSound(
            int soundResId,
            String soundName
    ) {
        String soundKey =
                getSoundKeyFromResId(
                        soundResId
                );

        if (soundKey == null) {
            soundResId =
                    R.raw.s1;

            soundKey =
                    "s1";

            soundName =
                    "Âm Chuông 1";
        }

        selectedSoundResId =
                soundResId;

        selectedSoundName =
                soundName;

        SharedPreferences prefs =
                getSharedPreferences(
                        SOUND_PREF,
                        MODE_PRIVATE
                );

        prefs.edit()
                .putString(
                        KEY_SOUND_ID,
                        soundKey
                )
                .putInt(
                        KEY_SOUND_RES_ID,
                        selectedSoundResId
                )
                .putString(
                        KEY_SOUND_NAME,
                        selectedSoundName
                )
                .apply();
    }

    /**
     * Maps the keys "s1" to "s10" to their raw resources. 0 means an unknown or null key; Android
     * never assigns 0 as a resource id.
     */
    private int getSoundResIdFromKey(
            String soundKey
    ) {
        if (soundKey == null) {
            return 0;
        }

        switch (soundKey) {
            case "s1":
                return R.raw.s1;

            case "s2":
                return R.raw.s2;

            case "s3":
                return R.raw.s3;

            case "s4":
                return R.raw.s4;

            case "s5":
                return R.raw.s5;

            case "s6":
                return R.raw.s6;

            case "s7":
                return R.raw.s7;

            case "s8":
                return R.raw.s8;

            case "s9":
                return R.raw.s9;

            case "s10":
                return R.raw.s10;

            default:
                return 0;
        }
    }

    /**
     * Inverse of getSoundResIdFromKey over the same ten resources. null marks an id that is not
     * one of them.
     */
    private String getSoundKeyFromResId(
            int soundResId
    ) {
        if (soundResId == R.raw.s1) {
            return "s1";
        }

        if (soundResId == R.raw.s2) {
            return "s2";
        }

        if (soundResId == R.raw.s3) {
            return "s3";
        }

        if (soundResId == R.raw.s4) {
            return "s4";
        }

        if (soundResId == R.raw.s5) {
            return "s5";
        }

        if (soundResId == R.raw.s6) {
            return "s6";
        }

        if (soundResId == R.raw.s7) {
            return "s7";
        }

        if (soundResId == R.raw.s8) {
            return "s8";
        }

        if (soundResId == R.raw.s9) {
            return "s9";
        }

        if (soundResId == R.raw.s10) {
            return "s10";
        }

        return null;
    }

    /**
     * The pattern accepts exactly "s1" to "s9" and "s10". Example: "s7" gives "Âm Chuông 7", while
     * "s0", "s11" or null give the first sound's name.
     */
    private String getSoundNameFromKey(
            String soundKey
    ) {
        if (soundKey == null
                || !soundKey.matches("s(10|[1-9])")) {
            return "Âm Chuông 1";
        }

        return "Âm Chuông "
                + soundKey.substring(1);
    }

    /**
     * Not cancelable; only "Có" continues to startFactoryResetProcess.
     */
    private void showFactoryResetConfirmDialog() {
        new AlertDialog.Builder(this)
                .setTitle(
                        "Khôi phục cài đặt gốc"
                )
                .setMessage(
                        "Bạn có chắc muốn khôi phục tất cả "
                                + "cài đặt về mặc định?"
                )
                .setNegativeButton(
                        "Không",
                        null
                )
                .setPositiveButton(
                        "Có",
                        (dialog, which) ->
                                startFactoryResetProcess()
                )
                .setCancelable(
                        false
                )
                .show();
    }

    /**
     * Requires a connection. The waiting dialog is shown before FACTORY_RESET is sent, and the
     * reset result broadcast closes it.
     */
    private void startFactoryResetProcess() {
        if (!BleForegroundService.isBleConnected()) {
            Toast.makeText(
                    this,
                    "Chưa kết nối Calling System",
                    Toast.LENGTH_SHORT
            ).show();

            return;
        }

        showFactoryResetWaitingDialog();

        Intent serviceIntent =
                new Intent(
                        this,
                        BleForegroundService.class
                );

        serviceIntent.setAction(
                "FACTORY_RESET"
        );

        startService(serviceIntent);
    }

    private void showFactoryResetWaitingDialog() {
        LinearLayout content =
                new LinearLayout(this);

        content.setOrientation(
                LinearLayout.VERTICAL
        );

        content.setGravity(
                Gravity.CENTER_HORIZONTAL
        );

        content.setPadding(
                dpToPx(24),
                dpToPx(28),
                dpToPx(24),
                dpToPx(28)
        );

        GradientDrawable background =
                new GradientDrawable();

        background.setColor(
                Color.WHITE
        );

        background.setCornerRadius(
                dpToPx(28)
        );

        content.setBackground(
                background
        );

        CircularProgressIndicator progressBar =
                new CircularProgressIndicator(this);

        progressBar.setIndeterminate(
                true
        );

        progressBar.setIndicatorColor(
                Color.parseColor(
                        "#1976D2"
                )
        );

        progressBar.setTrackCornerRadius(
                dpToPx(4)
        );

        LinearLayout.LayoutParams progressParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

        progressParams.setMargins(
                0,
                0,
                0,
                dpToPx(20)
        );

        content.addView(
                progressBar,
                progressParams
        );

        TextView titleView =
                new TextView(this);

        titleView.setText(
                "Đang khôi phục cài đặt gốc"
        );

        titleView.setTextColor(
                Color.parseColor(
                        "#1A1C1E"
                )
        );

        titleView.setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                18
        );

        titleView.setTypeface(
                Typeface.create(
                        "sans-serif-medium",
                        Typeface.BOLD
                )
        );

        titleView.setGravity(
                Gravity.CENTER
        );

        content.addView(
                titleView
        );

        TextView messageView =
                new TextView(this);

        messageView.setText(
                "Đang gửi yêu cầu đến Calling System...\n\n"
                        + "Vui lòng chờ phản hồi từ thiết bị."
        );

        messageView.setTextColor(
                Color.parseColor(
                        "#44474E"
                )
        );

        messageView.setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                14
        );

        messageView.setGravity(
                Gravity.CENTER
        );

        messageView.setLineSpacing(
                dpToPx(2),
                1.1f
        );

        LinearLayout.LayoutParams messageParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

        messageParams.setMargins(
                0,
                dpToPx(12),
                0,
                0
        );

        content.addView(
                messageView,
                messageParams
        );

        factoryResetWaitingDialog =
                new MaterialAlertDialogBuilder(this)
                        .setView(
                                content
                        )
                        .setCancelable(
                                false
                        )
                        .create();

        factoryResetWaitingDialog.show();

        Window window =
                factoryResetWaitingDialog.getWindow();

        if (window != null) {
            window.setBackgroundDrawableResource(
                    android.R.color.transparent
            );

            WindowManager.LayoutParams params =
                    window.getAttributes();

            params.width =
                    (int) (
                            getResources()
                                    .getDisplayMetrics()
                                    .widthPixels
                                    * 0.85f
                    );

            window.setAttributes(
                    params
            );
        }
    }

    /**
     * Can be called repeatedly, like its add counterpart; the field is null after the first call.
     */
    private void dismissFactoryResetWaitingDialog() {
        if (factoryResetWaitingDialog == null) {
            return;
        }

        try {
            if (factoryResetWaitingDialog.isShowing()) {
                factoryResetWaitingDialog.dismiss();
            }
        } catch (Exception ignored) {
        }

        factoryResetWaitingDialog = null;
    }

    /**
     * On success the message extra is not used: a fixed text is shown and the app returns home. On
     * failure the service's message, or a fallback, is shown.
     */
    private void handleFactoryResetResult(
            Intent intent
    ) {
        dismissFactoryResetWaitingDialog();

        boolean success =
                intent.getBooleanExtra(
                        EXTRA_FACTORY_RESET_SUCCESS,
                        false
                );

        String message =
                intent.getStringExtra(
                        EXTRA_FACTORY_RESET_MESSAGE
                );

        if (success) {
            Toast.makeText(
                    this,
                    "Đã khôi phục cài đặt gốc",
                    Toast.LENGTH_LONG
            ).show();

            refreshAllUI();
            showHomePage();

        } else {
            if (message == null
                    || message.trim().isEmpty()) {
                message =
                        "Khôi phục cài đặt gốc thất bại";
            }

            Toast.makeText(
                    this,
                    message,
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Replaces any configuration page with a newly built sound page after stopping a running
     * preview.
     */
    private void showSoundPage() {
        stopSoundPreview();

        homeContent.setVisibility(
                LinearLayout.GONE
        );

        alarmContent.setVisibility(
                LinearLayout.GONE
        );

        if (configContent != null) {
            contentContainer.removeView(
                    configContent
            );

            configContent = null;
        }

        configContent =
                createSoundPage();

        contentContainer.addView(
                configContent
        );
    }

    /**
     * Reloads the stored sound first so that the highlighted row matches preferences. Both arrays
     * are indexed together and must keep the same length and order.
     */
    private LinearLayout createSoundPage() {
        loadSelectedSound();

        int[] soundResIds =
                new int[]{
                        R.raw.s1,
                        R.raw.s2,
                        R.raw.s3,
                        R.raw.s4,
                        R.raw.s5,
                        R.raw.s6,
                        R.raw.s7,
                        R.raw.s8,
                        R.raw.s9,
                        R.raw.s10
                };

        String[] soundNames =
                new String[]{
                        "Âm Chuông 1",
                        "Âm Chuông 2",
                        "Âm Chuông 3",
                        "Âm Chuông 4",
                        "Âm Chuông 5",
                        "Âm Chuông 6",
                        "Âm Chuông 7",
                        "Âm Chuông 8",
                        "Âm Chuông 9",
                        "Âm Chuông 10"
                };

        LinearLayout page =
                new LinearLayout(this);

        page.setOrientation(
                LinearLayout.VERTICAL
        );

        page.setBackgroundColor(
                Color.rgb(
                        247,
                        248,
                        250
                )
        );

        page.setPadding(
                dpToPx(20),
                dpToPx(12),
                dpToPx(20),
                dpToPx(18)
        );

        LinearLayout header =
                new LinearLayout(this);

        header.setOrientation(
                LinearLayout.HORIZONTAL
        );

        header.setGravity(
                Gravity.CENTER_VERTICAL
        );

        FrameLayout backButtonContainer =
                new FrameLayout(this);

        backButtonContainer.setClickable(
                true
        );

        backButtonContainer.setFocusable(
                true
        );

        GradientDrawable backButtonBackground =
                new GradientDrawable();

        backButtonBackground.setColor(
                Color.TRANSPARENT
        );

        backButtonBackground.setCornerRadius(
                dpToPx(12)
        );

        backButtonContainer.setBackground(
                backButtonBackground
        );

        ImageView backButton =
                new ImageView(this);

        backButton.setImageResource(
                R.drawable.ic_arrow_back
        );

        backButton.setColorFilter(
                Color.rgb(
                        51,
                        78,
                        104
                ),
                PorterDuff.Mode.SRC_IN
        );

        backButton.setPadding(
                dpToPx(8),
                dpToPx(8),
                dpToPx(8),
                dpToPx(8)
        );

        FrameLayout.LayoutParams backIconParams =
                new FrameLayout.LayoutParams(
                        dpToPx(46),
                        dpToPx(46)
                );

        backIconParams.gravity =
                Gravity.CENTER;

        backButtonContainer.addView(
                backButton,
                backIconParams
        );

        header.addView(
                backButtonContainer,
                new LinearLayout.LayoutParams(
                        dpToPx(46),
                        dpToPx(46)
                )
        );

        TextView title =
                new TextView(this);

        title.setText(
                "Âm Chuông"
        );

        title.setGravity(
                Gravity.CENTER_VERTICAL
        );

        title.setTextColor(
                Color.rgb(
                        23,
                        32,
                        42
                )
        );

        title.setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                20
        );

        title.setTypeface(
                Typeface.DEFAULT,
                Typeface.BOLD
        );

        LinearLayout.LayoutParams titleParams =
                new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        1
                );

        titleParams.setMargins(
                dpToPx(4),
                0,
                0,
                0
        );

        header.addView(
                title,
                titleParams
        );

        page.addView(
                header,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        dpToPx(52)
                )
        );

        backButtonContainer.setOnClickListener(view -> {
            stopSoundPreview();

            showConfigMenu();
        });

        // Returning true consumes every event, so the press colours are handled here and the click
        // is fired manually with performClick on ACTION_UP.
        backButtonContainer.setOnTouchListener((view, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    GradientDrawable pressedBackground =
                            new GradientDrawable();

                    pressedBackground.setColor(
                            Color.rgb(
                                    232,
                                    241,
                                    252
                            )
                    );

                    pressedBackground.setCornerRadius(
                            dpToPx(12)
                    );

                    view.setBackground(
                            pressedBackground
                    );

                    backButton.setColorFilter(
                            Color.rgb(
                                    48,
                                    137,
                                    235
                            ),
                            PorterDuff.Mode.SRC_IN
                    );

                    return true;

                case MotionEvent.ACTION_UP:
                    // performClick runs the click listener, which replaces this page. The
                    // background reset below then only touches the detached view.
                    view.performClick();

                    GradientDrawable releasedBackground =
                            new GradientDrawable();

                    releasedBackground.setColor(
                            Color.TRANSPARENT
                    );

                    releasedBackground.setCornerRadius(
                            dpToPx(12)
                    );

                    view.setBackground(
                            releasedBackground
                    );

                    backButton.setColorFilter(
                            Color.rgb(
                                    51,
                                    78,
                                    104
                            ),
                            PorterDuff.Mode.SRC_IN
                    );

                    return true;

                // Cancel restores the idle look without a click.
                case MotionEvent.ACTION_CANCEL:
                    GradientDrawable cancelledBackground =
                            new GradientDrawable();

                    cancelledBackground.setColor(
                            Color.TRANSPARENT
                    );

                    cancelledBackground.setCornerRadius(
                            dpToPx(12)
                    );

                    view.setBackground(
                            cancelledBackground
                    );

                    backButton.setColorFilter(
                            Color.rgb(
                                    51,
                                    78,
                                    104
                            ),
                            PorterDuff.Mode.SRC_IN
                    );

                    return true;
            }

            return true;
        });

        Space spaceAfterHeader =
                new Space(this);

        page.addView(
                spaceAfterHeader,
                new LinearLayout.LayoutParams(
                        1,
                        dpToPx(12)
                )
        );

        ScrollView scrollView =
                new ScrollView(this);

        scrollView.setFillViewport(
                true
        );

        scrollView.setVerticalScrollBarEnabled(
                false
        );

        LinearLayout soundList =
                new LinearLayout(this);

        soundList.setOrientation(
                LinearLayout.VERTICAL
        );

        // One item per sound, in the order of the two arrays.
        for (int i = 0; i < soundResIds.length; i++) {
            View soundItem =
                    createSoundItem(
                            soundResIds[i],
                            soundNames[i]
                    );

            soundList.addView(
                    soundItem
            );
        }

        scrollView.addView(
                soundList
        );

        page.addView(
                scrollView,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        0,
                        1f
                )
        );

        return page;
    }

    /**
     * Styles the row by priority: selected (blue), otherwise previewing (orange), otherwise idle.
     * Example: previewing the sound that is already selected still shows the blue selected style.
     */
    private LinearLayout createSoundItem(
            int soundResId,
            String soundName
    ) {
        boolean selected =
                soundResId == selectedSoundResId;

        boolean previewing =
                soundResId == previewingSoundResId;

        LinearLayout item =
                new LinearLayout(this);

        item.setOrientation(
                LinearLayout.HORIZONTAL
        );

        item.setGravity(
                Gravity.CENTER_VERTICAL
        );

        item.setPadding(
                dpToPx(12),
                dpToPx(10),
                dpToPx(10),
                dpToPx(10)
        );

        GradientDrawable itemBackground =
                new GradientDrawable();

        if (selected) {
            itemBackground.setColor(
                    Color.rgb(
                            239,
                            247,
                            255
                    )
            );

            itemBackground.setStroke(
                    dpToPx(2),
                    Color.rgb(
                            48,
                            137,
                            235
                    )
            );

        } else if (previewing) {
            itemBackground.setColor(
                    Color.rgb(
                            255,
                            248,
                            230
                    )
            );

            itemBackground.setStroke(
                    dpToPx(2),
                    Color.rgb(
                            245,
                            166,
                            35
                    )
            );

        } else {
            itemBackground.setColor(
                    Color.WHITE
            );

            itemBackground.setStroke(
                    dpToPx(1),
                    Color.rgb(
                            224,
                            231,
                            239
                    )
            );
        }

        itemBackground.setCornerRadius(
                dpToPx(18)
        );

        item.setBackground(
                itemBackground
        );

        item.setElevation(
                dpToPx(2)
        );

        FrameLayout iconContainer =
                new FrameLayout(this);

        GradientDrawable iconBackground =
                new GradientDrawable();

        if (selected) {
            iconBackground.setColor(
                    Color.rgb(
                            48,
                            137,
                            235
                    )
            );

        } else if (previewing) {
            iconBackground.setColor(
                    Color.rgb(
                            245,
                            166,
                            35
                    )
            );

        } else {
            iconBackground.setColor(
                    Color.rgb(
                            235,
                            242,
                            250
                    )
            );
        }

        iconBackground.setCornerRadius(
                dpToPx(15)
        );

        iconContainer.setBackground(
                iconBackground
        );

        ImageView soundIcon =
                new ImageView(this);

        soundIcon.setImageResource(
                R.drawable.ic_sound
        );

        soundIcon.setColorFilter(
                selected || previewing
                        ? Color.WHITE
                        : Color.rgb(
                        51,
                        78,
                        104
                ),
                PorterDuff.Mode.SRC_IN
        );

        soundIcon.setPadding(
                dpToPx(11),
                dpToPx(11),
                dpToPx(11),
                dpToPx(11)
        );

        FrameLayout.LayoutParams iconParams =
                new FrameLayout.LayoutParams(
                        dpToPx(52),
                        dpToPx(52)
                );

        iconContainer.addView(
                soundIcon,
                iconParams
        );

        LinearLayout.LayoutParams iconContainerParams =
                new LinearLayout.LayoutParams(
                        dpToPx(52),
                        dpToPx(52)
                );

        iconContainerParams.setMargins(
                0,
                0,
                dpToPx(13),
                0
        );

        item.addView(
                iconContainer,
                iconContainerParams
        );

        LinearLayout textLayout =
                new LinearLayout(this);

        textLayout.setOrientation(
                LinearLayout.VERTICAL
        );

        textLayout.setGravity(
                Gravity.CENTER_VERTICAL
        );

        TextView nameText =
                new TextView(this);

        nameText.setText(
                soundName
        );

        nameText.setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                17
        );

        nameText.setTypeface(
                Typeface.DEFAULT,
                Typeface.BOLD
        );

        if (selected) {
            nameText.setTextColor(
                    Color.rgb(
                            28,
                            91,
                            155
                    )
            );

        } else if (previewing) {
            nameText.setTextColor(
                    Color.rgb(
                            190,
                            120,
                            15
                    )
            );

        } else {
            nameText.setTextColor(
                    Color.rgb(
                            35,
                            55,
                            75
                    )
            );
        }

        nameText.setMaxLines(
                1
        );

        nameText.setEllipsize(
                TextUtils.TruncateAt.END
        );

        textLayout.addView(
                nameText
        );

        TextView statusText =
                new TextView(this);

        if (selected) {
            statusText.setText(
                    "Đang sử dụng"
            );

            statusText.setTextColor(
                    Color.rgb(
                            48,
                            137,
                            235
                    )
            );

        } else if (previewing) {
            statusText.setText(
                    "🔊 Đang nghe thử..."
            );

            statusText.setTextColor(
                    Color.rgb(
                            220,
                            140,
                            20
                    )
            );

        } else {
            statusText.setText(
                    "Nhấn vào để nghe thử"
            );

            statusText.setTextColor(
                    Color.rgb(
                            120,
                            135,
                            150
                    )
            );
        }

        statusText.setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                13
        );

        LinearLayout.LayoutParams statusParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

        statusParams.setMargins(
                0,
                dpToPx(3),
                0,
                0
        );

        textLayout.addView(
                statusText,
                statusParams
        );

        LinearLayout.LayoutParams textLayoutParams =
                new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1
                );

        textLayoutParams.setMargins(
                0,
                0,
                dpToPx(8),
                0
        );

        item.addView(
                textLayout,
                textLayoutParams
        );

        FrameLayout selectButton =
                new FrameLayout(this);

        GradientDrawable selectButtonBackground =
                new GradientDrawable();

        if (selected) {
            selectButtonBackground.setColor(
                    Color.rgb(
                            48,
                            137,
                            235
                    )
            );

        } else {
            selectButtonBackground.setColor(
                    Color.rgb(
                            247,
                            249,
                            252
                    )
            );

            selectButtonBackground.setStroke(
                    dpToPx(1),
                    Color.rgb(
                            210,
                            220,
                            232
                    )
            );
        }

        selectButtonBackground.setCornerRadius(
                dpToPx(14)
        );

        selectButton.setBackground(
                selectButtonBackground
        );

        TextView selectButtonText =
                new TextView(this);

        selectButtonText.setGravity(
                Gravity.CENTER
        );

        selectButtonText.setTypeface(
                Typeface.DEFAULT,
                Typeface.BOLD
        );

        selectButtonText.setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                14
        );

        if (selected) {
            selectButtonText.setText(
                    "✓"
            );

            selectButtonText.setTextColor(
                    Color.WHITE
            );

        } else {
            selectButtonText.setText(
                    "Chọn"
            );

            selectButtonText.setTextColor(
                    Color.rgb(
                            51,
                            78,
                            104
                    )
            );
        }

        FrameLayout.LayoutParams selectTextParams =
                new FrameLayout.LayoutParams(
                        dpToPx(62),
                        dpToPx(46)
                );

        selectButton.addView(
                selectButtonText,
                selectTextParams
        );

        LinearLayout.LayoutParams selectButtonParams =
                new LinearLayout.LayoutParams(
                        dpToPx(62),
                        dpToPx(46)
                );

        item.addView(
                selectButton,
                selectButtonParams
        );

        item.setClickable(
                true
        );

        item.setFocusable(
                true
        );

        // Tapping the row only previews the sound. Choosing it goes through the separate select
        // control.
        item.setOnClickListener(view ->
                playSoundPreview(
                        soundResId
                )
        );

        // Selecting the current sound does nothing. Otherwise the sound is saved, the preview
        // stops, a toast appears and the page is rebuilt to move the highlight.
        selectButton.setOnClickListener(view -> {
            if (soundResId == selectedSoundResId) {
                return;
            }

            saveSelectedSound(
                    soundResId,
                    soundName
            );

            stopSoundPreview();

            Toast.makeText(
                    this,
                    "Đã chọn " + soundName,
                    Toast.LENGTH_SHORT
            ).show();

            showSoundPage();
        });

        LinearLayout.LayoutParams itemParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        dpToPx(76)
                );

        itemParams.setMargins(
                0,
                0,
                0,
                dpToPx(10)
        );

        item.setLayoutParams(
                itemParams
        );

        return item;
    }

    /**
     * Stops any running preview, marks the new sound as previewing and rebuilds the page to show
     * it, then plays through MediaPlayer. Completion or failure clears the marker again.
     */
    private void playSoundPreview(
            int soundResId
    ) {
        stopSoundPreview();

        previewingSoundResId =
                soundResId;

        if (configContent != null) {
            contentContainer.removeView(
                    configContent
            );

            configContent =
                    null;
        }

        configContent =
                createSoundPage();

        contentContainer.addView(
                configContent
        );

        // MediaPlayer.create returns null when the resource cannot be prepared; the previewing
        // marker is then cleared without playing.
        try {
            soundPreviewPlayer =
                    MediaPlayer.create(
                            this,
                            soundResId
                    );

            if (soundPreviewPlayer == null) {
                previewingSoundResId =
                        -1;

                return;
            }

            // Releases the finished player and rebuilds the page without the preview style. The
            // identity check keeps a newer player from being cleared by an older one's completion.
            soundPreviewPlayer.setOnCompletionListener(player -> {
                try {
                    player.release();
                } catch (Exception ignored) {
                }

                if (soundPreviewPlayer == player) {
                    soundPreviewPlayer =
                            null;
                }

                previewingSoundResId =
                        -1;

                if (configContent != null) {
                    contentContainer.removeView(
                            configContent
                    );

                    configContent =
                            null;
                }

                configContent =
                        createSoundPage();

                contentContainer.addView(
                        configContent
                );
            });

            soundPreviewPlayer.start();

        } catch (Exception e) {
            previewingSoundResId =
                    -1;

            stopSoundPreview();
        }
    }

    /**
     * Stops and releases the preview player, each step in its own try so a failed stop still
     * releases. It always clears the previewing marker.
     */
    private void stopSoundPreview() {
        if (soundPreviewPlayer != null) {
            try {
                if (soundPreviewPlayer.isPlaying()) {
                    soundPreviewPlayer.stop();
                }
            } catch (Exception ignored) {
            }

            try {
                soundPreviewPlayer.release();
            } catch (Exception ignored) {
            }

            soundPreviewPlayer =
                    null;
        }

        previewingSoundResId =
                -1;
    }


    /**
     * Removes any configuration page and shows home with the alarm view hidden, even if a call is
     * active, then marks Home in the bottom bar.
     */
    private void showHomePage() {
        stopSoundPreview();

        if (configContent != null) {
            contentContainer.removeView(
                    configContent
            );

            configContent = null;
        }

        homeContent.setVisibility(
                LinearLayout.VISIBLE
        );

        alarmContent.setVisibility(
                LinearLayout.GONE
        );

        selectNavigation(0);
        refreshConnectionUI();
    }

    /**
     * Home and Config show the alarm screen instead while any call is active. The third item stops
     * the service and closes the app.
     */
    private void setupBottomNavigation() {
        navHome.setOnClickListener(view -> {
            selectNavigation(0);

            if (configContent != null) {
                contentContainer.removeView(
                        configContent
                );

                configContent = null;
            }

            if (BleForegroundService.hasActiveNotify()) {
                refreshAlarmUI();
            } else {
                homeContent.setVisibility(
                        LinearLayout.VISIBLE
                );

                alarmContent.setVisibility(
                        LinearLayout.GONE
                );

                refreshConnectionUI();
            }
        });

        navConfig.setOnClickListener(view -> {
            selectNavigation(1);

            if (BleForegroundService.hasActiveNotify()) {
                refreshAlarmUI();
                return;
            }

            showConfigMenu();
        });

        navProfile.setOnClickListener(view ->
                exitApp()
        );

        selectNavigation(0);
    }

    /**
     * Expects each navigation item to hold a TextView icon at child 0 and a TextView label at
     * child 1. Index 0 highlights Home, 1 highlights Config, and any other value leaves all three
     * grey.
     */
    private void selectNavigation(
            int selectedIndex
    ) {
        TextView homeIcon =
                (TextView) navHome.getChildAt(
                        0
                );

        TextView homeText =
                (TextView) navHome.getChildAt(
                        1
                );

        TextView configIcon =
                (TextView) navConfig.getChildAt(
                        0
                );

        TextView configText =
                (TextView) navConfig.getChildAt(
                        1
                );

        TextView profileIcon =
                (TextView) navProfile.getChildAt(
                        0
                );

        TextView profileText =
                (TextView) navProfile.getChildAt(
                        1
                );

        int normalColor =
                0xFF777777;

        int selectedColor =
                0xFF1976D2;

        homeIcon.setTextColor(
                normalColor
        );

        homeText.setTextColor(
                normalColor
        );

        configIcon.setTextColor(
                normalColor
        );

        configText.setTextColor(
                normalColor
        );

        profileIcon.setTextColor(
                normalColor
        );

        profileText.setTextColor(
                normalColor
        );

        if (selectedIndex == 0) {
            homeIcon.setTextColor(
                    selectedColor
            );

            homeText.setTextColor(
                    selectedColor
            );
        } else if (selectedIndex == 1) {
            configIcon.setTextColor(
                    selectedColor
            );

            configText.setTextColor(
                    selectedColor
            );
        }
    }

    /**
     * Below Android 12, the legacy Bluetooth permissions are granted at install, and only fine
     * location, which an LE scan needs there, is checked. From Android 13, the notification
     * permission is required as well.
     */
    private boolean checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            boolean scanGranted =
                    ContextCompat.checkSelfPermission(
                            this,
                            Manifest.permission.BLUETOOTH_SCAN
                    ) == PackageManager.PERMISSION_GRANTED;

            boolean connectGranted =
                    ContextCompat.checkSelfPermission(
                            this,
                            Manifest.permission.BLUETOOTH_CONNECT
                    ) == PackageManager.PERMISSION_GRANTED;

            if (!scanGranted || !connectGranted) {
                return false;
            }
        } else if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        // Fulfilling the Bluetooth checks is not enough on Android 13 and later; notification
        // permission decides the final result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED;
        }

        return true;
    }

    /**
     * The permission set matches the API level: scan and connect from Android 12, plus
     * notifications from 13. Below 12, the legacy pair and fine location are requested.
     */
    private void requestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{
                                Manifest.permission.BLUETOOTH_SCAN,
                                Manifest.permission.BLUETOOTH_CONNECT,
                                Manifest.permission.POST_NOTIFICATIONS
                        },
                        REQUEST_PERMISSIONS
                );
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{
                                Manifest.permission.BLUETOOTH_SCAN,
                                Manifest.permission.BLUETOOTH_CONNECT
                        },
                        REQUEST_PERMISSIONS
                );
            }
        } else {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{
                            Manifest.permission.BLUETOOTH,
                            Manifest.permission.BLUETOOTH_ADMIN,
                            Manifest.permission.ACCESS_FINE_LOCATION
                    },
                    REQUEST_PERMISSIONS
            );
        }
    }

    /**
     * Checks all permissions again instead of reading grantResults. When everything is granted,
     * the connect flow resumes at once without another tap.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        super.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults
        );

        if (requestCode != REQUEST_PERMISSIONS) {
            return;
        }

        if (checkPermissions()) {
            handleConnectRequest();
        } else {
            txtStatus.setText(
                    "Bạn chưa cấp đủ quyền Bluetooth"
            );
        }
    }

    /**
     * Converts density-independent pixels to pixels and truncates toward zero. Example: 6dp at
     * density 2.625 is 15.75, which becomes 15.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getResources().getDisplayMetrics()
        );
    }

    private void updateAlarmVisibilityFromService() {
        refreshAlarmUI();
    }

    /**
     * Immutable ID and trimmed name pair made by getSavedButtonList. Each list row and its edit or
     * delete dialog captures one instance.
     */
    private static class ButtonConfigItem {
        private final int id;
        private final String name;

        ButtonConfigItem(
                int id,
                String name
        ) {
            this.id = id;
            this.name = name;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
