package com.ralvifen.peta;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Capacitor host activity. Incoming GPX files and shared text are passed to the page at URL_PETA,
 * both on a cold start and while the app is already running.
 */
public class MainActivity extends BridgeActivity {

  private static final String URL_PETA = "https://app.example";
  /**
   * Byte cap on a GPX read: 30 * 1024 * 1024 = 31,457,280 bytes.
   */
  private static final int HAD_GPX = 30 * 1024 * 1024; // 30 MB

  @Override
  public void onCreate(Bundle keadaanTersimpan) {
    // Pemalam asli didaftar sebelum super.onCreate.
    registerPlugin(WikilocPlugin.class);
    registerPlugin(SkrinPlugin.class);
    registerPlugin(LokasiPlugin.class);
    registerPlugin(SistemPlugin.class);
    super.onCreate(keadaanTersimpan);
    // Pelancaran sejuk: kongsian atau fail GPX.
    Intent mula = getIntent();
    // The GPX check comes first, so a SEND carrying both a stream and text is handled as a file.
    if (uriGpx(mula) != null) {
      prosesGpx(mula);
    } else {
      String teks = teksDariIntent(mula);
      if (teks != null) {
        WebView webView = getBridge().getWebView();
        // On a cold start the text goes in as a kongsi query parameter instead of a call to
        // terimaKongsi, because the page may not have defined that function yet.
        webView.post(() ->
          webView.loadUrl(URL_PETA + "/?kongsi=" + android.net.Uri.encode(teks))
        );
      }
    }
  }

  // Kongsian / fail masuk semasa aplikasi sudah dibuka
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // BridgeActivity.load hands the launch intent here too; onCreate handles that one.
    if (intent == getIntent())
      return;
    // Later getIntent() calls then see this intent, not the launch one.
    setIntent(intent);
    // Checked first. This intent carries a file path extra and its own action, so uriGpx would
    // return null for it.
    if (WikilocActivity.TINDAKAN_GPX.equals(intent.getAction())) {
      gpxWikiloc(intent); // fail yang telah dimuat turun oleh WikilocActivity
      return;
    }
    if (uriGpx(intent) != null) {
      prosesGpx(intent);
      return;
    }

    String teks = teksDariIntent(intent);
    if (teks == null)
      return;

    WebView webView = getBridge().getWebView();
    // JSONObject.quote turns the text into a JS string literal. If the page has no terimaKongsi,
    // it navigates with the kongsi parameter instead.
    String js =
      "(window.terimaKongsi ? window.terimaKongsi(" +
      JSONObject.quote(teks) +
      ") : " +
      "location.href=" +
      JSONObject.quote(URL_PETA + "/?kongsi=" + android.net.Uri.encode(teks)) +
      ");";

    webView.post(() -> webView.evaluateJavascript(js, null));
  }

  /**
   * Uri fail GPX dari VIEW atau SEND; hanya skema content atau file diterima.
   */
  private static android.net.Uri uriGpx(Intent intent) {
    if (intent == null || intent.getAction() == null)
      return null;
    android.net.Uri u = null;
    if (Intent.ACTION_VIEW.equals(intent.getAction()))
      u = intent.getData();
    else if (Intent.ACTION_SEND.equals(intent.getAction())) {
      try {
        // A stream extra of another Parcelable type fails the assignment cast and counts as no
        // file.
        u = intent.getParcelableExtra(Intent.EXTRA_STREAM);
      } catch (Exception e) {
        u = null;
      }
    }
    if (u == null || u.getScheme() == null)
      return null;
    String sk = u.getScheme().toLowerCase();
    return sk.equals("content") || sk.equals("file") ? u : null;
  }

  private void prosesGpx(Intent intent) {
    android.net.Uri uri = uriGpx(intent);
    // Reads on a worker thread. The result reaches the page only through hantarBilaSedia.
    new Thread(() -> {
      String gpx = null, mesej = null, nama = "Jejak GPX";
      try {
        nama = namaFail(uri);
        try (InputStream is = getContentResolver().openInputStream(uri)) {
          ByteArrayOutputStream bos = new ByteArrayOutputStream();
          byte[] buf = new byte[65536];
          int d, jumlah = 0;
          while ((d = is.read(buf)) > 0) {
            jumlah += d;
            // The chunk that crosses the cap is never written, so bos never holds more than
            // HAD_GPX bytes.
            if (jumlah > HAD_GPX) {
              mesej = "Fail terlalu besar (had 30 MB).";
              break;
            }
            bos.write(buf, 0, d);
          }
          if (mesej == null)
            gpx = new String(bos.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
        }
        // Only the first 8192 chars are searched for "<gpx", ignoring case. An empty file also
        // fails here.
        if (gpx != null && !gpx.substring(0, Math.min(gpx.length(), 8192)).toLowerCase().contains("<gpx")) {
          gpx = null;
          mesej = "Fail ini bukan GPX.";
        }
      } catch (Exception e) {
        mesej = "Gagal baca fail: " + e.getMessage();
      }
      // At this point exactly one of gpx and mesej is non-null.
      String js = gpx != null
        ? "window.terimaGpx(" + JSONObject.quote(gpx) + "," + JSONObject.quote(nama) + ")"
        : "window.toast && toast(" + JSONObject.quote(mesej) + ", 5000)";
      hantarBilaSedia(js);
    }).start();
  }

  /**
   * GPX yang disimpan oleh WikilocActivity ke fail sementara dibaca, dipadam,
   * lalu dihantar ke terimaGpx.
   */
  private void gpxWikiloc(Intent intent) {
    // A missing "fail" extra throws inside the thread and ends up as a toast.
    final String jalanFail = intent.getStringExtra("fail");
    new Thread(() -> {
      String js;
      try {
        File fail = new File(jalanFail).getCanonicalFile();
        // Canonical paths resolve ".." and symlinks before the comparison. The trailing separator
        // stops a sibling directory sharing the same prefix from passing.
        String dasar = getCacheDir().getCanonicalPath() + File.separator;
        if (!fail.getPath().startsWith(dasar))
          throw new java.io.IOException("Fail bukan dari cache aplikasi.");
        byte[] b;
        try (FileInputStream fis = new FileInputStream(fail)) {
          ByteArrayOutputStream bos = new ByteArrayOutputStream();
          byte[] buf = new byte[65536];
          int d;
          while ((d = fis.read(buf)) > 0)
            bos.write(buf, 0, d);
          b = bos.toByteArray();
        }
        // The file is deleted only after a full read. If an exception occurs earlier, the file is
        // left in cache.
        fail.delete();
        String gpx = new String(b, java.nio.charset.StandardCharsets.UTF_8);
        js = "window.terimaGpx(" + JSONObject.quote(gpx) + "," + JSONObject.quote("Wikiloc.gpx") + ")";
      } catch (Exception e) {
        js = "window.toast && toast(" + JSONObject.quote("Gagal baca GPX Wikiloc: " + e.getMessage()) + ", 5000)";
      }
      hantarBilaSedia(js);
    }).start();
  }

  /** Tunggu window.terimaGpx sedia (had 180 cubaan), baru evaluateJavascript. */
  private void hantarBilaSedia(String js) {
    WebView wv = getBridge().getWebView();
    // Returns 1 only after js has run, which tells the callback to stop retrying.
    String bungkus = "(function(){if(window.terimaGpx){" + js + ";return 1}return 0})()";
    int[] cuba = { 0 };
    wv.postDelayed(new Runnable() {
      public void run() {
        wv.evaluateJavascript(bungkus, r -> {
          // First check at 300 ms, then one every 1000 ms. After 180 failed checks (about three
          // minutes) js is dropped.
          if ("1".equals(r) || ++cuba[0] >= 180)
            return;
          wv.postDelayed(this, 1000);
        });
      }
    }, 300);
  }

  /**
   * Name source: the provider display name for content URIs, else the last path segment, else
   * "Jejak GPX".
   */
  private String namaFail(android.net.Uri uri) {
    String nama = null;
    if ("content".equalsIgnoreCase(uri.getScheme())) {
      try (Cursor c = getContentResolver().query(uri, new String[] { android.provider.OpenableColumns.DISPLAY_NAME }, null, null, null)) {
        if (c != null && c.moveToFirst())
          nama = c.getString(0);
      } catch (Exception ignored) {}
    }
    if (nama == null)
      nama = uri.getLastPathSegment();
    return nama == null ? "Jejak GPX" : nama;
  }

  /**
   * Teks kongsian dari SEND atau VIEW, dipangkas dan dihadkan 2000 aksara.
   */
  private static String teksDariIntent(Intent intent) {
    if (intent == null || intent.getAction() == null)
      return null;

    String teks = null;
    if (Intent.ACTION_SEND.equals(intent.getAction())) {
      teks = intent.getStringExtra(Intent.EXTRA_TEXT);
      if (teks == null) teks = intent.getStringExtra(Intent.EXTRA_SUBJECT);
    } else if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
      teks = intent.getDataString();
    }

    if (teks == null) return null;
    teks = teks.trim();
    if (teks.isEmpty()) return null;
    // Trimmed first, so whitespace-only text counts as none. The result is at most 2000 chars.
    return teks.length() > 2000 ? teks.substring(0, 2000) : teks;
  }
}
