package com.ralvifen.peta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.WindowManager;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Panggilan pemalam seperti halaman membuatnya: melalui MessageHandler jambatan Capacitor. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {
  private final MainActivity aktiviti = Pelancar.lancar(Pelancar.niat().setAction(Intent.ACTION_MAIN)).get();
  private final WebView wv = aktiviti.getBridge().getWebView();
  private int n;

  private String panggil(String pemalam, String kaedah, String pilihan) throws InterruptedException {
    String id = "p" + ++n;
    ((MessageHandler) shadowOf(wv).getJavascriptInterface("androidBridge")).postMessage(
      "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + pemalam
        + "\",\"methodName\":\"" + kaedah + "\",\"options\":" + pilihan + "}");
    return Pelancar.tunggu(wv, "\"callbackId\":\"" + id + "\"");
  }

  @Test
  public void skrinTetapHidupLaluDipadam() throws Exception {
    int skrin = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
    assertTrue(panggil("PetaSkrin", "tetap", "{\"hidup\":true}").contains("\"success\":true"));
    assertEquals(skrin, aktiviti.getWindow().getAttributes().flags & skrin);
    assertTrue(panggil("PetaSkrin", "tetap", "{}").contains("\"success\":true"));
    assertEquals(0, aktiviti.getWindow().getAttributes().flags & skrin);
  }

  @Test
  public void wikilocBukaIdSahSahaja() throws Exception {
    assertTrue(panggil("PetaWikiloc", "buka", "{\"id\":\"12\"}").contains("ID Wikiloc tidak sah"));
    assertTrue(panggil("PetaWikiloc", "buka", "{\"id\":\"1234567\"}").contains("\"success\":true"));
    Intent i = shadowOf(aktiviti).getNextStartedActivity();
    assertEquals(WikilocActivity.class.getName(), i.getComponent().getClassName());
    assertEquals("1234567", i.getStringExtra("id"));
  }

  @Test
  public void kebenaranLokasiDanNotifikasi() throws Exception {
    assertTrue(panggil("PetaLokasi", "checkPermissions", "{}").contains("\"lokasi\":\"prompt\""));
    assertTrue(panggil("PetaSistem", "checkPermissions", "{}").contains("\"notifikasi\":\"prompt\""));
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
    assertTrue(panggil("PetaLokasi", "checkPermissions", "{}").contains("\"lokasi\":\"granted\""));
    assertTrue(panggil("PetaSistem", "checkPermissions", "{}").contains("\"notifikasi\":\"granted\""));
  }
}
