package com.welteren.interfaces.epc.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the EPC power controller, a device that can't be had here. It answers an RFCOMM
 * connection to its MAC by sending the reading lines given to it, one a second, and computes
 * nothing else; once the app closes the link it ends its side too. Robolectric's Bluetooth shadows
 * stand in for the phone's Bluetooth, and ShadowEpcBluetoothDevice hands each new socket here.
 */
public class EpcDevice {

    private static final Map<String, EpcDevice> devices = new ConcurrentHashMap<>();

    public final String name;
    public final String mac;
    private final List<String> lines;

    public EpcDevice(String name, String mac, List<String> lines) {
        this.name = name;
        this.mac = mac;
        this.lines = lines;
        devices.put(mac, this);
    }

    /** The device as the phone's Bluetooth sees it, with its name, for pairing and discovery. */
    public BluetoothDevice asBluetoothDevice() {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        return device;
    }

    /** Called for each RFCOMM socket that the app makes: a MAC with no device fails to connect. */
    static void answer(String mac, BluetoothSocket socket) throws IOException {
        EpcDevice device = devices.get(mac);
        if (device == null) {
            // Robolectric's socket throws this from connect() once it is closed.
            shadowOf(socket).setConnectException(new IOException("No device at " + mac));
            socket.close();
        } else {
            device.serve(socket);
        }
    }

    private void serve(final BluetoothSocket socket) {
        Thread thread = new Thread(() -> {
            try (OutputStream out = shadowOf(socket).getInputStreamFeeder()) {
                while (!socket.isConnected()) Thread.sleep(20);
                for (String line : lines) {
                    if (!socket.isConnected()) return;
                    out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    Thread.sleep(1000);
                }
                while (socket.isConnected()) Thread.sleep(20);
            } catch (IOException | InterruptedException e) {
                // The app's end is gone.
            }
        }, "EPC " + mac);
        thread.setDaemon(true);
        thread.start();
    }
}
