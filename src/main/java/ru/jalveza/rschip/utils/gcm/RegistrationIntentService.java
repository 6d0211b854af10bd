/*
 * Runs on the IntentService worker thread. It fetches a GCM registration token through InstanceID,
 * logs it and hands it to gcmUtils.setGcmToken. It then records success or failure under
 * "sentTokenToServer" in the default shared preferences and broadcasts "registrationComplete"
 * locally. The flag and the broadcast are written on the failure path too, so listeners also hear
 * about a failed attempt.
 */
package ru.jalveza.rschip.utils.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import ru.jalveza.rschip.server.gcmUtils;

/**
 * Получает GCM-токен, сохраняет его (gcmUtils отправляет его на сервер) и сообщает
 * MainActivity о завершении регистрации
 */
public class RegistrationIntentService extends IntentService {
	private static final String SENDER_ID = "rschip";

	public RegistrationIntentService() {
		super("RegistrationIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		boolean sent;
		try {
			// getToken blocks on network I/O, which is why it runs inside onHandleIntent and not
			// on the main thread.
			String token = InstanceID.getInstance(this).getToken(SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
			Log.d("GCM", "GCM Registration Token: " + token);
			gcmUtils.setGcmToken(this, token);
			sent = true;
		} catch (Exception e) {
			Log.d("GCM", "Failed to complete token refresh", e);
			sent = false;
		}
		// commit() writes synchronously, so the flag is stored before the broadcast goes out.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("sentTokenToServer", sent).commit();
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("registrationComplete"));
	}
}
