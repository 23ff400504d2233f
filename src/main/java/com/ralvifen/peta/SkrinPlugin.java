package com.ralvifen.peta;

import android.view.WindowManager;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Skrin kekal hidup ikut pilihan "hidup". */
@CapacitorPlugin(name = "PetaSkrin")
public class SkrinPlugin extends Plugin {
  @PluginMethod public void tetap(PluginCall call) {
    // A missing "hidup" defaults to false, which clears the flag.
    final boolean hidup = Boolean.TRUE.equals(call.getBoolean("hidup", false));
    // Window flags are changed on the UI thread, and the call resolves only after the change.
    getActivity().runOnUiThread(() -> {
      if (hidup) getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      else getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      call.resolve();
    });
  }
}
