/*
 * Lets a user compose and post a topic to a channel, with text, up to nine described images and a
 * pin flag for owners. onCreate reads the channel, group result and owner flag from the intent,
 * then init filters the group's channels into a chooser dialog and builds the form. Images come
 * from the TakePhoto library by camera or gallery, and each result becomes a row in llFileContent
 * and an entry in upLoadFiles, two collections kept in the same order. Pressing tvRight posts the
 * text, the flags and every file with its row's description, then onSuccess or onError hides the
 * progress dialog and re-enables the button.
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
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jph.takephoto.app.TakePhoto;
import com.jph.takephoto.app.TakePhotoImpl;
import com.jph.takephoto.model.InvokeParam;
import com.jph.takephoto.model.TContextWrap;
import com.jph.takephoto.model.TImage;
import com.jph.takephoto.model.TResult;
import com.jph.takephoto.permission.InvokeListener;
import com.jph.takephoto.permission.PermissionManager;
import com.jph.takephoto.permission.PermissionManager.TPermissionType;
import com.jph.takephoto.permission.TakePhotoInvocationHandler;
import com.lz.keji.kq.support.R;
import com.lz.keji.kq.support.adapter.ChooseAdapter;
import com.lz.keji.kq.support.http.OKHttpClient;
import com.lz.keji.kq.support.interfaces.CompressListener;
import com.lz.keji.kq.support.model.HomeGroupModel;
import com.lz.keji.kq.support.ui.fragment.HomeFragment;
import com.lz.keji.kq.support.utils.CustomHelper;
import com.lz.keji.kq.support.utils.PrefController;
import com.lz.keji.kq.support.utils.PrivateImageLoader;
import com.lz.keji.kq.support.utils.StringUtils;
import com.lz.keji.kq.support.utils.ToastCtrl;
import com.lz.keji.kq.support.utils.Utils;
import com.lz.keji.kq.support.utils.widget.gridview.Channel;
import com.lz.keji.kq.support.utils.widget.roundimg.RoundedImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as the click, checkbox, compression, TakePhoto result and permission-invoke listener at
 * once, so all of these callbacks arrive on this one instance.
 */
public class NewTopicActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, CompressListener, TakePhoto.TakeResultListener, InvokeListener {
    private Dialog chooseChannelDialog;
    private ListView lvChannel;
    private List<Channel> list;
    private ChooseAdapter adapter;
    private ImageView ivPic;
    private TextView tvGroupName, tvGroupNum, tvTop;
    private EditText etContent;
    private Channel chn;
    private HomeGroupModel.HomeGroupResult homeResult;
    /**
     * Read from the intent; it only decides whether the pin controls in llOwnner are visible.
     */
    private boolean isOwnner;
    private LinearLayout llFileContent, llAddPic, llOwnner, llSelChannel, llChooseChannel;
    private CheckBox cbTop;
    private Dialog choosePic;
    private final int CAMER_REQUEST_CODE = 10101;
    private File upLoadFile;
    /**
     * Files to upload, in the same order as the rows in llFileContent; the submit loop pairs entry
     * i with child i, so any add or remove must change both together.
     */
    private List<File> upLoadFiles;
    /**
     * Mirrors cbTop and is updated only through onCheckedChanged.
     */
    private boolean isTop = false;
    private boolean isTongGao = false;
    private TakePhoto takePhoto;
    /**
     * Kept while TakePhoto waits on a permission prompt, so onRequestPermissionsResult can hand
     * the pending call back to PermissionManager.
     */
    private InvokeParam invokeParam;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // TakePhoto restores its saved state before the base class runs; getTakePhoto creates the
        // instance on first use.
        getTakePhoto().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        // init dereferences both extras without a null check, so callers must pass channel and
        // homeResult.
        this.chn = (Channel) this.getIntent().getSerializableExtra("channel");
        this.homeResult = (HomeGroupModel.HomeGroupResult) this.getIntent().getSerializableExtra("homeResult");
        this.isOwnner = this.getIntent().getBooleanExtra("isOwnner", false);
        this.initAction(true, R.mipmap.back, 0, 0, "\u53d1\u5e03", "\u53d1\u5e03\u8bdd\u9898");
        this.init();
    }

    private void init() {
        this.chooseChannelDialog = Utils.createChooseChannelDialog(this);
        this.lvChannel = (ListView) this.chooseChannelDialog.findViewById(R.id.lvChannel);
        this.list = new ArrayList<>();
        // Builds the chooser list from every channel of the group, keeping the listed ids out
        // unless the matching account is signed in.
        Iterator<Channel> iterator = this.homeResult.channels.iterator();

        while (iterator.hasNext()) {
            Channel c = iterator.next();
            // Restricted channels are only offered to the accounts allowed to post in them
            if (!c.getChannel_id().equals("190") && !c.getChannel_id().equals("353") && !c.getChannel_id().equals("354") && !c.getChannel_id().equals("355") && !c.getChannel_id().equals("356") && !c.getChannel_id().equals("357") && !c.getChannel_id().equals("358") && !c.getChannel_id().equals("359") && !c.getChannel_id().equals("374") && !c.getChannel_id().equals("375") && !c.getChannel_id().equals("376")) {
                this.list.add(c);
            }

            // Parsed as (190 and user "44") or (any of the ten other ids and user "162"); the
            // first test already excluded these ids, so a channel is never added twice.
            if (c.getChannel_id().equals("190") && PrefController.getAccount().user_id.equals("44") || (c.getChannel_id().equals("353") || c.getChannel_id().equals("354") || c.getChannel_id().equals("355") || c.getChannel_id().equals("356") || c.getChannel_id().equals("357") || c.getChannel_id().equals("358") || c.getChannel_id().equals("359") || c.getChannel_id().equals("374") || c.getChannel_id().equals("375") || c.getChannel_id().equals("376")) && PrefController.getAccount().user_id.equals("162")) {
                this.list.add(c);
            }
        }

        if (!this.list.isEmpty()) {
            // Drops whatever entry comes first after filtering. For example, a filtered list of
            // [A, B, C] offers only [B, C]. An empty list is left alone.
            this.list.remove(0);
        }
        this.adapter = new ChooseAdapter(this, R.layout.item_channel_name, this.list);
        this.lvChannel.setAdapter(this.adapter);
        this.lvChannel.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Picking a channel replaces chn, swaps the choose prompt for the selected-channel row
            // and redraws the logo, name and number.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    chooseChannelDialog.dismiss();
                    chn = list.get(position);
                    llSelChannel.setVisibility(View.VISIBLE);
                    llChooseChannel.setVisibility(View.GONE);
                    initChannelData();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        View view = LayoutInflater.from(this).inflate(R.layout.activity_new_topic, null);
        this.ivPic = (ImageView) view.findViewById(R.id.ivPic);
        this.tvGroupName = (TextView) view.findViewById(R.id.tvGroupName);
        this.tvGroupNum = (TextView) view.findViewById(R.id.tvGroupNum);
        this.etContent = (EditText) view.findViewById(R.id.etContent);
        this.llFileContent = (LinearLayout) view.findViewById(R.id.llFileContent);
        this.llAddPic = (LinearLayout) view.findViewById(R.id.llAddPic);
        this.llOwnner = (LinearLayout) view.findViewById(R.id.llOwnner);
        this.cbTop = (CheckBox) view.findViewById(R.id.cbTop);
        this.tvTop = (TextView) view.findViewById(R.id.tvTop);
        this.cbTop.setOnCheckedChangeListener(this);
        this.tvTop.setOnClickListener(this);
        this.llOwnner.setVisibility(this.isOwnner ? View.VISIBLE : View.GONE);
        this.llSelChannel = (LinearLayout) view.findViewById(R.id.llSelChannel);
        this.llChooseChannel = (LinearLayout) view.findViewById(R.id.llChooseChannel);
        this.llSelChannel.setOnClickListener(this);
        this.llChooseChannel.setOnClickListener(this);
        this.addToBase(view);
        this.llAddPic.setOnClickListener(this);
        this.choosePic = Utils.createChoosePicDialog(this);
        this.choosePic.findViewById(R.id.tvGetPhoto).setOnClickListener(this);
        this.choosePic.findViewById(R.id.tvChoosePic).setOnClickListener(this);
        this.upLoadFiles = new ArrayList<>();
        // Shows the incoming channel as already selected only when its id is neither "0" nor "-1"
        // and the account passes the same id rules as the list filter. Otherwise the user must
        // choose one; for example, channel 190 opened by user "162" falls to the chooser.
        if (!this.chn.getChannel_id().equals("0") && !this.chn.getChannel_id().equals("-1") && (PrefController.getAccount().user_id.equals("44") || !this.chn.getChannel_id().equals("190")) && (!this.chn.getChannel_id().equals("353") && !this.chn.getChannel_id().equals("354") && !this.chn.getChannel_id().equals("355") && !this.chn.getChannel_id().equals("356") && !this.chn.getChannel_id().equals("357") && !this.chn.getChannel_id().equals("358") && !this.chn.getChannel_id().equals("359") && !this.chn.getChannel_id().equals("374") && !this.chn.getChannel_id().equals("375") && !this.chn.getChannel_id().equals("376") || PrefController.getAccount().user_id.equals("162"))) {
            this.llSelChannel.setVisibility(View.VISIBLE);
            this.llChooseChannel.setVisibility(View.GONE);
        } else {
            this.llSelChannel.setVisibility(View.GONE);
            this.llChooseChannel.setVisibility(View.VISIBLE);
        }

        // Runs in either branch, so the header views always hold the incoming channel's data until
        // another is picked.
        this.initChannelData();
    }

    private void initChannelData() {
        PrivateImageLoader.getInstance(this.chn.getLogo(), this.ivPic, R.mipmap.default_group);
        this.tvGroupName.setText(this.chn.getName());
        this.tvGroupNum.setText(this.chn.getChannel_number());
    }

    private void getPhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // resolveActivity returns null when no app can handle an image-capture intent, and that
        // case gets the toast instead.
        if (takePictureIntent.resolveActivity(this.getPackageManager()) != null) {
            // Passes a fixed 9 here, not 9 minus the count already attached.
            CustomHelper.onClick(this.getTakePhoto(), 9, false);
        } else {
            ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "\u8be5\u8bbe\u5907\u6ca1\u6709\u76f8\u673a");
        }

        // The picker dialog closes whether or not a camera app was found.
        this.choosePic.dismiss();
    }

    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.ivDel:
                // The delete icon's tag is its row and the row's tag is its File, so both the view
                // and its upload entry go; List.remove by object drops the first equal file.
                this.llFileContent.removeView((View) v.getTag());
                this.upLoadFiles.remove(((View) v.getTag()).getTag());
                break;
            case R.id.llAddPic:
                // Opens the picker only while fewer than 9 files are attached; the gallery's limit
                // passed to CustomHelper.onClick is what is left of the 9.
                if (this.upLoadFiles != null && this.upLoadFiles.size() < 9) {
                    this.choosePic.show();
                }
                break;
            case R.id.llChooseChannel:
                // Both channel rows open the same dialog; when the filtered list is empty a toast
                // is shown instead.
                if (this.list.size() == 0) {
                    ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "\u76ee\u524d\u5173\u6ce8\u7684\u51e0\u4e2a\u9891\u9053\uff0c\u5c0f\u4e3b\u6ca1\u6709\u53d1\u5e03\u6743\u9650\u54e6");
                } else {
                    this.chooseChannelDialog.show();
                }
                break;
            case R.id.llSelChannel:
                if (this.list.size() == 0) {
                    ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "\u76ee\u524d\u5173\u6ce8\u7684\u51e0\u4e2a\u9891\u9053\uff0c\u5c0f\u4e3b\u6ca1\u6709\u53d1\u5e03\u6743\u9650\u54e6");
                } else {
                    this.chooseChannelDialog.show();
                }
                break;
            case R.id.tvGetPhoto:
                try {
                    // Without camera permission a request goes out under CAMER_REQUEST_CODE, and
                    // getPhoto then runs from onRequestPermissionsResult once it is granted.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMER_REQUEST_CODE);
                    } else {
                        this.getPhoto();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.tvChoosePic:
                // The limit is what is left of nine, so with 3 images attached the gallery is
                // asked for at most 6.
                CustomHelper.onClick(this.getTakePhoto(), 9 - this.upLoadFiles.size(), true);
                this.choosePic.dismiss();
                break;
            case R.id.tvRight:
                String content = this.etContent.getText().toString();
                // Empty text returns before the button is disabled, so nothing needs restoring.
                if (StringUtils.isEmpty(content)) {
                    ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "\u8bf7\u586b\u5199\u6587\u5b57\u5185\u5bb9\uff01");
                    return;
                }

                // Stays disabled until onSuccess or onError, which keeps a second tap from posting
                // twice.
                this.tvRight.setEnabled(false);
                this.showProgressDialog();
                HashMap<String, Object> params = new HashMap<>();
                params.put("channel_id", this.chn.getChannel_id());
                params.put("content", content);
                params.put("is_top", this.isTop);
                params.put("is_notice", this.isTongGao);

                // Fields are numbered from 1. Two images give file_desc1, file_type1 and file1,
                // then the same three keys with 2, and file_type is always 0. Child i-1 is the row
                // for the i-th file because both collections share one order.
                int i = 1;
                Iterator<File> fileIterator = this.upLoadFiles.iterator();

                while (fileIterator.hasNext()) {
                    File f = fileIterator.next();
                    View row = this.llFileContent.getChildAt(i - 1);
                    params.put("file_desc" + i, ((EditText) row.findViewById(R.id.etPicDesc)).getText().toString());
                    params.put("file_type" + i, 0);
                    params.put("file" + i, f);
                    ++i;
                }

                OKHttpClient.doPost("https://www.app-server.example/kuaiquan/api/app/1.0/articles/save", params, this, 0);
            // The submit case has no break and falls into default, which only breaks.
            default:
                break;
            case R.id.tvTop:
                // Setting the checkbox fires onCheckedChanged, and that is what updates isTop.
                this.cbTop.setChecked(!this.isTop);
        }

    }

    /**
     * Only stores the file; it adds no row and nothing to upLoadFiles.
     */
    public void refreshPic(File tempFile) {
        this.upLoadFile = tempFile;
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionManager settles TakePhoto's own pending call using the invokeParam saved in
        // invoke; the camera check below runs on its own.
        TPermissionType type = PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.handlePermissionsResult(this, type, this.invokeParam, this);
        switch (requestCode) {
            // An empty grant array, as from a cancelled request, counts as a refusal.
            case CAMER_REQUEST_CODE:
                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.getPhoto();
                } else {
                    ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "\u76f8\u673a\u4f7f\u7528\u6388\u6743\u5931\u8d25");
                }
            default:
        }
    }

    public void onSuccess(String json, int type) {
        super.onSuccess(json, type);
        this.dismissProgressDialog();
        JSONObject obj = Utils.toJson(json);
        this.tvRight.setEnabled(true);

        try {
            // A code of 0 means success. It sets three static flags on HomeFragment and closes the
            // screen. Any other code, or an exception while reading the JSON, shows the failure
            // toast and keeps the form open.
            if (obj.getInt("result_code") == 0) {
                ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "\u8bdd\u9898\u53d1\u5e03\u6210\u529f");
                HomeFragment.needRefreshChannel = false;
                HomeFragment.toPicDetail = false;
                HomeFragment.newTopic = true;
                this.finish();
            } else {
                ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "\u8bdd\u9898\u53d1\u5e03\u5931\u8d25");
            }
        } catch (Exception e) {
            ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "\u8bdd\u9898\u53d1\u5e03\u5931\u8d25");
            e.printStackTrace();
        }

    }

    public void onError(Exception e, int type) {
        // Re-enables submit and hides the progress dialog before the base handler runs.
        this.tvRight.setEnabled(true);
        this.dismissProgressDialog();
        ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "\u8bdd\u9898\u53d1\u5e03\u5931\u8d25");
        super.onError(e, type);
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.cbTop:
                this.isTop = isChecked;
                break;
            default:
        }

    }

    /**
     * Builds the same row as takeSuccess, for one file: the row's tag holds the File and the
     * delete icon's tag holds the row, which the ivDel case relies on.
     */
    public void onCompress(File file) {
        this.upLoadFile = file;
        this.llFileContent.setVisibility(View.VISIBLE);
        View v = LayoutInflater.from(this).inflate(R.layout.item_pic_desc, null);
        v.setTag(this.upLoadFile);
        PrivateImageLoader.getInstance("file://" + Uri.parse(this.upLoadFile.getAbsolutePath()).toString(), (RoundedImageView) v.findViewById(R.id.rivPic), R.mipmap.empty_pic);
        v.findViewById(R.id.ivDel).setTag(v);
        v.findViewById(R.id.ivDel).setOnClickListener(this);
        this.llFileContent.addView(v);
        this.upLoadFiles.add(this.upLoadFile);
    }

    public TakePhoto getTakePhoto() {
        // Created once. Binding through TakePhotoInvocationHandler registers this activity as the
        // InvokeListener, whose invoke reports the permission state for TakePhoto's calls.
        if (this.takePhoto == null) {
            this.takePhoto = (TakePhoto) TakePhotoInvocationHandler.of(this).bind(new TakePhotoImpl(this, this));
        }

        return this.takePhoto;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks never reach TakePhoto, and no progress dialog is opened for them.
        if (resultCode == RESULT_OK) {
            // The progress dialog stays up until takeSuccess, takeFail or takeCancel dismisses it.
            this.showProgressDialog();
            this.getTakePhoto().onActivityResult(requestCode, resultCode, data);
        }

    }

    protected void onSaveInstanceState(Bundle outState) {
        // Lets TakePhoto keep its pending capture state when the activity is recreated; onCreate
        // hands the bundle back to it.
        this.getTakePhoto().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    public void takeSuccess(TResult result) {
        this.dismissProgressDialog();

        try {
            Iterator<TImage> imageIterator = result.getImages().iterator();

            while (imageIterator.hasNext()) {
                TImage tImage = imageIterator.next();
                // Each image posts its own runnable, so rows appear in the images' order after
                // this method returns. Each run sets upLoadFile, tags its row with it and appends
                // it to upLoadFiles.
                this.baseHandler.post(new Runnable() {
                    public void run() {
                        // The uploaded file is the compressed copy TakePhoto produced, not the
                        // picked original.
                        NewTopicActivity.this.upLoadFile = new File(tImage.getCompressPath());
                        NewTopicActivity.this.llFileContent.setVisibility(View.VISIBLE);
                        View v = LayoutInflater.from(NewTopicActivity.this).inflate(R.layout.item_pic_desc, null);
                        v.setTag(NewTopicActivity.this.upLoadFile);
                        PrivateImageLoader.getInstance("file://" + Uri.parse(NewTopicActivity.this.upLoadFile.getAbsolutePath()).toString(), (RoundedImageView) v.findViewById(R.id.rivPic), R.mipmap.empty_pic);
                        v.findViewById(R.id.ivDel).setTag(v);
                        v.findViewById(R.id.ivDel).setOnClickListener(NewTopicActivity.this);
                        NewTopicActivity.this.llFileContent.addView(v);
                        NewTopicActivity.this.upLoadFiles.add(NewTopicActivity.this.upLoadFile);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void takeFail(TResult result, String msg) {
        this.dismissProgressDialog();
        ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, msg);
    }

    public void takeCancel() {
        this.dismissProgressDialog();
    }

    /**
     * Returns the permission state for the TakePhoto method about to run; on WAIT the parameters
     * are kept so onRequestPermissionsResult can finish the call.
     */
    public TPermissionType invoke(InvokeParam invokeParam) {
        TPermissionType type = PermissionManager.checkPermission(TContextWrap.of(this), invokeParam.getMethod());
        if (TPermissionType.WAIT.equals(type)) {
            this.invokeParam = invokeParam;
        }

        return type;
    }
}
