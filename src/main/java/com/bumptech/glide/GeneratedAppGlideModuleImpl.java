/*
 * Forwards Glide's setup callbacks to one MyGlideApp instance, so the app module's options,
 * registered components and manifest-parsing choice apply unchanged. It also excludes no module
 * classes and supplies the factory that Glide uses for each request manager.
 */
package com.bumptech.glide;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.welteren.interfaces.epc.GlideRequests;
import com.welteren.interfaces.epc.MyGlideApp;

import java.util.Collections;
import java.util.Set;

/**
 * Glide looks this class up by name to find the app's module, MyGlideApp, and hands every request
 * manager it builds to the factory below, which makes them GlideRequests.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
  /**
   * Created once with this object; every forwarding method below calls this same instance.
   */
  private final MyGlideApp appGlideModule = new MyGlideApp();

  @Override
  public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
    appGlideModule.applyOptions(context, builder);
  }

  @Override
  public void registerComponents(@NonNull Context context, @NonNull Glide glide,
      @NonNull Registry registry) {
    appGlideModule.registerComponents(context, glide, registry);
  }

  @Override
  public boolean isManifestParsingEnabled() {
    return appGlideModule.isManifestParsingEnabled();
  }

  @NonNull
  @Override
  Set<Class<?>> getExcludedModuleClasses() {
    // An empty set excludes no module class.
    return Collections.emptySet();
  }

  @NonNull
  @Override
  RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
    return new RequestManagerRetriever.RequestManagerFactory() {
      @NonNull
      @Override
      public RequestManager build(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
          @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        // Every manager is built here as a GlideRequests, so the cast in GlideApp.with succeeds.
        return new GlideRequests(glide, lifecycle, treeNode, context);
      }
    };
  }
}
