/*
 * Fetches one image stream for Glide over OkHttp. loadData copies the GlideUrl's address and
 * headers into a request and enqueues it. OkHttp then calls onFailure or onResponse on its own
 * thread, and each hands the result to Glide's callback. Glide calls cleanup after consuming the
 * data to close the stream and body, and it may call cancel from another thread to abort the call.
 */
package com.zalrevio.core.utils.glide

import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.HttpException
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.util.ContentLengthInputStream

import java.io.IOException
import java.io.InputStream

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

import timber.log.Timber

class OkHttpStreamFetcher(private val client: Call.Factory, private val url: GlideUrl) :
    DataFetcher<InputStream>, Callback {
    private var stream: InputStream? = null
    private var responseBody: ResponseBody? = null
    private var callback: DataFetcher.DataCallback<in InputStream>? = null

    // call may be accessed on the main thread while the object is in use on other threads. All other
    // accesses to variables may occur on different threads, but only one at a time.
    @Volatile
    private var call: Call? = null
    /**
     * The callback is stored before the call is enqueued, so a response that arrives right away
     * still finds it.
     */
    override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream?>) {
        var request: Request.Builder = Request.Builder().url(url.toStringUrl())
        this.callback = callback
        val headers = url.headers
        for ((key, value) in headers) {
            request.addHeader(key, value)
        }
        val request1: Request = request.build()
        call = client.newCall(request1)
        call?.enqueue(this)
    }

    /**
     * Network errors, including a cancelled call, end up here and are reported to Glide as a
     * failed load.
     */
    override fun onFailure(call: Call, e: IOException) {
        Timber.e(e)
        callback?.onLoadFailed(e)
    }

    override fun onResponse(call: Call, response: Response) {
        // The body is kept even when the response fails, so cleanup can still close it.
        responseBody = response.body
        if (response.isSuccessful && responseBody != null) {
            val contentLength: Long = responseBody!!.contentLength()
            // The stream is wrapped with the declared content length, so reads are checked against
            // the size the server reported.
            stream = ContentLengthInputStream.obtain(responseBody!!.byteStream(), contentLength)
            callback?.onDataReady(stream)
        } else {
            // Non-2xx responses and responses without a body fail with the HTTP status; for
            // example, a 404 becomes an HttpException with code 404.
            callback?.onLoadFailed(HttpException(response.message, response.code))
        }
    }

    override fun cleanup() {
        // An error while closing the stream is ignored, so the body is still closed and the
        // callback dropped. Clearing the callback keeps a late response from reaching Glide.
        try {
            if (stream != null) {
                stream!!.close()
            }
        } catch (e: Exception) {
        }
        if (responseBody != null) {
            responseBody!!.close()
        }
        callback = null
    }

    override fun cancel() {
        // The volatile field is read once into a local, so a concurrent write cannot change it
        // between the null check and cancel.
        val local = call
        if (local != null) {
            local.cancel()
        }
    }

    override fun getDataClass(): Class<InputStream> {
        return InputStream::class.java
    }

    override fun getDataSource(): DataSource {
        // REMOTE tells Glide the data came from the network, which it uses when deciding what to
        // keep in the disk cache.
        return DataSource.REMOTE
    }
}
