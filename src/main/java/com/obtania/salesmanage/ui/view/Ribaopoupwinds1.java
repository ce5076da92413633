package com.obtania.salesmanage.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obtania.salesmanage.R;

/**
 * Drop-down popup with three filter rows: all, own, and drafts. A tap on a row dismisses the popup
 * and reports the choice through a Myonclick callback. The first two rows also highlight their own
 * icon and text and grey out the others, and reSetimage puts every row back to grey. showormisPoup
 * toggles the popup below the anchor view passed to the constructor, while show() and dismiss()
 * open or close it directly.
 */
public class Ribaopoupwinds1 implements View.OnClickListener {
    PopupWindow popupWindow;
    LinearLayout qunabu, onlyyou, caogao;
    ImageView imageView1, imageView2, imageView3;
    TextView textView1, textView2, textView3;
    Context context;
    View anchor;
    Myonclick myonclick;
    /**
     * Records the last row tapped and is set just before the matching callback is invoked.
     */
    int type;//1全部，2自己，3草稿箱

    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    public void setPopupWindow(PopupWindow popupWindow) {
        this.popupWindow = popupWindow;
    }

    /**
     * The popup spans the full width and wraps its content height, and the anchor passed here is
     * where show() and showormisPoup place it.
     */
    public Ribaopoupwinds1(Context context, Myonclick myonclick, View anchor) {//将点击进行回调接口
        this.context = context;
        this.myonclick = myonclick;
        this.anchor = anchor;
        View view = LayoutInflater.from(context).inflate(R.layout.ribaopoupwindos1, null);
        qunabu = view.findViewById(R.id.qunabu);
        qunabu.setOnClickListener(this);
        onlyyou = view.findViewById(R.id.onlyyou);
        onlyyou.setOnClickListener(this);
        caogao = view.findViewById(R.id.caogaoxiang);
        caogao.setOnClickListener(this);
        imageView1 = view.findViewById(R.id.image1);
        imageView2 = view.findViewById(R.id.image2);
        imageView3 = view.findViewById(R.id.image3);
        textView1 = view.findViewById(R.id.text1);
        textView2 = view.findViewById(R.id.text2);
        textView3 = view.findViewById(R.id.text3);
        popupWindow = new PopupWindow(context);
        // The translucent black background is drawn behind the content.
        ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#40000000"));
        popupWindow.setBackgroundDrawable(colorDrawable);
        popupWindow.setContentView(view);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Highlights "all" with the title colour and its highlighted icon and greys the other
            // two rows. The popup is dismissed before clicktype1 runs.
            case R.id.qunabu:
                imageView1.setImageResource(R.drawable.qunabu_h);
                textView1.setTextColor(context.getResources().getColor(R.color.title_bg));
                imageView2.setImageResource(R.drawable.mouse);
                textView2.setTextColor(context.getResources().getColor(R.color.light_gray));
                imageView3.setImageResource(R.drawable.caogaoxiang);
                textView3.setTextColor(context.getResources().getColor(R.color.light_gray));
                type = 1;
                popupWindow.dismiss();
                myonclick.clicktype1();
                break;
            // Same pattern for the "own" row: its icon and text are highlighted, the others are
            // greyed, and clicktype2 is called after dismissing.
            case R.id.onlyyou:
                imageView1.setImageResource(R.drawable.quanbu);
                textView1.setTextColor(context.getResources().getColor(R.color.light_gray));
                imageView2.setImageResource(R.drawable.mouse_h);
                textView2.setTextColor(context.getResources().getColor(R.color.title_bg));
                imageView3.setImageResource(R.drawable.caogaoxiang);
                textView3.setTextColor(context.getResources().getColor(R.color.light_gray));
                type = 2;
                popupWindow.dismiss();
                myonclick.clicktype2();
                break;
            // The drafts row changes no icons or colours, so the highlight from an earlier choice
            // stays as it was.
            case R.id.caogaoxiang:
                type = 3;
                popupWindow.dismiss();
                myonclick.clicktype3();
                break;
        }
    }
//popupwinds显示和影藏的逻辑
    public void showormisPoup() {

        // Closes the popup when it is showing, or else drops it below the anchor.
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {

            popupWindow.showAsDropDown(anchor);

        }

    }

    public void dismiss() {

        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    /**
     * Shows the popup below the anchor without checking whether it is already showing.
     */
    public void show() {

        popupWindow.showAsDropDown(anchor);
    }

    /**
     * Puts all three rows into their unselected icon and grey text, for example when the caller
     * clears the filter.
     */
    public void reSetimage() {

        imageView1.setImageResource(R.drawable.quanbu);
        textView1.setTextColor(context.getResources().getColor(R.color.light_gray));
        imageView2.setImageResource(R.drawable.mouse);
        textView2.setTextColor(context.getResources().getColor(R.color.light_gray));
        imageView3.setImageResource(R.drawable.caogaoxiang);
        textView3.setTextColor(context.getResources().getColor(R.color.light_gray));
    }


    /**
     * Callbacks for the three rows, each called after the popup has been dismissed.
     */
    public interface Myonclick {
        void clicktype1();

        void clicktype2();

        void clicktype3();
    }
}
