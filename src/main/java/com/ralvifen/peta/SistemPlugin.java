package com.ralvifen.peta;

import android.Manifest;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

/** Kebenaran notifikasi LokasiService, melalui checkPermissions / requestPermissions Capacitor. */
@CapacitorPlugin(
  name = "PetaSistem",
  permissions = @Permission(alias = "notifikasi", strings = { Manifest.permission.POST_NOTIFICATIONS })
)
public class SistemPlugin extends Plugin {}
