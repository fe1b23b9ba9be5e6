/*
 * Local stand-in for Google Play services' OnCompleteListener (com.google.android.gms.tasks):
 * called on the main thread with a finished Task, successful or not.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
