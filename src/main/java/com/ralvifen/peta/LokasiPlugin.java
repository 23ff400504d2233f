package com.ralvifen.peta;

import android.Manifest;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

/** Kebenaran lokasi untuk LokasiService, melalui checkPermissions / requestPermissions Capacitor. */
@CapacitorPlugin(
  name = "PetaLokasi",
  permissions = @Permission(
    alias = "lokasi",
    strings = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }
  )
)
public class LokasiPlugin extends Plugin {}
