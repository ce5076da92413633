/*
 * Builds a full-width bottom dialog with a name label and two buttons whose texts come from the
 * constructor. Callers attach both click handlers with setListner, set the label with setName and
 * show or dismiss the dialog via getDialog(); the class itself wires no dismissal.
 */
package com.obtania.salesmanage.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.obtania.salesmanage.R;

public class Bottomdialog_Trunout {

    Button quit, send;
    Dialog dialog;
    TextView name;

    /**
     * yes labels the call button and now labels the quit button.
     */
    public Bottomdialog_Trunout(Context context, String yes, String now) {
        View inflate = LayoutInflater.from(context).inflate(R.layout.bottomdial_trunout, null);
        send = inflate.findViewById(R.id.call);
        send.setText(yes);
        quit = inflate.findViewById(R.id.quit);
        quit.setText(now);
        name = inflate.findViewById(R.id.name);

        Dialog dialog = new Dialog(context, R.style.dialog);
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

    /**
     * The first listener goes to the call button and the second to quit; each must close the
     * dialog itself if needed.
     */
    public void setListner(View.OnClickListener listener1, View.OnClickListener listener2) {
        send.setOnClickListener(listener1);
        quit.setOnClickListener(listener2);
    }

    public Dialog getDialog() {
        return dialog;
    }

    public void setName(String s) {
        name.setText(s);
    }
}
