package ru.jalveza.rschip.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.splunk.mint.Mint;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.jalveza.rschip.activities.MainActivity;
import ru.jalveza.rschip.fragments.TumblerFragment;
import ru.jalveza.rschip.server.MResponseReconfCount;
import ru.jalveza.rschip.server.RestClient;
import ru.jalveza.rschip.utils.DeviceStatus;

public class BluetoothConnection extends Thread
{
    private BluetoothDevice mmDevice;
    private BluetoothSocket mmSocket;
    String password;
    private String deviceName = "";
    ConnectedThread connThread;

    private boolean isCalibrating = false;

    Handler currentHandler;
    public static boolean configured = false;
    
    public final static int STATUS_DISCONNECTED = 0;
    public final static int STATUS_CONNECTED = 1;
    public final static int STATUS_CONNECTING = 2;
    
    private static int currStatus = STATUS_DISCONNECTED;

    public interface IBluetoothCallback
    {
        void commandSuccess(String response);
        void commandFailed();
    }

    IBluetoothCallback commandCallback = null;
    Handler calibrationHandler = null;

    private static BluetoothConnection instance;

    private boolean isStreamOpened = false;
    private boolean isStreamAuthed = false;
    // Pings sent in a row without an OK; after three the caller's failure path runs.
    private int pingTries = 0;

    private static String bluetoothMac = "", modelName = "", carName = "";

    private static final String STORAGE_BLUEMAC = "BLUETOOTH_MAC_ADDRESS";
    private static final String STORAGE_BLUEPASS = "BLUETOOTH_PASSWORD";
    private static final String STORAGE_MODEL_NAME = "MODEL_NAME";
    private static final String STORAGE_CAR_NAME = "CAR_NAME";

    public static int getCurrStatus() {
        return currStatus;
    }

    public static String getMacFromStorage(Activity activity)
    {
        bluetoothMac = activity.getPreferences(Context.MODE_PRIVATE).getString(STORAGE_BLUEMAC, "");
        return bluetoothMac;
    }

    public static String getPassFromStorage(Activity activity)
    {
        return activity.getPreferences(Context.MODE_PRIVATE).getString(STORAGE_BLUEPASS, "");
    }
    
    public static String getMacFromStorage()
    {
        return bluetoothMac;
    }
    
    public static String getModelFromStorage(Activity activity)
    {
        if (modelName.isEmpty()) {
            modelName = activity.getPreferences(Context.MODE_PRIVATE).getString(STORAGE_MODEL_NAME, "");
        }
        return modelName;
    }

    public static String getCarNameFromStorage(Activity activity) {
        if (carName.isEmpty()) {
            carName = activity.getPreferences(Context.MODE_PRIVATE).getString(STORAGE_CAR_NAME, "");
        }
        return carName;
    }
    
    public static String getCarNmFromStorage(Activity activity) {
        return activity.getPreferences(Context.MODE_PRIVATE).getString("nm", "");
    }

    public static String getCarHpFromStorage(Activity activity) {
        return activity.getPreferences(Context.MODE_PRIVATE).getString("hp", "");
    }
    
    public static void setNmToStorage(Activity activity, String nm) {
        activity.getPreferences(Context.MODE_PRIVATE).edit().putString("nm", nm).commit();
    }

    public static void setConfigSToStorage(String configS) {
        MainActivity.getInstance()
                .getPreferences(Context.MODE_PRIVATE).edit().putString("configS", configS).commit();
    }
    public static String getConfigSFromStorage() {
        return MainActivity.getInstance().getPreferences(Context.MODE_PRIVATE).getString("configS", "");
    }

    public static void setHpToStorage(Activity activity, String hp) {
        activity.getPreferences(Context.MODE_PRIVATE).edit().putString("hp", hp).commit();
    }
    
    public static void setMacToStorage(Activity activity, String mac)
    {
        bluetoothMac = mac;
        activity.getPreferences(Context.MODE_PRIVATE).edit()
                .putString(STORAGE_BLUEMAC, bluetoothMac)
                .putBoolean("isLastTurbo", DeviceStatus.isTurbo())
                .commit();
    }
    
    public static void setPassToStorage(Activity activity, String pass)
    {
        activity.getPreferences(Context.MODE_PRIVATE).edit().putString(STORAGE_BLUEPASS, pass).commit();
    }
    
    public static void setModelToStorage(Activity activity, String modName)
    {
        modelName = modName;
        activity.getPreferences(Context.MODE_PRIVATE).edit().putString(STORAGE_MODEL_NAME, modelName).commit();
    }
    public static void setCarNameToStorage(Activity activity, String cName)
    {
        carName = cName;
        activity.getPreferences(Context.MODE_PRIVATE).edit().putString(STORAGE_CAR_NAME, carName).commit();
    }

    public static BluetoothConnection getInstance() {
        return instance;
    }

    public boolean isCalibrating() {
        return isCalibrating;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public BluetoothDevice getMmDevice() {
        return mmDevice;
    }

    public BluetoothConnection(BluetoothDevice device, String password, IBluetoothCallback authCallback)
    {
        BluetoothConnection.currStatus = STATUS_CONNECTING;
        isStreamOpened = false;
        isStreamAuthed = false;
        
        if (instance != null)
        {
            instance.cancel();
        }   
        
        instance = this;
        mmDevice = device;
        this.password = password;

		BluetoothSocket tmp = null;
        UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
        
        try 
        {
            tmp = device.createRfcommSocketToServiceRecord(uuid);
            Log.d("test", "device name: " + device.getName());

            if (device.getName() != null && !device.getName().isEmpty()) DeviceStatus.setIsTurbo(
                    device.getName().contains("urbo"));
            
            mmSocket = tmp;
            commandCallback = authCallback;

            start();
        } 
        catch (IOException e)
        {
            e.printStackTrace();
            cancel();
            if (authCallback != null) authCallback.commandFailed();
        }
    }

    public void run()
    {
        try 
        {
            mmSocket.connect();
            connThread = new ConnectedThread(mmSocket);
            BluetoothConnection.currStatus = STATUS_CONNECTED;
        } 
        catch (IOException connectException) 
        {
            connectException.printStackTrace();
            cancel();

            if (commandCallback != null) commandCallback.commandFailed();
        }
    }
    
    private class ConnectedThread extends Thread 
	{
        private BluetoothSocket mmSocket;
        private InputStream mmInStream;
        private OutputStream mmOutStream;

        public ConnectedThread(BluetoothSocket socket)
        {
            try {
                mmSocket = socket;

                this.mmInStream = mmSocket.getInputStream();
                this.mmOutStream = mmSocket.getOutputStream();

                start();
            } catch (IOException e) {
                if (commandCallback != null) commandCallback.commandFailed();
                e.printStackTrace();
            }
        }

        public void run()
        {
            int bytes;

            byte[] buffer = new byte[1024];

            new Thread()
            {
                @Override
                public void run()
                {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    while (isCalibrating)
                    {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    MainActivity.startLoading();

                    if (!isCalibrating) commandAuth(commandCallback, password);
                }
            }.start();

            while (!isInterrupted())
            {
                try
                {
                    bytes = mmInStream.read(buffer);
                    String response = new String(buffer).substring(0, bytes - 1);
                    Log.d("test", "response: " + buffer.length + " bytes: " + response);

                    if (response.contains("Cal "))
                    {
                        MainActivity.getInstance().calibrationReceived(response);
                        isCalibrating = !response.toUpperCase().contains("CAL COMPLETE");
                        calibrationHandler = null;
                    }
                    else if (response.contains("unknown command"))
                    {
                        currentHandler = null;
                        if (commandCallback != null) commandCallback.commandFailed();
                    }
                    else
                    {
                        currentHandler = null;
                        if (commandCallback != null) commandCallback.commandSuccess(response);
                    }
                }
                catch (IOException e) 
                {
                    if (commandCallback != null) commandCallback.commandFailed();
                    BluetoothConnection.this.cancel();
                    e.printStackTrace();
                    break;
                }
            }
        }

        public void write(final byte[] bytes) 
		{
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        if (mmOutStream != null)
                        {
                            String sent = new String(bytes);
                            Log.d("test", "send: " + (sent.startsWith("\nAuth ") ? "\nAuth ****" : sent));

                            mmOutStream.write(bytes);
                            mmOutStream.flush();
                            
                            if (Looper.myLooper() == null)
                            {
                                Looper.prepare();
                            }
                            
                            final Handler newHandler = new Handler();
                            currentHandler = newHandler;
                            
                            // Timeout setter
                            try {
                                Thread.sleep(2000);
                                if (currentHandler == newHandler && commandCallback != null)
                                {
                                    commandCallback.commandFailed();
                                    Log.d("test", "comm failed");
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        cancel();
                    }
                }
            }).start();
        }

        public void cancel()
        {
            try {
                connThread = null;
                mmSocket.close();
                interrupt();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void commandAuth(final IBluetoothCallback callback, String pass)
    {
        if (isStreamAuthed)
        {
            callback.commandSuccess("authorized");
        }
        else
        {
            if (pass.isEmpty()) password = getPassFromStorage(MainActivity.getInstance());
            commandPing(new IBluetoothCallback()
            {
                @Override
                public void commandSuccess(String response)
                {
                    commandStatus(new IBluetoothCallback()
                    {
                        @Override
                        public void commandSuccess(String response)
                        {
                            callback.commandSuccess("authorized");
                        }

                        @Override
                        public void commandFailed()
                        {
                            callback.commandFailed();
                            commandReset();
                        }
                    });
                }

                @Override
                public void commandFailed()
                {
                    callback.commandFailed();
                    commandReset();
                }
            });
        }
    }

    public void commandConfigure(final String modification, final String configS, final IBluetoothCallback callback)
    {
        Mint.logEvent("Config started");
        commandPing(new IBluetoothCallback()
        {
			final byte[] configBytes = configS.getBytes();

			@Override
            public void commandSuccess(String response)
            {
                commandPrepareConfig(new IBluetoothCallback()
                {
                    @Override
                    public void commandSuccess(String response)
                    {
                        commandCallback = new IBluetoothCallback()
                        {
                            @Override
                            public void commandSuccess(String response)
                            {
                                if (response.toUpperCase().contains("CONFIGURED"))
                                {
                                    Mint.logEvent("Config success");
                                    if (Looper.myLooper() == null) Looper.prepare();

                                    final Handler newHandler = new Handler(Looper.getMainLooper());
                                    calibrationHandler = newHandler;
                                    calibrationHandler.postDelayed(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            if (calibrationHandler == newHandler && commandCallback != null)
                                            {
                                                MainActivity.getInstance().calibrationReceived("Cal interrupted");
                                                Log.d("test", "cal failed");
                                            }
                                        }
                                    }, 60 * 1000);

                                    isCalibrating = true;
                                    setConfigSToStorage(configS);
                                    deviceName = mmDevice.getName();

                                    if (DeviceStatus.isNeedToDecreaseReconfCount())
                                    {
                                        DeviceStatus.setIsNeedToDecreaseReconfCount(false);

                                        configured = true;
                                        RestClient.getInstance().decreaseReconfCount(new Callback<Object>()
                                        {
                                            @Override
                                            public void success(Object o, Response response)
                                            {
                                                callback.commandSuccess(String.valueOf(true));
                                            }

                                            @Override
                                            public void failure(RetrofitError error) {
                                                callback.commandSuccess(String.valueOf(false));
                                            }
                                        }, modification);
                                    }
                                    else
                                    {
                                        callback.commandSuccess(String.valueOf(true));
                                    }
                                }
                                else
                                {
                                    callback.commandFailed();
                                }
                            }

                            @Override
                            public void commandFailed()
                            {
                                callback.commandFailed();
                                commandReset();
                            }
                        };
                            
                        connThread.write(configBytes);
                    }

                    @Override
                    public void commandFailed()
                    {
                        callback.commandFailed();
                        commandReset();
                    }
                });
            }

            @Override
            public void commandFailed()
            {
                callback.commandFailed();
                commandReset();
            }
        });
    }

    public void commandConfigure(final IBluetoothCallback callback, final String modification, String programVersion,
                                 String volume_strmly, String volume_normal, String volume_eco,
                                 String programBASE64)
    {
        setPassToStorage(MainActivity.getInstance(), password);

        String configS = "\nConfigS " + modification + " " + programVersion + " "
                + volume_strmly + volume_normal + volume_eco + " "
                + programBASE64 + '\u0000';
        commandConfigure(modification, configS, callback);
    }

    private void commandSerialNumber(final IBluetoothCallback callback)
    {
        commandCallback = new IBluetoothCallback()
        {
            @Override
            public void commandSuccess(String response)
            {
                DeviceStatus.setSerialNumber(response);

                RestClient.getInstance().getReconfCount(response, new Callback<MResponseReconfCount>()
                {
                    @Override
                    public void success(MResponseReconfCount mResponseReconfCount, Response response)
                    {
                        DeviceStatus.setReconfCount(mResponseReconfCount.reconfCount);
                    }

                    @Override
                    public void failure(RetrofitError error)
                    {
                        DeviceStatus.setReconfCount(0);
                    }
                });
                commandFWMode(callback);
            }

            @Override
            public void commandFailed()
            {
                callback.commandFailed();
            }
        };
        String serialNumberString = "\nGet_id" + '\u0000';
        connThread.write(serialNumberString.getBytes());
    }

    private void commandFWMode(final IBluetoothCallback callback)
    {
        commandCallback = new IBluetoothCallback()
        {
            @Override
            public void commandSuccess(String response)
            {
                DeviceStatus.setFWMode(String.valueOf(response.charAt(response.indexOf("?")+1)));
                callback.commandSuccess(response);
            }

            @Override
            public void commandFailed()
            {
                callback.commandFailed();
            }
        };
        String fwModeString = "\nFW Get" + '\u0000';
        connThread.write(fwModeString.getBytes());
    }

    public void commandStatus(final IBluetoothCallback callback)
    {
        commandPing(new IBluetoothCallback()
        {
            @Override
            public void commandSuccess(String response)
            {
                commandCallback = new IBluetoothCallback()
                {
                    @Override
                    public void commandSuccess(String response)
                    {
                        if (deviceName.isEmpty()) deviceName = mmDevice.getName();
                        
                        try
                        {
                            DeviceStatus.parseStatus(response, mmDevice.getName() != null
                                    ? mmDevice.getName().contains("urbo") : null);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            callback.commandFailed();
                            
                            return;
                        }

                        if (TumblerFragment.getInstance() != null)
                        {
                            TumblerFragment.getInstance().changeIndicator();
                            TumblerFragment.getInstance().animateTo(DeviceStatus.getModeNumber());
                        }

                        commandSerialNumber(callback);
                    }

                    @Override
                    public void commandFailed()
                    {
                        callback.commandFailed();
                        commandReset();
                    }
                };
                String statusString = "\nGet_Status" + '\u0000';
                connThread.write(statusString.getBytes());
            }

            @Override
            public void commandFailed() {
                callback.commandFailed();
            }
        });
    }

    private void commandPing(final IBluetoothCallback callback)
    {
        if (connThread == null)
        {
            if (callback != null) callback.commandFailed();
            return;
        }

        if (isStreamOpened)
        {
            callback.commandSuccess("OK");
        }
        else
        {
            commandCallback = new IBluetoothCallback()
            {
                @Override
                public void commandSuccess(String response)
                {
                    if (response.toUpperCase().contains("OK"))
                    {
                        isStreamOpened = true;
                        pingTries = 0;

                        if (!isStreamAuthed)
                        {
                            commandCallback = new IBluetoothCallback()
                            {
                                @Override
                                public void commandSuccess(String response)
                                {
                                    if (response.equals("authorized"))
                                    {
                                        Log.d("test", "Auth success");
                                        Mint.logEvent("Auth success");
                                        isStreamAuthed = true;
                                        callback.commandSuccess(response);
                                    }
                                    else
                                    {
                                        callback.commandFailed();
                                        commandReset();
                                    }
                                }

                                @Override
                                public void commandFailed()
                                {
                                    callback.commandFailed();
                                    commandReset();
                                }
                            };

                            Log.d("test", "Auth started");
                            Mint.logEvent("Auth started");
                            connThread.write(("\nAuth " + password + '\u0000').getBytes());
                        }
                        else
                        {
                            callback.commandSuccess(response);
                        }
                    }
                    else
                    {
                        // An answer other than OK counts as a failed try.
                        commandFailed();
                    }
                }

                @Override
                public void commandFailed()
                {
                    if (++pingTries < 3) commandPing(callback);
                    else
                    {
                        pingTries = 0;
                        callback.commandFailed();
                    }
                }
            };

            String pingString = "\nPing" + '\u0000';
            connThread.write(pingString.getBytes());
        }
    }

    private void commandPrepareConfig(final IBluetoothCallback callback)
    {
        if (connThread == null)
        {
            if (callback != null) callback.commandFailed();
            return;
        }

        commandCallback = callback;
        connThread.write("\nPrepareConfig\u0000".getBytes());
    }

    public void commandReset()
    {
        if (connThread != null)
        {
            isStreamOpened = false;
            isStreamAuthed = false;
            commandCallback = null;

            connThread.write(("\nReset" + '\u0000').getBytes());
        }
    }

    public void commandRestore(final IBluetoothCallback callback)
    {
        commandPing(new IBluetoothCallback()
        {
            @Override
            public void commandSuccess(String response)
            {
                commandCallback = new IBluetoothCallback()
                {
                    @Override
                    public void commandSuccess(String response)
                    {
                        if (response.toUpperCase().contains("RESTORE COMPLETE"))
                        {
                            Mint.logEvent("Restore success");
                            if (Looper.myLooper() == null) Looper.prepare();

                            final Handler newHandler = new Handler(Looper.getMainLooper());
                            calibrationHandler = newHandler;
                            calibrationHandler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (calibrationHandler == newHandler && commandCallback != null)
                                    {
                                        MainActivity.getInstance().calibrationReceived("Cal interrupted");
                                        Log.d("test", "cal failed");
                                    }
                                }
                            }, 60 * 1000);

                            callback.commandSuccess(response);
                        }
                        else
                        {
                            callback.commandFailed();
                        }
                    }

                    @Override
                    public void commandFailed()
                    {
                        callback.commandFailed();
                    }
                };

                Mint.logEvent("Restore started");
                connThread.write(("\nRestore" + '\u0000').getBytes());
            }

            @Override
            public void commandFailed()
            {
                callback.commandFailed();
            }
        });
    }

    public void commandSetFWMode(final IBluetoothCallback callback, String mode)
    {
        final String finalMode = mode.toUpperCase();
        
        if (!finalMode.equals("A") && !finalMode.equals("X") && !finalMode.equals("B"))
        {
            callback.commandFailed();
            return;
        }
        
        commandPing(new IBluetoothCallback()
        {
            @Override
            public void commandFailed()
            {
                callback.commandFailed();
            }

            @Override
            public void commandSuccess(String response)
            {
                commandCallback = new IBluetoothCallback()
                {
                    @Override
                    public void commandSuccess(String response)
                    {
                        if (response.toUpperCase().contains("FW MODE"))
                        {
                            callback.commandSuccess(response);
                        }
                        else
                        {
                            callback.commandFailed();
                        }
                    }

                    @Override
                    public void commandFailed()
                    {
                        callback.commandFailed();
                    }
                };

                connThread.write(("\nFW Set " + finalMode + '\u0000').getBytes());
            }
        });
    }

    public void commandSetMode(final IBluetoothCallback callback, final String mode,
                               final int param1, final int param2, final int param3)
    {
        commandSetMode(callback, mode, param1, param2, param3, 0);
    }

    public void commandSetMode(final IBluetoothCallback callback, final String mode,
                               final int param1, final int param2, final int param3, final int tryNumber)
    {
        if (tryNumber > 5)
        {
            callback.commandFailed();
            return;
        }

        final String setModeString;
        setModeString = "\nSetMode " + mode + " "
                + (param1 >= 0 ? ("+" + String.format("%02d", param1)) : String.format("%03d", param1))
                + (param2 >= 0 ? ("+" + String.format("%02d", param2)) : String.format("%03d", param2))
                + (param3 >= 0 ? ("+" + String.format("%02d", param3)) : String.format("%03d", param3))
                + '\u0000';

        commandPing(new IBluetoothCallback() {

            @Override
            public void commandFailed()
            {
                commandSetMode(callback, mode, param1, param2, param3, tryNumber + 1);
            }

            @Override
            public void commandSuccess(String response)
            {
                commandCallback = new IBluetoothCallback()
                {
                    @Override
                    public void commandSuccess(String response)
                    {
                        DeviceStatus.setCustom(param1, param2, param3);
                        callback.commandSuccess(response);
                        Mint.logEvent("SetMode success");
                        if (Looper.myLooper() == null) Looper.prepare();

                        final Handler newHandler = new Handler(Looper.getMainLooper());
                        calibrationHandler = newHandler;
                        calibrationHandler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (calibrationHandler == newHandler && commandCallback != null)
                                {
                                    MainActivity.getInstance().calibrationReceived("Cal interrupted");
                                    Log.d("test", "cal failed");
                                }
                            }
                        }, 60 * 1000);

                        commandReset();
                    }

                    @Override
                    public void commandFailed()
                    {
                        callback.commandFailed();
                        commandReset();
                    }
                };

                Mint.logEvent("SetMode started");
                connThread.write(setModeString.getBytes());
            }
        });
    }

    public void cancel() 
    {
        try
        {
        	currStatus = STATUS_DISCONNECTED;
            if (MainActivity.getInstance() != null && MainActivity.currState == MainActivity.STATE_TUMBLER)
				MainActivity.getInstance().getTumblerFragment().changeIndicator();

        	if (mmSocket != null) mmSocket.close();
	        if (connThread != null) connThread.cancel();
			connThread = null;
            mmSocket = null;
        } 
        catch (IOException e) { e.printStackTrace(); }
    }
}
