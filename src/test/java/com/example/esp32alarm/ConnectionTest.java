package com.example.esp32alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Build;

import esp32.CallingSystem;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

public class ConnectionTest extends AppTestBase {

    @Test
    public void connectsThroughThePickerAndLoadsTheButtonList() {
        // Both buttons are in the device's table before it powers on, so it answers the list
        // request with two entries and then the id-0 terminator; the snapshot check below compares
        // against this same map.
        esp32.buttons.put(1, "Bàn 01");
        esp32.buttons.put(2, "Bàn 02");
        // The device must be on before launch, so that its scan result and advertisements exist
        // when the picker scans.
        esp32.switchOn();
        launch();

        tap("🔴 Chưa kết nối");
        assertTrue(texts(top()).contains("Chọn thiết bị Bluetooth"));
        pickDevice("Calling-System");

        assertEquals("🟢 Đã kết nối", text(R.id.txtConnectionStatus).getText().toString());
        assertEquals("Chuông Gọi đã kết nối", text(R.id.txtStatus).getText().toString());
        assertTrue(BleForegroundService.isButtonListLoaded());
        assertEquals(esp32.buttons, BleForegroundService.getButtonListSnapshot());
    }

    @Test
    public void disconnectsOnATapWhileConnected() {
        launchConnected();

        click(top(), "🟢 Đã kết nối");
        // This status text is checked before settling, because the disconnection that the device's
        // Receiver posts to the main looper has not run yet; the connection label only changes
        // after phone.settle.
        assertEquals("Đã ngắt kết nối Calling System", text(R.id.txtStatus).getText().toString());

        phone.settle();
        assertEquals("🔴 Chưa kết nối", text(R.id.txtConnectionStatus).getText().toString());
        assertFalse(BleForegroundService.isBleConnected());
        assertFalse(esp32.isLinked());
    }

    @Test
    public void stickyRestartScansByNameAndConnects() {
        // This name has a serial suffix and is not the default "Calling-System"; it is the only
        // device switched on in this test, so the service has to find it by scanning.
        CallingSystem serialNamed = new CallingSystem("Calling System SN:0042");
        serialNamed.switchOn();
        launch();

        // Builds a fresh service instance and calls onStartCommand with a null intent, so no
        // device address reaches the service.
        phone.restartSticky(BleForegroundService.class);
        // Advertisements repeat every 100 ms of looper time, so 200 ms lets at least one reach the
        // scan.
        phone.wait(Duration.ofMillis(200));

        assertTrue(serialNamed.isLinked());
        assertEquals("🟢 Đã kết nối", text(R.id.txtConnectionStatus).getText().toString());
    }

    @Test
    public void aLinkThatDropsIsRetriedAfterThreeSeconds() throws InterruptedException {
        launchConnected();

        esp32.dropLink();
        phone.settle();
        assertEquals("🔴 Chưa kết nối", text(R.id.txtConnectionStatus).getText().toString());

        // The loop spends real wall time in 100 ms sleeps and also advances the looper by 100 ms
        // each round, giving up after 10 seconds; the nanoTime check below then requires at least
        // 3 seconds of wall time before the link came back.
        long dropped = System.nanoTime();
        while (!esp32.isLinked() && System.nanoTime() - dropped < 10_000_000_000L) {
            Thread.sleep(100);
            phone.wait(Duration.ofMillis(100));
        }

        assertTrue(esp32.isLinked());
        assertTrue(System.nanoTime() - dropped >= 3_000_000_000L);
        assertEquals("🟢 Đã kết nối", text(R.id.txtConnectionStatus).getText().toString());
    }

    @Test
    public void aSecondStartWhileConnectedKeepsTheLinkUsable() {
        launchConnected();

        // A second ACTION_START with the same address; Phone keeps one instance per class, so this
        // reaches the already connected service as another startCommand.
        activity.startService(new Intent(activity, BleForegroundService.class)
                .setAction(BleForegroundService.ACTION_START)
                .putExtra(BleForegroundService.EXTRA_DEVICE_ADDRESS, CallingSystem.ADDRESS));
        phone.settle();

        assertTrue(BleForegroundService.isBleConnected());
        assertEquals("🟢 Đã kết nối", text(R.id.txtConnectionStatus).getText().toString());
    }

    @Test
    public void aListCutOffByTheLinkEndingLoadsOnTheNextLink() {
        esp32.buttons.put(1, "Bàn 01");
        // With answering false the device takes the list request but never replies, so the first
        // link ends before the list has loaded.
        esp32.answering = false;
        launchConnected();

        // Answering is switched back on before the drop, so the list request on the reconnected
        // link gets a reply.
        esp32.answering = true;
        esp32.dropLink();
        phone.settle();
        tap("🔴 Chưa kết nối");
        pickDevice("Calling-System");
        assertTrue(BleForegroundService.isButtonListLoaded());

        // The device goes silent again for a bare REQUEST_BUTTON_LIST, and the user then
        // disconnects and reconnects; the list must still load on that next link.
        esp32.answering = false;
        activity.startService(new Intent(activity, BleForegroundService.class).setAction("REQUEST_BUTTON_LIST"));
        phone.settle();
        esp32.answering = true;
        tap("🟢 Đã kết nối");
        tap("🔴 Chưa kết nối");
        pickDevice("Calling-System");
        assertTrue(BleForegroundService.isButtonListLoaded());
    }

    @Test
    public void bluetoothOffAsksToTurnItOn() {
        // With the adapter disabled, the tap shows the turn-on dialog instead of the picker.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        launch();

        tap("🔴 Chưa kết nối");
        assertTrue(texts(top()).contains("Bluetooth đang tắt"));
        tap("Hủy");
        assertEquals("Đã hủy kết nối", text(R.id.txtStatus).getText().toString());

        tap("🔴 Chưa kết nối");
        tap("Bật Bluetooth");
        // Bật Bluetooth starts the system enable request for a result; the test turns the adapter
        // on itself, then delivers RESULT_OK, and the picker must open.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        phone.settle();
        assertTrue(texts(top()).contains("Chọn thiết bị Bluetooth"));
    }

    @Test
    public void aPhoneWithoutBluetoothSaysSo() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        launch();

        tap("🔴 Chưa kết nối");

        assertEquals("Thiết bị không hỗ trợ Bluetooth", text(R.id.txtStatus).getText().toString());
        assertEquals("🔴 Chưa kết nối", text(R.id.txtConnectionStatus).getText().toString());
    }

    @Test
    public void missingPermissionsAreAskedForFirst() {
        // Only BLUETOOTH_SCAN is denied, yet it must still appear in the activity's permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        esp32.switchOn();
        launch();

        tap("🔴 Chưa kết nối");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.BLUETOOTH_SCAN));

        // new int[3] holds zeros, which equal PERMISSION_GRANTED, yet the status reports missing
        // permissions. The activity therefore judges by the real permission state, which is why
        // the same array succeeds once the shadow grants the permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[3]);
        assertEquals("Bạn chưa cấp đủ quyền Bluetooth", text(R.id.txtStatus).getText().toString());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[3]);
        phone.settle();
        pickDevice("Calling-System");
        assertEquals("🟢 Đã kết nối", text(R.id.txtConnectionStatus).getText().toString());
    }

    @Test
    public void belowAndroid12FineLocationIsAskedForBeforeTheScan() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 30, below Android 12, to take the location-permission path; finally
        // restores it because the static field outlives this test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            esp32.switchOn();
            launch();

            tap("🔴 Chưa kết nối");
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));

            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[3]);
            phone.settle();
            assertTrue(texts(top()).contains("Chọn thiết bị Bluetooth"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void thePickerSaysWhenNothingWasFoundAndRescans() {
        launch();

        tap("🔴 Chưa kết nối");
        // No device is on, so 10 seconds of looper time let the scan end with the not-found
        // message.
        phone.wait(Duration.ofSeconds(10));
        assertTrue(texts(top()).contains("Không tìm thấy thiết bị. Hãy thử quét lại."));

        esp32.switchOn();
        tap("Quét lại");
        // The assertion message prints the screen texts, to make a mismatch readable.
        assertTrue(texts(top()).toString(), texts(top()).contains("Tìm thấy 1 thiết bị. Chọn thiết bị muốn kết nối."));
        // Another 10 seconds stops the scan, but the found device stays listed and can still be
        // picked.
        phone.wait(Duration.ofSeconds(10));
        assertTrue(texts(top()).contains("Đã dừng quét. Chọn thiết bị muốn kết nối."));

        pickDevice("Calling-System");
        assertEquals("🟢 Đã kết nối", text(R.id.txtConnectionStatus).getText().toString());
    }
}
