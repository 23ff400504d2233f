package com.ralvifen.peta;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Membuka halaman muat turun Wikiloc dalam WebView. Borang muat turun dihantar
 * dalam halaman dan GPX dikembalikan melalui jambatan PetaWL ke MainActivity.
 */
public class WikilocActivity extends Activity {

  private static final int HAD = 30 * 1024 * 1024;
  private WebView wv;
  private TextView status;
  /**
   * volatile because terimaGpx runs on the download thread or a bridge thread. Once true, further
   * GPX is ignored.
   */
  private volatile boolean selesai = false;
  private boolean pernahLogin = false;
  private boolean dahKembali = false;
  private String sasaranUrl;
  public static final String TINDAKAN_GPX = "com.ralvifen.peta.GPX_WIKILOC";

  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    String id = getIntent().getStringExtra("id");
    // Same 3–15 digit rule as WikilocPlugin. The id is concatenated into the download URL.
    if (id == null || !id.matches("\\d{3,15}")) {
      finish(); // ID tak sah — jangan bina URL apa-apa
      return;
    }

    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    LinearLayout bar = new LinearLayout(this);
    bar.setOrientation(LinearLayout.HORIZONTAL);
    bar.setGravity(Gravity.CENTER_VERTICAL);
    bar.setBackgroundColor(Color.parseColor("#1c7ed6"));
    bar.setPadding(24, 12, 12, 12);
    status = new TextView(this);
    status.setTextColor(Color.WHITE);
    status.setTextSize(14);
    status.setText("Membuka Wikiloc…");
    bar.addView(status, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    Button login = new Button(this);
    login.setText("Log masuk");
    login.setOnClickListener(v -> {
      // NEXTHOP carries sasaranUrl as unwrapped Base64, then URL-encoded because Base64 can
      // contain + / =.
      String untuk = Base64.encodeToString(sasaranUrl.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
      // Set before loading, so onPageFinished treats the next non-login page as post-login.
      pernahLogin = true;
      wv.loadUrl("https://www.wikiloc.com/wikiloc/start.do?NEXTHOP=" + Uri.encode(untuk) + "&fromHeaderLogin=true");
    });
    bar.addView(login);
    Button t = new Button(this);
    t.setText("Tutup");
    t.setOnClickListener(v -> finish());
    bar.addView(t);
    layout.addView(bar);
    wv = new WebView(this);
    layout.addView(wv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    setContentView(layout);

    WebSettings s = wv.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setSupportMultipleWindows(false);
    CookieManager cm = CookieManager.getInstance();
    cm.setAcceptCookie(true);
    cm.setAcceptThirdPartyCookies(wv, true);
    wv.addJavascriptInterface(new Jambatan(), "PetaWL");
    // Injected after every page load. The __petaWL flag keeps listeners from being added twice to
    // one document. Forms whose action contains downloadToFile, sent by a submit event or by
    // form.submit(), are posted via fetch with cookies, so the GPX text goes to PetaWL.gpx. sedia
    // retries every 500 ms until n exceeds 20, about ten seconds.
    final String JS = "(function(){if(window.__petaWL)return;window.__petaWL=1;"
      + "function sasaran(f){return f&&/downloadToFile/i.test(f.getAttribute('action')||'');}"
      + "function hantar(f,s){var fd=new FormData(f);if(s&&s.name)fd.append(s.name,s.value);"
      + " PetaWL.status('Memuat turun GPX…');"
      + " fetch(f.action,{method:'POST',body:new URLSearchParams(fd),credentials:'include'})"
      + " .then(function(r){return r.text().then(function(t){return [t,r.status];});})"
      + " .then(function(a){if(/<gpx/i.test(a[0].slice(0,8000)))PetaWL.gpx(a[0]);"
      + "  else PetaWL.ralat('Wikiloc tidak beri fail GPX (status '+a[1]+'). Cuba tekan Download sekali lagi.');})"
      + " .catch(function(e){PetaWL.ralat('Gagal muat turun: '+e);});}"
      + "document.addEventListener('submit',function(e){var f=e.target;if(sasaran(f)&&!e.defaultPrevented){"
      + "e.preventDefault();hantar(f,e.submitter);}},false);"
      + "var asal=HTMLFormElement.prototype.submit;"
      + "HTMLFormElement.prototype.submit=function(){if(sasaran(this))return hantar(this,null);return asal.call(this);};"
      + "function sedia(){"
      + "var t=document.querySelector('a[href=\"#download-file\"]');"
      + "if(!t)return false;t.click(); var o=document.querySelector('input[name=filter][value=original]');"
      + "if(o&&!o.disabled)o.click(); var b=document.getElementById('btn-download-file');"
      + "if(b){b.scrollIntoView({block:'center'});b.style.outline='4px solid #1c7ed6';} "
      + "PetaWL.status('Tekan butang Download (sekali sahaja).');return true;}"
      + "if(!sedia()){var n=0,iv=setInterval(function(){if(sedia()||++n>20)clearInterval(iv);},500); "
      + "if(/login|signin|log-in|register/i.test(location.pathname))PetaWL.status('Log masuk akaun Wikiloc anda (kali pertama sahaja).');}"
      + "})();";

    wv.setWebViewClient(new WebViewClient() {
      public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
        String sk = r.getUrl().getScheme();
        // Non-http(s) schemes are blocked. http(s) links stay inside this WebView.
        return !"http".equalsIgnoreCase(sk) && !"https".equalsIgnoreCase(sk);
      }
      public void onPageFinished(WebView v, String url) {
        // Persists login cookies, which muatTurunGet later reads.
        CookieManager.getInstance().flush();
        if (url == null || !url.contains("wikiloc.com")) return;
        boolean laman = url.matches("(?i).*(login|signin|log-in|register|signup|start\\.do).*");
        if (laman) pernahLogin = true;
        // Selepas log masuk, kembali sekali ke halaman muat turun asal
        if (pernahLogin && !laman && !dahKembali && !url.contains("download.do")) {
          dahKembali = true;
          v.loadUrl(sasaranUrl);
          return;
        }
        v.evaluateJavascript(JS, null);
      }
    });
    // Downloads the WebView hands off are fetched on their own thread with its cookies and user
    // agent.
    wv.setDownloadListener((u, ua, cd, mt, cl) -> new Thread(() -> muatTurunGet(u, ua)).start());
    sasaranUrl = "https://www.wikiloc.com/wikiloc/download.do?id=" + id;
    wv.loadUrl(sasaranUrl);
  }

  private void muatTurunGet(String u, String ua) {
    try {
      HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
      String ck = CookieManager.getInstance().getCookie(u);
      if (ck != null) c.setRequestProperty("Cookie", ck);
      if (ua != null) c.setRequestProperty("User-Agent", ua);
      try (InputStream is = c.getInputStream()) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        int d, tot = 0;
        while ((d = is.read(buf)) > 0) {
          tot += d;
          // Thrown before the crossing chunk is written.
          if (tot > HAD) throw new Exception("terlalu besar");
          bos.write(buf, 0, d);
        }
        String gpx = new String(bos.toByteArray(), StandardCharsets.UTF_8);
        if (gpx.substring(0, Math.min(gpx.length(), 8000)).toLowerCase().contains("<gpx")) terimaGpx(gpx);
        else tunjuk("Fail dari Wikiloc bukan GPX.");
      }
    } catch (Exception e) {
      tunjuk("Gagal muat turun: " + e.getMessage());
    }
  }

  private void tunjuk(String m) { runOnUiThread(() -> { status.setText(m); Toast.makeText(this, m, Toast.LENGTH_LONG).show(); }); }

  /**
   * synchronized together with selesai, so the bridge and the download thread cannot both write
   * the file and start MainActivity.
   */
  private synchronized void terimaGpx(String gpx) {
    if (selesai) return;
    try {
      // Counts chars, not bytes. This is the only size check on the bridge path.
      if (gpx.length() > HAD) { tunjuk("Fail terlalu besar (had 30 MB)."); return; }
      // Fixed name in cache. MainActivity accepts only paths under getCacheDir and deletes the
      // file after reading.
      File f = new File(getCacheDir(), "wikiloc.gpx");
      try (FileOutputStream fos = new FileOutputStream(f)) { fos.write(gpx.getBytes(StandardCharsets.UTF_8)); }
      selesai = true;
      Intent i = new Intent(this, MainActivity.class);
      i.setAction(TINDAKAN_GPX);
      i.putExtra("fail", f.getAbsolutePath());
      // An existing MainActivity below is reused, and the intent arrives in onNewIntent, which
      // handles TINDAKAN_GPX.
      i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      startActivity(i);
      runOnUiThread(this::finish);
    } catch (Exception e) { tunjuk("Gagal simpan GPX: " + e.getMessage()); }
  }

  public void onBackPressed() { if (wv != null && wv.canGoBack()) wv.goBack(); else super.onBackPressed(); }
  protected void onDestroy() { if (wv != null) { wv.destroy(); wv = null; } super.onDestroy(); }

  private class Jambatan {
    @JavascriptInterface public void gpx(String gpx) { if (gpx != null) terimaGpx(gpx); }
    @JavascriptInterface public void ralat(String m) { tunjuk(m); }
    /**
     * Bridge methods are not called on the UI thread, so view updates are posted to it.
     */
    @JavascriptInterface public void status(String m) { runOnUiThread(() -> status.setText(m)); }
  }
}
