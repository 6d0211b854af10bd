/*
 * Request body for the registration call; Gson uses the field names as written, so they form the
 * JSON keys.
 */
package ru.jalveza.rschip.server;

public class MRequestReconf
{
    private String serial_number;
    private String device_id;
    private String modification_id;

    public MRequestReconf(String serial_number, String device_id, String modification_id)
    {
        this.serial_number = serial_number;
        this.device_id = device_id;
        this.modification_id = modification_id;
    }
}
