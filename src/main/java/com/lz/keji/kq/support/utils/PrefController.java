/*
 * Persists app data in SharedPreferences files. The logged-in UserResult is Java-serialized,
 * Base64-encoded and stored under a file name and a key that both equal the MD5 of the class's
 * simple name. A static field keeps an in-memory copy of that account. The other helpers store and
 * read String, Boolean, int and JSON values by file name and key. Every access goes through
 * sharedPref, which needs the application context to be available.
 */
package com.lz.keji.kq.support.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.lz.keji.kq.support.PrivateGroupApplication;
import com.lz.keji.kq.support.model.PrivateUserModel.UserResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 缓存控制类
 */
public class PrefController {

    /**
     * In-memory copy of the account: storageAccount sets it, getAccount fills it lazily, and
     * clearAccout resets it to null so that the next getAccount reads the file again.
     */
    static UserResult account;
    public final static String PRIVATE_CACHE = "PrivateCache";

    /**
     * @param account 登陆成功之后返回的对象
     * @use 序列化存储登录用户信息
     */
    public static void storageAccount(UserResult account) {
        String key = Utils.MD5(UserResult.class.getSimpleName());
        // The cache is updated before the write, so getAccount returns this object even if the
        // write below fails and only logs.
        PrefController.account = account;
        storageObject(account, key, key);
    }

    /**
     * 返回登陆时缓存的账户对象
     */
    public static UserResult getAccount() {
        // Storage is read only while the cache is empty. A null result (no entry, or a decode
        // failure) leaves the cache null, so the next call tries again.
        if (account == null) {
            String key = Utils.MD5(UserResult.class.getSimpleName());
            account = loadObject(key, key);
        }
        return account;
    }

    /**
     * 保存数据
     */
    private static <T extends Serializable> void storageObject(T entity,
                                                               String filename, String key) {
        try {
            ByteArrayOutputStream toByte = new ByteArrayOutputStream();
            ObjectOutputStream os = new ObjectOutputStream(toByte);
            // The entity and every field it reaches must be serializable; otherwise an IOException
            // subclass is logged and nothing is stored.
            os.writeObject(entity);
            // Base64.DEFAULT may insert line breaks; loadObject decodes with the same flag.
            String objString = Base64.encodeToString(toByte.toByteArray(), Base64.DEFAULT);
            // commit writes synchronously on the calling thread.
            sharedPref(filename).edit().putString(key, objString).commit();
        } catch (IOException e) {
            Log.e("Prefernce", e.toString());
        }
    }

    /**
     * 读取数据
     */
    @SuppressWarnings("unchecked")
    private static <T extends Serializable> T loadObject(String filename,
                                                         String key) {
        try {

            SharedPreferences sharedPreferences = sharedPref(filename);
            if (null == sharedPreferences) {
                return null;
            }
            String content = sharedPreferences.getString(key, null);
            // When no string is stored, the method falls through and returns null.
            if (null != content) {
                byte[] base64Bytes = Base64.decode(content, Base64.DEFAULT);
                ByteArrayInputStream bais = new ByteArrayInputStream(base64Bytes);
                ObjectInputStream is = new ObjectInputStream(bais);
                // The cast is unchecked, so a stored object of another type fails at the caller's
                // assignment, outside this catch.
                return (T) is.readObject();
            }
        } catch (Exception e) {
            // Any failure, such as bad Base64 or a serialized class that no longer matches, is
            // logged and null is returned.
            Log.e("Prefernce", e.toString());
        }
        return null;
    }

    /**
     * 清除登陆时保存的账户信息
     */
    public static boolean clearAccout() {
        // The file cleared is the same one storageAccount writes, and clear removes every key in
        // it.
        SharedPreferences sp = sharedPref(Utils.MD5(UserResult.class.getSimpleName()));
        account = null;
        return sp.edit().clear().commit();
    }

    /**
     * 保存临时参数
     */
    public static void storageParam(String filename, String key, Object value) {
        SharedPreferences sp = sharedPref(filename);
        SharedPreferences.Editor editor = sp.edit();
        // Values of any other type, including null, are skipped, but commit still runs.
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        }
        editor.commit();
    }

    /**
     * 获取指定名称的SharedPreferences
     */
    public static SharedPreferences sharedPref(String filename) {
        return PrivateGroupApplication.getPrivateContext().getSharedPreferences(filename,
                Context.MODE_PRIVATE);
    }

    /**
     * A missing key gives an empty string.
     */
    public static String loadParam(String filename, String key) {
        SharedPreferences sp = sharedPref(filename);
        if (null != sp)
            return sp.getString(key, "");
        return "";
    }

    /**
     * A missing key gives 0.
     */
    public static int loadIntParam(String filename, String key) {
        SharedPreferences sp = sharedPref(filename);
        if (sp != null)
            return sp.getInt(key, 0);
        return 0;
    }

    /**
     * Reads the flag stored as a boolean (as storageParam stores it) or as text; any text other
     * than "true", ignoring case, gives false.
     */
    public static Boolean loadBooleanParam(String filename, String key) {
        // getAll returns the raw stored object. A missing key becomes the text "null", which
        // Boolean.valueOf reads as false.
        String value = String.valueOf(sharedPref(filename).getAll().get(key));
        if (TextUtils.isEmpty(value)) return false;
        return Boolean.valueOf(value);
    }

    /**
     * 加载临时参数
     */
    public static JSONObject loadParams(String key) {

        // Always reads the file named params.
        SharedPreferences sp = sharedPref("params");
        JSONObject json = null;
        if (null != sp) {
            String jString = sp.getString(key, "");
            try {
                // An absent key gives an empty string, which JSONObject rejects, so the method
                // returns null; malformed text also gives null.
                json = new JSONObject(jString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

}
