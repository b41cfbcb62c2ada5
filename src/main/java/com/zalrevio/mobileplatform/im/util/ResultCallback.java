/*
 * Declares two no-argument callbacks that report whether an operation failed or succeeded.
 */
package com.zalrevio.mobileplatform.im.util;

public interface ResultCallback {
     void onError();
     void onSuccess();
}
