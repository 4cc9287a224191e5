/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService. The real firebase-messaging
 * library cannot load here (the play-services libraries it needs are not served). It is a plain
 * service: whoever plays Firebase hands data messages to onMessageReceived and new tokens to
 * onNewToken.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void onMessageReceived(RemoteMessage message) {
	}

	public void onNewToken(String token) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
