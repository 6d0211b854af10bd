// Stand-in for the phone's Bluetooth: a shadow of BluetoothDevice whose RFCOMM sockets each reach
// the chip stand-in on a fresh link, as a real phone's sockets do (Robolectric's own shadow hands
// out one shared socket). Registered for every run and test in robolectric.properties.
package ru.jalveza.rschip.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowChipDevice extends ShadowBluetoothDevice {
    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        Chip.link(socket);
        return socket;
    }
}
