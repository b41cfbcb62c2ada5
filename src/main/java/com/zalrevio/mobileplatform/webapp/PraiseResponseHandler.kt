/*
 * Text response handler whose failure and success callbacks both have empty bodies, so the reply
 * is discarded.
 */
package com.zalrevio.mobileplatform.webapp

import com.loopj.android.http.TextHttpResponseHandler

import org.apache.http.Header

class PraiseResponseHandler : TextHttpResponseHandler() {
    override fun onFailure(statusCode: Int, headers: Array<Header>?, responseString: String?, throwable: Throwable) {

    }

    override fun onSuccess(statusCode: Int, headers: Array<Header>, responseString: String) {

    }
}
