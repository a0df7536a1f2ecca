/*
 * Tests OKHttpClient.downLoadApk, which reports to a Handler through each Message's what. A served
 * file is saved as the name plus .apk under Contants.PRIVATE_PATH, with progress that never falls
 * and ends at 100. A failed download sends -10 and leaves no file, while being offline sends a
 * single -100 and saves nothing.
 */
package com.lz.keji.kq.support.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lz.keji.kq.support.AppTestCase;
import com.lz.keji.kq.support.Contants;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class OKHttpClientTest extends AppTestCase {

    private final List<Integer> progress = new ArrayList<Integer>();
    /**
     * Bound to the main looper, so a value is recorded only when the test idles that looper; each
     * message's what is one progress value.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            progress.add(msg.what);
        }
    };

    @Test
    public void downLoadApkSavesTheServedFileReportingProgressUpTo100() throws Exception {
        String url = backend.url() + "/uploads/banner.png";
        // The same bytes fetched directly, to compare with the saved file.
        byte[] served = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().bytes();
        OKHttpClient.downLoadApk(url, "banner", handler);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return progress.contains(100);
            }
        });
        assertArrayEquals(served, Files.readAllBytes(new File(Contants.PRIVATE_PATH, "banner.apk").toPath()));
        assertTrue(progress.size() > 1);
        // Progress may repeat but never decrease, e.g. 12, 12, 40 passes while 40, 12 fails.
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) >= progress.get(i - 1));
        }
        assertEquals(100, (int) progress.get(progress.size() - 1));
    }

    @Test
    public void aFailedDownloadSendsMinus10AndSavesNothing() throws Exception {
        OKHttpClient.downLoadApk(backend.url() + "/uploads/none.png", "missing", handler);
        // Two failures: a path the backend is not expected to serve and a port expected to have
        // nothing listening; each must send exactly one -10.
        OKHttpClient.downLoadApk("http://127.0.0.1:1/app.apk", "unreachable", handler);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return progress.size() == 2;
            }
        });
        assertEquals(Arrays.asList(-10, -10), progress);
        assertFalse(new File(Contants.PRIVATE_PATH, "missing.apk").exists());
    }

    @Test
    public void offlineTheHandlerGetsMinus100AndNothingIsSaved() throws Exception {
        setOnline(false);
        OKHttpClient.downLoadApk(backend.url() + "/uploads/all.png", "offline", handler);
        // One idle is enough: the -100 is expected to be posted at once, with no request made.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-100, (int) progress.get(0));
        assertEquals(1, progress.size());
        assertFalse(new File(Contants.PRIVATE_PATH, "offline.apk").exists());
    }
}
