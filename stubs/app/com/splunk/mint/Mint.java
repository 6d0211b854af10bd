// Stand-in for the Splunk MINT analytics SDK (not served by any registry): it only logs.
package com.splunk.mint;

import android.content.Context;
import android.util.Log;

public class Mint {
    public static void initAndStartSession(Context context, String apiKey) {
        Log.d("Mint", "session started");
    }

    public static void logEvent(String event) {
        Log.d("Mint", event);
    }
}
