/*
 * Collects a feedback message and an optional picture, then submits them as multipart requests
 * through the shared Volley queue. Tapping the photo view shows choseimdialog; results that come
 * back with CHOOSE_PIC_CODE or CHOOSE_CMARE_CODE are decoded, compressed and previewed, and stored
 * in the bitmap field, which the close icon clears. On submit with no picture, the feedback
 * request is queued at once. With a picture, an image upload goes first, and only its successful
 * response adds the returned image reference to the feedback request and queues it. Storage, media
 * and camera permissions are requested as the screen opens.
 */
package com.obtania.salesmanage.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.ui.view.BottomChoseimdialog;
import com.obtania.salesmanage.ui.view.CustomToast;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.LogUtil;
import com.obtania.salesmanage.utils.MultipartEntity;
import com.obtania.salesmanage.utils.MultipartRequest;
import com.obtania.salesmanage.utils.PermissionUtilM;
import com.obtania.salesmanage.utils.SharePreferencesUtil;
import com.obtania.salesmanage.utils.UtilPicture;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 反馈
 */

public class FanKuiActivity extends BaseActivity {

    private static final int ADD_RESULT_CODE = 8001;
    private ImageView photoiv;
    private ImageView photoivclose;
    /**
     * Request codes that onActivityResult matches: 5001 for a gallery pick, 5002 for a camera
     * capture.
     */
    public static final int CHOOSE_PIC_CODE = 5001;
    public static final int CHOOSE_CMARE_CODE = 5002;
    private RelativeLayout activityfankui;
    private BottomChoseimdialog choseimdialog;
    /**
     * Compressed picture waiting to be uploaded. Null means the feedback is sent as text only, and
     * the close icon sets it back to null.
     */
    private Bitmap bitmap;
    private EditText edit;
    private Button bt;

    public static final int CHOOSE_POSITION_REQUEST_CODE = 4000;
    public static final int CHOOSE_POSITION_RESULT_CODE = 4001;

    /**
     * Shared queue from HelperVolley. Both the image upload and the feedback request are added to
     * it.
     */
    private RequestQueue requestQueue;

    private ImageView fanhui;
    private SharePreferencesUtil sharePreferencesUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fan_kui);
        sharePreferencesUtil = SharePreferencesUtil.getInstance();
        requestQueue = HelperVolley.getInstance().getRequestQueue();

        // initView must run before initListener, because the listeners are attached to the views
        // it looks up.
        initView();
        initdata();
        initListener();

        /*获取读取文件的权限*/
        toPermission();

    }

    /**
     * The permission set depends on the API level. On 23 through 32 it asks for the legacy
     * external storage permissions plus camera. On 33 and above it asks for the media image and
     * media audio permissions plus camera. Below 23 nothing is asked. A request goes out only when
     * at least one of the three is missing, and then all three are requested together under
     * request code 1.
     */
    private void toPermission() {
        String[] sdPermission = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        String[] sdPermission33 = new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.CAMERA};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                PermissionUtilM.requestPermissions(this, 1, sdPermission);
            }
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            if(ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
                PermissionUtilM.requestPermissions(this, 1, sdPermission33);
            }
        }
    }

    private void initListener() {
        photoiv.setOnClickListener(v -> choseimdialog.show());
        // Setting bitmap to null here makes the submit handler take the text-only branch and
        // restores the add placeholder.
        photoivclose.setOnClickListener(v -> {
            bitmap = null;
            photoiv.setImageResource(R.drawable.add);
            photoivclose.setVisibility(View.GONE);
        });
        bt.setOnClickListener(v -> {
            // Empty text blocks submission entirely, even when a picture is attached.
            if (edit.getText() == null || TextUtils.isEmpty(edit.getText().toString())) {
                showToast("请填写反馈内容");
                return;
            }
            // The token goes into the query string here and into a form part below. A cached user
            // name, when present, is appended Uri-encoded so that spaces and non-ASCII characters
            // survive in the query.
            String s = Constants.FANKUI + "&token=" + sharePreferencesUtil.getStringValue(Constants.USERTOKEN);
            String usname = SharePreferencesUtil.getInstance().getStringValue(Constants.CACHEINPUTUSERNAME);
            if (usname != null && !usname.isEmpty()) {
                s += "&username=" + Uri.encode(usname);
            }

            // The feedback request is built up front even when a picture is attached, so the image
            // callback can add feedback_img to it and queue it later. A result of 0 shows a
            // success toast and closes the screen. Any other result shows a failure toast, and a
            // body that is not JSON is only logged.
            MultipartRequest request = new MultipartRequest(s, response -> {
                cacelWaitingDialog();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int result = jsonObject.getInt("result");
                    if (result == 0) {
                        CustomToast.showToast(FanKuiActivity.this, R.drawable.baigou, "提交成功");
                        finish();
                    } else {
                        CustomToast.showToast(FanKuiActivity.this, R.drawable.baicha, "提交失败");
                    }
                } catch (JSONException e) {
                    LogUtil.i(TAG, e.getMessage());
                }
            }, volleyError -> {
                showToast(R.string.netbroken);
            });
            MultipartEntity multiPartEntity = request.getMultiPartEntity();
            multiPartEntity.addStringPart("token", SharePreferencesUtil.getInstance().getStringValue(Constants.USERTOKEN));
            // The text is URL-encoded as UTF-8 before it goes into the multipart part. For
            // example, "a b" is sent as "a+b" and Chinese characters become %XX sequences.
            if (!TextUtils.isEmpty(edit.getText().toString())) {
                try {
                    multiPartEntity.addStringPart("content", URLEncoder.encode(edit.getText().toString(), "utf-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            if (bitmap != null) {
                // 先上传图片，拿到图片地址后再提交反馈
                MultipartRequest mRequest = new MultipartRequest(Constants.ADDMINGPIAN_URL, response -> {
                    try {
                        JSONObject jb = new JSONObject(response);
                        if (jb.has("result")) {
                            int result5 = jb.getInt("result");
                            if (result5 == 0) {
                                // 接口正常，且有数据返回
                                if (jb.has("data")) {
                                    JSONObject s1 = jb.getJSONObject("data");
                                    if (s1.has("imgs")) {
                                        String imgs = s1.getString("imgs");
                                        // multiPartEntity belongs to the feedback request built
                                        // above, so the image reference rides along with the text
                                        // when that request is queued next.
                                        multiPartEntity.addStringPart("feedback_img", imgs);
                                        request.setShouldCache(false);
                                        requestQueue.add(request);
                                    }
                                }
                            } else {
                                showToast(jb.getString("message"));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, volleyError -> {
                    showToast(R.string.netbroken);
                });
                MultipartEntity multiPartEntity1 = mRequest.getMultiPartEntity();
                multiPartEntity1.addStringPart("token", SharePreferencesUtil.getInstance().getStringValue(Constants.USERTOKEN));

                // The picture is sent as PNG bytes. The file name is built from the bitmap's
                // config name, for example ARGB_8888 gives "ARGB_8888.png".
                multiPartEntity1.addBinaryPart("imgfile", "image/png", UtilPicture.Bitmap2Bytes(bitmap), bitmap.getConfig().name() + ".png");
                // The policy also sets 0 retries with a 1.0 backoff multiplier, so a timed-out
                // upload is not resent.
                mRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0F)); // 设置请求超时(30秒)
                mRequest.setShouldCache(false);
                requestQueue.add(mRequest);
            } else {
                request.setShouldCache(false);
                requestQueue.add(request);
            }
        });
        fanhui.setOnClickListener(v -> finish());
    }

    private void initdata() {
        // The dialog is built once with this activity as its context and is reused on every tap of
        // the photo view.
        choseimdialog = new BottomChoseimdialog(this);
    }

    /**
     * Besides binding views, makes the back icon and the right-hand button visible and labels the
     * button for submitting.
     */
    private void initView() {
        setTitle("问题反馈");
        edit = findViewById(R.id.edit);
        photoiv = findViewById(R.id.photo_iv);
        photoivclose = findViewById(R.id.photo_iv_close);
        activityfankui = findViewById(R.id.activity_fan_kui);

        fanhui = findViewById(R.id.fahui);
        fanhui.setVisibility(View.VISIBLE);
        bt = findViewById(R.id.RButton);
        bt.setText("提交");
        bt.setVisibility(View.VISIBLE);
    }

    /**
     * Both branches require RESULT_OK, so a cancelled pick leaves the previous bitmap and preview
     * untouched. Each branch decodes the full image, shrinks it with UtilPicture.comp and shows it
     * cropped to fill the view. A decode failure is only printed, which also keeps the previous
     * state.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //图库
        if (Activity.RESULT_OK == resultCode && CHOOSE_PIC_CODE == requestCode) {
            Uri uri = data.getData();
            choseimdialog.dimiss();
            if (uri != null) {
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                    // 压缩后的显示效果
                    bitmap = UtilPicture.comp(bitmap);
                    photoiv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    photoiv.setImageBitmap(bitmap);
                    photoivclose.setVisibility(View.VISIBLE);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        //照相
        if (Activity.RESULT_OK == resultCode && requestCode == CHOOSE_CMARE_CODE) {
            // 关闭选择框
            choseimdialog.dimiss();
            // The camera branch does not read the returned intent. It reads the photo from a fixed
            // path under the external cache directory built from Constants.SAVED_IMAGE_DIR_PATH.
            File savedfile = new File(getExternalCacheDir() + "/" + Constants.SAVED_IMAGE_DIR_PATH);
            try {
                // The file is first inserted into the system media store to get a content URI that
                // getBitmap can read. A null return is turned into an IOException so it follows
                // the same catch path as other read failures.
                String inserted = MediaStore.Images.Media.insertImage(getContentResolver(), savedfile.getAbsolutePath(), null, null);
                if (inserted == null) {
                    throw new IOException("insertImage returned null");
                }
                Uri uri = Uri.parse(inserted);
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);

                // 压缩后的显示效果
                bitmap = UtilPicture.comp(bitmap);

                photoiv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                photoiv.setImageBitmap(bitmap);
                photoivclose.setVisibility(View.VISIBLE);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
