/*
 * Lets the user edit an avatar, nickname, phone and gender, posts them to the server, and writes
 * the reply into the stored account. Avatar images come from a TakePhoto instance that is created
 * lazily and wrapped by an invocation handler, so permission-guarded calls pass through invoke
 * first. Results arrive in takeSuccess, which sets upLoadFile for the next save. Every click,
 * including those inside the avatar and gender dialogs, goes to onClick and is dispatched by view
 * id. onSuccess updates the saved account and closes the screen.
 */
package com.lz.keji.kq.support.ui.activity.profile;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jph.takephoto.app.TakePhoto;
import com.jph.takephoto.app.TakePhotoImpl;
import com.jph.takephoto.model.InvokeParam;
import com.jph.takephoto.model.TContextWrap;
import com.jph.takephoto.model.TResult;
import com.jph.takephoto.permission.InvokeListener;
import com.jph.takephoto.permission.PermissionManager;
import com.jph.takephoto.permission.TakePhotoInvocationHandler;
import com.lz.keji.kq.support.R;
import com.lz.keji.kq.support.http.OKHttpClient;
import com.lz.keji.kq.support.interfaces.CompressListener;
import com.lz.keji.kq.support.model.PrivateUserModel;
import com.lz.keji.kq.support.ui.activity.BaseActivity;
import com.lz.keji.kq.support.utils.CustomHelper;
import com.lz.keji.kq.support.utils.PrefController;
import com.lz.keji.kq.support.utils.PrivateImageLoader;
import com.lz.keji.kq.support.utils.StringHelper;
import com.lz.keji.kq.support.utils.StringUtils;
import com.lz.keji.kq.support.utils.ToastCtrl;
import com.lz.keji.kq.support.utils.Utils;
import com.lz.keji.kq.support.utils.res.ResLoader;
import com.meg7.widget.CircleImageView;

import java.io.File;
import java.util.WeakHashMap;

import org.json.JSONObject;

public class ProfileActivity extends BaseActivity implements CompressListener,
        TakePhoto.TakeResultListener, InvokeListener {

    private CircleImageView civAvatar;
    private EditText etNickName, etPhone;
    private LinearLayout llSex;
    private TextView tvSex;
    private Dialog chooseAvatar, chooseSex;
    private TakePhoto takePhoto;
    /**
     * The image sent as the avatar stays null until takeSuccess, refreshPic or onCompress sets it,
     * so a save with no new photo puts null under the avatar key.
     */
    private File upLoadFile;
    /**
     * Holds a call that invoke deferred while a permission was pending, so
     * onRequestPermissionsResult can resume it.
     */
    private InvokeParam invokeParam;
    private String picName;
    /**
     * Request code for the camera permission request made directly in onClick;
     * onRequestPermissionsResult checks for it again.
     */
    private final int CAMER_REQUEST_CODE = 10101;
    /**
     * Gender code sent to the server: "1" for male and "0" otherwise. initAccount and the two
     * dialog choices set it.
     */
    private String gender = "0";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Creates TakePhoto on first use and hands it any saved state before the base class setup
        // runs.
        getTakePhoto().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        initAction(true, R.mipmap.back, 0, 0, "保存", ResLoader.getString(R.string.profile_detail));
        // init must run first, because initAccount writes into the views that init looks up.
        init();
        initAccount();
    }

    private void init() {
        View view = LayoutInflater.from(this).inflate(R.layout.activity_profile, null);
        civAvatar = (CircleImageView) view.findViewById(R.id.civAvatar);
        etNickName = (EditText) view.findViewById(R.id.etNickName);
        etPhone = (EditText) view.findViewById(R.id.etPhone);
        llSex = (LinearLayout) view.findViewById(R.id.llSex);
        tvSex = (TextView) view.findViewById(R.id.tvSex);
        addToBase(view);

        // This activity listens to these views and to the dialog items below, so onClick tells
        // them apart by id.
        civAvatar.setOnClickListener(this);
        llSex.setOnClickListener(this);

        // Each dialog is built once and then shown and dismissed as needed, not recreated.
        chooseAvatar = Utils.createChoosePicDialog(this);
        chooseAvatar.findViewById(R.id.tvGetPhoto).setOnClickListener(this);
        chooseAvatar.findViewById(R.id.tvChoosePic).setOnClickListener(this);

        chooseSex = Utils.createChooseSexDialog(this);
        chooseSex.findViewById(R.id.tvBoy).setOnClickListener(this);
        chooseSex.findViewById(R.id.tvGirl).setOnClickListener(this);

    }

    private void initAccount() {
        PrivateUserModel.UserResult userResult = PrefController.getAccount();
        PrivateImageLoader.getInstance(userResult.avatar, civAvatar, R.mipmap.ic_avatar);
        etNickName.setText(userResult.getNickName());
        // Any value other than "1" shows 女. For example, "0" and "2" both show 女, and the next
        // line maps both to "0".
        tvSex.setText(userResult.gender.equals("0") ? "女" : userResult.gender.equals("1") ? "男" : "女");
        gender = userResult.gender.equals("1") ? "1" : "0";
        etPhone.setText(userResult.phone);

    }

    private void getPhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Confirms that some app can handle a capture intent before asking TakePhoto to use the
        // camera; the avatar dialog is dismissed in both outcomes.
        if (intent.resolveActivity(getPackageManager()) != null) {
            // The final false, compared with true in the tvChoosePic branch, is the only
            // difference between the two CustomHelper calls.
            CustomHelper.onClick(getTakePhoto(), 1, false);
        } else {
            ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "该设备没有相机");
        }
        chooseAvatar.dismiss();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tvRight:
                String nickName = etNickName.getText().toString();
                String phone = etPhone.getText().toString();
                // Checks stop at the first failure: an empty nickname, then one shorter than two
                // characters, then a non-empty phone that fails the format check. For example, "A"
                // shows the 2-8 message. Each break leaves the switch without posting anything.
                if (StringUtils.isEmpty(nickName)) {
                    ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "请填写昵称");
                    break;
                }
                if (nickName.length() < 2) {
                    ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "请填写2-8字符昵称");
                    break;
                }
                // An empty phone is allowed and is sent as an empty string.
                if (!StringUtils.isEmpty(phone)) {
                    if (!StringHelper.getInstance().isPhoneNumber(phone, true)) {
                        ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "请填写正确的手机号");
                        break;
                    }
                }
                showProgressDialog();
                // The keys are string literals, which stay strongly reachable, so these
                // WeakHashMap entries are not dropped. This activity is passed as the callback,
                // with request type 0.
                WeakHashMap<String, Object> params = new WeakHashMap<>();
                params.put("avatar", upLoadFile);
                params.put("nickname", nickName);
                params.put("gender", gender);
                params.put("phone", phone);
                OKHttpClient.doPost("https://api.backend.example/kuaiquan/api/app/1.0/profile/save", params, this, 0);
                break;
            case R.id.civAvatar:
                chooseAvatar.show();
                break;
            case R.id.llSex:
                chooseSex.show();
                break;
            case R.id.tvGetPhoto:
                try {
                    // If the camera permission is missing, it is requested and the flow continues
                    // in onRequestPermissionsResult; the avatar dialog stays open until getPhoto
                    // runs.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.CAMERA}, CAMER_REQUEST_CODE);
                    } else {
                        getPhoto();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.tvChoosePic:
                // Picks from the gallery through TakePhoto, with no camera permission check on
                // this path.
                CustomHelper.onClick(getTakePhoto(), 1, true);
                chooseAvatar.dismiss();
                break;
            case R.id.tvBoy:
                tvSex.setText("男");
                // Only the gender code and its label change here; nothing is sent until save.
                gender = "1";
                chooseSex.dismiss();
                break;
            case R.id.tvGirl:
                tvSex.setText("女");
                gender = "0";
                chooseSex.dismiss();
                break;
            default:
                break;

        }
    }

    @Override
    public void refreshPic(File tempFile) {
        // Replaces the file that the next save uploads.
        this.upLoadFile = tempFile;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // TakePhoto's own permission flow resumes first, using the stored invokeParam; the direct
        // camera request is then handled below.
        PermissionManager.TPermissionType type = PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.handlePermissionsResult(this, type, invokeParam, this);
        switch (requestCode) {
            case CAMER_REQUEST_CODE:
                // An empty array means the request was interrupted, which is treated as a denial.
                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 点击的是允许
                    getPhoto();
                } else {
                    // 点击的是拒绝
                    ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "相机使用授权失败");
                }
                break;
            default:
        }
    }

    @Override
    public void onSuccess(String json, int type) {
        super.onSuccess(json, type);
        try {
            JSONObject obj = Utils.toJson(json);
            // A result_code of 0 means success. The returned avatar, gender, nickname and phone
            // overwrite the stored account before the screen closes. Any other code shows the
            // server's error message.
            if (obj.getInt("result_code") == 0) {
                PrivateUserModel.UserResult result = PrefController.getAccount();
                // A missing field makes getString throw; the catch below then skips both storing
                // and finish, so the screen stays open.
                result.avatar = obj.getJSONObject("result").getString("avatar");
                result.gender = obj.getJSONObject("result").getString("gender");
                result.nickname = obj.getJSONObject("result").getString("nickname");
                result.phone = obj.getJSONObject("result").getString("phone");
                PrefController.storageAccount(result);
                ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "已保存");
                finish();
            } else {
                ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, obj.getJSONObject("error").getString("message"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onError(Exception e, int type) {
        // Only defers to the base class; no extra message is shown here.
        super.onError(e, type);
    }

    @Override
    public void onCompress(File file) {
        // Sets the compressed file as the upload file, just as refreshPic does.
        upLoadFile = file;
    }


    /**
     * Creates TakePhoto once and reuses it. The handler binds it to this activity so that
     * permission checks run through invoke.
     */
    public TakePhoto getTakePhoto() {
        if (takePhoto == null) {
            takePhoto = (TakePhoto) TakePhotoInvocationHandler.of(this).bind(new TakePhotoImpl(this, this));
        }
        return takePhoto;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results go to TakePhoto, so a cancelled capture or pick never reaches it
        // from here. The progress dialog stays up until takeSuccess, takeFail or takeCancel closes
        // it.
        if (Activity.RESULT_OK == resultCode) {
            showProgressDialog();
            getTakePhoto().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // TakePhoto saves its pending state here, and onCreate restores it.
        getTakePhoto().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void takeSuccess(TResult result) {
        dismissProgressDialog();
        try {
            // Uses the first image's compressed path. If that list is missing or empty, the catch
            // falls back to the single getImage result.
            upLoadFile = new File(result.getImages().get(0).getCompressPath());
        } catch (Exception e) {
            upLoadFile = new File(result.getImage().getCompressPath());
            e.printStackTrace();
        }
        baseHandler.post(new Runnable() {
            @Override
            public void run() {
                PrivateImageLoader.getInstance("file://" + Uri.parse(upLoadFile.getAbsolutePath()).toString(), civAvatar, R.mipmap.ic_avatar);
            }
        });
    }

    @Override
    public void takeFail(TResult result, String msg) {
        // Closes the progress dialog opened in onActivityResult and shows the library's failure
        // message.
        dismissProgressDialog();
        ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, msg);
    }

    @Override
    public void takeCancel() {
        // Only closes the progress dialog; upLoadFile keeps its previous value.
        dismissProgressDialog();
    }

    @Override
    public PermissionManager.TPermissionType invoke(InvokeParam invokeParam) {
        // Returns TakePhoto's permission state for the requested method. On WAIT, the call is kept
        // so the permission result can resume it.
        PermissionManager.TPermissionType type = PermissionManager.checkPermission(TContextWrap.of(this), invokeParam.getMethod());
        if (PermissionManager.TPermissionType.WAIT.equals(type)) {
            this.invokeParam = invokeParam;
        }
        return type;
    }
}
