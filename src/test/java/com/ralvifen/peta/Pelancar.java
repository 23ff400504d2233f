package com.ralvifen.peta;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Pelancar aplikasi, bukan ujian: Robolectric memainkan peranti dan memulakan MainActivity dengan
 * -Dgpx=laluan (VIEW fail GPX) atau -Dkongsi=teks (SEND teks), lalu mencetak URL yang dimuat oleh
 * halaman dan JavaScript yang diserahkan kepadanya. mvn test -Dtest=Pelancar -Dgpx=jejak.gpx
 */
@RunWith(RobolectricTestRunner.class)
public class Pelancar {

  /** Bahagian peranti: versi WebView yang ditanya oleh Capacitor, kemudian MainActivity dilancar. */
  static ActivityController<MainActivity> lancar(Intent intent) {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0.6723.58";
    ShadowWebView.setCurrentWebViewPackage(webView);
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  /** Jalankan looper utama (dan benang lain) sehingga halaman menerima JavaScript yang mengandungi teks. */
  static String tunggu(WebView wv, String teks) throws InterruptedException {
    for (int n = 0; n < 200; n++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      String js = shadowOf(wv).getLastEvaluatedJavascript();
      if (js != null && js.contains(teks)) return js;
      Thread.sleep(10);
    }
    throw new AssertionError("Halaman tidak menerima: " + teks);
  }

  static Intent niat() {
    return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
  }

  @Test
  public void mula() throws Exception {
    Intent i = niat().setAction(Intent.ACTION_MAIN);
    String gpx = System.getProperty("gpx"), kongsi = System.getProperty("kongsi");
    if (gpx != null) i.setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(new File(gpx).getAbsoluteFile()));
    else if (kongsi != null) i.setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, kongsi);
    WebView wv = lancar(i).get().getBridge().getWebView();
    if (gpx != null) {
      tunggu(wv, "terimaGpx");
      // Halaman sudah sedia: jawapan semakan hantarBilaSedia.
      shadowOf(wv).getLastEvaluatedJavascriptCallback().onReceiveValue("1");
    }
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("URL halaman: " + shadowOf(wv).getLastLoadedUrl());
    System.out.println("JavaScript: " + shadowOf(wv).getLastEvaluatedJavascript());
  }
}
