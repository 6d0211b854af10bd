/*
 * Holds the last device status in static fields that the whole app shares. parseStatus fills most
 * fields from one space-separated status string. Setters cover values that come from elsewhere,
 * such as the serial number and the reconfiguration count. Getters return the current values,
 * which keep their defaults until parseStatus or a setter runs.
 */
package ru.jalveza.rschip.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

import ru.jalveza.rschip.activities.MainActivity;

public class DeviceStatus {
	/**
	 * Each MODE_ constant is an index into modes; MODE_SPORTPLUS selects the default mode spp.
	 */
	private static final int MODE_SPORTPLUS = 0;
	private static final int MODE_SPORT = 1;
	private static final int MODE_STOCK = 2;
	private static final int MODE_ECO = 3;
	private static final int MODE_CUSTOM = 4;
	private static final ArrayList<String> modes = new ArrayList<String>(Arrays.asList("spp", "spt", "stc", "eco", "cst"));
	
	private static Boolean turbo;
	private static boolean isNeedToDecreaseReconfCount = false;
	private static int softwareVersion = 0;
	private static int softwareSubversion = 0;
	private static String modification = "";
	private static String mode = modes.get(MODE_SPORTPLUS);
	private static int custom1 = 0;
	private static int custom2 = 0;
	private static int custom3 = 0;
	private static int reconfCount = 1;
	private static String programVersion = "";
	private static ArrayList<Integer> errors = new ArrayList<Integer>();
	private static String program1;
	private static String program2;
	private static String program3;
	private static String serialNumber = "";
    private static String FWMode = "";

	public static ArrayList<String> getModes() {
        return modes;
    }

    public static String getProgramVersion() {
		return programVersion;
	}

	/**
	 * If no value has been parsed or set, reads isLastTurbo from MainActivity's private
	 * preferences, defaulting to false, and caches it. After parseStatus or setIsTurbo, the stored
	 * value is returned without reading preferences.
	 */
	public static boolean isTurbo() {
        if(turbo == null) {
            SharedPreferences pref = MainActivity.getInstance().getPreferences(Context.MODE_PRIVATE);
            turbo = pref.getBoolean("isLastTurbo", false);
        }
        return turbo;
    }

	public static void setIsTurbo(boolean isTurbo) {
		turbo = isTurbo;
	}

	public static int getSoftwareVersion() {
		return softwareVersion;
	}
	
	public static int getSoftwareSubversion() {
		return softwareSubversion;
	}
	
	public static String getModification() {
		return modification;
	}
	
	public static String getMode() {
		return mode;
	}

    public static void setMode(String mod) {
        mode = mod;
    }

	/**
	 * An unknown mode string maps to 0, the position of spp.
	 */
	public static int getModeNumber() {
        int number = modes.indexOf(getMode());

        if(number == -1) {
            number = 0;
        }
       Log.d("test", "getMode " + mode + " " + number);
		return number;
	}
	
	public static void setCustom(int cust1, int cust2, int cust3) {
		DeviceStatus.custom1 = cust1;
		DeviceStatus.custom2 = cust2;
		DeviceStatus.custom3 = cust3;
	}
	
	public static int getCustom1() {
		return custom1;
	}
	
	public static int getCustom2() {
		return custom2;
	}
	
	public static int getCustom3() {
		return custom3;
	}
	
	public static String getProgram1() {
		return program1;
	}
	
	public static String getProgram2() {
		return program2;
	}
	
	public static String getProgram3() {
		return program3;
	}
	
	/**
	 * Returns the same list that parseStatus clears and refills, so a caller holding it sees later
	 * updates.
	 */
	public static ArrayList<Integer> getErrors() {
		return errors;
	}
	
	/**
	 * A null isTurbo sets turbo to false. A null or empty status leaves every other field
	 * unchanged. A string that is shorter or spaced differently than expected throws from
	 * substring or Integer.valueOf, possibly after some fields were already updated.
	 */
	public static void parseStatus(String status, Boolean isTurbo) {
		if(isTurbo != null) {
			turbo = isTurbo;
		} else {
			turbo = false;
		}
		
		//Поля читаются по порядку: версия, подверсия, модификация, версия программы,
		//программы 1-3, режим, custom-значения, ошибки; прочитанная часть отбрасывается
		if(status != null && !status.isEmpty()) {
			// Example trace for 01 02 ABC 1.0 xyzabcdef spt +05-03+00 02 07 12: version 1,
			// subversion 2, modification ABC padded to 000000000000ABC, program version 1.0,
			// programs xyz, abc and def, mode spt, customs 5, -3 and 0, and two errors, 7 and 12.
			softwareVersion = Integer.valueOf(status.substring(0, 2));
			status = status.substring(3);
			
			softwareSubversion = Integer.valueOf(status.substring(0, 2));
			status = status.substring(3);
			
			modification = status.substring(0, status.indexOf(" "));
			// Pads with leading zeros up to 15 characters; a longer value is kept as it is.
			while(modification.length() < 15)
				modification = "0" + modification;
			status = status.substring(status.indexOf(" ") + 1);
			
			programVersion = status.substring(0, status.indexOf(" "));
			status = status.substring(status.indexOf(" ") + 1);
			
			program1 = status.substring(0, 3);
			status = status.substring(3);
			program2 = status.substring(0, 3);
			status = status.substring(3);
			program3 = status.substring(0, 3);
			// Skips the third program and the space after it.
			status = status.substring(4);
			
			mode = status.substring(0, status.indexOf(" "));
			status = status.substring(status.indexOf(" ") + 1);
			
			// Each custom value is a sign character followed by two digits, read at fixed offsets
			// 0-2, 3-5 and 6-8.
			custom1 = Integer.valueOf(status.substring(1, 3));
			if(status.substring(0, 1).contains("-")) custom1 *= -1;
			custom2 = Integer.valueOf(status.substring(4, 6));
			if(status.substring(3, 4).contains("-")) custom2 *= -1;
			custom3 = Integer.valueOf(status.substring(7, 9));
			if(status.substring(6, 7).contains("-")) custom3 *= -1;
			status = status.substring(status.indexOf(" ") + 1);
			
			errors.clear();
			// Reads a two-digit error count. Each error is two digits at offset 3 plus three per
			// index, so one separator character comes before each error.
			int errorsCount = Integer.valueOf(status.substring(0, 2));
			for(int i = 0; i < errorsCount; i++) {
				int err = Integer.valueOf(status.substring(i * 3 + 3, i * 3 + 5));
				errors.add(err);
			}
		}
	}

	public static String getSerialNumber() {
		return serialNumber;
	}

	public static void setSerialNumber(String serialNum) {
		serialNumber = serialNum;
	}

	public static int getReconfCount() {
		return reconfCount;
	}

	public static void setReconfCount(int reconfCount) {
		DeviceStatus.reconfCount = reconfCount;
	}

	public static boolean isNeedToDecreaseReconfCount() {
		return isNeedToDecreaseReconfCount;
	}

	public static void setIsNeedToDecreaseReconfCount(boolean isNeedToDecreaseReconfCount) {
		DeviceStatus.isNeedToDecreaseReconfCount = isNeedToDecreaseReconfCount;
	}

    public static String getFWMode() {
return FWMode;
}

    public static void setFWMode(String FWMode) {
        DeviceStatus.FWMode = FWMode;
    }
}
