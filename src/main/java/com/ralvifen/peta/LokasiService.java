package com.ralvifen.peta;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Lokasi latar: token FCM didaftar di pelayan, dan setiap CEK_SEGERA menghantar lokasi terakhir
 * peranti. Pelayan dibaca dari "peta_latar" di bawah "url".
 */
public class LokasiService extends Service {
  private static final String TAG = "PetaLokasi";
  private static final String KANAL = "lokasi_latar";

  /** POST {"token"} ke /api/fcm; jawapan bukan 2xx atau tiada jawapan melempar. */
  static void daftarFcm(Context c, String token) throws Exception {
    hantar(c, "/api/fcm", new JSONObject().put("token", token));
  }

  private static void hantar(Context c, String laluan, JSONObject isi) throws IOException {
    String dasar = c.getSharedPreferences("peta_latar", Context.MODE_PRIVATE).getString("url", "https://app.example");
    HttpURLConnection h = (HttpURLConnection) new URL(dasar + laluan).openConnection();
    try {
      h.setRequestMethod("POST");
      h.setDoOutput(true);
      h.setRequestProperty("Content-Type", "application/json");
      try (OutputStream os = h.getOutputStream()) { os.write(isi.toString().getBytes(StandardCharsets.UTF_8)); }
      int kod = h.getResponseCode();
      if (kod / 100 != 2) throw new IOException("HTTP " + kod);
    } finally { h.disconnect(); }
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent == null || !"CEK_SEGERA".equals(intent.getAction())) { stopSelf(startId); return START_NOT_STICKY; }
    if (Build.VERSION.SDK_INT >= 26)
      getSystemService(NotificationManager.class).createNotificationChannel(
        new NotificationChannel(KANAL, "Lokasi latar", NotificationManager.IMPORTANCE_LOW));
    startForeground(1, new NotificationCompat.Builder(this, KANAL)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle(getString(R.string.app_name))
      .setContentText("Menghantar lokasi…")
      .build());
    new Thread(() -> {
      try { hantarLokasi(); } catch (Exception e) { Log.w(TAG, "CEK_SEGERA: " + e.getMessage()); }
      stopForeground(true);
      stopSelf(startId);
    }).start();
    return START_NOT_STICKY;
  }

  private void hantarLokasi() throws Exception {
    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
      && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      Log.w(TAG, "Tiada kebenaran lokasi.");
      return;
    }
    LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
    Location l = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    if (l == null) l = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    if (l == null) {
      Log.w(TAG, "Tiada lokasi terakhir.");
      return;
    }
    String token = getSharedPreferences("peta_latar", MODE_PRIVATE).getString("fcm", null);
    hantar(this, "/api/lokasi", new JSONObject().put("token", token)
      .put("lat", l.getLatitude()).put("lng", l.getLongitude()).put("masa", l.getTime()));
  }

  @Override public IBinder onBind(Intent intent) { return null; }
}
