package com.lz.keji.kq.support;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lz.keji.kq.support.model.PrivateUserModel;
import com.lz.keji.kq.support.ui.fragment.HomeFragment;
import com.lz.keji.kq.support.utils.PrefController;
import com.lzy.okhttputils.OkHttpUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import stub.backend.BackendServer;

/** Runs the app in Robolectric against the backend stand-in, started once per sandbox. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestCase {
    protected static BackendServer backend;
    private static int users;

    @Before
    public void pointAppAtBackend() throws Exception {
        if (backend == null) {
            backend = BackendServer.start();
        }
        System.setProperty("okhttputils.server", backend.url());
        PrefController.clearAccout();
        // a fresh process's values: the activities of earlier tests are never destroyed
        HomeFragment.needRefreshChannel = true;
        HomeFragment.newTopic = false;
    }

    /** Lets the app's requests finish, so that no late answer reaches the next test's main looper. */
    @After
    public void letRequestsFinish() throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (OkHttpUtils.getOkHttpClient().dispatcher().runningCallsCount() > 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
    }

    /** Idles the main looper until the condition holds (requests finish on okhttp's threads). */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** True once no request of the app is on its way and the main looper has handled every answer (and what they started). */
    public static boolean settled() {
        Dispatcher calls = OkHttpUtils.getOkHttpClient().dispatcher();
        if (calls.runningCallsCount() + calls.queuedCallsCount() > 0) {
            return false;
        }
        shadowOf(Looper.getMainLooper()).idle();
        return calls.runningCallsCount() + calls.queuedCallsCount() == 0;
    }

    public static void waitUntilSettled() throws Exception {
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return settled();
            }
        });
    }

    public static void waitForToast(final String text) throws Exception {
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** Answers the activity's open permission request as the system's dialog does. */
    public static void answerPermissions(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, data));
    }

    /** Answers the picker's intent with OK but no picture (TakePhoto's failure); true if the progress dialog stays shown. */
    public static boolean progressAfterAnEmptyPick(Activity activity, Intent pick) throws Exception {
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent());
        Dialog progress = ShadowDialog.getLatestDialog();
        waitForToast("没有选择图片");
        return progress.isShowing();
    }

    private static NetworkInfo network;

    /** Takes the device's network away (false), or gives back the one that was taken (true). */
    public static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!online) {
            network = cm.getActiveNetworkInfo();
        }
        shadowOf(cm).setActiveNetworkInfo(online ? network : null);
    }

    /** Scrolls to the list's end offline until the failure's toast, then goes online and back to the top. */
    public static void failTheNextPageOffline(ListView list, String toast) throws Exception {
        setOnline(false);
        list.setSelection(list.getCount() - 1);
        waitForToast(toast);
        setOnline(true);
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A form POST straight to the stand-in, for what a test needs in place before the app runs. */
    public static String call(String path, String... keysAndValues) throws Exception {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            form.add(keysAndValues[i], keysAndValues[i + 1]);
        }
        return post(path, form.build());
    }

    private static String post(String path, RequestBody body) throws Exception {
        Request request = new Request.Builder().url(backend.url() + "/api/app/1.0/" + path).post(body).build();
        return new OkHttpClient.Builder().readTimeout(15, TimeUnit.SECONDS).build()
                .newCall(request).execute().body().string();
    }

    /** A small PNG written under the app's cache dir. */
    public static File imageFile(String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /** A finger from (x0, y0) to (x1, y1) in ten moves, dispatched to the view as the window would. */
    public static void drag(View view, float x0, float y0, float x1, float y1) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** Swipes the list row open to the left through the pull layout over it, then taps its menu. */
    public static void swipeOpenAndTapMenu(View refresh, View row) {
        float y = row.getTop() + row.getHeight() / 2f;
        float right = refresh.getWidth() - 10;
        drag(refresh, right, y, right - 200, y);
        drag(refresh, right - 20, y, right - 20, y);
    }

    /** Registers a new account on the stand-in (another user; the app's account stays as it is). */
    public static PrivateUserModel.UserResult register() throws Exception {
        String phone = "1380000" + String.format("%04d", ++users);
        String json = call("register", "username", phone, "password", "123456", "device_type", "0", "device_token", "t");
        return new Gson().fromJson(json, PrivateUserModel.class).getResult();
    }

    /** Registers a new account on the stand-in and stores it as the app's logged-in account. */
    public static PrivateUserModel.UserResult logIn() throws Exception {
        PrivateUserModel.UserResult user = register();
        PrefController.storageAccount(user);
        return user;
    }

    /** Creates a group owned by the token's user, findable by name (channels/save wants a logo file); its channel_id. */
    public static String createGroup(String token, String name, boolean needVerify) throws Exception {
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("auth_token", token)
                .addFormDataPart("name", name).addFormDataPart("need_verify", String.valueOf(needVerify))
                .addFormDataPart("can_be_found_by_name", "true")
                .addFormDataPart("logo", "logo.png", RequestBody.create(MediaType.parse("image/png"), imageFile("logo.png")))
                .build();
        return new JSONObject(post("channels/save", body)).getJSONObject("result").getString("channel_id");
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** The next screen the activity started, past the system's permission dialogs; null if none. */
    public static Intent nextStarted(Activity from) {
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()));
        return intent;
    }

    /** The started activity's next screen, built from the intent it started. */
    @SuppressWarnings("unchecked")
    public static Activity next(Activity from) throws Exception {
        Intent intent = nextStarted(from);
        return start((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    /** The shown row of the list whose texts hold the text, or null. */
    public static View listRow(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The texts of the shown TextViews under a view, in order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
