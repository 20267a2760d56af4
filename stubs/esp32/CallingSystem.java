/*
 * Stand-in for the ESP32 "Calling System", a device that cannot be had here. It answers the app's
 * byte protocol from its own table of call buttons, through Robolectric's Bluetooth shadows, which
 * carry the phone's side. It is no copy of the device's firmware.
 */
package esp32;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

public final class CallingSystem {

    public static final String ADDRESS = "24:6F:28:00:00:01";

    private static final UUID SERVICE_UUID =
            UUID.fromString("4fafc201-1fb5-459e-8fcc-c5c9c331914b");

    private static final UUID CHARACTERISTIC_UUID =
            UUID.fromString("beb5483e-36e1-4688-b7f5-ea07361b26a8");

    private static final UUID CCCD_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final int RSSI = -55;

    private static final long ADVERTISING_INTERVAL_MS = 100;

    /**
     * The device's own table of call buttons, id to name.
     */
    public final TreeMap<Integer, String> buttons = new TreeMap<>();

    /**
     * The ids of the A1 acknowledgements that the app wrote back, in order.
     */
    public final List<Integer> acknowledgedCalls = new ArrayList<>();

    /**
     * False: the device takes the app's writes but answers none of them.
     */
    public boolean answering = true;

    private final String name;
    private final byte[] advertisement;
    private final Handler radio = new Handler(Looper.getMainLooper());

    private BluetoothAdapter adapter;
    private BluetoothDevice device;
    private BluetoothGatt link;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic characteristic;

    public CallingSystem() {
        this("Calling-System");
    }

    public CallingSystem(String name) {
        this.name = name;

        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Flags (LE general discoverable, no BR/EDR), then the complete local name.
        data.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        data.write(nameBytes.length + 1);
        data.write(0x09);
        data.write(nameBytes, 0, nameBytes.length);
        advertisement = data.toByteArray();
    }

    /**
     * Powers the device on within the phone's range: it advertises until a phone connects, and
     * accepts each GATT connection. The phone's Bluetooth must be on.
     */
    public void switchOn() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(ADDRESS);

        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);

        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(
                        device,
                        ScanRecord.parseFromBytes(advertisement),
                        RSSI,
                        0L
                )
        );

        radio.post(this::advertise);
    }

    /**
     * A guest presses button id.
     */
    public void press(int id) {
        radio.post(() -> send(0xA1, id));
    }

    /**
     * The link drops without the app asking, as when the device restarts.
     */
    public void dropLink() {
        BluetoothGatt droppedLink = link;

        radio.post(() -> shadowOf(droppedLink).notifyDisconnection(ADDRESS));
    }

    public boolean isLinked() {
        return link != null;
    }

    private void advertise() {
        if (link == null) {
            for (BluetoothAdapter.LeScanCallback scan
                    : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                scan.onLeScan(device, RSSI, advertisement);
            }
        }

        radio.postDelayed(this::advertise, ADVERTISING_INTERVAL_MS);
    }

    /**
     * Called by the phone's stack inside connectGatt. The device offers its service and reports the
     * connection afterwards, as a real stack does.
     */
    private void accept(BluetoothGatt gatt) {
        characteristic = new BluetoothGattCharacteristic(
                CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ
                        | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ
                        | BluetoothGattCharacteristic.PERMISSION_WRITE
        );

        characteristic.addDescriptor(
                new BluetoothGattDescriptor(
                        CCCD_UUID,
                        BluetoothGattDescriptor.PERMISSION_READ
                                | BluetoothGattDescriptor.PERMISSION_WRITE
                )
        );

        BluetoothGattService service = new BluetoothGattService(
                SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY
        );

        service.addCharacteristic(characteristic);

        ShadowBluetoothGatt phone = shadowOf(gatt);
        phone.addDiscoverableService(service);
        phone.allowCharacteristicNotification(characteristic);

        app = phone.getGattCallback();
        phone.setGattCallback(new Receiver(app));
        link = gatt;

        radio.post(() -> phone.notifyConnection(ADDRESS));
    }

    private void answer(byte[] request) {
        if (!answering || request.length == 0) {
            return;
        }

        int id = request.length > 1 ? request[1] & 0xFF : 0;
        String requestedName = request.length > 2
                ? new String(request, 2, request.length - 2, StandardCharsets.UTF_8)
                : "";

        switch (request[0] & 0xFF) {
            case 0xA4:
                for (int buttonId : buttons.keySet()) {
                    send(0xA4, buttonId, buttons.get(buttonId));
                }
                send(0xA4, 0);
                break;

            case 0xA0:
                buttons.put(id, requestedName);
                send(0xA0, id);
                break;

            case 0xA3:
                send(0xA3, buttons.remove(id) != null ? 1 : 0);
                break;

            case 0xA5:
                boolean known = buttons.containsKey(id);
                if (known) {
                    buttons.put(id, requestedName);
                }
                send(0xA5, id, known ? 1 : 0);
                break;

            case 0xA2:
                buttons.clear();
                send(0xA2);
                break;

            case 0xA1:
                acknowledgedCalls.add(id);
                break;

            default:
                break;
        }
    }

    private void send(int... packet) {
        byte[] bytes = new byte[packet.length];

        for (int i = 0; i < packet.length; i++) {
            bytes[i] = (byte) packet[i];
        }

        notifyApp(bytes);
    }

    private void send(int command, int id, String buttonName) {
        byte[] nameBytes = buttonName.getBytes(StandardCharsets.UTF_8);
        byte[] bytes = Arrays.copyOf(new byte[]{(byte) command, (byte) id}, nameBytes.length + 2);

        System.arraycopy(nameBytes, 0, bytes, 2, nameBytes.length);
        notifyApp(bytes);
    }

    private void notifyApp(byte[] bytes) {
        if (link == null) {
            return;
        }

        characteristic.setValue(bytes);
        app.onCharacteristicChanged(link, characteristic);
    }

    /**
     * Sits between the phone's stack and the app's callback: it passes every event on, learns of
     * the end of the link, and takes each write that reaches the device as a request. A change of
     * the link's state reaches the app later, as from a real stack, not inside the app's call.
     */
    private final class Receiver extends BluetoothGattCallback {

        private final BluetoothGattCallback appCallback;

        Receiver(BluetoothGattCallback appCallback) {
            this.appCallback = appCallback;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && gatt == link) {
                link = null;
            }

            radio.post(() -> appCallback.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            appCallback.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            appCallback.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(
                BluetoothGatt gatt,
                BluetoothGattDescriptor descriptor,
                int status
        ) {
            appCallback.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(
                BluetoothGatt gatt,
                BluetoothGattCharacteristic written,
                int status
        ) {
            byte[] request = written.getValue().clone();

            appCallback.onCharacteristicWrite(gatt, written, status);

            if (status == BluetoothGatt.GATT_SUCCESS && gatt == link) {
                radio.post(() -> answer(request));
            }
        }
    }
}
