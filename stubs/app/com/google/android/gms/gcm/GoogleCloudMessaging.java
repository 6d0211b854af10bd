// Stand-in for play-services-gcm (not served by any registry): the one constant the app uses.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
