package com.welteren.interfaces.epc;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.bumptech.glide.Glide;

/**
 * Entry point for the app's Glide requests. Glide builds its request managers through
 * GeneratedAppGlideModuleImpl, so every manager it returns is a {@link GlideRequests}.
 */
public final class GlideApp {
  private GlideApp() {
  }

  @NonNull
  public static GlideRequests with(@NonNull Fragment fragment) {
    return (GlideRequests) Glide.with(fragment);
  }
}
