package com.welteren.interfaces.epc.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

/**
 * Part of the stand-in Bluetooth (register it with @Config(shadows = ...)): Robolectric's own shadow
 * hands out one shared socket, this one a fresh socket per connection, which the EpcDevice at that
 * MAC answers.
 */
@Implements(BluetoothDevice.class)
public class ShadowEpcBluetoothDevice extends ShadowBluetoothDevice {

    @RealObject
    private BluetoothDevice device;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        EpcDevice.answer(device.getAddress(), socket);
        return socket;
    }
}
