/*
 * Form screen that creates a group or, when a Channel is passed as the "channel" extra, edits that
 * group; the channel fills the form and its id is sent with the request. The group picture comes
 * from the camera or the gallery through TakePhoto. The picture dialog leads to a camera
 * permission request or a TakePhoto call, then onActivityResult, then takeSuccess, which stores
 * upLoadFile and shows a preview. The right "保存" text triggers createGroup, which checks the form,
 * posts the params and handles the reply in onSuccess or onError. TakePhoto must get onCreate,
 * onSaveInstanceState, onActivityResult and permission results forwarded for its flow to complete.
 */
package com.lz.keji.kq.support.ui.activity;

import android.Manifest;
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
import android.widget.ImageView;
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
import com.lz.keji.kq.support.ui.fragment.HomeFragment;
import com.lz.keji.kq.support.utils.CustomHelper;
import com.lz.keji.kq.support.utils.PrefController;
import com.lz.keji.kq.support.utils.PrivateImageLoader;
import com.lz.keji.kq.support.utils.StringHelper;
import com.lz.keji.kq.support.utils.StringUtils;
import com.lz.keji.kq.support.utils.ToastCtrl;
import com.lz.keji.kq.support.utils.Utils;
import com.lz.keji.kq.support.utils.res.ResLoader;
import com.lz.keji.kq.support.utils.widget.SlideSwitch;
import com.lz.keji.kq.support.utils.widget.gridview.Channel;

import org.json.JSONObject;

import java.io.File;
import java.util.WeakHashMap;

public class CreateGroupActivity extends BaseActivity implements CompressListener, TakePhoto.TakeResultListener, InvokeListener {
    private ImageView ivGroupPic;
    private EditText etGroupName;
    private EditText etPhone;
    private SlideSwitch ssVerifyWithPhone;
    private SlideSwitch ssVerifyWithName;
    private SlideSwitch ssNeedVerify;
    private Dialog chooseGroupPic;
    /**
     * Picture to upload: set by takeSuccess, onCompress or refreshPic, and null until one of them
     * runs.
     */
    private File upLoadFile;
    /**
     * A non-null value means edit mode: the picture becomes optional and channel_id is sent.
     */
    private Channel chn;
    private String picName;
    private TakePhoto takePhoto;
    /**
     * Saved by invoke when a TakePhoto call must wait for permission; it is handed back to
     * PermissionManager in onRequestPermissionsResult.
     */
    private InvokeParam invokeParam;
    /**
     * Request code for this screen's own camera permission request, matched in
     * onRequestPermissionsResult.
     */
    private final int CAMER_REQUEST_CODE = 10101;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Creates the TakePhoto instance lazily and passes it the saved bundle before any photo
        // call can be made.
        getTakePhoto().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        chn = (Channel) getIntent().getSerializableExtra("channel");
        // Left back icon and right save text only; tapping the text reaches onClick as tvRight.
        initAction(true, R.mipmap.back, 0, 0, "保存", ResLoader.getString(R.string.add_group));
        init();
    }

    private void init() {
        View view = LayoutInflater.from(this).inflate(R.layout.activity_create_group, null);
        ivGroupPic = (ImageView) view.findViewById(R.id.ivGroupPic);
        etGroupName = (EditText) view.findViewById(R.id.etGroupName);
        etPhone = (EditText) view.findViewById(R.id.etPhone);
        ssNeedVerify = (SlideSwitch) view.findViewById(R.id.ssNeedVerify);
        ssVerifyWithPhone = (SlideSwitch) view.findViewById(R.id.ssVerifyWithPhone);
        ssVerifyWithName = (SlideSwitch) view.findViewById(R.id.ssVerifyWithName);
        // Defaults: found-by-name on and phone from the stored account; in edit mode the channel
        // values below overwrite both.
        ssVerifyWithName.setChecked(true);
        if (!StringUtils.isEmpty(PrefController.getAccount().phone)){
            etPhone.setText(PrefController.getAccount().phone);
        }
        addToBase(view);
        if (chn!=null){
            PrivateImageLoader.getInstance(chn.getLogo(),ivGroupPic,0);
            etGroupName.setText(chn.getName());
            // In edit mode the channel's phone replaces the account phone, even when it is empty.
            etPhone.setText(chn.getPhone());
            ssVerifyWithPhone.setChecked(chn.isCan_be_found_by_phone());
            ssVerifyWithName.setChecked(chn.isCan_be_found_by_name());
            ssNeedVerify.setChecked(chn.isNeed_verify());
        }
        ivGroupPic.setOnClickListener(this);
        // Built once; both entries of the dialog route their clicks to this activity's onClick.
        chooseGroupPic = Utils.createChoosePicDialog(this);
        chooseGroupPic.findViewById(R.id.tvGetPhoto).setOnClickListener(this);
        chooseGroupPic.findViewById(R.id.tvChoosePic).setOnClickListener(this);
    }

    private void getPhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Checks that some app can handle image capture before starting the camera flow; the
        // dialog closes either way.
        if (intent.resolveActivity(getPackageManager()) != null) {
            CustomHelper.onClick(getTakePhoto(), 1, false);
        } else {
            ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "该设备没有相机");
        }
        chooseGroupPic.dismiss();
    }

    private void createGroup() {
        String name = etGroupName.getText().toString();
        String phone = etPhone.getText().toString();
        // Checks run in order and the first failure shows a toast and stops: picture (create mode
        // only), name, phone required when found-by-phone is on, then phone format when a phone is
        // given. For example, edit mode with name "A", an empty phone and the phone switch off
        // passes every check.
        if (upLoadFile == null && chn==null) {
            ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "请选择圈子图片");
        } else if (StringUtils.isEmpty(name)) {
            ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "请输入圈名");
        }else if (StringUtils.isEmpty(phone) && ssVerifyWithPhone.getChecked()){
            ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "请输入手机号");
        } else if (!StringUtils.isEmpty(phone) && !StringHelper.getInstance().isPhoneNumber(phone, true)) {
            ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "请输入正确的11位手机号码");
        } else{
            // The dialog opened here is closed in onSuccess or onError.
            showProgressDialog();
            WeakHashMap<String, Object> params = new WeakHashMap<>();
            if (chn!=null){
                params.put("channel_id",chn.getChannel_id());
                // In edit mode without a new picture, the logo sent is whatever Utils.saveImage
                // returns for the current logo.
                if (upLoadFile==null) {
                    params.put("logo", Utils.saveImage(chn.getLogo()));
                }else {
                    params.put("logo", upLoadFile);
                }
            }else {
                params.put("logo", upLoadFile);
            }
            params.put("name",name);
            // Switch states go as booleans, and the phone goes as typed, even when empty.
            params.put("need_verify",ssNeedVerify.getChecked());
            params.put("can_be_found_by_phone",ssVerifyWithPhone.getChecked());
            params.put("phone",phone);
            params.put("can_be_found_by_name",ssVerifyWithName.getChecked());
            // Request type 0; the reply comes back to this activity's onSuccess or onError.
            OKHttpClient.doPost("https://www.appserver.example/kuaiquan/api/app/1.0/channels/save", params, this, 0);
        }
    }

    @Override
    public void onClick(View v) {
        // Lets the base class handle the left back icon before the ids of this screen.
        super.onClick(v);
        switch (v.getId()){
            case R.id.tvRight:
                createGroup();
                break;
            case R.id.ivGroupPic:
                chooseGroupPic.show();
                break;
            case R.id.tvGetPhoto:
                try {
                    // Without camera permission it asks first, and getPhoto then runs from
                    // onRequestPermissionsResult; with it, getPhoto runs now.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMER_REQUEST_CODE);
                    } else {
                        getPhoto();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.tvChoosePic:
                // Gallery path: true as the third argument, against false for the camera; the
                // dialog closes right after.
                CustomHelper.onClick(getTakePhoto(), 1, true);
                chooseGroupPic.dismiss();
                break;
        }
    }

    @Override
    public void refreshPic(File tempFile) {
        upLoadFile = tempFile;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // TakePhoto's permission handling runs first, so a waiting invokeParam can resume, before
        // this screen checks its own camera code.
        PermissionManager.TPermissionType type = PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.handlePermissionsResult(CreateGroupActivity.this, type, invokeParam, CreateGroupActivity.this);
        switch (requestCode) {
            case CAMER_REQUEST_CODE:
                // An empty grantResults array, as when the request is interrupted, counts as a
                // denial.
                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getPhoto();
                } else {
                    ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "相机使用授权失败");
                }
                break;
        }
    }

    @Override
    public void onSuccess(String result, int type) {
        super.onSuccess(result, type);
        // Closes the dialog first so it is gone on every path below.
        try {
            dismissProgressDialog();
            JSONObject obj = Utils.toJson(result);
            // result_code 0 is success: HomeFragment's static flag asks it to reload channels, and
            // the result carries "refresh" true in edit mode or false in create mode. Any other
            // code or a parse error shows a failure toast and keeps the form open.
            if (obj.getInt("result_code")==0){
                HomeFragment.needRefreshChannel = true;
                ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "创建成功");
                Intent intent = new Intent();
                intent.putExtra("refresh",chn != null);
                setResult(RESULT_OK,intent);
                finish();
            }else {
                ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "创建失败");
            }
        }catch (Exception e){
            ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "创建失败");
            e.printStackTrace();
        }
    }

    @Override
    public void onError(Exception e, int type) {
        super.onError(e, type);
        dismissProgressDialog();
    }

    @Override
    public void onCompress(File file) {
        // A compressed file replaces the picked one as the upload.
        upLoadFile = file;
    }

    public TakePhoto getTakePhoto() {
        if (takePhoto == null) {
            // TakePhotoImpl is wrapped by TakePhotoInvocationHandler bound to this activity, so
            // its calls go through invoke for permission checks.
            takePhoto = (TakePhoto) TakePhotoInvocationHandler.of(this).bind(new TakePhotoImpl(this, this));
        }
        return takePhoto;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results reach TakePhoto; the dialog shown here is dismissed in
        // takeSuccess, takeFail or takeCancel.
        if (resultCode == RESULT_OK) {
            showProgressDialog();
            getTakePhoto().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // TakePhoto state is saved before the superclass writes the bundle.
        getTakePhoto().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void takeSuccess(TResult result) {
        dismissProgressDialog();
        try {
            // Uses the first compressed image; if that fails, for example on an empty list, it
            // falls back to the single getImage result.
            upLoadFile = new File(result.getImages().get(0).getCompressPath());
        } catch (Exception e) {
            upLoadFile = new File(result.getImage().getCompressPath());
            e.printStackTrace();
        }
        baseHandler.post(new Runnable() {
            @Override
            public void run() {
                PrivateImageLoader.getInstance("file://" + Uri.parse(upLoadFile.getAbsolutePath()).toString(), ivGroupPic,
                        R.mipmap.ic_avatar);
            }
        });
    }

    @Override
    public void takeFail(TResult result, String msg) {
        dismissProgressDialog();
        ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, msg);
    }

    @Override
    public void takeCancel() {
        dismissProgressDialog();
    }

    @Override
    public PermissionManager.TPermissionType invoke(InvokeParam invokeParam) {
        // WAIT means a permission request was started, so the call is kept for
        // onRequestPermissionsResult; other results are returned without saving anything.
        PermissionManager.TPermissionType type = PermissionManager.checkPermission(TContextWrap.of(this), invokeParam.getMethod());
        if (PermissionManager.TPermissionType.WAIT.equals(type)) {
            this.invokeParam = invokeParam;
        }
        return type;
    }
}
