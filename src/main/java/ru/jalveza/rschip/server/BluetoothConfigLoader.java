/*
 * Checks the server for a newer settings package and pushes a package to the device over
 * Bluetooth. checkForUpdates waits on a background thread until DeviceStatus reports a program
 * version and a modification, then compares the first returned title with the installed version.
 * startConfiguration fetches the settings entry and its firmware file on its own thread and passes
 * them to BluetoothConnection.commandConfigure. The result goes to every listener in a static list
 * that all loaders share.
 */
package ru.jalveza.rschip.server;

import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.jalveza.rschip.bluetooth.BluetoothConnection;
import ru.jalveza.rschip.interfaces.BluetoothConfigLoaderInterface;
import ru.jalveza.rschip.utils.DeviceStatus;

/**
 * Проверка обновлений и загрузка настроечного пакета с сервера на устройство.
 */

public class BluetoothConfigLoader
{
    /**
     * Static and shared by all loaders, so listeners stay registered until they are unregistered
     * explicitly.
     */
    private static final ArrayList<BluetoothConfigLoaderInterface> listeners = new ArrayList<BluetoothConfigLoaderInterface>();
    private static final String urlStringSettings = "https://api-host.example//api/settings/";

    public interface UpdateInterface
    {
        void updateAvailable(boolean b);
    }

    /**
     * Returns the "data" array of the response object, or null when the text is not JSON or lacks
     * that key; both callers use the result inside catch-all blocks, so a null ends in their
     * failure path.
     */
    private static JSONArray parseResponse(String responseString)
    {
        JSONArray dataJsonArray = null;
        try
        {
            JSONObject jsonObject = new JSONObject(responseString);
            dataJsonArray = jsonObject.getJSONArray("data");
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return dataJsonArray;
    }

    private int modId = 0;

    public BluetoothConfigLoader(int modId)
    {
        this.modId = modId;
    }

    public static void registerListener(BluetoothConfigLoaderInterface listener)
    {
        listeners.add(listener);
    }

    public static void unregisterListener(BluetoothConfigLoaderInterface listener)
    {
        listeners.remove(listener);
    }

    /**
     * Tells each registered listener that configuration failed; it runs on whichever thread
     * reports the failure.
     */
    static void unableToConnect()
    {
        for (BluetoothConfigLoaderInterface listener : listeners)
            listener.unableToConfigureDevice();
    }

    static void configuredSuccesfully()
    {
        // Sends a status command after a successful configuration, and both callbacks ignore the
        // result.
        BluetoothConnection.getInstance().commandStatus(new BluetoothConnection.IBluetoothCallback()
        {
            @Override
            public void commandSuccess(String response)
            {
            }

            @Override
            public void commandFailed()
            {
            }
        });

        // Loops over a copy, so a listener can unregister itself during its callback without
        // disturbing the loop.
        for (BluetoothConfigLoaderInterface listener : new ArrayList<BluetoothConfigLoaderInterface>(listeners))
            listener.configuredSuccesfully();
    }


    public static void checkForUpdates(final UpdateInterface listener)
    {
        Thread thread = new Thread(new Runnable()
        {
            boolean isAvailable = false;
            private boolean isInterrupted = false;

            @Override
            public void run()
            {
                isInterrupted = false;
                try
                {
                    // Polls once per second until the device has reported both a program version
                    // and a non-empty modification; the loop has no timeout.
                    while (DeviceStatus.getProgramVersion() == null || DeviceStatus.getModification().isEmpty())
                    {
                        Thread.sleep(1000);
                    }

                    // Produces a query such as ?modification=X&type=turbo, with the type taken
                    // from DeviceStatus.isTurbo.
                    String uri = "?modification=" + DeviceStatus.getModification() + "&type=" + (DeviceStatus.isTurbo() ? "turbo" : "atmo");
                    String response = ParseTask.getResponse(urlStringSettings, uri);
                    JSONArray dataJsonArray = parseResponse(response);

                    String remoteVersion = dataJsonArray
                            .getJSONObject(0)
                            .getString("title");

                    // Any difference counts as an update, not only a higher version: a remote
                    // "1.2" against an installed "1.3" still reports true.
                    isAvailable = !remoteVersion.equals(DeviceStatus.getProgramVersion());
                } catch (Exception e)
                {
                    // Any failure, including an empty or unparsable response, reports that no
                    // update is available.
                    isAvailable = false;
                    e.printStackTrace();
                }

                if (!isInterrupted)
                    listener.updateAvailable(isAvailable);
            }
        });
        thread.start();
    }

    public static void startConfiguration(final String modId)
    {
        Thread thread = new Thread(new Runnable()
        {
            private boolean isInterrupted = false;

            @Override
            public void run()
            {
                Looper.prepare();
                String response;
                isInterrupted = false;
                try
                {
                    // Uses the modification passed in rather than the one from DeviceStatus, so
                    // the caller picks the modification to configure.
                    String uri = "?modification=" + modId + "&type=" + (DeviceStatus.isTurbo() ? "turbo" : "atmo");
                    response = ParseTask.getResponse(urlStringSettings, uri);
                    JSONArray dataJsonArray = parseResponse(response);

                    // Only the first data entry is used, and an empty array throws and ends in
                    // unableToConnect.
                    JSONObject firstSettings = dataJsonArray.getJSONObject(0);

                    String param1 = firstSettings.getString("param1");
                    String param2 = firstSettings.getString("param2");
                    String param3 = firstSettings.getString("param3");
                    String title = firstSettings.getString("title");

                    String fileUrl = firstSettings.getString("file_url");
                    // Downloads the firmware as text from the relative file_url appended to the
                    // server base; getResponse gives "" on failure, and that is forwarded as it
                    // is.
                    String firmwareString = ParseTask.getResponse("https://api-host.example/" + fileUrl, "");

                    if (!isInterrupted)
                        BluetoothConnection.getInstance().commandConfigure(new BluetoothConnection.IBluetoothCallback()
                        {
                            @Override
                            public void commandSuccess(String response)
                            {
                                // Boolean.valueOf is true only for "true" in any letter case, so
                                // any other reply, null included, is treated as failure.
                                if (!Boolean.valueOf(response))
                                {
                                    isInterrupted = true;
                                    unableToConnect();
                                    Log.i("test", "Config response: " + response);
                                } else
                                {
                                    configuredSuccesfully();
                                    Log.i("test", "Configured");
                                }
                            }

                            @Override
                            public void commandFailed()
                            {
                                isInterrupted = true;
                                unableToConnect();
                            }
                        }, modId, title, param1, param2, param3, firmwareString);
                } catch (Exception e)
                {
                    // Any network, JSON or missing-field error reports failure to the listeners.
                    unableToConnect();
                }
            }
        });
        thread.start();
    }
}
