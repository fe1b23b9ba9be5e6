/*
 * Local stand-in for Google Play services' OnSuccessListener (com.google.android.gms.tasks):
 * called on the main thread with the result of a successful Task.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
