package com.ralvifen.peta;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/** Kitaran hayat token + mesej FCM. Token tidak dilog. */
public class PetaMsgService extends FirebaseMessagingService {
  private static final String TAG = "PetaMsg";

  @Override public void onNewToken(String token) {
    try {
      // The token is stored in "peta_latar" under "fcm" before daftarFcm, so it is kept even if
      // registration throws.
      SharedPreferences sp = getSharedPreferences("peta_latar", Context.MODE_PRIVATE);
      sp.edit().putString("fcm", token).apply();
      LokasiService.daftarFcm(this, token);
    } catch (Exception e) { Log.w(TAG, "onNewToken: " + e.getMessage()); }
  }

  @Override public void onMessageReceived(RemoteMessage msg) {
    try {
      Intent i = new Intent(this, LokasiService.class);
      i.setAction("CEK_SEGERA");
      // Any message, whatever its payload, triggers CEK_SEGERA in LokasiService. On API 26+ the
      // service is started as a foreground service.
      if (Build.VERSION.SDK_INT >= 26) startForegroundService(i); else startService(i);
    } catch (Exception e) { Log.w(TAG, "onMessageReceived: " + e.getMessage()); }
  }
}
