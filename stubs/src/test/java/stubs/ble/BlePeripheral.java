/*
 * Stand-in BLE peripheral on Robolectric's shadow Bluetooth: it advertises its name and scan record to
 * the app's LE scan callbacks, serves its GATT services when the app connects (connectGatt), and answers writes with notifications. Callbacks reach the app from a "radio" thread,
 * as a phone's Bluetooth stack delivers them, so the app's wait-for-callback queues work as on a phone.
 * The scale, bracelet and blood-pressure meter of stubs/ble extend it.
 */
package stubs.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

public abstract class BlePeripheral {
    public static final UUID CCCD = uuid("2902");

    public final BluetoothDevice device;
    protected final List<BluetoothGattService> services = new ArrayList<BluetoothGattService>();
    /** Every frame the app wrote, in order. */
    public final List<byte[]> written = new ArrayList<byte[]>();
    private final ExecutorService radio = Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService air = Executors.newSingleThreadScheduledExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback app;
    private volatile ScheduledFuture<?> advertising;
    /** Characteristics whose notifications the app turned on (CCCD); only these notify. */
    private final Set<UUID> notifying = new CopyOnWriteArraySet<UUID>();

    protected BlePeripheral(String mac, String name) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        ShadowBluetoothDevice sd = shadowOf(device);
        sd.setName(name);
        sd.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            public void onNewGattConnection(BluetoothGatt g) {
                accept(g);
            }
        });
    }

    public static UUID uuid(String short16) {
        return UUID.fromString("0000" + short16 + "-0000-1000-8000-00805f9b34fb");
    }

    /** A service with characteristics; each notifying one gets a CCCD. */
    protected BluetoothGattService service(UUID id, Object... uuidAndProps) {
        BluetoothGattService s = new BluetoothGattService(id, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < uuidAndProps.length; i += 2) {
            int props = (Integer) uuidAndProps[i + 1];
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic((UUID) uuidAndProps[i], props,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            if ((props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            s.addCharacteristic(c);
        }
        services.add(s);
        return s;
    }

    protected BluetoothGattCharacteristic characteristic(UUID id) {
        for (BluetoothGattService s : services) {
            if (s.getCharacteristic(id) != null) {
                return s.getCharacteristic(id);
            }
        }
        return null;
    }

    /** The scan record this device advertises. */
    protected abstract byte[] scanRecord();

    /** A frame the app wrote to a characteristic. */
    protected abstract void onWrite(UUID characteristic, byte[] value);

    /** Called on the radio thread once the app is connected. */
    protected void onConnected() {
    }

    /** Advertises every 100 ms (to the app's LE scans) until stopAdvertising. */
    public synchronized BlePeripheral advertise() {
        if (advertising == null) {
            // Advertisements repeat at a fixed 100 ms, and each one reaches every LE scan callback
            // registered on the shadow adapter, whatever service UUIDs that scan was started with,
            // where the platform passes a UUID-filtered scan only matching advertisements.
            advertising = air.scheduleWithFixedDelay(new Runnable() {
                public void run() {
                    main.post(new Runnable() {
                        public void run() {
                            if (advertising == null) {
                                return; // stopped while this advertisement was on its way
                            }
                            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                            for (BluetoothAdapter.LeScanCallback cb : new ArrayList<BluetoothAdapter.LeScanCallback>(
                                    shadowOf(adapter).getLeScanCallbacks())) {
                                // Every report carries a fixed RSSI of -60, where a real radio
                                // reports the strength it measured.
                                cb.onLeScan(device, -60, scanRecord());
                            }
                        }
                    });
                }
            }, 0, 100, TimeUnit.MILLISECONDS);
        }
        return this;
    }

    public synchronized void stopAdvertising() {
        if (advertising != null) {
            advertising.cancel(false);
            advertising = null;
        }
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** Drops the link, as walking out of range does. */
    public void goAway() {
        stopAdvertising();
        final BluetoothGatt g = gatt;
        if (g != null) {
            shadowOf(g).notifyDisconnection(device.getAddress());
        }
    }

    public void shutdown() {
        stopAdvertising();
        air.shutdownNow();
        radio.shutdownNow();
        try {
            radio.awaitTermination(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Notifies value on the characteristic, if the app turned its notifications on (after what is queued). */
    protected void send(final UUID characteristic, final byte[] value) {
        radio.execute(new Runnable() {
            public void run() {
                BluetoothGattCharacteristic c = characteristic(characteristic);
                BluetoothGatt g = gatt;
                if (g == null || !shadowOf(g).isConnected() || !notifying.contains(characteristic)) {
                    return;
                }
                c.setValue(value);
                app.onCharacteristicChanged(g, c);
            }
        });
    }

    protected void later(final Runnable r, final long millis) {
        radio.execute(new Runnable() {
            public void run() {
                sleep(millis);
                r.run();
            }
        });
    }

    private void accept(final BluetoothGatt g) {
        final ShadowBluetoothGatt sg = shadowOf(g);
        app = sg.getGattCallback();
        gatt = g;
        for (BluetoothGattService s : services) {
            sg.addDiscoverableService(s);
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                sg.allowCharacteristicNotification(c);
            }
        }
        sg.setGattCallback(new BluetoothGattCallback() {
            public void onConnectionStateChange(final BluetoothGatt g, final int status, final int state) {
                deliver(new Runnable() {
                    public void run() {
                        app.onConnectionStateChange(g, status, state);
                        if (state == BluetoothProfile.STATE_CONNECTED) {
                            onConnected();
                        }
                    }
                });
            }

            public void onServicesDiscovered(final BluetoothGatt g, final int status) {
                deliver(new Runnable() {
                    public void run() {
                        app.onServicesDiscovered(g, status);
                    }
                });
            }

            public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
                final byte[] v = c.getValue().clone();
                written.add(v);
                deliver(new Runnable() {
                    public void run() {
                        onWrite(c.getUuid(), v);
                        app.onCharacteristicWrite(g, c, status);
                    }
                });
            }

            public void onCharacteristicRead(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
                deliver(new Runnable() {
                    public void run() {
                        app.onCharacteristicRead(g, c, status);
                    }
                });
            }

            public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor d, final int status) {
                // Any other CCCD value turns notifications off here, including
                // ENABLE_INDICATION_VALUE, which on a real peripheral turns indications on.
                if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    notifying.add(d.getCharacteristic().getUuid());
                } else {
                    notifying.remove(d.getCharacteristic().getUuid());
                }
                deliver(new Runnable() {
                    public void run() {
                        app.onDescriptorWrite(g, d, status);
                    }
                });
            }
        });
        deliver(new Runnable() {
            public void run() {
                sg.notifyConnection(device.getAddress());
            }
        });
    }

    private void deliver(final Runnable r) {
        later(r, 2);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
