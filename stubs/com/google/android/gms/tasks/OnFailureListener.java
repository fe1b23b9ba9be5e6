/*
 * Local stand-in for Google Play services' OnFailureListener (com.google.android.gms.tasks):
 * called on the main thread with the error of a failed Task.
 */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
