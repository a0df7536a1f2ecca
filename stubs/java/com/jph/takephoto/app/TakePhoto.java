/*
 * Stand-in for the TakePhoto library (com.jph.takephoto), which no registry serves: picks pictures
 * from the gallery or the camera, copies each into the app's cache and compresses it, and reports
 * the compressed files to a TakeResultListener. Written from this app's callers.
 */
package com.jph.takephoto.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.jph.takephoto.model.TResult;

public interface TakePhoto {

    /** Picks up to {@code limit} pictures from the gallery (one when limit is 1). Needs storage permission. */
    void onPickMultiple(int limit);

    /** Takes a picture with the camera into the file {@code outPutUri} names. Needs camera permission. */
    void onPickFromCapture(Uri outPutUri);

    /** Restores the pending request saved by onSaveInstanceState. */
    void onCreate(Bundle savedInstanceState);

    void onSaveInstanceState(Bundle outState);

    /** Handles the answer of the gallery or camera started by this TakePhoto. */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    interface TakeResultListener {
        void takeSuccess(TResult result);

        void takeFail(TResult result, String msg);

        void takeCancel();
    }
}
