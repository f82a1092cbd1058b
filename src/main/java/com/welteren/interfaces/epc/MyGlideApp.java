/*
 * Registers an app-wide Glide module with default settings and no configuration of its own.
 */
package com.welteren.interfaces.epc;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public class MyGlideApp extends AppGlideModule {
}
