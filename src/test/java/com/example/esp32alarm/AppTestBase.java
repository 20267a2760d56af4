package com.example.esp32alarm;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import esp32.CallingSystem;
import host.Phone;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A phone with Bluetooth on and the app's permissions granted, the ESP32 stand-in beside it, and
 * helpers that tap and read the screen as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected final Phone phone = new Phone();
    protected final CallingSystem esp32 = new CallingSystem();

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /**
     * Robolectric keeps the app's classes loaded from test to test: the service's static state is
     * set back to that of a new process.
     */
    @Before
    public void newProcessAndPhone() {
        ReflectionHelpers.<Map<?, ?>>getStaticField(BleForegroundService.class, "BUTTON_LIST_CACHE").clear();
        ReflectionHelpers.<Map<?, ?>>getStaticField(BleForegroundService.class, "notifyTimes").clear();
        ReflectionHelpers.<Collection<?>>getStaticField(BleForegroundService.class, "notifyItems").clear();
        ReflectionHelpers.<Collection<?>>getStaticField(BleForegroundService.class, "historyRecordedButtons").clear();
        for (String flag : new String[]{"buttonListLoaded", "serviceRunning", "bleConnected", "bleConnecting"}) {
            ReflectionHelpers.setStaticField(BleForegroundService.class, flag, false);
        }

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.POST_NOTIFICATIONS
        );
    }

    protected void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        phone.settle();
    }

    /**
     * Switches the stand-in on with these buttons, opens the app and connects through the picker.
     */
    protected void launchConnected(Object... idsAndNames) {
        for (int i = 0; i < idsAndNames.length; i += 2) {
            esp32.buttons.put((Integer) idsAndNames[i], (String) idsAndNames[i + 1]);
        }

        esp32.switchOn();
        launch();
        tap("🔴 Chưa kết nối");
        pickDevice("Calling-System");
    }

    protected void pickDevice(String label) {
        ListView devices = find(top(), ListView.class);
        List<String> labels = new ArrayList<>();

        for (int i = 0; i < devices.getAdapter().getCount(); i++) {
            labels.add(String.valueOf(devices.getAdapter().getItem(i)));
        }

        int row = labels.indexOf(label);
        devices.performItemClick(null, row, row);
        phone.settle();
    }

    protected TextView text(int id) {
        return activity.findViewById(id);
    }

    /**
     * The top window: the last dialog still showing, else the activity.
     */
    protected View top() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();

        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i).getWindow().getDecorView();
            }
        }

        return activity.getWindow().getDecorView();
    }

    /**
     * Taps the shown view with this text in the top window, or its nearest clickable ancestor,
     * and lets the app and the device answer.
     */
    protected void tap(String text) {
        tap(top(), text);
    }

    protected void tap(View root, String text) {
        click(root, text);
        phone.settle();
    }

    /**
     * Taps without waiting for anything that the tap sets going.
     */
    protected void click(View root, String text) {
        View view = withText(root, text);
        assertNotNull("no \"" + text + "\" on screen; shown: " + texts(root), view);

        while (!view.isClickable()) {
            view = (View) view.getParent();
        }

        view.performClick();
    }

    protected void type(String text) {
        find(top(), EditText.class).setText(text);
    }

    protected View withText(View root, String text) {
        for (View view : shown(root)) {
            if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
                return view;
            }
        }

        return null;
    }

    protected <T extends View> T find(View root, Class<T> type) {
        for (View view : shown(root)) {
            if (type.isInstance(view)) {
                return type.cast(view);
            }
        }

        return null;
    }

    /**
     * The texts of the shown text views below root, in layout order.
     */
    protected List<String> texts(View root) {
        List<String> texts = new ArrayList<>();

        for (View view : shown(root)) {
            if (view instanceof TextView && !(view instanceof EditText)) {
                texts.add(((TextView) view).getText().toString());
            }
        }

        return texts;
    }

    private List<View> shown(View root) {
        List<View> views = new ArrayList<>();

        if (root.getVisibility() == View.VISIBLE) {
            views.add(root);

            if (root instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                    views.addAll(shown(((ViewGroup) root).getChildAt(i)));
                }
            }
        }

        return views;
    }
}
