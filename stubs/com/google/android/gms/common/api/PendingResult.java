/*
 * Local stand-in for Google Play services' PendingResult (com.google.android.gms.common.api).
 * The local calls finish their work before they return one, so await() hands the result back at
 * once (on any thread) and setResultCallback delivers it on the main thread.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
    }
}
