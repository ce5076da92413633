/*
 * Gives each tab page short toasts and a loading dialog that is built on first use. The dialog is
 * made and labelled through the same static helpers as BaseActivity's, so pages and screens show
 * the same spinner. Both calls do nothing while the page has no host activity. The dialog is
 * dismissed and dropped when the page's view goes away.
 */
package com.obtania.salesmanage;

import android.app.Dialog;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Base of the app's tab pages: toasts and a loading dialog of their own.
 */
public class BaseFragment extends Fragment {
    private Dialog loadingDialog;

    public void showToast(String msg) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    public void showLoadingDialog(String msg) {
        FragmentActivity activity = getActivity();
        // Returns quietly when the page is detached or its host is finishing or destroyed, so no
        // dialog is shown over a window that is going away.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (loadingDialog == null) {
            loadingDialog = BaseActivity.createLoadingDialog(activity);
        }
        BaseActivity.setLoadingText(loadingDialog, msg);
        loadingDialog.show();
    }

    public void cacelWaitingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        cacelWaitingDialog();
        // Dropping the dialog makes the next showLoadingDialog build a fresh one on the current
        // host activity, instead of reusing one built on the context it was first created with.
        loadingDialog = null;
        super.onDestroyView();
    }
}
