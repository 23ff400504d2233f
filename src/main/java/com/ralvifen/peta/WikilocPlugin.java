package com.ralvifen.peta;

import android.content.Intent;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Buka WikilocActivity untuk ID jejak Wikiloc yang sah.
 */
@CapacitorPlugin(name = "PetaWikiloc")
public class WikilocPlugin extends Plugin {

  @PluginMethod
  public void buka(PluginCall call) {
    String id = call.getString("id");
    // Same id rule that WikilocActivity applies. Checking here lets the caller get a rejection
    // instead of a silent finish.
    if (id == null || !id.matches("\\d{3,15}")) { call.reject("ID Wikiloc tidak sah"); return; }
    Intent i = new Intent(getActivity(), WikilocActivity.class);
    i.putExtra("id", id);
    getActivity().startActivity(i);
    // Resolves once the activity is started. The GPX comes back later through MainActivity, not
    // through this call.
    call.resolve();
  }
}
