/*
 * Plugs OkHttpStreamFetcher into Glide. The factory registered by HttpsGlideModule creates loaders
 * that share one Call.Factory, and each load request gets a new fetcher for its GlideUrl. The
 * GlideUrl also serves as the cache key.
 */
package com.zalrevio.core.utils.glide

import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory

import java.io.InputStream

import okhttp3.Call

/**
 * 使用OkHttp加载GlideUrl的ModelLoader
 */
class OkHttpUrlLoader(private val client: Call.Factory) : ModelLoader<GlideUrl, InputStream> {

    override fun buildLoadData(
        model: GlideUrl,
        width: Int,
        height: Int,
        options: Options
    ): ModelLoader.LoadData<InputStream>? = ModelLoader.LoadData(model, OkHttpStreamFetcher(client, model))

    /**
     * Accepts every GlideUrl, so all loads of this model type go through OkHttp.
     */
    override fun handles(url: GlideUrl): Boolean = true

    class Factory(private val client: Call.Factory) : ModelLoaderFactory<GlideUrl, InputStream> {

        override fun build(multiFactory: MultiModelLoaderFactory) = OkHttpUrlLoader(client)

        override fun teardown() {
            // Do nothing, this instance doesn't own the client.
        }
    }
}
