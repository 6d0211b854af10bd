/*
 * Wraps a Retrofit RestAdapter for the two reconfiguration-count requests behind a lazily built
 * singleton. Both methods pass a callback to Retrofit, so the result arrives through that callback
 * and is not returned.
 */
package ru.jalveza.rschip.server;

import android.provider.Settings;

import retrofit.Callback;
import retrofit.RestAdapter;

import ru.jalveza.rschip.activities.MainActivity;
import ru.jalveza.rschip.utils.DeviceStatus;

public class RestClient {
    private static RestClient instance = null;
    private static RestAdapter restAdapter;

    /**
     * The adapter is built only together with the first instance, so calls must go through here
     * before either request method; otherwise restAdapter is still null.
     */
    public static RestClient getInstance() {
        if(instance == null) {
            instance = new RestClient();
            restAdapter = new RestAdapter.Builder()
                    .setLogLevel(RestAdapter.LogLevel.FULL)
                    .setEndpoint("http://vendor.example/").build();
        }
        return instance;
    }

    public  void getReconfCount(String device_id, Callback<MResponseReconfCount> callback) {
        restAdapter.create(IRestClient.class)
                .reconfCount(device_id, callback);
    }

    /**
     * The request carries the stored serial number, the ANDROID_ID read through
     * MainActivity.getInstance()'s content resolver, and modifStr.
     */
    public  void decreaseReconfCount(Callback<Object> callback, String modifStr) {
        MRequestReconf requestReconf = new MRequestReconf(
                DeviceStatus.getSerialNumber(),
                Settings.Secure.getString(MainActivity.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID),
                modifStr);

        restAdapter.create(IRestClient.class)
                .decreaseReconfCount(
                        requestReconf,
                        callback);
    }
}
