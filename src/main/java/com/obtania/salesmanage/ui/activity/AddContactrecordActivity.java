/*
 * Screen for recording the outcome of contact with a customer's contact person and scheduling the
 * next contact. The caller sends extras and the screen starts on one of two paths. In the first,
 * it may open the dialer and then loads that contact's status options. In the second, it first
 * fetches the customer's contacts, resolves cp_id from the phone number, and then loads the same
 * options. initData1 stores phonebookCpId and cpb_id, which the submit handler and the retry
 * dialog reuse. The time buttons, the two pickers and the submit handler share nextContactTimeStr,
 * tempMeetTimestamp, selectDay and the visibility of contact_type_root. Submitting sends the
 * chosen options, remark, plan time and important mark, and a successful reply returns the
 * caller's list position and choices through setResult.
 */
package com.obtania.salesmanage.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.view.TimePickerView;
import com.google.android.flexbox.FlexboxLayout;
import com.google.gson.Gson;
import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.adapter.AddcreAapter;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.AddContactMdel;
import com.obtania.salesmanage.model.AddContactRecordBeanWrapper;
import com.obtania.salesmanage.model.Contact;
import com.obtania.salesmanage.ui.view.CustomDatePicker;
import com.obtania.salesmanage.ui.view.DatePickerView;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.JsonParser;
import com.obtania.salesmanage.utils.LogUtil;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads a contact's status tree, shows it as two rows of single-choice chips, and submits one
 * record per visit; the older call-record path (saveCallRecord, initdialog, initXianSuoDialog)
 * uses the success and failure dialogs and the handler below.
 */
public class AddContactrecordActivity extends BaseActivity {
    /**
     * Link between the static time picker factory and its caller, so the factory can stay static
     * while the caller updates its own fields.
     */
    public interface OnTimePick {
        /**
         * Called first on confirm; the caller must call returnData on its picker here, because
         * that call is what fills staticTempMeetTimestamp before the factory reads it.
         */
        void onClickConfirm();

        /**
         * Called only when the picked hour lies in hourStart..hourEnd; showYear is true when the
         * picked year differs from the year at which the dialog was opened.
         */
        void onPick(boolean showYear, long timestamp);
    }

    /**
     * Toolbar back button; it simply finishes the activity.
     */
    private ImageView backButton;
    /**
     * timetext holds the call time shown and sent by saveCallRecord, qingkuang the chosen call
     * status name and xian_suo the chosen clue stage name.
     */
    private TextView timetext,text,text1, customer_name,qingkuang,xian_suo;
    private TextView phone;
    private EditText edit;
    /**
     * Bottom sheet of call statuses, built by initdialog once the first initData request succeeds.
     */
    private Dialog dialog;
    /**
     * Bottom sheet of clue stages; it stays null until initData parses clue_stage_list, so its row
     * click guards against null.
     */
    private Dialog xiansuoDialog;
    /**
     * Failure and success feedback dialogs built in initView; the handler dismisses them a second
     * after saveCallRecord shows one.
     */
    private Dialog baicha;
    private Dialog baigou;
    private RequestQueue requestQueue;
    private SharePreferencesUtil sp;
    /**
     * Call status key picked in initdialog, sent as callstatus by saveCallRecord; it is omitted
     * while still null.
     */
    private String status;
    /**
     * Clue stage key picked in initXianSuoDialog, sent as clue_stage by saveCallRecord.
     */
    private String xiansuo_value;
    /**
     * Customer id from the intent, used by initData and saveCallRecord.
     */
    private String cid;
    private String contactName;
    /**
     * Number read from the intent; on the initData path it is matched against the contacts' mobile
     * and tel values to find cp_id.
     */
    private String phoneNumber;
    private LinearLayout phone_situation_ll,xiansuo_ll_content,customer_ll;
    private View submitButton;
    /**
     * First-level status chips; the submit handler reads the selected chip's tag as cpb_type.
     */
    private ViewGroup contactDetailRoot;
    /**
     * Second-level chips, refilled each time a first-level chip with sub-options is picked; its
     * selected tag becomes cpb_sub_type.
     */
    private ViewGroup contactDetailRoot2;
    private View sub_detail_title;
    /**
     * Found in initView but not otherwise used here; the chosen next time is shown in showTimeTip
     * instead.
     */
    private TextView nextContactTime;

    /**
     * Holds the phone and visit radio buttons; it is visible only while a next contact time is
     * set, and the submit handler requires a method only when it is visible.
     */
    private View contact_type_root;
    private RadioButton contact_by_phone;
    private RadioButton contact_by_visit;

    /**
     * time0 sets the next contact one day ahead, time1 three days ahead, and timeChoose opens a
     * custom date picker; at most one of the three is selected at a time.
     */
    private TextView time0;
    private TextView time1;
    private TextView timeChoose;
    /**
     * Shows the chosen next contact time; tapping it opens the hour-level picker from
     * showNewChooseTimeDialog.
     */
    private TextView showTimeTip;
    /**
     * Toggle whose selected state is sent as cpb_top (1 or 0) and returned to the caller as
     * important.
     */
    private View markImportant;

    // 是否需要弹出拨打电话弹窗
    private boolean needShowCall = false;
    /**
     * Sent as wh_number on submit when it is non-empty.
     */
    private String whSeri = null;
    // 当前联系人的位置 需要退出时传递回
    private int beanPosition = -1;

    /**
     * The single picker currently open; each opener dismisses the previous one first, and
     * onDestroy dismisses it so it does not outlive the activity.
     */
    private TimePickerView timePicker;
    /**
     * Static hand-off slot: the picker's select callback writes the picked time here and the
     * confirm handler reads it right after returnData; cancel resets it to 0.
     */
    private static long staticTempMeetTimestamp;
    // 按钮 1天 3天 自定义 选择的天数
    private int selectDay = -1;
    // 自定义选择的 时间戳
    private long tempMeetTimestamp = 0;
    /**
     * Allowed hour window for the next contact time, inclusive at both ends: 8 and 20 pass, while
     * 7 and 21 are adjusted or rejected.
     */
    private static final int hourStart = 8;
    private static final int hourEnd = 20;

    /**
     * Result code set when saveCallRecord succeeds.
     */
    private static final int RESUElTCODE_TIANJIABAIFANG = 1002;

    /**
     * Message 1, posted one second after a save result is shown: it closes the success dialog and
     * finishes, or just closes the failure dialog.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (baigou.isShowing()) {
                    baigou.dismiss();
                    finish();
                }
                if (baicha.isShowing()) {
                    baicha.dismiss();
                }
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Contact id; it comes from the intent, from the phone-number match in initData, or from the
     * contact chooser.
     */
    private String cp_id;
    private CustomDatePicker datePicker;
    private DatePickerView datePickerView;
    private Switch give_up_switch;
    private View line;
    private LinearLayout give_up_ll;
    /**
     * Next contact time sent as cpb_plan_time: "yyyy-MM-dd" after the day buttons or the custom
     * date picker, and "yyyy-MM-dd HH:00:00" after the hour picker; empty means none is sent.
     */
    private String nextContactTimeStr = "";
    /**
     * 1 while the give-up switch is on, else 0; sent by saveCallRecord.
     */
    private int give_up = 0;
    /**
     * Filled by the contact-list request in initData and passed whole to the contact chooser.
     */
    private List<Contact> contactList = new ArrayList<>();

    /**
     * Reads the launch extras, builds the views and pickers, then starts one of the two loading
     * paths described in the opening comment.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_contactrecord);
        // Shared Volley queue; the requests below are added to this same queue.
        requestQueue = HelperVolley.getInstance().getRequestQueue();

        cid = getIntent().getStringExtra("cid");
        cp_id = getIntent().getStringExtra("cp_id");
        contactName = getIntent().getStringExtra("contactName");
        phoneNumber = getIntent().getStringExtra("phoneNumber");
        needShowCall = getIntent().getBooleanExtra("showCall",false);
        whSeri = getIntent().getStringExtra("whSeri");
        // ignoreDial matters only on the showCall path, where it suppresses opening the dialer.
        boolean ignoreDial = getIntent().getBooleanExtra("ignoreDial",false); //true时不需要拨号

        // initView must run before initListener and initContactDetailView, because the listeners
        // and loaders use the views it finds.
        initView();
        initDatePicker();
        initListener();
        initContactDetailView();
        // With showCall the status tree loads at once; without it, initData first finds the
        // contact (cp_id) from the customer's contacts and then loads it.
        if(needShowCall){
            // These locals shadow the fields of the same names and are read again from the extras
            // for this path only.
            String contacter = getIntent().getStringExtra("contacter");//姓名
            String phoneNumber = getIntent().getStringExtra("phoneNumber");//手机号
            String cp_id = getIntent().getStringExtra("cp_id");// 客户id
            String cpb_id = getIntent().getStringExtra("cpb_id");// 电话簿id

            // Position in the caller's list, returned unchanged in the success result so the
            // caller can update that row.
            beanPosition = getIntent().getIntExtra("beanPosition",-1);
            customer_name.setText(contacter);
            phone.setText(phoneNumber);
            // ACTION_DIAL only fills in the number in the dialer; the user still has to place the
            // call, while this screen loads underneath.
            if(!ignoreDial){
                // 设置拨打电话
                Intent intent = new Intent(Intent.ACTION_DIAL);
                Uri data = Uri.parse("tel:" + Uri.encode(phoneNumber));
                intent.setData(data);
                startActivity(intent);
            }
            initData1(cp_id, cpb_id);
        } else {
            initData();
        }
    }

    /**
     * Cancels the two tagged request kinds, so their callbacks are not delivered after the
     * activity is gone.
     */
    @Override
    protected void onDestroy() {
        if(timePicker != null){
            timePicker.dismiss();
        }
        timePicker = null;
        HelperVolley.getInstance().getRequestQueue().cancelAll("addContactRecord");
        HelperVolley.getInstance().getRequestQueue().cancelAll("phonebooklogadd");
        super.onDestroy();
    }

    /**
     * Looks up the two chip containers and the title of the second row; the title and second row
     * become visible once a first-level chip with sub-options is picked.
     */
    private void initContactDetailView() {
        contactDetailRoot = findViewById(R.id.contact_detail);
        contactDetailRoot2 = findViewById(R.id.contact_detail_2);
        sub_detail_title = findViewById(R.id.sub_detail_title);
    }

    /**
     * Rebuilds a chip container from cList. With wrapContent false, chips get a fixed width so
     * that three fit per row; with true, they size to their text and get horizontal padding.
     */
    private void fillFlowLayout(ViewGroup contactDetailRoot, List<ContactStatusBean> cList, boolean wrapContent) {
        contactDetailRoot.removeAllViews();
        int otherDp = dp2pxBase(20);
        int windowWidth = getResources().getDisplayMetrics().widthPixels - otherDp;
        int childMargin = dp2pxBase(5);
        int columnCount = 3;
        // Width per chip is the usable width minus left and right margins for all three columns,
        // split three ways; for example, if usable width were 1020 px and each margin 15 px, each
        // chip would be (1020 - 90) / 3 = 310 px.
        int fixChildViewInfoWidth = (windowWidth - (2 * columnCount) * childMargin) / columnCount;
        int windowHeight = dp2pxBase(28);
        int windowPadding = dp2pxBase(12);

        for (ContactStatusBean character : cList) {
            // Every chip has the same fixed height, and its margins are on all four sides, which
            // the width formula above accounts for.
            FlexboxLayout.LayoutParams layoutParams = new FlexboxLayout.LayoutParams(wrapContent? ViewGroup.LayoutParams.WRAP_CONTENT: fixChildViewInfoWidth, windowHeight);
            layoutParams.setMargins(childMargin, childMargin, childMargin, childMargin);

            View child = createChoiceView(contactDetailRoot, character);
            if (wrapContent) {
                child.setPadding(windowPadding, 0, windowPadding, 0);
            }

            contactDetailRoot.addView(child, layoutParams);
        }
    }

    /**
     * Builds one chip whose tag is the option key k, which the submit handler later reads back as
     * the status code.
     */
    private View createChoiceView(ViewGroup root, ContactStatusBean character) {
        Context context = root.getContext();
        TextView button = new TextView(context);
        button.setText(character.text);
        button.setTag(character.k);
        button.setTextSize(12);
        button.setTextColor(context.getResources().getColorStateList(R.color.color_filter_choice));
        button.setBackgroundResource(R.drawable.drawable_bg_filter_choice);
        button.setGravity(Gravity.CENTER);
        button.setMaxLines(1);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setSelected(false);
        // Gives single choice within root: tapping the already selected chip does nothing, and
        // tapping another clears all its siblings before selecting it.
        button.setOnClickListener(v -> {
            try {
                boolean selected = v.isSelected();
                if(selected){
                    return;
                }
                clearSelect(root);
                v.setSelected(!selected);
                // Only first-level options carry subText, so only they refill the second row; a
                // chip in the second row has subText null and just changes the selection.
                if (character.subText != null) {
                    fillFlowLayout(contactDetailRoot2, character.subText, true);
                    contactDetailRoot2.setVisibility(View.VISIBLE);
                    sub_detail_title.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        return button;
    }

    /**
     * 清除同级View的 选择状态
     */
    private void clearSelect(ViewGroup viewGroup) {
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = viewGroup.getChildAt(i);
            child.setSelected(false);
        }
    }

    /**
     * 清除同级View的 激活状态
     */
    private void clearActivated(ViewGroup viewGroup) {
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = viewGroup.getChildAt(i);
            child.setActivated(false);
        }
    }

    /**
     * Finds the views, builds the save feedback dialogs, and wires the back button, contact
     * chooser, time buttons and important toggle.
     */
    private void initView() {
        sp = SharePreferencesUtil.getInstance();
        baicha = createDialogbyImageandText(R.drawable.baicha, "提交失败");
        baigou = createDialogbyImageandText(R.drawable.baigou, "提交成功");

        setTitle("添加联系记录");
        backButton = findViewById(R.id.fahui);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(v -> finish());

        text = findViewById(R.id.text);
        timetext = findViewById(R.id.time);
        // Fills the call time with the current moment in the same pattern that initDatePicker
        // uses.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        String nowTime = format.format(new Date());
        timetext.setText(nowTime);

        text1 = findViewById(R.id.text1);
        qingkuang = findViewById(R.id.qingkuang);
        phone_situation_ll = findViewById(R.id.phone_situation_ll);

        xiansuo_ll_content = findViewById(R.id.xiansuo_ll_content);
        xian_suo = xiansuo_ll_content.findViewById(R.id.xian_suo);

        edit = findViewById(R.id.edit);
        submitButton = findViewById(R.id.bt);
        customer_ll = findViewById(R.id.customer_ll);
        customer_name = findViewById(R.id.customer_name);
        // Opens the contact chooser with the contacts loaded by initData; the result is handled in
        // onActivityResult under NEW_CHOOSE_CONTACT_REQUEST_CODE.
        customer_ll.setOnClickListener(v -> startActivityForResult(new Intent(this, ChooseContactBySingleActivity.class).putExtra("contactList", (Serializable) contactList), NEW_CHOOSE_CONTACT_REQUEST_CODE));
        phone = findViewById(R.id.phone);

        give_up_switch = findViewById(R.id.give_up_switch);
        line = findViewById(R.id.line);
        give_up_ll = findViewById(R.id.give_up_ll);
        // 下次联系时间
        nextContactTime = findViewById(R.id.next_contact_time);
        contact_type_root = findViewById(R.id.contact_type_root);
        contact_by_phone = findViewById(R.id.contact_by_phone);
        contact_by_visit = findViewById(R.id.contact_by_visit);
        time0 = findViewById(R.id.time_0);
        time1 = findViewById(R.id.time_1);
        timeChoose = findViewById(R.id.time_choose);
        showTimeTip = findViewById(R.id.show_tip_time);
        showTimeTip.setOnClickListener(v -> {
                showNewChooseTimeDialog();
        });
        // Toggles the one-day button and clears the other two; selectDay becomes 1, or -1 when it
        // is turned off, and showDay then sets or clears the text.
        time0.setOnClickListener(v -> {
            time0.setSelected(!time0.isSelected());
            time1.setSelected(false);
            timeChoose.setSelected(false);
            selectDay = time0.isSelected() ? 1 : -1;
            showDay(showTimeTip, 1, time0);
        });
        // Same as the one-day button, with three days.
        time1.setOnClickListener(v -> {
            time0.setSelected(false);
            time1.setSelected(!time1.isSelected());
            timeChoose.setSelected(false);
            selectDay = time1.isSelected() ? 3 : -1;
            showDay(showTimeTip, 3, time1);
        });
        // Tapping the selected custom button resets every time choice and hides the contact
        // method; otherwise it opens the date picker, and its confirm handler selects this button.
        timeChoose.setOnClickListener(v -> {
            if(timeChoose.isSelected()){
                time0.setSelected(false);
                time1.setSelected(false);
                timeChoose.setSelected(false);
                timeChoose.setText("自定义时间");
                showTimeTip.setText("");
                selectDay = -1;
                nextContactTimeStr = "";
                contact_type_root.setVisibility(View.GONE);
                return;
            }
            chooseTime();
        });

        markImportant = findViewById(R.id.mark_important);
        // Flips the selection only; the value is read when the record is submitted.
        markImportant.setOnClickListener(v -> {
            markImportant.setSelected(!markImportant.isSelected());
        });
    }

    /**
     * Opens the hour-level picker, starting from the last confirmed time, and wires its cancel,
     * confirm and pick results into this screen's fields.
     */
    private void showNewChooseTimeDialog(){
        if(timePicker != null){
            timePicker.dismiss();
        }
        timePicker = showNewChooseTimeDialog(this, "选择下次联系时间", tempMeetTimestamp, () -> {
            if(timePicker != null){
                timePicker.dismiss();
            }
            // Cancel clears the plan time entirely, so the next opening starts again from the
            // default of three hours ahead.
            tempMeetTimestamp = 0;
            nextContactTimeStr = "";
            showTimeTip.setText(nextContactTimeStr);
            contact_type_root.setVisibility(View.GONE);
        }, new OnTimePick() {
            @Override
            public void onClickConfirm() {
                // returnData makes the picker call its select listener, which fills
                // staticTempMeetTimestamp before the factory reads it.
                if(timePicker == null){ return; }
                timePicker.returnData();
            }

            @Override
            public void onPick(boolean showYear, long timestamp) {
                // The sent string zeroes the minutes and seconds, while tempMeetTimestamp keeps
                // the exact picked value for the next opening.
                SimpleDateFormat simpleDateFormat03 = new SimpleDateFormat("yyyy-MM-dd HH:00:00", Locale.getDefault());
                String timestampStr = simpleDateFormat03.format(timestamp);
                SimpleDateFormat simpleDateFormat01 = new SimpleDateFormat("yyyy年MM月dd日 HH:00", Locale.getDefault());
                String timestampStrShowYear = simpleDateFormat01.format(timestamp);
                SimpleDateFormat simpleDateFormat02 = new SimpleDateFormat("MM月dd日 HH:00", Locale.getDefault());
                String timestampStrShowDay = simpleDateFormat02.format(timestamp);

                nextContactTimeStr = timestampStr;
                tempMeetTimestamp = timestamp;
                // The year is shown only when it differs from the current one; otherwise only
                // month, day and hour are shown.
                showTimeTip.setText(showYear ? timestampStrShowYear : timestampStrShowDay);
                contact_type_root.setVisibility(View.VISIBLE);
                if(timePicker != null){
                    timePicker.dismiss();
                }
            }
        });
        timePicker.show();
    }

    /**
     * Builds, without showing, a picker for year, month, day and hour, limited to the range from
     * now up to six days later, and returns it so the caller can show and dismiss it.
     */
    public static TimePickerView showNewChooseTimeDialog(Activity activity, String title, long lastTimestamp, Runnable cancel, OnTimePick timePick){
        Calendar startDate = Calendar.getInstance();

        // Set to the current moment, not a year back; it is the lower bound of the range.
        Calendar yearAgo = Calendar.getInstance();
        Calendar yearLater = Calendar.getInstance();
        // 选择范围为未来一周
        yearLater.add(Calendar.DATE, 6);

        // Initial selection: the last picked time when lastTimestamp is positive, otherwise three
        // hours from now, then moved into the allowed hours.
        Calendar selectedDate = Calendar.getInstance();

        // 默认选中时间为三小时后
        if(lastTimestamp > 0){
            selectedDate.setTime(new Date(lastTimestamp));
        }else {
            selectedDate.add(Calendar.HOUR_OF_DAY, 3);
        }

        // Hour clamp: hour 5 moves forward 3 hours to 8 with the minutes kept, hour 22 moves to 9
        // on the next day, and hours 8 through 20 stay as they are.
        int hour = selectedDate.get(Calendar.HOUR_OF_DAY);
        if(hour < hourStart){
            selectedDate.add(Calendar.HOUR_OF_DAY, hourStart - hour);
        }else if(hour > hourEnd){
            selectedDate.add(Calendar.DATE, 1);
            selectedDate.set(Calendar.HOUR_OF_DAY, hourStart + 1);
        }

        // The select listener only records the picked time in the static field; the confirm
        // handler decides whether to accept it.
        return new TimePickerBuilder(activity, (date, v) -> {
            staticTempMeetTimestamp = date.getTime();
        }).setLayoutRes(R.layout.layout_ecer_app_dialog_time_picker_style_2, v -> {
            TextView titleTv = v.findViewById(R.id.title);
            titleTv.setText(title);
            v.findViewById(R.id.cancel).setOnClickListener(view -> {
                staticTempMeetTimestamp = 0;
                cancel.run();
            });
            // Order matters here: onClickConfirm triggers returnData, which sets
            // staticTempMeetTimestamp, and only then is the value checked.
            v.findViewById(R.id.confirm).setOnClickListener(view -> {
                timePick.onClickConfirm();

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(staticTempMeetTimestamp);
                int time = calendar.get(Calendar.HOUR_OF_DAY);
                // A picked hour outside 8..20 only shows a toast and leaves the picker open;
                // onPick is not called.
                if(time < hourStart || time > hourEnd){
                    Toast.makeText(activity.getApplicationContext(), "请选择 " + hourStart + ":00 - " + hourEnd + ":00 的时间范围", Toast.LENGTH_SHORT).show();
                }else {
                    timePick.onPick(calendar.get(Calendar.YEAR) != startDate.get(Calendar.YEAR), staticTempMeetTimestamp);
                }
            });
        })
                .setType(new boolean[]{true, true, true, true, false, false})
                .setOutSideCancelable(true)
                .isCyclic(false)
                .setLineSpacingMultiplier(3)
                .setDate(selectedDate)
                .setRangDate(yearAgo, yearLater)
                .setLabel("年", "月", "日", ":00", "", "")
                .isDialog(false)
                .build();
    }

    /**
     * Shows the date day days from now, followed by the weekday, when v is selected; when v is
     * not, it clears the text and the plan time. It also shows or hides the contact method in step
     * with v.
     */
    private void showDay(TextView timeTv, int day, View v) {
        contact_type_root.setVisibility(v.isSelected() ? View.VISIBLE : View.GONE);

        if(!v.isSelected()){
            nextContactTimeStr = "";
            timeTv.setText(nextContactTimeStr);
            return;
        }

        // Counts from today in calendar days, so from a Friday a value of 3 gives the following
        // Monday and appends 一.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, day);

        // Date only; this path never sets an hour, unlike the hour picker.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        nextContactTimeStr = simpleDateFormat.format(c.getTime());
        timeTv.setText(nextContactTimeStr);

        timeTv.append(" 星期");
        int day_of_week = c.get(Calendar.DAY_OF_WEEK);
        switch (day_of_week) {
            case Calendar.SUNDAY:
                timeTv.append("天");
                break;
            case Calendar.MONDAY:
                timeTv.append("一");
                break;
            case Calendar.TUESDAY:
                timeTv.append("二");
                break;
            case Calendar.WEDNESDAY:
                timeTv.append("三");
                break;
            case Calendar.THURSDAY:
                timeTv.append("四");
                break;
            case Calendar.FRIDAY:
                timeTv.append("五");
                break;
            case Calendar.SATURDAY:
                timeTv.append("六");
                break;
        }

    }

    /**
     * Opens a date-only picker limited to tomorrow through seven days ahead, starting at selectDay
     * days ahead when a day button was set.
     */
    private void chooseTime() {
        Calendar startDate = Calendar.getInstance();
        // 小于0的时候默认时间
        if(selectDay > 0){
            startDate.add(Calendar.DATE, selectDay);
        }

        // Reference moment for the day count computed on confirm.
        Calendar sd = Calendar.getInstance();

        Calendar startDateLimit = Calendar.getInstance();
        startDateLimit.add(Calendar.DATE, 1);
        Calendar endDateLimit = Calendar.getInstance();
        endDateLimit.add(Calendar.DATE, 7);

        // Only one picker is kept; an open one is dismissed before the field is replaced.
        if (timePicker != null) {
            timePicker.dismiss();
        }

        timePicker = new TimePickerBuilder(AddContactrecordActivity.this, (date, v) -> {
            // Stores the picked date in tempMeetTimestamp, the same field the hour picker starts
            // from.
            tempMeetTimestamp = date.getTime();
        }).setLayoutRes(R.layout.layout_ecer_app_dialog_time_picker, v -> {
            v.findViewById(R.id.cancel).setOnClickListener(view -> {
                if (timePicker != null) {
                    timePicker.dismiss();
                }
            });
            v.findViewById(R.id.confirm).setOnClickListener(view -> {
                if(timePicker == null){ return; }
                // Must run before the day count, since it is what updates tempMeetTimestamp.
                timePicker.returnData();
                // Whole days between sd and the pick, truncated: 3 days and 0 hours gives 3, while
                // 2 days and 23 hours gives 2.
                int days = (int) (((tempMeetTimestamp / 1000 - sd.getTimeInMillis() / 1000) / 60 / 60 / 24));
                selectDay = days;
                time0.setSelected(false);
                time1.setSelected(false);
                timeChoose.setSelected(true);
                timeChoose.setText(days + "天后(自定义)");
                // Recomputes the date from today plus days, so the shown date follows from that
                // count rather than from the picked timestamp.
                showDay(showTimeTip, days, timeChoose);

                if (timePicker != null) {
                    timePicker.dismiss();
                }
            });
        }).setType(new boolean[]{true, true, true, false, false, false})
                .setOutSideCancelable(true)
                .isCyclic(false)
                .setLineSpacingMultiplier(3)
                .setDate(startDate)
                .setRangDate(startDateLimit, endDateLimit)
                .setLabel("", "", "", "", "", "")
                .isDialog(false)
                .build();

        timePicker.show();
    }

    /**
     * Shows or hides the soft keyboard for view; with a null view it toggles the keyboard instead,
     * and it returns quietly when the input service is not an InputMethodManager.
     */
    public void showKeyboard(boolean showOrHide, View view) {

        Object inputMethodManagerObj = getSystemService(Context.INPUT_METHOD_SERVICE);
        if (!(inputMethodManagerObj instanceof InputMethodManager)) {
            return;
        }
        InputMethodManager inputMethodManager = (InputMethodManager) inputMethodManagerObj;

        if (showOrHide) {
            if (view == null) {
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            } else {
                inputMethodManager.showSoftInput(view, 0);
            }
        } else {
            if (view == null) {
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            } else {
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Wires the clue-stage row, the submit button and the give-up switch.
     */
    private void initListener() {
        // Does nothing until initData has built the clue stage dialog.
        xiansuo_ll_content.setOnClickListener(v -> {
            if(xiansuoDialog != null){
                xiansuoDialog.show();
            }
        });
        // Validates the chip choices and the contact method, builds the phonebooklogsave request,
        // and on success returns the choices to the caller.
        submitButton.setOnClickListener(view -> {
            int count = contactDetailRoot.getChildCount();
            String cpb_type = "";
            String c = "";
            // The first selected TextView wins; clearSelect keeps at most one selected chip per
            // row.
            for(int i = 0;i<count;i++){
                View child = contactDetailRoot.getChildAt(i);
                if(child.isSelected() && child instanceof TextView){
                    cpb_type = (String) child.getTag();
                    c = ((TextView) child).getText().toString();
                    break;
                }
            }
            if(cpb_type == null || cpb_type.length() <= 0){
                showToast("请选择沟通情况");
                return;
            }

            // Only a first-level key of "1" is reported to the caller as valid.
            boolean valid = "1".equals(cpb_type);

            count = contactDetailRoot2.getChildCount();
            String cpb_sub_type = "";
            String d = "";

                // A second-level choice is always required, even if the chosen first-level option
                // had no sub-options.
                for (int i = 0; i < count; i++) {
                    View child = contactDetailRoot2.getChildAt(i);
                    if(child.isSelected() && child instanceof TextView){
                        cpb_sub_type = (String) child.getTag();
                        d = ((TextView) child).getText().toString();
                        break;
                    }
                }
                if(cpb_sub_type == null || cpb_sub_type.length() <= 0){
                    showToast("请选择具体反馈");
                    return;
                }

            // 联系方式: 0电话 1拜访
            String source = null;
            // The contact method is asked for only when a next contact time is set, since
            // contact_type_root is shown only then.
            if(contact_type_root.getVisibility() == View.VISIBLE){
                if (contact_by_phone.isChecked()) {
                    source = "0";
                } else if (contact_by_visit.isChecked()) {
                    source = "1";
                }else {
                    showToast("请选择联系方式");
                    return;
                }
            }



            showLoadingDialog("提交中");
            // phonebookCpId and cpb_id are the values stored by the last initData1 call, not the
            // cp_id field.
            String url = Constants.BASE_URL + "phonebooklogsave&token=" + sp.getStringValue(Constants.USERTOKEN)
                    + "&cp_id=" + phonebookCpId + "&cpb_id=" + cpb_id + "&cpb_type=" + cpb_type + "&cpb_sub_type=" + cpb_sub_type
                    + "&cpb_top=" + (markImportant.isSelected() ? 1 : 0);
            // Only the remark is percent-encoded with Uri.encode; the other values go into the URL
            // as they are.
            String remark = edit.getText().toString();
            if(remark != null && remark.length() > 0){
                url += "&cpb_content=" + Uri.encode(remark);
            }
            if(nextContactTimeStr != null && nextContactTimeStr.length() > 0){
                url += "&cpb_plan_time=" + nextContactTimeStr;
            }
            if(whSeri != null && whSeri.length() > 0){
                url += "&wh_number=" + whSeri;
            }
            if(source != null && source.length() > 0){
                url += "&source=" + source;
            }
            // Final copies so the response lambda can capture the chip texts.
            String finalC = c;
            String finalD = d;
            // With result 0, the caller gets back its list position, the chosen status and
            // feedback texts, the valid flag and the important mark.
            MyJsonObjectRequest logadd = new MyJsonObjectRequest(url, response -> {
                cacelWaitingDialog();
                try {
                    // Any non-zero result shows the server's message and keeps the screen open, so
                    // the user can change the input and submit again.
                    if (response.getInt("result") == 0) {
                        showToast("添加成功");
                        Intent intent = new Intent();
                        // 回调
                        intent.putExtra("pos", beanPosition);
                        intent.putExtra("status", finalC);
                        intent.putExtra("valid", valid);
                        intent.putExtra("detail", finalD);
                        intent.putExtra("important", markImportant.isSelected() ? true : false);
                        setResult(Activity.RESULT_OK, intent);

                        finish();
                    } else {
                        showToast(response.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast( e.getMessage());
                }
            }, error -> {
                cacelWaitingDialog();
                showToast( error.getMessage());
            });
            logadd.setShouldCache(false);
            // This tag lets onDestroy cancel the request.
            logadd.setTag("addContactRecord");
            HelperVolley.getInstance().getRequestQueue().add(logadd);

        });
        // Only updates give_up; saveCallRecord sends it.
        give_up_switch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                give_up = isChecked ? 1 : 0;
        });
    }

    /**
     * Saves a call record through SAVA_LIANXI with type 4. On success it shows the success dialog
     * and sets RESUElTCODE_TIANJIABAIFANG, then the handler finishes one second later; on failure
     * it shows the failure dialog and the server message.
     */
    private void saveCallRecord() throws UnsupportedEncodingException {
        showLoadingDialog("提交中");
        StringBuilder builder = new StringBuilder(Constants.SAVA_LIANXI)
                .append("&token=")
                .append(sp.getStringValue(Constants.USERTOKEN))
                .append("&cid=")
                .append(cid)
                .append("&cp_id=")
                .append(cp_id)
                .append("&type=")
                .append("4");
        // The call time text contains a space and colons, so it is URL-encoded as UTF-8.
        builder.append("&calltime=").append(URLEncoder.encode(timetext.getText().toString(), "utf-8"));
        String remark = edit.getText().toString();
        String str1="";
        if (status != null) {
            str1 = str1 + "&callstatus="+status;
        }
            if(!TextUtils.isEmpty(remark)){

                str1 = str1 + "&callinfo="+remark;
            }

        // clue_stage is always appended; string concatenation turns a null xiansuo_value into the
        // text "null".
        str1=str1+"&clue_stage="+xiansuo_value;
        Log.e("str1",str1);
        builder.append(str1);
        builder.append("&give_up="+give_up);
        MyJsonObjectRequest request = new MyJsonObjectRequest(builder.toString(), response -> {
            cacelWaitingDialog();
            try {
                if (response.getInt("result") == 0) {
                        baigou.show();
                        AddContactrecordActivity.this.setResult(RESUElTCODE_TIANJIABAIFANG);
                        handler.sendEmptyMessageDelayed(1, 1000);
                } else {
                    baicha.show();
                    handler.sendEmptyMessageDelayed(1, 1000);
                    showToast(response.getString("message"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> cacelWaitingDialog());
        request.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(request);

    }

    /**
     * Stored by initData1 before its request goes out, so the retry dialog and the submit handler
     * reuse the same ids.
     */
    private String phonebookCpId;
    private String cpb_id;
    /**
     * Loads one contact's name, mobile, important flag and two-level status tree, and fills the
     * first chip row. Any parse failure or network error opens the retry dialog.
     */
    private void initData1(String cpId, String cpbId) {
        phonebookCpId = cpId;
        cpb_id = cpbId;
        showLoadingDialog();
        String url = Constants.BASE_URL + "phonebooklogadd&token=" + sp.getStringValue(Constants.USERTOKEN)
                + "&cp_id=" + cpId + "&cpb_id=" + cpbId;
        MyJsonObjectRequest request = new MyJsonObjectRequest(url, response -> {
            cacelWaitingDialog();
            try {
                Gson gson = new Gson();
                // Gson maps the whole response onto the wrapper, and only its data part is used.
                AddContactRecordBeanWrapper.AddContactRecordBean bean = gson.fromJson(response.toString(), AddContactRecordBeanWrapper.class).data;
                customer_name.setText(bean.cp_name);
                // The phone text is replaced only when the server sends a mobile value, so the
                // number from the intent stays otherwise.
                if(bean.cp_mobile_show != null){
                    phone.setText(bean.cp_mobile_show);
                }
                // The important mark starts from the server value; only "1" selects it.
                markImportant.setSelected("1".equals(bean.cpb_top));

                List<ContactStatusBean> cList = new ArrayList<>();
                // Each type_tree entry becomes a first-level option, and each entry in its list
                // becomes one of its second-level options.
                for (AddContactRecordBeanWrapper.TypeBean b : bean.type_tree) {
                    ContactStatusBean contactStatusBean = new ContactStatusBean(b.v);
                    contactStatusBean.k = b.k;
                    contactStatusBean.subText = new ArrayList<>();
                    for (AddContactRecordBeanWrapper.KVV v : b.list) {
                        ContactStatusBean contactStatusSubBean = new ContactStatusBean(v.v);
                        contactStatusSubBean.k = v.k;
                        contactStatusBean.subText.add(contactStatusSubBean);
                    }
                    cList.add(contactStatusBean);
                }
                // First-level chips use the fixed three-column width; second-level chips wrap to
                // their text when shown.
                fillFlowLayout(contactDetailRoot, cList, false);

            } catch (Exception e) {
                // A missing field in the data, such as an absent type_tree, ends up here and
                // offers a retry.
                e.printStackTrace();
                showBaseError();
            }
        }, error -> {
            cacelWaitingDialog();
            showBaseError();
        });
        request.setShouldCache(false);
        request.setTag("phonebooklogadd");
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    /**
     * Blocking dialog that either repeats initData1 with the stored ids or closes the screen; it
     * cannot be dismissed by tapping outside.
     */
    private void showBaseError() {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("数据请求错误，请重试")
                .setCancelable(false)
                .setPositiveButton("重试", (dialog, which) -> {
                    initData1(phonebookCpId, cpb_id);
                })
                .setNegativeButton("退出", (dialog, which) -> {
                    finish();
                })
                .create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Sends two independent requests: one for call statuses, give-up visibility and clue stages,
     * and one for the customer's contacts, which then resolves cp_id and calls initData1.
     */
    private void initData() {
        StringBuilder builder = new StringBuilder(Constants.NEW_LIANXI)
                .append("&token=")
                .append(sp.getStringValue(Constants.USERTOKEN))
                .append("&cid=")
                .append(cid);
        MyJsonObjectRequest request = new MyJsonObjectRequest(builder.toString(), response -> {
            Gson gson = new Gson();
            AddContactMdel model = gson.fromJson(response.toString(), AddContactMdel.class);
            // Non-zero results show the server message as a toast and build no dialogs.
            if (model.getResult() == 0) {
                if (model.getData().getCallstatus_list() != null) {
                    initdialog(model.getData().getCallstatus_list());
                }
                // The give-up row and its divider are shown only when is_show equals 1.
                if (1 == model.getData().getIs_show()) {
                    line.setVisibility(View.VISIBLE);
                    give_up_ll.setVisibility(View.VISIBLE);
                } else {
                    line.setVisibility(View.GONE);
                    give_up_ll.setVisibility(View.GONE);
                }
                try{
                    // Read from the raw JSON because the clue fields are used directly here; a
                    // missing object raises an exception that is only logged, leaving the clue row
                    // as it was.
                    JSONObject clue_stage = response.optJSONObject("data").optJSONObject("clue_stage");
                    int is_show = clue_stage.optInt("is_show", 0);
                    xiansuo_ll_content.setVisibility(1 == is_show ? View.VISIBLE : View.GONE);
                    int last_value = clue_stage.optInt("last_value", 0);
                    JSONObject clue_stage_list = response.optJSONObject("data").optJSONObject("clue_stage_list");
                    initXianSuoDialog(clue_stage_list);

                    String xianSuoValue = clue_stage_list.optString("" + last_value, "");
                }catch (Exception e){
                    e.printStackTrace();
                }

            } else {
                Toast.makeText(this, model.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            // Skips the toast once the activity is finishing or destroyed.
            if(isDestroyed() || isFinishing()){ return; }
            showToast(R.string.netbroken);
        });
        request.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(request);


        StringBuilder builder2 = new StringBuilder(Constants.CONTACT_LIST_URL)
                .append("&token=")
                .append(sp.getStringValue(Constants.USERTOKEN))
                .append("&cid=")
                .append(cid);
        // Contacts request: it fills contactList with main contacts first, then the others, and
        // then decides which contact to load.
        MyJsonObjectRequest request3 = new MyJsonObjectRequest(builder2.toString(), null, response -> {
            if(isDestroyed() || isFinishing()){ return; }
            cacelWaitingDialog();
            LogUtil.i(TAG, response.toString());
            try {
                int result = response.getInt("result");
                if (result == 0) {
                    // data is reparsed from its string form, so its members can be checked and
                    // read as a JSONObject.
                    JSONObject data = new JSONObject(response.get("data").toString());
                    // Skips a list that is absent or a JSON null, whose string form is "null".
                    if (data.has("master_contact_list") && !data.get("master_contact_list").toString().equals("null")) {//主联系人
                        JSONArray master_contact_list = data.getJSONArray("master_contact_list");
                        int length = master_contact_list.length();
                        for (int i = 0; i < length; i++) {
                            JSONObject adapterData = master_contact_list.getJSONObject(i);
                            Contact contact = (Contact) JsonParser.getInstance().convertJsonToObj(adapterData.toString(), Contact.class);
                            contact.setMaincontact(true);
                            contactList.add(contact);
                        }
                    }

                    if (data.has("contact_list") && !data.get("contact_list").toString().equals("null")) {//一般联系人
                        JSONArray contact_list = data.getJSONArray("contact_list");
                        int length = contact_list.length();
                        for (int i = 0; i < length; i++) {
                            JSONObject adapterData = contact_list.getJSONObject(i);
                            Contact contact = (Contact) JsonParser.getInstance().convertJsonToObj(adapterData.toString(), Contact.class);
                            contactList.add(contact);
                        }
                    }

                    // With no cp_id from the intent, the first contact whose mobile or tel
                    // contains phoneNumber is taken; for example, "5678" matches a mobile of
                    // "12345678".
                    if(TextUtils.isEmpty(cp_id)){
                        Iterator<Contact> iterator = contactList.iterator();
                        Contact contactTemp = new Contact();
                        while (iterator.hasNext()){
                            Contact next = iterator.next();
                            if(phoneNumber != null && ((next.getMobile() != null && next.getMobile().contains(phoneNumber))
                                    || (next.getTel() != null && next.getTel().contains(phoneNumber)))){
                                contactTemp = next;
                                break;
                            }
                        }
                        // When nothing matched, contactTemp is a new Contact, and cp_id and the
                        // name are changed only if it reports non-empty values.
                        if(!TextUtils.isEmpty(contactTemp.getId())){ this.cp_id = contactTemp.getId(); }
                        if(!TextUtils.isEmpty(contactTemp.getContactname())){
                            customer_name.setText(contactTemp.getContactname());
                        }
                    }else {
                        customer_name.setText(contactName);
                    }
                    // With no cp_id after matching, the status tree is not loaded, and the user
                    // has to pick a contact in the chooser.
                    if (!TextUtils.isEmpty(cp_id)) initData1(cp_id, cpb_id);
                } else {
                    showToast(response.getString("message"));
                }
            } catch (Exception e) {
                LogUtil.i(TAG, e.getMessage());
            }
        }, error -> {
            if(isDestroyed() || isFinishing()){ return; }
            cacelWaitingDialog();
            showToast(R.string.netbroken);
        });
        // Volley reads the tag when a request is cancelled; this tag is not among those onDestroy
        // cancels.
        request3.setShouldCache(false);
        requestQueue.add(request3);
        request3.setTag("contactsListBySingleRequest");
    }

    /**
     * Builds, without showing, a bottom sheet listing callstatuslists; picking a row shows its
     * name in qingkuang and stores its key in status.
     */
    public void initdialog(List<AddContactMdel.Callstatuslist> callstatuslists) {
        dialog = new Dialog(this, R.style.dialog);
        //获取Dialog所在的窗体
        Window dialogWindow = dialog.getWindow();
        //设置Dialog从窗体底部弹出
        dialogWindow.setGravity(Gravity.BOTTOM);
        //设置弹出动画
        dialogWindow.setWindowAnimations(R.style.anidialog);
        //设置对话框的大小
        dialogWindow.getDecorView().setPadding(0, 0, 0, 5);
        // Full-width window whose height follows its content.
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);

        View root = View.inflate(this, R.layout.bottomdlog, null);
        ListView list = root.findViewById(R.id.list);
        AddcreAapter adapter = new AddcreAapter(this, callstatuslists);
        list.setAdapter(adapter);
        // Reads the item from the adapter's list at the clicked position, so the name and key
        // shown stay in step with the adapter's list.
        list.setOnItemClickListener((parent, view, position, id) -> {
            String callstatusName = adapter.getList().get(position).getName();
            qingkuang.setText(callstatusName);
            status = adapter.getList().get(position).getCallstatus();
            dialog.dismiss();
        });
        root.findViewById(R.id.quit).setOnClickListener(v -> {
                dialog.dismiss();
        });
        dialog.setContentView(root);
    }

    /**
     * Builds, without showing, a bottom sheet of clue stages from a JSON object of key to name;
     * picking a row shows the name in xian_suo and stores the key in xiansuo_value.
     */
    public void initXianSuoDialog(JSONObject clueStageList) {
        xiansuoDialog = new Dialog(this, R.style.dialog);
        //获取Dialog所在的窗体
        Window dialogWindow = xiansuoDialog.getWindow();
        //设置Dialog从窗体底部弹出
        dialogWindow.setGravity(Gravity.BOTTOM);
        //设置弹出动画
        dialogWindow.setWindowAnimations(R.style.anidialog);
        //设置对话框的大小
        dialogWindow.getDecorView().setPadding(0, 0, 0, 5);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);

        View root = View.inflate(this, R.layout.bottomdlog, null);
        ListView list = root.findViewById(R.id.list);
        List<AddContactMdel.Callstatuslist> callStageList = new ArrayList<>();
        // Each key becomes the item's code and its string value the shown name; the row order is
        // the order in which JSONObject iterates its keys.
        Iterator<String> keys = clueStageList.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            AddContactMdel addContactMdel = new AddContactMdel();
            AddContactMdel.Callstatuslist callstatuslist = addContactMdel.new Callstatuslist();
            callstatuslist.setName(clueStageList.optString(key, ""));
            callstatuslist.setCallstatus(key);
            callStageList.add(callstatuslist);
        }
        AddcreAapter adapter = new AddcreAapter(this, callStageList);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            String callstatusName = adapter.getList().get(position).getName();
            xian_suo.setText(callstatusName);
            xiansuo_value = adapter.getList().get(position).getCallstatus();
            xiansuoDialog.dismiss();
        });
        root.findViewById(R.id.quit).setOnClickListener(v -> {
            xiansuoDialog.dismiss();
        });
        xiansuoDialog.setContentView(root);
    }

    /**
     * Prepares a date-time picker limited to the range from 2000-01-01 up to now, whose pick is
     * written into timetext.
     */
    private void initDatePicker() {
        // 日期格式为yyyy-MM-dd HH:mm:ss
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        String now = sdf.format(new Date());
        datePicker = new CustomDatePicker(this, time -> timetext.setText(time),
                "2000-01-01 00:00:00", now);
        datePicker.showSpecificTime(true); // 显示具体时间
        datePicker.setIsLoop(false); // 不允许循环滚动
    }

    /**
     * Only a successful result from the contact chooser replaces cp_id, and loads the form for it.
     * A missing name shows as empty text.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(NEW_CHOOSE_CONTACT_REQUEST_CODE == requestCode && Activity.RESULT_OK == resultCode && data != null){
            cp_id = data.getStringExtra("cp_id");
            String contactName = data.getStringExtra("contactName");
            customer_name.setText(TextUtils.isEmpty(contactName) ? "" : contactName);
            // Reloads with the new cp_id and the cpb_id kept from the previous initData1, which
            // replaces the status chips.
            initData1(cp_id, cpb_id);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request code for the contact chooser, matched in onActivityResult.
     */
    private static final int NEW_CHOOSE_CONTACT_REQUEST_CODE = 8940;

    /**
     * One status option: text is shown, and k is the server key stored as the chip tag. subText
     * holds the second-level options, and null means picking this option as a first-level choice
     * clears and hides the second level.
     */
    public static class ContactStatusBean implements Serializable {
        /**
         * Label shown on the chip.
         */
        public String text;
        /**
         * Server key of the option; createChoiceView stores it as the chip's tag.
         */
        public String k;
        /**
         * Not read here; a chip's selection lives in its View's selected state.
         */
        public boolean selected = false;
        public List<ContactStatusBean> subText = null;

        /**
         * Only the label is set here; initData1 fills k and subText after construction.
         */
        public ContactStatusBean(String text) {
            this.text = text;
        }
    }
}
