/*
 * Checks runtime permissions and, for any not yet granted, shows an explanatory dialog before
 * asking the system for them. isNeedRequestPermission picks a permission set by API level,
 * collects the denied entries and hands them to requestPermissions with code 0. requestPermissions
 * checks again and routes denied entries to showPermissionIntent, which builds the dialog text and
 * calls ActivityCompat.requestPermissions only after the user taps confirm. Results therefore
 * arrive later through the activity's permission-result callback, not as return values. Below API
 * 23 every path returns without checking or asking.
 */
package com.obtania.salesmanage.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obtania.salesmanage.ui.dialog.TailDialog;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtilM {

    /**
     * Chooses the set by SDK level: from API 33 (TIRAMISU) image reading is covered by
     * READ_MEDIA_IMAGES, while older levels use the two external storage permissions; camera and
     * audio recording are in both sets.
     */
    public static boolean isNeedRequestPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return  isNeedRequestPermission(activity, Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_IMAGES);
        }
        return  isNeedRequestPermission(activity, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
    /**
     * 判断是否需要检查权限，部分权限需要用户手动确认
     */
    public static boolean isNeedRequestPermission(Activity activity, String... permissions) {
        // Below API 23 there are no runtime grants, so nothing is reported as missing.
        if (Build.VERSION.SDK_INT < 23) {
            return false;
        }

        List<String> deniedPermission = new ArrayList<>();
        for (String permission : permissions) {
            if (checkPermission(activity, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                deniedPermission.add(permission);
            }
        }
        // A true result means the explanatory dialog has already been shown as a side effect, so
        // the caller should wait for the activity's result callback rather than proceed. An empty
        // permissions argument leaves the list empty and returns false.
        if (deniedPermission.size() > 0) {
            // Request code 0 is fixed on this path, so the activity's result callback has to
            // handle code 0 for it.
            requestPermissions(activity,0, deniedPermission.toArray(new String[deniedPermission.size()]));
            return true;
        }

        return false;
    }

    private static int checkPermission(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission);
    }

    /**
     * 检查请求权限，如果权限没有被同意， 将请求{@code Activity.requestPermissions } 方法。
     *
     * @param activity 传递给 {@code Activity.requestPermissions }
     * @param requestCode 请求状态码
     * @param permissions 需要检查的权限
     */
    public static void requestPermissions(Activity activity, int requestCode, String[] permissions) {
        // Delegates with a null message, which makes the dialog build its text from the
        // per-permission descriptions.
        requestPermissions(activity, requestCode, null, permissions);
    }

    /**
     * 检查请求权限，如果权限没有被同意， 将请求{@code Activity.requestPermissions } 方法。
     *
     * @param activity 传递给 {@code Activity.requestPermissions }
     * @param requestCode 请求状态码
     * @param message 需要询问的权限说明
     * @param permissions 需要检查的权限
     */

    public static void requestPermissions(Activity activity, int requestCode, String message,
        String[] permissions) {
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }

        // Only permissions still denied at this moment are listed, so granted ones are neither
        // explained nor requested again.
        List<String> deniedPermission = new ArrayList<>();
        for (String permission : permissions) {
            if (checkPermission(activity, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                deniedPermission.add(permission);
            }
        }
        if (deniedPermission.size() > 0) {
            showPermissionIntent(activity, deniedPermission, requestCode, message);
        } else {
            // When every permission is already granted, a request for INTERNET is still sent under
            // the same request code, so the activity's result callback runs in both branches.
            ActivityCompat.requestPermissions(activity, new String[]{
                    Manifest.permission.INTERNET}, requestCode);
        }
    }

    private static void showPermissionIntent(final Activity activity, final List<String> deniedPermission,
                                             final int code, String message) {
        StringBuilder sb = new StringBuilder();
        // A null message and an empty message both become the empty string, which selects the
        // generated text below.
        String intentMsg = message == null ? "" : message.length() > 0 ? message : "";
        if (intentMsg.isEmpty()) {
            // Each denied permission adds one newline-terminated line, in list order. A permission
            // without a case adds nothing, so the body can end up empty. Fine and coarse location
            // share one text, so that line appears twice when both are denied.
            for (String per : deniedPermission) {
                switch (per) {
                    case Manifest.permission.CAMERA:
                        String camera = "申请摄像头权限，以便您可以拍摄照片和录制视频，实现拍照、更新头像或视频通话功能\n";
                        sb.append(camera);
                        break;
                    case Manifest.permission.RECORD_AUDIO:
                        String record = "申请录音权限，以便您可以实现语音聊天的交互功能，提供更便捷的沟通方式\n";
                        sb.append(record);
                        break;
                    case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                        String write = "申请外部存储写入权限，以便您的应用可以保存和读取文件到设备的外部存储器\n";
                        sb.append(write);
                        break;
                    case Manifest.permission.READ_EXTERNAL_STORAGE:
                        String read = "申请外部存储读取权限，以便您的应用可以从设备的外部存储器读取文件\n";
                        sb.append(read);
                        break;

                    case Manifest.permission.READ_MEDIA_VIDEO:
                        String VIDEO = "申请读取媒体视频权限，可以浏览、展示和加载设备存储中的视频文件，以便完成视频播放、社交分享\n";
                        sb.append(VIDEO);
                        break;
                    case Manifest.permission.READ_MEDIA_IMAGES:
                        String IMAGES = "申请读取媒体图片权限，可以浏览、展示和加载设备存储中的图片文件，以便完成用户个人资料、应用主题以及社交分享\n";
                        sb.append(IMAGES);
                        break;
                    case Manifest.permission.READ_MEDIA_AUDIO:
                        String AUDIO = "申请读取媒体音频权限，可以浏览、展示和加载设备存储中的音频文件，以便完成音频播放、社交分享\n";
                        sb.append(AUDIO);
                        break;
                    case Manifest.permission.BLUETOOTH_CONNECT:
                        String bluetooth = "申请蓝牙权限，以便获取蓝牙设备连接状态，便于播放声音时选择最佳外设\n";
                        sb.append(bluetooth);
                        break;
                    case Manifest.permission.ACCESS_FINE_LOCATION:
                    case Manifest.permission.ACCESS_COARSE_LOCATION:
                        String location = "申请位置权限，需基于您所在位置才能打卡和搜索周边的客户信息\n";
                        sb.append(location);
                        break;
                    case Manifest.permission.CALL_PHONE:
                        String callPhone = "申请拨打电话权限，以便您可以直接拨打电话，更方便地呼叫客服、联系合作伙伴\n";
                        sb.append(callPhone);
                        break;
                    case Manifest.permission.READ_PHONE_STATE:
                        String readPhoneState = "申请读取手机状态权限，用于判断设备是否正在通话、接收信号强度或设备是否处于活动网络连接\n";
                        sb.append(readPhoneState);
                        break;
                    case Manifest.permission.READ_CONTACTS:
                    case Manifest.permission.GET_ACCOUNTS:
                        String read_contact = "申请读取联系人权限，以便您更便捷地查找联系人，完成通话或分享\n";
                        sb.append(read_contact);
                        break;
                }
            }
        } else {
            // A caller-supplied message replaces all of the generated lines.
            sb.append(intentMsg);
        }

        TailDialog dialog = new TailDialog(activity, "权限申请说明",
                "", sb.toString(), "取消",
                "去申请");

        dialog.setOnClickListener(new TailDialog.OnclickListener() {
            @Override
            public void onNoClick() {
                // Declining shows a short toast and sends no request, so the activity's result
                // callback is not called on this path.
                dialog.dismiss();
                Toast.makeText(activity, "权限被拒绝",  Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onYesOnclick(String content) {
                dialog.dismiss();
                // Only the permissions that were denied when the dialog was built are requested,
                // under the caller's request code.
                String[] tempPermission = new String[deniedPermission.size()];
                ActivityCompat.requestPermissions(activity, deniedPermission.toArray(tempPermission), code);
            }
        });

        // Taps outside the dialog don't close it, so the user is expected to choose one of its two
        // buttons.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
