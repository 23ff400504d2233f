package com.ralvifen.peta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String GPX = "<?xml version=\"1.0\"?><gpx version=\"1.1\"><trk><name>Bukit</name></trk></gpx>";

  private static Uri fail(String nama, String isi) throws Exception {
    File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), nama);
    Files.writeString(f.toPath(), isi);
    return Uri.fromFile(f);
  }

  private static WebView wv(ActivityController<MainActivity> c) {
    return c.get().getBridge().getWebView();
  }

  @Test
  public void gpxPelancaranSejukSampaiKeTerimaGpx() throws Exception {
    Intent i = Pelancar.niat().setAction(Intent.ACTION_VIEW).setData(fail("bukit.gpx", GPX));
    String js = Pelancar.tunggu(wv(Pelancar.lancar(i)), "terimaGpx");
    assertTrue(js.contains("window.terimaGpx(" + JSONObject.quote(GPX) + "," + JSONObject.quote("bukit.gpx") + ")"));
  }

  @Test
  public void gpxSemasaBerjalanMelaluiOnNewIntent() throws Exception {
    ActivityController<MainActivity> c = Pelancar.lancar(Pelancar.niat().setAction(Intent.ACTION_MAIN));
    c.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, fail("sungai.gpx", GPX)));
    String js = Pelancar.tunggu(wv(c), "terimaGpx");
    assertTrue(js.contains(JSONObject.quote(GPX) + "," + JSONObject.quote("sungai.gpx")));
  }

  @Test
  public void teksKongsiDipangkasDanDihadkan() {
    String panjang = "a".repeat(2100);
    Intent i = Pelancar.niat().setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "  " + panjang + " \n");
    ActivityController<MainActivity> c = Pelancar.lancar(i);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("https://app.example/?kongsi=" + "a".repeat(2000), shadowOf(wv(c)).getLastLoadedUrl());

    c.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_SUBJECT, "Kuala Lumpur"));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(shadowOf(wv(c)).getLastEvaluatedJavascript().startsWith("(window.terimaKongsi ? window.terimaKongsi(\"Kuala Lumpur\")"));
  }

  @Test
  public void failBukanGpxAtauTerlaluBesarDanTeksKosong() throws Exception {
    ActivityController<MainActivity> c = Pelancar.lancar(Pelancar.niat().setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "  "));
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(shadowOf(wv(c)).getLastLoadedUrl().contains("kongsi"));

    c.newIntent(new Intent(Intent.ACTION_VIEW, fail("nota.gpx", "<html>bukan</html>")));
    assertTrue(Pelancar.tunggu(wv(c), "toast(").contains("Fail ini bukan GPX."));

    Uri besar = fail("besar.gpx", GPX);
    try (RandomAccessFile f = new RandomAccessFile(besar.getPath(), "rw")) { f.setLength(30 * 1024 * 1024 + 1); }
    c.newIntent(new Intent(Intent.ACTION_VIEW, besar));
    assertTrue(Pelancar.tunggu(wv(c), "terlalu besar").contains("Fail terlalu besar (had 30 MB)."));
  }
}
