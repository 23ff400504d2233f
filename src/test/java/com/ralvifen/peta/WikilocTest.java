package com.ralvifen.peta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WikilocTest {
  private static final String GPX = "<gpx creator=\"Wikiloc\"><trk><name>Gunung</name></trk></gpx>";

  private static WikilocActivity bukaWikiloc() {
    Intent i = new Intent(RuntimeEnvironment.getApplication(), WikilocActivity.class).putExtra("id", "987654");
    return Robolectric.buildActivity(WikilocActivity.class, i).setup().get();
  }

  private static WebView webView(WikilocActivity a) {
    ViewGroup susun = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    return (WebView) susun.getChildAt(1);
  }

  /** Niat yang WikilocActivity mulakan sampai ke MainActivity yang sedang berjalan. */
  private static void serahKeMainActivity(Intent i) throws Exception {
    assertEquals(WikilocActivity.TINDAKAN_GPX, i.getAction());
    File fail = new File(i.getStringExtra("fail"));
    assertEquals(new File(RuntimeEnvironment.getApplication().getCacheDir(), "wikiloc.gpx"), fail);
    assertEquals(GPX, Files.readString(fail.toPath()));
    ActivityController<MainActivity> c = Pelancar.lancar(Pelancar.niat().setAction(Intent.ACTION_MAIN));
    c.newIntent(i);
    String js = Pelancar.tunggu(c.get().getBridge().getWebView(), "terimaGpx");
    assertTrue(js.contains("window.terimaGpx(" + JSONObject.quote(GPX) + "," + JSONObject.quote("Wikiloc.gpx") + ")"));
    assertFalse(fail.exists());
  }

  @Test
  public void gpxDariJambatanDanPendengarMuatTurun() throws Exception {
    WikilocActivity a = bukaWikiloc();
    WebView wv = webView(a);
    assertEquals("https://www.wikiloc.com/wikiloc/download.do?id=987654", shadowOf(wv).getLastLoadedUrl());
    Object jambatan = shadowOf(wv).getJavascriptInterface("PetaWL");
    java.lang.reflect.Method gpx = jambatan.getClass().getMethod("gpx", String.class);
    gpx.setAccessible(true);
    gpx.invoke(jambatan, GPX);
    serahKeMainActivity(shadowOf(a).getNextStartedActivity());

    HttpServer pelayan = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    pelayan.createContext("/jejak.gpx", h -> {
      byte[] b = GPX.getBytes(StandardCharsets.UTF_8);
      h.sendResponseHeaders(200, b.length);
      h.getResponseBody().write(b);
      h.close();
    });
    pelayan.start();
    try {
      WikilocActivity b = bukaWikiloc();
      String url = "http://127.0.0.1:" + pelayan.getAddress().getPort() + "/jejak.gpx";
      shadowOf(webView(b)).getDownloadListener().onDownloadStart(url, "Peta", "", "application/gpx+xml", 0);
      Intent i = null;
      for (int n = 0; i == null && n < 500; n++) {
        Thread.sleep(10);
        i = shadowOf(b).getNextStartedActivity();
      }
      serahKeMainActivity(i);
    } finally {
      pelayan.stop(0);
    }
  }

  @Test
  public void failLuarCacheDitolak() throws Exception {
    File luar = new File(RuntimeEnvironment.getApplication().getFilesDir(), "wikiloc.gpx");
    Files.writeString(luar.toPath(), GPX);
    ActivityController<MainActivity> c = Pelancar.lancar(Pelancar.niat().setAction(Intent.ACTION_MAIN));
    c.newIntent(new Intent(WikilocActivity.TINDAKAN_GPX).putExtra("fail", luar.getPath()));
    String js = Pelancar.tunggu(c.get().getBridge().getWebView(), "toast(");
    assertTrue(js.contains("Gagal baca GPX Wikiloc: Fail bukan dari cache aplikasi."));
    assertTrue(luar.exists());
  }
}
