/*
 * Opens the system content picker for several images, copies each returned image into the app
 * cache, and answers with the copies' paths as TImage objects. onCreate starts the picker, and
 * onActivityResult gathers the URIs, copies them and finishes with RESULT_OK. A cancelled pick
 * finishes with no result set.
 */
package com.obtania.salesmanage.ui.activity;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.utils.LogUtil;
import com.obtania.salesmanager.takephoto.model.TImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Photo picking for BottomChoseimdialog: hands on to the host's picker (ACTION_GET_CONTENT,
 * several images) and answers RESULT_OK with "pickResult", an ArrayList of TImage whose paths are
 * cache copies of the picked images.
 */
public class PickPhotoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts the picker only on first creation. After a recreation the pending result still
        // arrives in onActivityResult.
        if (savedInstanceState == null) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(intent, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On cancel, or with no data, the activity closes without setResult, so the caller sees
        // its default cancelled result.
        if (resultCode != RESULT_OK || data == null) {
            finish();
            return;
        }
        List<Uri> uris = new ArrayList<>();
        // Several picked images arrive as ClipData, and a single image may arrive only as getData,
        // so both are checked.
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        ArrayList<TImage> images = new ArrayList<>();
        for (Uri uri : uris) {
            // The name uses the time plus the count of images copied so far, so that copies made
            // within the same millisecond still get different names.
            File file = new File(getCacheDir(), "pick_" + System.currentTimeMillis() + "_" + images.size() + ".jpg");
            try (InputStream in = getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                // read() returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                images.add(new TImage(file.getAbsolutePath()));
            } catch (Exception e) {
                LogUtil.i(TAG, e.getMessage());
            }
        }
        // RESULT_OK is returned even when every copy failed, with an empty list.
        setResult(RESULT_OK, new Intent().putExtra("pickResult", images));
        finish();
    }
}
