package ru.jalveza.rschip.utils;

import java.util.regex.Pattern;

public class StringsUtils {

    private static String bluetoothNameRegExp = "(^RS(turbo|chip|Turbo|Chip)-[0-9]{1,2}$)";
    private static Pattern bluetoothNamePattern = Pattern.compile(StringsUtils.bluetoothNameRegExp);

    /**
     * @param bluetoothName should begin from "RSchip-" or "RSturbo-" and ends with number
     */
    public static boolean checkBluetoothName(String bluetoothName) {
        return bluetoothNamePattern.matcher(bluetoothName).matches();
    }
}
