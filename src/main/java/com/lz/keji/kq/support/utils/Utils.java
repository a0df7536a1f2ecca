/*
 * Static helpers shared by the screens. Code that uses the cache database registers with addDBName
 * before its work and unregisters with removeDBName afterwards; closeDB closes only when no
 * registration remains, and openDB reopens the database on demand. Every dialog is built by
 * createDialog, which sets no title, a transparent background, and either a bottom sheet or a
 * centred window, after which callers wire the buttons by their ids. Several helpers read the
 * application context, so they need PrivateGroupApplication.onCreate to have run.
 */
package com.lz.keji.kq.support.utils;

import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lz.keji.kq.support.PrivateGroupApplication;
import com.lz.keji.kq.support.R;
import com.lz.keji.kq.support.db.ResponseDBManager;
import com.lz.keji.kq.support.model.PrivateUserModel.UserResult;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import cn.jpush.android.api.JPushInterface;

/**
 * 公共工具
 */
public class Utils {

    /**
     * 接口返回数据的本地缓存，由 PrivateGroupApplication 创建
     */
    public static ResponseDBManager responseDBManager;

    /**
     * 缓存数据库，openDB 打开，closeDB 在没有登记的使用者时关闭
     */
    public static SQLiteDatabase dataBase;
    private static final String DB_NAME = "response.db";
    /**
     * A List rather than a set, so a name added twice needs two removals before closeDB will close
     * the database.
     */
    private static final List<String> dbNames = new ArrayList<>();

    /**
     * Synchronized on the same lock as closeDB, so a close cannot interleave with a reopen; a
     * closed handle is replaced rather than reused.
     */
    public static synchronized void openDB() {
        if (dataBase == null || !dataBase.isOpen()) {
            dataBase = PrivateGroupApplication.getPrivateContext().openOrCreateDatabase(DB_NAME,
                    Context.MODE_PRIVATE, null);
        }
    }

    public static synchronized void closeDB() {
        // Example: after addDBName("a") and addDBName("b"), removing only "a" keeps the database
        // open, and closeDB closes it only once both are removed.
        if (dbNames.isEmpty() && dataBase != null && dataBase.isOpen()) {
            dataBase.close();
        }
    }

    /**
     * 登记一个正在使用数据库的调用，登记期间 closeDB 不关闭数据库
     */
    public static synchronized void addDBName(String name) {
        dbNames.add(name);
    }

    public static synchronized void removeDBName(String name) {
        dbNames.remove(name);
    }

    public static boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) PrivateGroupApplication.getPrivateContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // disconnected here.
        return info != null && info.isConnected();
    }

    /**
     * 是否已登录（保存了带 auth_token 的账户）
     */
    public static boolean checkLogin() {
        UserResult account = PrefController.getAccount();
        // A missing account and an account with an empty token both count as logged out.
        return account != null && !StringUtils.isEmpty(account.auth_token);
    }

    /**
     * 32 位小写 MD5
     */
    public static String MD5(String str) {
        try {
            // Hashing the UTF-8 bytes makes the result independent of the platform charset. Any
            // failure, including a null str, is rethrown as a RuntimeException.
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0 to 255 so that %02x prints two digits;
                // byte -1 gives "ff", and 16 digest bytes give 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 解析失败时返回空的 JSONObject，读取字段时由调用方的 catch 处理
     */
    public static JSONObject toJson(String json) {
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            // Null or malformed input gives an empty object, so a caller's getString throws
            // JSONException while optString returns its default.
            return new JSONObject();
        }
    }

    public static String getDeviceId() {
        return Settings.Secure.getString(PrivateGroupApplication.getPrivateContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * 以用户 id 作为推送别名
     */
    public static void setAliasAndTags() {
        // A saved account is required; JPush then aims its pushes at this user's id.
        JPushInterface.setAlias(PrivateGroupApplication.getPrivateContext(), PrefController.getAccount().user_id);
    }

    /**
     * @return [0] 屏幕宽度 px，[1] 屏幕高度 px
     */
    public static int[] getDensity(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The values follow the current orientation, so width and height swap when the screen
        // rotates.
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    public static int dip2px(int dp) {
        float density = PrivateGroupApplication.getPrivateContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5
        // + 0.5 = 5, and 10 dp gives 15.5, which truncates to 15.
        return (int) (dp * density + 0.5f);
    }

    /**
     * 加载中、地址为空、加载失败都显示 imageRes（0 表示不显示）
     */
    public static DisplayImageOptions getImageOptions(int imageRes) {
        // Memory and disk caching are both on, and RGB_565 stores 2 bytes per pixel with no alpha,
        // half the size of ARGB_8888.
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(imageRes)
                .showImageForEmptyUri(imageRes)
                .showImageOnFail(imageRes)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    /**
     * 各文件或文件夹的总大小，如 "12.3KB"
     */
    public static String getAutoFileOrFilesSize(String... paths) {
        long size = 0;
        for (String path : paths) {
            // A missing path adds 0, because File.length returns 0 for a file that does not exist.
            size += getSize(new File(path));
        }
        DecimalFormat df = new DecimalFormat("0.0");
        // The thresholds use powers of 1024: 1023 bytes gives "1023B" with no decimal, and 1536
        // bytes gives "1.5KB".
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return df.format(size / 1024d) + "KB";
        } else if (size < 1024 * 1024 * 1024) {
            return df.format(size / (1024d * 1024)) + "MB";
        }
        return df.format(size / (1024d * 1024 * 1024)) + "GB";
    }

    private static long getSize(File file) {
        // listFiles returns null for a plain file or for a folder it cannot list, which ends the
        // recursion with that file's own length; a folder counts only the sizes of its contents.
        File[] files = file.listFiles();
        if (files == null) {
            return file.length();
        }
        long size = 0;
        for (File f : files) {
            size += getSize(f);
        }
        return size;
    }

    /**
     * 删除文件或整个文件夹
     */
    public static void delete(File file) {
        // Children are deleted first because File.delete does not remove a folder that still has
        // entries. Return values are not checked, so entries that cannot be deleted remain without
        // notice.
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                delete(f);
            }
        }
        file.delete();
    }

    /**
     * 把图片保存到缓存目录的文件里，失败返回 null。已显示过的图片取自图片缓存，否则下载；
     * 下载放在另一线程（主线程不能联网），本方法等它结束。
     */
    public static File saveImage(final String url) {
        // The file name is the URL's MD5, so saving the same URL twice writes to the same file
        // again.
        final File file = new File(PrivateGroupApplication.getPrivateContext().getCacheDir(), MD5(url) + ".jpg");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Relies on the ImageLoader set up in PrivateGroupApplication; on a disk-cache hit
                // the cached file is copied and nothing is downloaded.
                File cached = ImageLoader.getInstance().getDiskCache().get(url);
                try (InputStream in = cached != null && cached.exists() ? new FileInputStream(cached) : new URL(url).openStream();
                     OutputStream out = new FileOutputStream(file)) {
                    byte[] buf = new byte[4096];
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A partly written file is removed on error so that the exists check below
                    // reports the failure.
                    file.delete();
                }
            }
        });
        thread.start();
        try {
            // Blocks the caller until the copy ends. An interruption stops the wait early, and the
            // result then reflects whatever the worker has written so far.
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return file.exists() ? file : null;
    }

    /**
     * 无标题栏、透明背景的对话框；bottom 时贴底铺满宽度，否则居中占屏宽的 4/5
     */
    private static Dialog createDialog(Context context, int layoutId, boolean bottom) {
        Dialog dialog = new Dialog(context);
        // Android requires window features to be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layoutId);
        Window window = dialog.getWindow();
        // A transparent window lets the layout's own background and shape show through.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (bottom) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        } else {
            // The width is multiplied before it is divided, in integers: a 1080 px wide screen
            // gives an 864 px dialog.
            window.setLayout(getDensity(context)[0] * 4 / 5, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }

    /**
     * 加载中，由调用方 show / dismiss
     */
    public static Dialog createProgressDiolog(Context context) {
        Dialog dialog = createDialog(context, R.layout.dialog_progress, false);
        // Replaces the 4/5 width set by createDialog so the progress window wraps its content.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Touches outside the dialog do not dismiss it; this line leaves cancelling with the back
        // key unchanged.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * 左 btnLeft「确定」，右 btnRight「取消」（默认关闭对话框）
     */
    public static Dialog createTwoBtnDiolog(Context context, String title, String msg) {
        return createTwoBtnDiolog(context, title, msg, "确定", "取消");
    }

    public static Dialog createTwoBtnDiolog(Context context, String title, String msg, String leftText, String rightText) {
        final Dialog dialog = createDialog(context, R.layout.dialog_two_btn, false);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvDialogTitle);
        tvTitle.setText(title);
        // A null or empty title hides the title view instead of leaving a blank line.
        tvTitle.setVisibility(StringUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        ((TextView) dialog.findViewById(R.id.tvDialogMsg)).setText(msg);
        ((Button) dialog.findViewById(R.id.btnLeft)).setText(leftText);
        Button btnRight = (Button) dialog.findViewById(R.id.btnRight);
        btnRight.setText(rightText);
        // Only the right button gets a handler here; the caller attaches the left button's action
        // by finding btnLeft.
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return dialog;
    }

    /**
     * 分享：llWeChat、llWeChatMoments、llQQQ、llQZone
     */
    public static Dialog createShareDialog(Context context) {
        return createDialog(context, R.layout.dialog_share, true);
    }

    /**
     * 选图：tvGetPhoto 拍照，tvChoosePic 从相册选择
     */
    public static Dialog createChoosePicDialog(Context context) {
        return createDialog(context, R.layout.dialog_choose_pic, true);
    }

    /**
     * 选圈子：列表 lvChannel 的适配器由调用方设置
     */
    public static Dialog createChooseChannelDialog(Context context) {
        return createDialog(context, R.layout.dialog_choose_channel, false);
    }

    /**
     * 选性别：tvBoy、tvGirl
     */
    public static Dialog createChooseSexDialog(Context context) {
        return createDialog(context, R.layout.dialog_choose_sex, true);
    }

    /**
     * 输入框 etMsg 显示 hint，按钮 btnLeft 显示 button
     */
    public static Dialog createEditDiolog(Context context, String title, String hint, String button) {
        Dialog dialog = createDialog(context, R.layout.dialog_edit, false);
        ((TextView) dialog.findViewById(R.id.tvDialogTitle)).setText(title);
        ((EditText) dialog.findViewById(R.id.etMsg)).setHint(hint);
        ((Button) dialog.findViewById(R.id.btnLeft)).setText(button);
        return dialog;
    }

    /**
     * 回复：输入框 etComment，发送按钮 btnRelease
     */
    public static Dialog createReplayDialog(Context context) {
        return createDialog(context, R.layout.dialog_replay, true);
    }

    /**
     * 显示带图标的提示，点击外部关闭
     */
    public static void showAlertDialog(Context context, int iconRes, String msg) {
        // Built and shown in one step, so the caller gets no reference with which to dismiss it.
        Dialog dialog = createDialog(context, R.layout.dialog_alert, false);
        ((ImageView) dialog.findViewById(R.id.ivDialogIcon)).setImageResource(iconRes);
        ((TextView) dialog.findViewById(R.id.tvDialogMsg)).setText(msg);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
}
