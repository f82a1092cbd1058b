package com.welteren.interfaces.epc;

import com.bumptech.glide.request.RequestOptions;

/**
 * The request options that {@link GlideRequests} stores. MyGlideApp adds no options of its own.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {
}
