/*
 * Registers the device with the server and links a push registration id to it, keeping both tokens
 * in the default shared preferences. connect runs on a background thread: it posts location and
 * device details, stores the token from the JSON reply, then calls makePut. makePut, on its own
 * thread, sends the stored push id with that token as authorization. When the reply has no token,
 * connect waits and starts over. The push id must be saved with setGcmToken before the put is
 * sent.
 */
package ru.jalveza.rschip.server;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import ru.jalveza.rschip.activities.MainActivity;
import ru.jalveza.rschip.utils.DeviceStatus;

public class gcmUtils {
    /**
     * Returns at once, and all network work runs on the new thread. A null activity makes the
     * thread do nothing.
     */
    public static void connect(final Activity activity) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    if (activity != null) {
                        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                        // The last network-provider fix may be null, and then the post carries no
                        // coordinates.
                        Location loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                        JSONObject jObject;
                        if (loc != null) {
                            String res = makePost(loc.getLatitude(), loc.getLongitude());
                            jObject = new JSONObject(res);
                        } else {
                            String res = makePost(null, null);
                            jObject = new JSONObject(res);
                        }

                        Log.d("gcmServer", "connect: " + jObject);
                        // When the reply lacks a token, the thread waits five seconds and calls
                        // connect again, which starts a fresh thread. There is no limit on the
                        // number of tries.
                        if (jObject.has("token")) {
                            setCurrToken(activity, jObject.getString("token"));
                        } else {
                            Thread.sleep(5000);
                            connect(activity);
                            return;
                        }

                        //после получения токена записываем в девайс связку пользователь - токен
                        makePut(getCurrToken(activity), getGcmToken(activity), true);
                    }
                } catch (Exception e) {
                    // Network errors, an interrupted sleep and a reply that is not JSON all end
                    // here, and no further retry follows.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Sends the connect form synchronously and returns the whole response body, with a newline
     * after each line. It returns an empty string when the response has no entity. A null lat or
     * lon is left out of the form.
     */
    private static String makePost(Double lat ,Double lon) throws IOException {
        // Create a new HttpClient and Post Header
        HttpClient httpclient = new DefaultHttpClient();

        HttpPost httpPostRequest = new HttpPost("https://vendor.example//api/connect/");
        // Add your data

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        if(lat != null) {
            nameValuePairs.add(new BasicNameValuePair("latitude", "" + lat));
        }
        if(lon != null) {
            nameValuePairs.add(new BasicNameValuePair("longitude", "" + lon));
        }
        nameValuePairs.add(new BasicNameValuePair("program_title", DeviceStatus.getProgramVersion()));
        // isTurbo may read preferences through MainActivity on its first use.
        nameValuePairs.add(new BasicNameValuePair("type_device", DeviceStatus.isTurbo() ? "turbo" : "atmo"));
        nameValuePairs.add(new BasicNameValuePair("modification", DeviceStatus.getModification()));

        httpPostRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs));

        // Execute HTTP Post Request
        HttpResponse response = httpclient.execute(httpPostRequest);
        String result = "";

        //Get the data in the entity
        HttpEntity entity = response.getEntity();

        if (entity != null) {
            InputStream instream = entity.getContent();

            BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
            StringBuilder sb = new StringBuilder();

            String line = null;
            // A read error keeps the lines already collected, and the stream is closed in either
            // case.
            try {
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    instream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            result = sb.toString();
        }

        return result;
    }

    /**
     * Starts a thread for the PUT and returns at once, so callers get no result. Success shows
     * only as the GCM_SET flag.
     */
    private static void makePut(final String token, final String gcmToken, final boolean isPushEnabled) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Create a new HttpClient and Put Header
                    HttpClient httpclient = new DefaultHttpClient();

                    HttpPut httpPutRequest = new HttpPut("https://vendor.example//api/android-device-token/");
                    // Add your data

                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    nameValuePairs.add(new BasicNameValuePair("registration_id", gcmToken));
                    nameValuePairs.add(new BasicNameValuePair("active", String.valueOf(isPushEnabled)));
                    nameValuePairs.add(new BasicNameValuePair("modification", DeviceStatus.getModification()));

                    httpPutRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    // The header holds the server token saved by connect. For example, a stored
                    // token abc gives Token abc, and an empty stored token gives only the prefix
                    // and a space.
                    httpPutRequest.setHeader("Authorization", "Token " + token);
                    Log.d("Execute: ", httpPutRequest.getRequestLine().toString());

                    // Execute HTTP Put Request
                    HttpResponse response = httpclient.execute(httpPutRequest);

                    //Get the data in the entity
                    HttpEntity entity = response.getEntity();
                    Log.d("response: ", String.valueOf(response.getStatusLine()));

                    // The flag is set when the status line text contains 200 anywhere. It is saved
                    // through MainActivity.getInstance(), and nothing here sets it back to false.
                    if (String.valueOf(response.getStatusLine()).contains("200")) {
                        setIsGcmSended(MainActivity.getInstance(), true);
                    }

                    // The body is read and closed, but its content is not used.
                    if (entity != null) {
                        InputStream instream = entity.getContent();

                        BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
                        StringBuilder sb = new StringBuilder();

                        String line = null;
                        try {
                            while ((line = reader.readLine()) != null) {
                                sb.append(line + "\n");
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                instream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Resends the stored tokens with notif as the active value, so false turns pushes off and true
     * turns them on. The method returns before the request is made.
     */
    public static void disableNotif(Context ctx, boolean notif) throws IOException {
        makePut(getCurrToken(ctx), getGcmToken(ctx), notif);
    }

    /**
     * Returns the server token saved by connect, or an empty string if none was saved yet.
     */
    public static String getCurrToken(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString("CURR_SERV_TOKEN", "");
    }

    public static void setCurrToken(Context context, String token) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously; from connect this runs on the background thread.
        sp.edit().putString("CURR_SERV_TOKEN", token).commit();
    }

    public static String getGcmToken(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString("CURR_GCM_TOKEN", "");
    }

    /**
     * The push registration id must be saved here before connect or disableNotif send it, or an
     * empty id is sent.
     */
    public static void setGcmToken(Context context, String token) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString("CURR_GCM_TOKEN", token).commit();
    }

    /**
     * GCM_SET defaults to false and is set to true only by a makePut whose status line contains
     * 200.
     */
    public static boolean isGcmSended(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("GCM_SET", false);
    }
    public static void setIsGcmSended(Context context, boolean set) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putBoolean("GCM_SET", set).commit();
    }
}
