package com.ralvifen.peta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

/** Pelayan belakang aplikasi digantikan oleh pelayan tempatan di 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class LokasiServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final BlockingQueue<String> diterima = new LinkedBlockingQueue<>();
  private HttpServer pelayan;

  @Before
  public void mulaPelayan() throws Exception {
    pelayan = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    pelayan.createContext("/api/", h -> {
      diterima.add(h.getRequestURI().getPath() + " " + new String(h.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      h.sendResponseHeaders(204, -1);
      h.close();
    });
    pelayan.start();
    app.getSharedPreferences("peta_latar", Context.MODE_PRIVATE).edit()
      .putString("url", "http://127.0.0.1:" + pelayan.getAddress().getPort()).commit();
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
  }

  @After
  public void hentiPelayan() {
    pelayan.stop(0);
  }

  /** Mesej tolak sampai ke PetaMsgService; LokasiService dimulakan dengan niat yang dihantarnya. */
  private ShadowService tolak() throws Exception {
    Bundle b = new Bundle();
    b.putString("google.message_id", "m" + System.nanoTime());
    Robolectric.buildService(PetaMsgService.class).create().get().onMessageReceived(new RemoteMessage(b));
    Intent i = shadowOf(app).getNextStartedService();
    assertEquals("CEK_SEGERA", i.getAction());
    assertEquals(LokasiService.class.getName(), i.getComponent().getClassName());
    ShadowService s = shadowOf(Robolectric.buildService(LokasiService.class, i).create().startCommand(0, 1).get());
    assertTrue(s.getLastForegroundNotification() != null);
    for (int n = 0; !s.isStoppedBySelf() && n < 500; n++) Thread.sleep(10);
    assertTrue(s.isStoppedBySelf());
    return s;
  }

  @Test
  public void tokenDisimpanDanDidaftar() throws Exception {
    Robolectric.buildService(PetaMsgService.class).create().get().onNewToken("token-1");
    assertEquals("token-1", app.getSharedPreferences("peta_latar", Context.MODE_PRIVATE).getString("fcm", null));
    assertEquals("/api/fcm {\"token\":\"token-1\"}", diterima.poll(5, TimeUnit.SECONDS));
  }

  @Test
  public void tolakMenghantarLokasiTerakhir() throws Exception {
    app.getSharedPreferences("peta_latar", Context.MODE_PRIVATE).edit().putString("fcm", "token-2").commit();
    Location l = new Location(LocationManager.GPS_PROVIDER);
    l.setLatitude(3.139);
    l.setLongitude(101.6869);
    l.setTime(1765843200000L);
    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    ShadowService s = tolak();
    assertTrue(s.isForegroundStopped());
    String[] hantar = diterima.poll(5, TimeUnit.SECONDS).split(" ", 2);
    assertEquals("/api/lokasi", hantar[0]);
    JSONObject o = new JSONObject(hantar[1]);
    assertEquals("token-2", o.getString("token"));
    assertEquals(3.139, o.getDouble("lat"), 0);
    assertEquals(101.6869, o.getDouble("lng"), 0);
    assertEquals(1765843200000L, o.getLong("masa"));
  }

  @Test
  public void tanpaLokasiTiadaApaDihantar() throws Exception {
    tolak();
    assertNull(diterima.poll(200, TimeUnit.MILLISECONDS));
  }
}
