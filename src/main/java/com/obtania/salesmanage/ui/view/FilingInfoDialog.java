/*
 * Shows a modal filing-information popup with a title, an underlined content line that opens
 * Constants.FILING_URL in a browser, up to three buttons and an optional close icon. The
 * constructor builds and shows a separate AlertDialog that holds the custom layout, and the
 * subclass supplies the four abstract click handlers. Each click calls its handler and dismisses
 * that inner dialog.
 */
package com.obtania.salesmanage.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.obtania.salesmanage.R;
import com.obtania.salesmanage.utils.Constants;

/**
 * Function:备案信息弹框
 */
public abstract class FilingInfoDialog extends AlertDialog {

    /**
     * The dialog that is displayed and dismissed by the buttons; the instance created by
     * super(context) is not shown by this class.
     */
    private AlertDialog alertDialog;

    /**
     * 备案信息弹框
     *
     * @param context             上下文
     * @param title               标题
     * @param content             内容
     * @param submitContent       确定按钮的文字
     * @param cancelContent       取消按钮的文字
     * @param ignoreVisibility    忽略按钮
     * @param submitVisibility    确定按钮
     * @param cancelBtnVisibility 取消按钮
     * @param closeImageEnabled   关闭按钮是否有效及可见
     * @param closeImageVisibility 未使用
     */
    public FilingInfoDialog(Context context, String title, String content, String submitContent,
                            String cancelContent, int ignoreVisibility, int submitVisibility,
                            int cancelBtnVisibility, boolean closeImageEnabled, boolean closeImageVisibility) {
        super(context);

        // Built from the same context; touches outside it do not dismiss it.
        alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setCanceledOnTouchOutside(false);
        // Shown before its window content is replaced, because AlertDialog sets up its own layout
        // when first shown and would overwrite a view set earlier.
        alertDialog.show();
        RelativeLayout root = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.dialog_filing_info, null);
        alertDialog.getWindow().setContentView(root);
        TextView dialogtitlecontent = root.findViewById(R.id.dialogtitlecontent);
        TextView dialogcontent = root.findViewById(R.id.dialogcontent);
        TextPaint textPaint = dialogcontent.getPaint();
        // Underlines the content text so it reads as a link to the page opened by the click
        // listener below.
        textPaint.setFlags(Paint.UNDERLINE_TEXT_FLAG);
        //设置官网地址
        dialogcontent.setOnClickListener(v -> {
            //3、 设置进一步的动作
            String url = Constants.FILING_URL;
            //4、 跳转
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        });
        Button dialogignore = root.findViewById(R.id.dialogignore);
        Button dialogsubmit = root.findViewById(R.id.dialogsubmit);
        Button dialogcancel = root.findViewById(R.id.dialogcancel);
        ImageView imageView = root.findViewById(R.id.dialogcloseimage);
        // Only closeImageEnabled decides whether the close icon is enabled and shown (VISIBLE) or
        // removed from the layout (GONE).
        imageView.setEnabled(closeImageEnabled);
        if (closeImageEnabled) {
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }
        dialogtitlecontent.setText(title);
        dialogcontent.setText(content);
        dialogsubmit.setText(submitContent);
        dialogcancel.setText(cancelContent);
        // The three visibility arguments are View constants (VISIBLE, INVISIBLE or GONE) passed
        // straight to the buttons.
        dialogignore.setVisibility(ignoreVisibility);
        dialogsubmit.setVisibility(submitVisibility);
        dialogcancel.setVisibility(cancelBtnVisibility);
        // A submit label of exactly 删除 (delete) switches the submit button to the grey bordered
        // background; any other label keeps the layout's style.
        if ("删除".equals(submitContent)) {
            dialogsubmit.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.buttonbordergray));
        }
        //忽略按钮
        dialogignore.setOnClickListener(v -> {
            dialogignoreclick();
            // 关闭弹窗
            alertDialog.dismiss();
        });
        //确定按钮
        dialogsubmit.setOnClickListener(v -> {
            // 关闭弹窗
            alertDialog.dismiss();
            // Unlike the other three handlers, the submit callback runs after the dialog is
            // dismissed.
            dialogsubmitclick();
        });
        //取消按钮
        dialogcancel.setOnClickListener(v -> {
            dialogcancelclick();
            // 关闭弹窗
            alertDialog.dismiss();

        });
        //关闭弹框按钮
        imageView.setOnClickListener(v -> {
            dialogcloseimageclick();
            // 关闭弹窗
            alertDialog.dismiss();
        });
    }

    /**
     * 取消按钮
     */
    public abstract void dialogcancelclick();

    /**
     * 关闭弹框
     */
    public abstract void dialogcloseimageclick();

    /**
     * 忽略按钮
     */
    public abstract void dialogignoreclick();

    /**
     * 确定按钮
     */
    public abstract void dialogsubmitclick();


}
