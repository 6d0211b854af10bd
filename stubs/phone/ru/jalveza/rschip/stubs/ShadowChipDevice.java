// Stand-in for the phone's Bluetooth: a shadow of BluetoothDevice whose RFCOMM sockets each reach
// the chip stand-in on a fresh link, as a real phone's sockets do (Robolectric's own shadow hands
// out one shared socket), and that knows the chip's name. Registered for every run and test in
// robolectric.properties.
package ru.jalveza.rschip.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowChipDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice device;

    /** The phone knows the chip by its name, whichever BluetoothDevice object stands for it. */
    @Implementation
    @Override
    protected String getName() {
        Chip chip = Chip.current;
        return chip != null && chip.mac.equals(device.getAddress()) ? chip.name : super.getName();
    }

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        Chip.link(socket);
        return socket;
    }
}
