/*
 * Offers a bottom dialog with two choices, taking a photo or choosing images, and launches the
 * matching activity for a result on the host FragmentActivity. Runtime permissions are checked per
 * Android version: below 23 nothing is checked, from 23 to 32 the storage permissions (plus camera
 * for capture), and from 33 READ_MEDIA_IMAGES (plus camera). show() makes the gallery choice open
 * the system document picker, while show(count) sends it to PickPhotoActivity with that count.
 * Results arrive in the host's onActivityResult under PIC_REQUEST or CMA_REQUEST, and a completed
 * launch resets the dialog to its default mode.
 */
package com.obtania.salesmanage.ui.view;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.obtania.salesmanage.R;
import com.obtania.salesmanage.ui.activity.PickPhotoActivity;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.PermissionUtilM;

import java.io.File;

public class BottomChoseimdialog implements View.OnClickListener {
    /**
     * Results of every launched activity go to this activity, so it must handle both request
     * codes.
     */
    FragmentActivity context;
    Dialog dialog;
    TextView quit, mobile, tel, moreinfo;
    View xian1, xian2;
    /**
     * Request code for image picking, shared by the system picker and PickPhotoActivity.
     */
    int PIC_REQUEST = 5001;
    /**
     * Request code for camera capture.
     */
    int CMA_REQUEST = 5002;
    /**
     * True means the system document picker; false means PickPhotoActivity with selectCount.
     */
    private boolean useSys = true;
    /**
     * How many images PickPhotoActivity may return; only read when useSys is false.
     */
    private int selectCount = 1;

    public BottomChoseimdialog(FragmentActivity context) {
        this.context = context;
        View inflate = LayoutInflater.from(context).inflate(R.layout.activity_inteninerde_dialog, null);
        // The third row and the first divider are hidden, leaving only the capture and gallery
        // rows plus cancel.
        inflate.findViewById(R.id.remoreinfo).setVisibility(View.GONE);
        mobile = inflate.findViewById(R.id.mobile);
        xian1 = inflate.findViewById(R.id.xian1);
        xian1.setVisibility(View.GONE);
        xian2 = inflate.findViewById(R.id.xian2);
        mobile.setOnClickListener(this);
        quit = inflate.findViewById(R.id.quit);
        quit.setOnClickListener(this);
        tel = inflate.findViewById(R.id.tel);
        tel.setOnClickListener(this);
        mobile.setText("拍摄");
        tel.setText("从手机相册中选择");

        // The window sits at the bottom, spans the full width and wraps its height, with a 5-pixel
        // bottom padding on the decor view.
        Dialog dialog = new Dialog(context, R.style.inteiongdialog);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setWindowAnimations(R.style.anidialog);
        dialogWindow.getDecorView().setPadding(0, 0, 0, 5);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
        dialog.setContentView(inflate);
        this.dialog = dialog;
    }

    public void show() {
        useSys = true;
        dialog.show();
        selectCount = 1;
    }

    /**
     * Only the next gallery launch uses this mode, because each launch ends in dimiss, which
     * resets it; for example show(9) followed by a gallery tap starts PickPhotoActivity with
     * selectCount 9.
     */
    public void show(int count) {
        useSys = false;
        dialog.show();
        selectCount = count;
    }

    /**
     * Besides closing, restores the system-picker mode and a count of 1 for the next show().
     */
    public void dimiss() {
        useSys = true;
        selectCount = 1;
        dialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        // Storage permissions asked for on API 23 to 32, and the media permission asked for from
        // API 33, for the gallery choice.
        String[] permissont = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        String[] permissont13 = {Manifest.permission.READ_MEDIA_IMAGES};
        switch (v.getId()) {
            case R.id.quit:
                dialog.dismiss();
                break;
            case R.id.mobile:
                String[] Permission = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE};
                String[] Permission13 = new String[]{Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.CAMERA};
                // When a permission is missing the method returns right after the request, so the
                // dialog stays open and the user can tap again once it is granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {//如果 API level 是大于等于 23(Android 6.0) 时
                    //判断是否具有读写权限和相机权限
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        PermissionUtilM.requestPermissions(context, 0x01, Permission);
                        return;
                    } else {
                        getImageFromCamera();
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    //判断是否具有读写权限和相机权限
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED ||
                            ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                        PermissionUtilM.requestPermissions(context, 0x01, Permission13);
                        return;
                    } else {
                        getImageFromCamera();
                    }
                } else {
                    getImageFromCamera();
                }
                break;
            // The three version branches end in the same choice between the system picker and
            // PickPhotoActivity; only the permission check differs.
            case R.id.tel:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    //判断是否具有读写存储权限
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        PermissionUtilM.requestPermissions(context, 0x01, permissont);
                        return;
                    } else {
                        if (useSys) {
                            pickPicture();
                        } else {
                            Intent intent = new Intent(context, PickPhotoActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putInt("selectCount", selectCount);
                            intent.putExtras(bundle);
                            context.startActivityForResult(intent, PIC_REQUEST);
                        }

                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    //判断是否具有读写存储权限
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES)
                            != PackageManager.PERMISSION_GRANTED) {
                        PermissionUtilM.requestPermissions(context, 0x01, permissont13);
                        return;
                    } else {
                        if (useSys) {
                            pickPicture();
                        } else {
                            Intent intent = new Intent(context, PickPhotoActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putInt("selectCount", selectCount);
                            intent.putExtras(bundle);
                            context.startActivityForResult(intent, PIC_REQUEST);
                        }
                    }
                } else {
                    if (useSys) {
                        pickPicture();
                    } else {
                        Intent intent = new Intent(context, PickPhotoActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("selectCount", selectCount);
                        intent.putExtras(bundle);
                        context.startActivityForResult(intent, PIC_REQUEST);
                    }
                }
                break;
        }
        // Reached only after an activity was launched or cancel was tapped, so the mode reset
        // happens once per completed choice.
        dimiss();
    }

    /**
     * The system picker returns at most one image, since no multiple-selection extra is set.
     */
    private Intent pickPicture() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("image/*");
        context.startActivityForResult(intent, PIC_REQUEST);
        return intent;
    }

    /**
     * Launches the camera without an output location, so any image comes back only in the result
     * data.
     */
    private Intent takePicture() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        context.startActivityForResult(intent, CMA_REQUEST);
        return intent;
    }

    /**
     * The camera writes its image to a fixed file under the external cache directory, so the host
     * reads it back from the same path when CMA_REQUEST returns.
     */
    protected void getImageFromCamera() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File file = new File(context.getExternalCacheDir(), Constants.SAVED_IMAGE_DIR_PATH);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From API 24 a content Uri is required to share the file with the camera app; the
                // authority must match a FileProvider declared for the app or getUriForFile
                // throws.
                uri = FileProvider.getUriForFile(context, "com.obtania.salesmanage.fileProvider", file);
            } else {
                uri = Uri.fromFile(file);
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            context.startActivityForResult(intent, CMA_REQUEST);
        } else {
            // Shown when external storage is not mounted; no camera is launched.
            Toast.makeText(context, "请确认已经插入SD卡", Toast.LENGTH_LONG).show();
        }
    }

}
