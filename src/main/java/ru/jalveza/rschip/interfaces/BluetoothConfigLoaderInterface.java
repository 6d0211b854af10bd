/*
 * Callbacks that tell listeners whether a device configuration succeeded or failed.
 */
package ru.jalveza.rschip.interfaces;

public interface BluetoothConfigLoaderInterface
{
    void configuredSuccesfully();

    void unableToConfigureDevice();
}
