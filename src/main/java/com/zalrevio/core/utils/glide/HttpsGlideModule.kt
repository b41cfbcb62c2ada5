/*
 * Configures the app's Glide instance with verbose logging only for debuggable builds and a 250
 * MiB internal disk cache. GlideUrl models are loaded over the network through the OkHttp-based
 * loader in this package instead of Glide's default HTTP stack.
 */
package com.zalrevio.core.utils.glide

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log

import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.module.AppGlideModule

import java.io.InputStream

import okhttp3.OkHttpClient

@GlideModule
class HttpsGlideModule : AppGlideModule() {
    /**
     * -1 means not yet checked. The first isDebugMode call stores 1 or 0 from FLAG_DEBUGGABLE, and
     * later calls reuse that value.
     */
    private var sIsDebugMode = -1
    fun isDebugMode(context: Context): Boolean {
        if (sIsDebugMode == -1) {
            sIsDebugMode =
                if (context.applicationInfo != null && context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) 1 else 0
        }
        return sIsDebugMode == 1
    }

    override fun applyOptions(context: Context, builder: GlideBuilder) {
        if (isDebugMode(context)) {
            builder.setLogLevel(Log.VERBOSE)
        } else {
            builder.setLogLevel(Log.ERROR)
        }
        // 250 * 1024 * 1024 = 262,144,000 bytes, stored under "image_disk_cache" in the app's
        // internal cache directory.
        builder.setDiskCache(InternalCacheDiskCacheFactory(context, "image_disk_cache", 250L * 1024 * 1024))
    }

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        // One client is shared by every fetcher the factory builds. replace removes the default
        // GlideUrl-to-InputStream loaders, so only this one is used.
        val client = OkHttpClient.Builder().build()
        registry.replace(
            GlideUrl::class.java,
            InputStream::class.java,
            OkHttpUrlLoader.Factory(client)
        )
    }
}
