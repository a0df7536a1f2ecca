/*
 * Splash screen that asks for runtime permissions one by one and then, after three seconds, opens
 * the home or the login screen depending on the login state. toCheckPermission requests the first
 * of storage write, phone state and internet that is neither granted nor already refused, and
 * returns false while one of them is pending. Only when all three are settled does it return true,
 * and it may then also request coarse or fine location. Each answer arrives in
 * onRequestPermissionsResult. A denial is stored in refusedPermission and opens a dialog whose
 * buttons either re-run the check or end the process. Any other answer re-runs the check and jumps
 * when the check passes.
 */
package com.lz.keji.kq.support.ui.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.lz.keji.kq.support.R;
import com.lz.keji.kq.support.utils.ToastCtrl;
import com.lz.keji.kq.support.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends BaseActivity {
    /**
     * The required request codes must stay below RP_ACCESS_COARSE_LOCATION, because the result
     * handler jumps only for codes under it.
     */
    private static final int RP_WRITE = 2;
    private static final int RP_READ_PHONE_STATE = 3;
    private static final int RP_INTERNET = 4;
    private static final int RP_ACCESS_COARSE_LOCATION = 5;
    private static final int RP_ACCESS_FINE_LOCATION = 6;
    /**
     * Holds the permissions denied in this session. The check skips them, which lets the chain
     * move on to the next permission instead of asking for the same one again.
     */
    private List<String> refusedPermission = new ArrayList<>();
    private Dialog showDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        noAction();
        init();
        // A false result means a request is waiting for an answer, and the jump then comes from
        // the result handler or the dialog.
        if (toCheckPermission()) {
            Jump();
        }
    }

    private void init() {
        View view = LayoutInflater.from(this).inflate(R.layout.activity_splash, null);
        addToBase(view);
    }

    private void Jump() {
        baseHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A logged-in user gets aliases and tags set before going home. finish then takes
                // the splash screen off the back stack either way.
                if (Utils.checkLogin()) {
                    Utils.setAliasAndTags();
                    startActivity(new Intent(SplashActivity.this, HomeActivity.class));
                } else {
                    startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                }
                finish();
            }
        }, 3000);
    }

    /**
     * 权限申请
     */
    private boolean toCheckPermission() {
        // The else-if chain requests at most one required permission per call, because each answer
        // must come back through the callback before the next is asked.
        boolean checkResult = true;
        if(!refusedPermission.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED){
            checkResult = false;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, RP_WRITE);
        }else if (!refusedPermission.contains(Manifest.permission.READ_PHONE_STATE) &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED){
            checkResult = false;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, RP_READ_PHONE_STATE);
        }else if (!refusedPermission.contains(Manifest.permission.INTERNET) &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET)
                != PackageManager.PERMISSION_GRANTED){
            checkResult = false;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.INTERNET}, RP_INTERNET);
        }

        // Location is asked for only once the required permissions are settled, and it does not
        // change the result. For example, with storage, phone state and internet granted and
        // coarse location missing, coarse is requested and the method still returns true, so the
        // jump is scheduled alongside the prompt.
        if (checkResult){
            if (!refusedPermission.contains(Manifest.permission.ACCESS_COARSE_LOCATION) &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, RP_ACCESS_COARSE_LOCATION);
            }else if (!refusedPermission.contains(Manifest.permission.ACCESS_FINE_LOCATION) &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, RP_ACCESS_FINE_LOCATION);
            }
        }
        return checkResult;
    }

    /**
     * 权限dialog
     */
    private void showMyDialog(String permission){
        String title = null;
        String message = null;
        // Location permissions match no case, so title stays null and no dialog is shown for them.
        switch (permission){
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                title = "SD卡读写权限缺少";
                message = "读写手机存储";
                break;
            case Manifest.permission.READ_PHONE_STATE:
                title = "查看手机状态权限缺少";
                message = "获取手机信息";
                break;
            case Manifest.permission.INTERNET:
                title = "访问网络权限缺少";
                message = "访问网络权限";
                break;
        }

        if (title != null){
            showDialog = Utils.createTwoBtnDiolog(this, title, "应用的基础数据本地初始化时，需要"+message+"权限，否则将无法正常使用本应用。\n 可通过'设置' -> '应用程序'->'权限设置'，重新设置应用权限。");
            // Both buttons are handled by this activity's onClick.
            showDialog.findViewById(R.id.btnLeft).setOnClickListener(this);
            ((Button)showDialog.findViewById(R.id.btnLeft)).setText("继续");
            showDialog.findViewById(R.id.btnRight).setOnClickListener(this);
            ((Button)showDialog.findViewById(R.id.btnRight)).setText("退出应用");
            showDialog.show();
        }
    }

    /**
     * 权限回调处理
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial is recorded, so it is not asked again, and opens the dialog and returns. The flow
        // resumes only through its buttons.
        if (grantResults != null && grantResults.length > 0){
            if (grantResults[0] == PackageManager.PERMISSION_DENIED){
                refusedPermission.add(permissions[0]);
                showMyDialog(permissions[0]);
                return;
            }
        }else {
            // An empty result array, as Android returns for an interrupted request, is treated as
            // a refusal: the permission is recorded and a toast is shown, and the check below then
            // goes on.
            try {
                String alert = "";
                refusedPermission.add(permissions[0]);
                switch (permissions[0]){
                    case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                        alert = "SD卡读写权限获取失败";
                        break;
                    case Manifest.permission.READ_PHONE_STATE:
                        alert = "查看手机状态权限获取失败";
                        break;
                    case Manifest.permission.INTERNET:
                        alert = "访问网络权限获取失败";
                        break;
                }
                ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, alert);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // Jump was scheduled with the last required answer; the location answers only go on asking.
        if (toCheckPermission() && requestCode < RP_ACCESS_COARSE_LOCATION) {
            Jump();
        }
    }

    /**
     * 点击回调
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnLeft:
                showDialog.dismiss();
                // Goes on with the next permission, or jumps when none is left to ask.
                if (toCheckPermission()) {
                    Jump();
                }
                break;
            case R.id.btnRight:
                // finish followed by System.exit(0) ends the whole process rather than only this
                // screen.
                showDialog.dismiss();
                finish();
                System.exit(0);
                break;
        }
    }

    @Override
    public void onSuccess(String res, int taskId) {
        super.onSuccess(res, taskId);

    }

    @Override
    public void onError(Exception e, int taskId) {
        super.onError(e, taskId);
    }
}
