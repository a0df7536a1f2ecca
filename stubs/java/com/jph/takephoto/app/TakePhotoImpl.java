/*
 * Stand-in for the TakePhoto library (com.jph.takephoto), which no registry serves: starts the
 * gallery (ACTION_GET_CONTENT, several pictures when the limit is over one) or the camera
 * (ACTION_IMAGE_CAPTURE into the caller's file), then copies each picked picture into the app's
 * cache, compresses it (sampled down when large, re-encoded as JPEG) on a worker thread, and
 * reports the result to the listener on the main thread.
 */
package com.jph.takephoto.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.jph.takephoto.model.TImage;
import com.jph.takephoto.model.TResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the TakePhoto library, which opens its own album screen for several pictures and
 * compresses only when compression is enabled, this stub hands the pick to the system's
 * ACTION_GET_CONTENT picker and always compresses. Each picture is re-encoded as a JPEG at quality
 * 80, sampled down by powers of two until its longest side is about 1280 pixels, and each TImage
 * carries only that JPEG's path.
 */
public class TakePhotoImpl implements TakePhoto {

    public static final int REQUEST_PICK = 1005;
    public static final int REQUEST_CAPTURE = 1006;

    /** Longest side, in pixels, a compressed picture keeps. */
    private static final int MAX_SIDE = 1280;
    private static final int JPEG_QUALITY = 80;

    private static final String STATE_LIMIT = "takephoto_limit";
    private static final String STATE_CAPTURE_URI = "takephoto_capture_uri";

    private final Activity activity;
    private final TakeResultListener listener;
    private int limit = 1;
    private Uri captureUri;

    public TakePhotoImpl(Activity activity, TakeResultListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onPickMultiple(int limit) {
        this.limit = limit;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, limit > 1);
        activity.startActivityForResult(intent, REQUEST_PICK);
    }

    @Override
    public void onPickFromCapture(Uri outPutUri) {
        this.captureUri = outPutUri;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outPutUri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(intent, REQUEST_CAPTURE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            limit = savedInstanceState.getInt(STATE_LIMIT, 1);
            captureUri = savedInstanceState.getParcelable(STATE_CAPTURE_URI);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(STATE_LIMIT, limit);
        outState.putParcelable(STATE_CAPTURE_URI, captureUri);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PICK && requestCode != REQUEST_CAPTURE) {
            return;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.takeCancel();
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        final List<Uri> sources = new ArrayList<Uri>();
        if (requestCode == REQUEST_CAPTURE) {
            sources.add(captureUri);
        } else if (data != null && data.getClipData() != null) {
            ClipData clip = data.getClipData();
            // The system picker can return more pictures than were asked for, so only the first
            // limit of them are kept.
            for (int i = 0; i < clip.getItemCount() && i < limit; i++) {
                sources.add(clip.getItemAt(i).getUri());
            }
        } else if (data != null && data.getData() != null) {
            sources.add(data.getData());
        }
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<TImage> images = new ArrayList<TImage>();
                String error = sources.isEmpty() ? "没有选择图片" : null;
                for (Uri source : sources) {
                    try {
                        images.add(new TImage(compress(source).getAbsolutePath()));
                    } catch (IOException e) {
                        error = "图片读取失败：" + e.getMessage();
                        break;
                    }
                }
                final String message = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (message == null) {
                            listener.takeSuccess(new TResult(images));
                        } else {
                            listener.takeFail(new TResult(images), message);
                        }
                    }
                });
            }
        }).start();
    }

    /** Copies the picture into the cache, then writes a smaller JPEG of it beside the copy. */
    private File compress(Uri source) throws IOException {
        File dir = new File(activity.getCacheDir(), "takephoto");
        dir.mkdirs();
        String name = String.valueOf(System.nanoTime());
        File copy = new File(dir, name + ".src");
        InputStream in = activity.getContentResolver().openInputStream(source);
        if (in == null) {
            throw new IOException(source.toString());
        }
        OutputStream out = new FileOutputStream(copy);
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            in.close();
            out.close();
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(copy.getAbsolutePath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            copy.delete();
            throw new IOException("不是图片");
        }
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(copy.getAbsolutePath(), options);
        copy.delete();
        if (bitmap == null) {
            throw new IOException("无法解码");
        }
        File compressed = new File(dir, name + ".jpg");
        OutputStream jpeg = new FileOutputStream(compressed);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, jpeg);
        } finally {
            jpeg.close();
            bitmap.recycle();
        }
        return compressed;
    }
}
