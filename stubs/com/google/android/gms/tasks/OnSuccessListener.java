/*
 * Stand-in for the play-services success listener, taken by the Task stand-in.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
