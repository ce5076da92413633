/*
 * Creates or edits a customer's contact. onCreate reads the customer id, an optional flag and an
 * optional Contact from the launching intent. It then wires the views, the single photo slot and
 * the submit logic, and fetches the job-title list from the server. On submit, the form is
 * validated first. Any selected photo that has not been uploaded is sent through
 * UtilPicture.uploadImages, and the returned credential strings are attached to a multipart save
 * request. The slot arrays (bitmaps, uploadResult, photoViews, photoRoots) are shared by setPhoto,
 * closePhoto, getRemainPhotoCount and the upload loop. Save and delete both end in opSuccess,
 * which returns the outcome to the caller with setResult and finishes.
 */
package com.obtania.salesmanage.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.RequestQueue;
import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.Contact;
import com.obtania.salesmanage.ui.view.BottomChoseimdialog;
import com.obtania.salesmanage.ui.view.CustomToast;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.LogUtil;
import com.obtania.salesmanage.utils.MultipartEntity;
import com.obtania.salesmanage.utils.MultipartRequest;
import com.obtania.salesmanage.utils.SharePreferencesUtil;
import com.obtania.salesmanage.utils.StringUtil;
import com.obtania.salesmanage.utils.UtilPicture;
import com.obtania.salesmanager.takephoto.model.TImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class AddContactActivity extends BaseActivity {
    /**
     * Request code used when DialogActivity is started to pick a position; onActivityResult only
     * reads the chosen position when the result code equals CHOOSE_POSITION_RESULT_CODE.
     */
    public static final int CHOOSE_POSITION_REQUEST_CODE = 4000;
    public static final int CHOOSE_POSITION_RESULT_CODE = 4001;
    private static final int ADD_RESULT_CODE = 8001;
    /**
     * Request codes matched in onActivityResult: the picker result carries a "pickResult" list of
     * TImage, while the camera result is read from a fixed file in the external cache directory.
     */
    public static final int CHOOSE_PIC_CODE = 5001;
    public static final int CHOOSE_CMARE_CODE = 5002;
    private EditText contactEt, emailEt, mobileEt, telphoneEt, qqEt, source_et;
    private TextView positionTv, delete;
    private RelativeLayout positionLayout;
    /**
     * cid is the customer id sent with every request. jobtitle holds the position's type code
     * rather than its display name. positionList is the job-title JSON array as a string, and the
     * position picker stays disabled until it is set.
     */
    private String cid, positionName, jobtitle, positionList;
    private ImageView back;
    private String flag;
    private RequestQueue requestQueue;
    private View submit;
    /**
     * Set only by the camera path in onActivityResult; isShowDialog treats a non-null value as
     * unsaved input.
     */
    private Bitmap bitmap;
    private ImageView photoIv;
    private LinearLayout source_ll, picLayout;
    /**
     * Null when adding; in edit mode it is the Contact passed in the "ori" extra and supplies the
     * id for saving and deleting.
     */
    private Contact contact;

    /**
     * Defaults to true when the "isAdd" extra is absent.
     */
    private boolean isAdd;
    private boolean hideDelete;
    private LinearLayout upload_hint_ll;
    private SharePreferencesUtil sp;
    private BottomChoseimdialog imageChooseDialog;


    /**
     * The slot arrays are sized by this constant, so changing it changes how many photos can be
     * picked. The add form requires every slot to be filled before it can be submitted.
     */
    private final static int MAX_UPLOAD_PHOTO_COUNT = 1;
    /**
     * Cursor into bitmaps/uploadResult while photos are uploaded one after another; it is reset to
     * 0 at the start of each submit and after an upload failure.
     */
    private int uploadIndex = 0;
    private final Bitmap[] bitmaps = new Bitmap[MAX_UPLOAD_PHOTO_COUNT];
    private final ImageView[] photoViews = new ImageView[MAX_UPLOAD_PHOTO_COUNT];
    private final View[] photoRoots = new View[MAX_UPLOAD_PHOTO_COUNT];
    /**
     * For each slot, the credential string returned by the upload, or null if that slot has not
     * been uploaded yet. initPhotoAdd fills it with one null entry so that set(index, ...) calls
     * have a slot to replace.
     */
    private final List<String> uploadResult = new ArrayList<>(MAX_UPLOAD_PHOTO_COUNT);
    private ImageView photoClose0;
    private FrameLayout photoRoot0;
    private ImageView photo0;
    private View photoRootAdd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_contact);
        cid = getIntent().getStringExtra("cid");
        flag = getIntent().getStringExtra("flag");
        imageChooseDialog = new BottomChoseimdialog(this);
        findViews();
        initPhotoAdd();
        initViews();
        initData();
    }

    private TextView upload_hint_tv;

    private void findViews() {
        // The delete button starts out visible; initViews hides it again for add mode, for
        // non-zero user roles, or when hideDelete is set.
        delete = findViewById(R.id.RButton);
        delete.setVisibility(View.VISIBLE);
        delete.setTextColor(0xffffffff);
        delete.setText("删除");
        //删除联系人
        delete.setOnClickListener(v -> {
            // contact is null in add mode, so deletion has nothing to act on.
            if (contact == null) {
                showToast("操作失败，请稍后再试");
                return;
            }
            // A main contact cannot be deleted; the dialog only informs the user and does nothing
            // else.
            if (contact.isMaincontact()) {
                new AlertDialog.Builder(AddContactActivity.this).setTitle("提示")
                        .setMessage("主联系人不支持删除").setPositiveButton(
                        R.string.confirm, (dialog, which) -> {
                        }
                ).create().show();
                return;
            }
            // 弹出删除提示对话框
            new AlertDialog.Builder(AddContactActivity.this).setTitle("提示")
                    .setMessage("确定要删除该条联系人记录吗?")
                    .setPositiveButton(R.string.confirm, (dialog, which) -> {
                        deleteContact();
                    }).setNegativeButton(R.string.cancle,
                    (dialog, which) -> {
                    }).create().show();
        });
        submit = findViewById(R.id.ok);
        contactEt = findViewById(R.id.contact_et);
        contactEt.setHint(Html.fromHtml(Constants.REQUIRED_NORMAL));
        positionTv = findViewById(R.id.position_tv);
        positionTv.setHint(Html.fromHtml(Constants.REQUIRED_CHOOSE));
        positionLayout = findViewById(R.id.position_layout);
        emailEt = findViewById(R.id.mail_et);
        mobileEt = findViewById(R.id.mobile_phone_et);
        telphoneEt = findViewById(R.id.telphone_et);
        qqEt = findViewById(R.id.qq_et);
        photoIv = findViewById(R.id.photo_iv);
        back = findViewById(R.id.fahui);
        source_et = findViewById(R.id.source_et);
        source_et.setHint(Html
                .fromHtml("<font color='#f17c26'>必填</font><font color='#b1b1b1'>, 来源网址或其他文字说明</font>"));
        source_ll = findViewById(R.id.source_ll);
        // managerrole 隐藏上传照片
        picLayout = findViewById(R.id.pic_layout);
        // The "managerrole" flag hides the photo area here; initViews, which runs afterwards, sets
        // picLayout visibility again based on isAdd.
        if (null != flag && flag.equals("managerrole")) {
            picLayout.setVisibility(View.GONE);
        } else {
            picLayout.setVisibility(View.VISIBLE);
        }
        upload_hint_tv = findViewById(R.id.upload_hint_tv);
        // The hint is HTML: a grey description followed by an orange required marker, rendered
        // through Html.fromHtml.
        String upload_hint = "<font color='#b1b1b1'>" + getString(R.string.upload_hint) + "</font>" + "<font color='#f17c26'>（必填）</font>";
        upload_hint_tv.setHint(Html.fromHtml(upload_hint));

        upload_hint_ll = findViewById(R.id.upload_hint_ll);
    }

    private void initPhotoAdd() {
        // This null entry gives uploadResult the same size as bitmaps (one slot), which
        // getNextUploadBitmap and closePhoto rely on.
        uploadResult.add(null);
        final ViewGroup viewGroup = findViewById(R.id.pic_layout);
        photoRoot0 = viewGroup.findViewById(R.id.photo_root_0);
        photo0 = viewGroup.findViewById(R.id.photo_iv_0);
        photoClose0 = viewGroup.findViewById(R.id.photo_iv_close_0);
        photoViews[0] = photo0;
        photoRoots[0] = photoRoot0;
        photoClose0.setOnClickListener(v -> closePhoto(0));
        photoRootAdd = viewGroup.findViewById(R.id.photo_add_root);
        // The chooser dialog is told how many empty slots remain: 1 when no photo is set, 0 once
        // the slot is filled.
        photoRootAdd.setOnClickListener(v -> imageChooseDialog.show(getRemainPhotoCount()));
    }

    private void initViews() {
        sp = SharePreferencesUtil.getInstance();
        Intent data = getIntent();
        // Mode flags come from the intent; when isAdd is false, an "ori" Contact extra is expected
        // because contact is read below without a null check.
        isAdd = data.getBooleanExtra("isAdd", true);
        hideDelete = data.getBooleanExtra("hideDelete", false);
        Serializable ori = data.getSerializableExtra("ori");
        if (ori instanceof Contact) {
            // edit contact
            contact = (Contact) ori;
            contactEt.setText(contact.getContactname());
            positionTv.setText(contact.getJobtitle());
            emailEt.setText(contact.getEmail());
            mobileEt.setText(contact.getMobile());
            telphoneEt.setText(contact.getTel());
            qqEt.setText(contact.getQq());
        }
        setTitle(isAdd ? "新增联系人" : "编辑联系人");
        // The delete button stays visible only when editing, when the stored user role is 0, and
        // when hideDelete is false.
        if (isAdd || (0 != sp.getUserRole()))
            delete.setVisibility(View.GONE);
        if (hideDelete) {
            delete.setVisibility(View.GONE);
        }
        if (isAdd) {
            source_ll.setVisibility(View.VISIBLE);
            picLayout.setVisibility(View.VISIBLE);
            mobileEt.setEnabled(true);
        } else {
            // Edit mode hides the source field and the photo area, so the add-only checks in the
            // submit handler have no inputs to validate here.
            upload_hint_ll.setVisibility(View.GONE);
            source_ll.setVisibility(View.GONE);
            picLayout.setVisibility(View.GONE);
            if (TextUtils.isEmpty(contact.getMobile())) {
                mobileEt.setEnabled(true);
                mobileEt.setHint(R.string.unrequired);
            } else {
                mobileEt.setEnabled(true);
            }
            // An existing telephone number is locked against editing; an empty one stays editable
            // and is marked as optional.
            if (TextUtils.isEmpty(contact.getTel())) {
                telphoneEt.setEnabled(true);
                telphoneEt.setHint(R.string.unrequired);
            } else {
                telphoneEt.setEnabled(false);
            }
        }
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        submit.setVisibility(View.VISIBLE);
        // The submit handler checks fields in a fixed order and stops at the first failure with a
        // toast. Name and position are checked first, then that mobile and telephone differ, and
        // then the add-only rules.
        submit.setOnClickListener(v -> {
            String contact = contactEt.getText().toString().trim();
            String email = emailEt.getText().toString().trim();
            String mobile = mobileEt.getText().toString().trim();
            String tel = telphoneEt.getText().toString().trim();
            String qq = qqEt.getText().toString().trim();
            String source = source_et.getText().toString().trim();
            if (TextUtils.isEmpty(contact)) {
                showToast("请填写联系人");
                return;
            }
            // jobtitle is filled only by the position picker, or in edit mode by initData's name
            // match. Text shown in positionTv alone does not pass this check.
            if (TextUtils.isEmpty(jobtitle)) {
                showToast("请选择职位");
                return;
            }

            if (!TextUtils.isEmpty(mobile) && !TextUtils.isEmpty(tel)) {
                if (mobile.equals(tel)) {
                    showToast("手机/电话不可重复");
                    return;
                }
            }
            if (isAdd) {
                // In add mode, at least one of mobile or telephone is required. A mobile number
                // must be exactly 11 characters and pass StringUtil.isMobile, and a telephone
                // number must have at least 7 characters. For example, "1234567" passes the
                // telephone check while "123456" is rejected.
                if (TextUtils.isEmpty(mobile) && TextUtils.isEmpty(tel)) {
                    showToast(getString(R.string.add_contact_tel_mobile_hint));
                    return;
                }
                if (!TextUtils.isEmpty(mobile)) {
                    if (mobile.length() != 11 || !StringUtil.isMobile(mobile)) {
                        showToast("手机格式不正确");
                        return;
                    }
                }
                if (!TextUtils.isEmpty(tel)) {
                    if (tel.length() < 7) {
                        showToast("电话格式不正确");
                        return;
                    }
                }
                if (TextUtils.isEmpty(source)) {
                    showToast("请填写来源渠道");
                    return;
                }
                // A value above zero means an empty slot remains; with one slot, this makes a
                // photo mandatory when adding.
                if (getRemainPhotoCount() > 0) {
                    showToast("请选择上传图片");
                    return;
                }
            }
            // Editing without a Contact falls through to the op_failed toast, because the save
            // request needs the contact id.
            if (isAdd || this.contact != null) {
                showLoadingDialog("提交中");
                String url = Constants.SAVE_CONTACT_URL + "&token="
                        + sp.getStringValue(Constants.USERTOKEN);
                // The response is parsed as a JSON string. A result of 0 counts as success: the
                // fields in "data" are copied into a new Contact, but only its id is passed on to
                // opSuccess. Any other result shows the server's message. A JSONException is only
                // logged, after the loading dialog has already been closed.
                MultipartRequest request = new MultipartRequest(url, response -> {
                    cacelWaitingDialog();
                    try {
                        JSONObject object = new JSONObject(response);
                        if (object.getInt("result") == 0) {
                            CustomToast.showToast(AddContactActivity.this, R.drawable.baigou, isAdd ? "添加成功" : "修改成功");
                            Contact savedContact = new Contact();
                            JSONObject json = object.getJSONObject("data");
                            if (json != null) {
                                if (json.has("id"))
                                    savedContact.setId(json.getString("id"));
                                if (json.has("contactname"))
                                    savedContact.setContactname(json.getString("contactname"));
                                if (json.has("jobtitle"))
                                    savedContact.setJobtitle(json.getString("jobtitle"));
                                if (json.has("mobile"))
                                    savedContact.setMobile(json.getString("mobile"));
                                if (json.has("tel"))
                                    savedContact.setTel(json.getString("tel"));
                            }
                            opSuccess(false, savedContact.getId());
                        } else {
                            new AlertDialog.Builder(AddContactActivity.this)
                                    .setTitle("提示")
                                    .setMessage(object.getString("message"))
                                    .setPositiveButton(
                                            R.string.confirm,
                                            (dialog, which) -> {
                                            }).create().show();
                        }
                    } catch (JSONException e) {
                        LogUtil.i(TAG, e.getMessage());
                    }
                }, error -> {
                    cacelWaitingDialog();
                    showToast(R.string.netbroken);
                });
                // This tag lets onDestroy cancel an in-flight save with cancelAll("addcontact").
                request.setTag("addcontact");
                MultipartEntity multi = request.getMultiPartEntity();
                multi.addStringPart("token",
                        sp.getStringValue(Constants.USERTOKEN));
                multi.addStringPart("cid", cid);
                // The id part is sent only on edit; without it, the request is a new contact.
                if (!isAdd)
                    multi.addStringPart("id", this.contact.getId());
                multi.addStringPart("contactname", contact);
                multi.addStringPart("jobtitle", jobtitle);
                multi.addStringPart("email", email);
                multi.addStringPart("channel_source", source);
                // Empty optional fields are left out of the multipart body entirely instead of
                // being sent as empty strings.
                if (!TextUtils.isEmpty(mobile))
                    multi.addStringPart("mobile", mobile);
                if (!TextUtils.isEmpty(tel))
                    multi.addStringPart("tel", tel);
                if (!TextUtils.isEmpty(qq))
                    multi.addStringPart("qq", qq);
                // Entered only when at least one slot holds a photo. total is the number of filled
                // slots, so one photo gives 1 - 0 = 1 and the progress reads "1 / 1".
                if (getRemainPhotoCount() < MAX_UPLOAD_PHOTO_COUNT) {
                    uploadIndex = 0;
                    int total = MAX_UPLOAD_PHOTO_COUNT - getRemainPhotoCount();

                    // A null result means every filled slot already has a credential, for example
                    // when an earlier submit uploaded the photo but the save failed. The stored
                    // credentials are then reused without uploading again.
                    Bitmap bitmap = getNextUploadBitmap();
                    if (bitmap == null) {
                        for (String c : uploadResult)
                            if (c != null)
                                multi.addStringPart("source_credentials", c);

                        request.setShouldCache(false);
                        requestQueue.add(request);
                        return;
                    }

                    // The callback either returns the next bitmap still waiting for upload or
                    // returns null. Once nothing remains, it adds every credential as a
                    // "source_credentials" part and queues the save request.
                    UtilPicture.uploadImages(requestQueue, bitmap, (result, msg) -> {
                        // Stops the chain if the screen was closed while the upload was in
                        // progress.
                        if (isDestroyed() || isFinishing())
                            return null;

                        showLoadingDialog((uploadIndex + 1) + " / " + total);
                        if (result) {
                            // Records the credential for the current slot before advancing. Trace
                            // with one slot: uploadIndex goes from 0 to 1, the loop condition 1 <
                            // 1 fails, and the save request is sent.
                            uploadResult.set(uploadIndex, msg);
                            uploadIndex++;

                            if (uploadIndex < bitmaps.length) {
                                Bitmap b = getNextUploadBitmap();
                                if (b != null)
                                    return b;
                            }
                            for (String c : uploadResult)
                                multi.addStringPart("source_credentials", c);
                            request.setShouldCache(false);
                            requestQueue.add(request);
                        } else {
                            // On failure, credentials already stored stay in uploadResult, so the
                            // next submit skips those slots and uploads only the rest.
                            uploadIndex = 0;
                            showToast(msg);
                            cacelWaitingDialog();
                        }
                        return null;
                    });
                } else {
                    request.setShouldCache(false);
                    requestQueue.add(request);
                }
            } else {
                showToast(R.string.op_failed);
            }
        });
        // The picker opens only after initData has loaded positionList. It receives label 4, the
        // list and the current jobtitle, and its answer arrives in onActivityResult.
        positionLayout.setOnClickListener(v -> {
            if (null != positionList) {
                Intent dialog = new Intent(AddContactActivity.this,
                        DialogActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("lable", 4);
                bundle.putString("list", positionList);
                bundle.putString("jobtitle", jobtitle);
                dialog.putExtra("bundle", bundle);
                startActivityForResult(dialog, CHOOSE_POSITION_REQUEST_CODE);
            }
        });
        back.setVisibility(View.VISIBLE);
        // The on-screen back arrow goes through the same unsaved-input check as the hardware back
        // key.
        back.setOnClickListener(v -> {
            isShowDialog();
        });
    }

    /**
     * Loads the form data for customer cid. A non-zero result or a network error closes the
     * screen. On success, jobtitle_list is kept in positionList and saved to preferences. In edit
     * mode, the contact's position name is then mapped to its type code.
     */
    private void initData() {
        showLoadingDialog();
        String url = Constants.ADD_VISIT_URL + "&token="
                + sp.getStringValue(Constants.USERTOKEN) + "&cid=" + cid;
        // The logged URL leaves out the token that the request URL carries.
        LogUtil.i(TAG, Constants.ADD_VISIT_URL + "&cid=" + cid);
        MyJsonObjectRequest request = new MyJsonObjectRequest(url, null, response -> {
            LogUtil.i(TAG, response.toString());
            cacelWaitingDialog();
            try {
                if (response.getInt("result") != 0) {
                    showToast(response.getString("message"));
                    finish();
                    return;
                }
                JSONObject data = new JSONObject(response.get("data").toString());
                if (data.has("jobtitle_list") && data.get("jobtitle_list") != null) {
                    JSONArray ja = data.getJSONArray("jobtitle_list");
                    positionList = ja.toString();
                    sp.savaKeyValue(Constants.JOBTITLE_LIST, positionList);
                    if (!isAdd && (contact != null)) {
                        String initJobtitle = contact.getJobtitle();
                        // Matches by display name and keeps the type code. For example, if the
                        // contact's jobtitle equals an entry {"name": N, "type": "3"} whose name
                        // is N, then jobtitle becomes "3". The return stops at the first match.
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject object = ja.optJSONObject(i);
                            String name = object.optString("name", null);
                            if (initJobtitle != null && initJobtitle.equals(name)) {
                                jobtitle = object.optString("type", "");
                                return;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LogUtil.i(TAG, e.getMessage());
                showToast("操作失败，请稍后再试");
                finish();
            }
        }, error -> {
            showToast(getResources().getString(R.string.netbroken));
            cacelWaitingDialog();
            finish();
        });
        request.setShouldCache(false);
        requestQueue.add(request);
    }

    /**
     * Deletes the contact by id through a GET-style URL. On result 0, opSuccess returns
     * isDelete=true with that id to the caller; on any other result, the server message is shown,
     * or op_failed if there is none.
     */
    private void deleteContact() {
        if (null == contact) {
            showToast(R.string.op_failed);
            return;
        }
        showLoadingDialog();
        String url = Constants.deleteContact + "&token="
                + sp.getStringValue(Constants.USERTOKEN) + "&id="
                + contact.getId();
        MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(
                url, response -> {
                    // The callbacks return early if the activity is already finishing, so no
                    // dialogs or toasts touch a dead window.
                    if (isDestroyed() || isFinishing())
                        return;
                    cacelWaitingDialog();
                    try {
                        int result = response.getInt("result");
                        if (result == 0) {
                            opSuccess(true, contact.getId());
                            showToast("删除成功");
                        } else {
                            showToast(response.optString("message", getString(R.string.op_failed)));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, error -> {
                    if (isDestroyed() || isFinishing())
                        return;
                    cacelWaitingDialog();
                    showToast(error.getMessage());
                });
        // This tag matches the cancelAll("contact") call in onDestroy.
        jsonObjectRequest.setTag("contact");
        jsonObjectRequest.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(jsonObjectRequest);
    }

    /**
     * The cid parameter receives a contact id here, not a customer id. For a save it is the id
     * from the server response, which stays null when "data" had no "id" field. Finishing the
     * activity delivers the intent to the caller.
     */
    private void opSuccess(boolean isDelete, String cid) {
        Intent intent = new Intent();
        intent.putExtra("isAdd", isAdd);
        intent.putExtra("isDelete", isDelete);
        intent.putExtra("contactId", cid);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.e(TAG, requestCode + " " + resultCode);
        if (CHOOSE_POSITION_REQUEST_CODE == requestCode) {
            if (CHOOSE_POSITION_RESULT_CODE == resultCode) {
                // "POSTITIONNAME" is only displayed, while "JOBTITLE" is the code kept for
                // submitting; any other result code leaves the previous choice unchanged.
                positionName = data.getStringExtra("POSTITIONNAME");
                jobtitle = data.getStringExtra("JOBTITLE");
                positionTv.setText(positionName);
            }
        } else if (requestCode == CHOOSE_PIC_CODE) {
            if (RESULT_OK == resultCode) {
                Serializable pickResult = data.getSerializableExtra("pickResult");
                if (pickResult instanceof List) {
                    showLoadingDialog();
                    // The work is posted with a 200 ms delay on photoRootAdd. cacelWaitingDialog
                    // runs once all compression jobs have been launched, and each bitmap reaches
                    // setPhoto later in its Luban onSuccess callback.
                    photoRootAdd.postDelayed(() -> {
                        try {
                            List<TImage> result = (List<TImage>) pickResult;
                            for (int i = 0; i < result.size(); i++) {
                                BitmapFactory.Options opt = new BitmapFactory.Options();
                                opt.inJustDecodeBounds = false;
                                opt.inSampleSize = 1;
                                TImage tImage = result.get(i);
                                String filePath = tImage.getOriginalPath();
                                File file = new File(filePath);
                                if (UtilPicture.isPicture(file)) {
                                    // Luban skips compression for files under 100 KB (ignoreBy
                                    // takes kilobytes) and hands the output file to onSuccess.
                                    Luban.with(this)
                                            .load(file)
                                            .ignoreBy(100)
                                            .setCompressListener(new OnCompressListener() {
                                                @Override
                                                public void onStart() {

                                                }

                                                @Override
                                                public void onSuccess(File file) {
                                                    String outputFile = file.getAbsolutePath();
                                                    try {
                                                        // The compressed file is decoded at full size
                                                        // (inSampleSize 1) and rotated by the angle
                                                        // UtilPicture reads from the file. The result goes
                                                        // into the first empty slot, and is dropped if none
                                                        // is left.
                                                        Bitmap bitmap = BitmapFactory.decodeFile(outputFile, opt);
                                                        bitmap = UtilPicture.rotateBitmap(bitmap, UtilPicture.readPictureDegree(outputFile));
                                                        setPhoto(bitmap);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }

                                                @Override
                                                public void onError(Throwable e) {
                                                    e.printStackTrace();
                                                }
                                            }).launch();
                                } else {
                                    showToast("请选择图片格式的文件！");
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showToast("操作失败，请稍后再试");
                        }
                        cacelWaitingDialog();
                    }, 200);
                } else {
                    showToast("操作失败，请稍后再试");
                }
                // Returning here means super.onActivityResult is skipped for picker results with
                // RESULT_OK.
                return;
            }
        } else if (requestCode == CHOOSE_CMARE_CODE) {
            if (RESULT_OK == resultCode) {
                imageChooseDialog.dimiss();
                // The camera writes to a fixed path under the external cache directory, so each
                // capture replaces the previous file.
                String savePath = getExternalCacheDir() + "/"
                        + Constants.SAVED_IMAGE_DIR_PATH;
                File file = new File(savePath);
                if (UtilPicture.isPicture(file)) {
                    Luban.with(this)
                            .load(file)
                            .ignoreBy(100)
                            .setCompressListener(new OnCompressListener() {
                                @Override
                                public void onStart() {

                                }

                                @Override
                                public void onSuccess(File file) {
                                    try {
                                        // The compressed file is inserted into the MediaStore and
                                        // read back as a bitmap into the bitmap field, which also
                                        // marks unsaved input for isShowDialog. It is then shrunk
                                        // again with UtilPicture.comp before being shown.
                                        Uri uri = Uri.parse(MediaStore.Images.Media.insertImage(
                                                getContentResolver(),
                                                file.getAbsolutePath(),
                                                null, null));
                                        bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                                        Bitmap compressed = UtilPicture.comp(bitmap);
                                        setPhoto(compressed);
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                }

                                @Override
                                public void onError(Throwable e) {
                                    e.printStackTrace();
                                }
                            }).launch();
                } else {
                    showToast("请选择图片格式的文件！");
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns the bitmap of the first slot at or after uploadIndex that has no credential yet, and
     * moves uploadIndex to that slot. For example, with uploadResult [null] and uploadIndex 0, it
     * returns bitmaps[0]. With uploadIndex 1, or with a stored credential, it returns null.
     */
    private Bitmap getNextUploadBitmap() {
        if (uploadIndex >= 0 && uploadIndex < bitmaps.length)
            for (int i = uploadIndex; i < uploadResult.size(); i++)
                if (uploadResult.get(i) == null) {
                    uploadIndex = i;
                    return bitmaps[i];
                }
        return null;
    }

    /**
     * Counts free slots from the first empty one, which assumes filled slots are packed at the
     * front; setPhoto and closePhoto keep that order. With one slot, the result is 1 when it is
     * empty and 0 when it is filled.
     */
    private int getRemainPhotoCount() {
        for (int i = 0; i < bitmaps.length; i++)
            if (bitmaps[i] == null)
                return bitmaps.length - i;
        return 0;
    }

    /**
     * Removes the photo at index by shifting each later slot down one place, including its
     * credential. The last slot, or the first slot found empty, is cleared and hidden. With one
     * slot, index 0 goes straight to the clearing branch, and the add button is shown again.
     */
    private void closePhoto(int index) {
        photoRootAdd.setVisibility(View.VISIBLE);
        for (int i = index; i < MAX_UPLOAD_PHOTO_COUNT; i++) {
            if (i + 1 == MAX_UPLOAD_PHOTO_COUNT) {
                uploadResult.set(i, null);
                bitmaps[i] = null;
                photoViews[i].setImageBitmap(null);
                photoRoots[i].setVisibility(View.GONE);
            } else {
                uploadResult.set(i, uploadResult.get(i + 1));

                Bitmap b = bitmaps[i + 1];
                bitmaps[i] = b;
                if (b == null) {
                    photoViews[i].setImageBitmap(null);
                    photoRoots[i].setVisibility(View.GONE);
                    break;
                }
                photoViews[i].setImageBitmap(b);
                photoViews[i + 1].setImageBitmap(null);
                photoRoots[i].setVisibility(View.VISIBLE);
                photoRoots[i + 1].setVisibility(View.GONE);
            }
        }
    }

    /**
     * Puts the bitmap into the first empty slot; when every slot is full, the bitmap is ignored.
     */
    private void setPhoto(Bitmap bitmap) {
        if (bitmap == null)
            return;
        for (int i = 0; i < bitmaps.length; i++)
            if (bitmaps[i] == null) {
                setPhoto(i, bitmap);
                return;
            }
    }

    /**
     * Once the last slot is filled, the add button is hidden so no further photo can be chosen.
     */
    private void setPhoto(int i, Bitmap bitmap) {
        bitmaps[i] = bitmap;
        photoViews[i].setImageBitmap(bitmap);
        photoRoots[i].setVisibility(View.VISIBLE);
        if (i == bitmaps.length - 1)
            photoRootAdd.setVisibility(View.GONE);
    }

    /**
     * Closes the screen at once only when name, email, mobile, telephone, qq and jobtitle are all
     * empty and no camera bitmap exists; otherwise it asks for confirmation first.
     */
    private void isShowDialog() {
        String contact = contactEt.getText().toString();
        String email = emailEt.getText().toString();
        String mobile = mobileEt.getText().toString().trim();
        String tel = telphoneEt.getText().toString().trim();
        String qq = qqEt.getText().toString().trim();
        if ((TextUtils.isEmpty(contact) && TextUtils.isEmpty(email)
                && TextUtils.isEmpty(mobile) && TextUtils.isEmpty(tel)
                && TextUtils.isEmpty(qq) && TextUtils.isEmpty(jobtitle))
                && null == bitmap) {
            finish();
        } else {
            showDialog();
        }
    }

    /**
     * 显示提示框，提示用户退出将不保存当前内容
     */
    public void showDialog() {
        AlertDialog.Builder buider = new AlertDialog.Builder(AddContactActivity.this);
        buider.setTitle("提示");
        buider.setMessage("退出将不保存当前内容，是否确认退出?");
        buider.setPositiveButton("确定", (dialog, which) -> {
            dialog.dismiss();
            finish();
        });
        buider.setNegativeButton("取消", (dialog, which) -> {
            dialog.dismiss();
        });
        buider.create().show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            isShowDialog();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Resolves a documents-provider image Uri to a file path. The document id has the form
     * "type:id", and the part after ':' is used as the MediaStore _ID in a query for the DATA
     * column. It returns null when no row matches.
     */
    private String getRealPathFromUri_AboveApi19(Context context, Uri uri) {
        String filePath = null;
        String wholeID = DocumentsContract.getDocumentId(uri);
        // 使用':'分割
        String id = wholeID.split(":")[1];
        String[] projection = {MediaStore.Images.Media.DATA};
        String selection = MediaStore.Images.Media._ID + "=?";
        String[] selectionArgs = {id};
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                selection, selectionArgs, null);
        int columnIndex = cursor.getColumnIndex(projection[0]);
        if (cursor.moveToFirst()) {
            filePath = cursor.getString(columnIndex);
        }
        cursor.close();
        return filePath;
    }

    @Override
    protected void onDestroy() {
        // Cancels the delete request ("contact") and the save request ("addcontact") by their
        // tags; the request sent by initData carries no tag and is not cancelled by these calls.
        HelperVolley.getInstance().getRequestQueue().cancelAll("contact");
        HelperVolley.getInstance().getRequestQueue().cancelAll("submitcontact");
        HelperVolley.getInstance().getRequestQueue().cancelAll("addcontact");
        super.onDestroy();
    }

}
