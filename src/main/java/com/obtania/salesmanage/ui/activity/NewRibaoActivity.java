/*
 * Shows one day's sales daily report as grouped rows and, when the caller allows it, lets the user
 * fill it in and submit it or save it as a draft. onCreate reads the caller's extras and wires the
 * views, then starts the first load and builds the report-date dialog. initData fetches the report
 * for the current date and rebuilds the adapter, carrying over what the user already typed.
 * Picking a date in the dialog sets the date and runs initData again. The submit and draft buttons
 * read the adapter's fields and pass them to commitRibao, which sends them and closes the screen
 * on success.
 */
package com.obtania.salesmanage.ui.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.adapter.NewRibaoAdapter;
import com.obtania.salesmanage.adapter.RibaotimeAdpter;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.KeyandValue;
import com.obtania.salesmanage.model.NewribaoModel;
import com.obtania.salesmanage.ui.view.CustomDatePicker;
import com.obtania.salesmanage.ui.view.CustomToast;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

public class NewRibaoActivity extends BaseActivity {
    SharePreferencesUtil sharePreferencesUtil;
    ExpandableListView expandlist;
    Dialog dialogtime;
    NewRibaoAdapter adapter;
    ImageView fahui;
    LinearLayout submitLayout;
    /**
     * Set from the "caogao" extra and read throughout: in draft mode the fields are pre-filled
     * from the server report and the date row cannot be tapped.
     */
    boolean iscaogao = false;
    /**
     * Set from the "canchange" extra. It decides the title, whether the submit bar is shown, and
     * whether the call count, summary and date rows are editable.
     */
    boolean canchange = false;
    /**
     * Passed to setResult after a successful submit or draft save, so the caller can tell the
     * report list needs reloading.
     */
    static final int FRESH_RIBAOLIST=1;
    /**
     * date is sent as report_date by initData and is replaced when a day is chosen in the dialog.
     * uid is appended only when date is non-null and uid is non-empty.
     */
    String date,uid;//日期
    String picktime;
    CustomDatePicker datePicker;
    /**
     * Parses a "yy-MM-dd" string and returns the previous day as "yyyy-MM-dd". Calendar normalises
     * DATE = day-1, so the first of a month becomes the last day of the month before.
     */
    public static String getSpecifiedDayBefore(String specifiedDay){
        Calendar c = Calendar.getInstance();
        Date date=null;
        try {
            date = new SimpleDateFormat("yy-MM-dd").parse(specifiedDay);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        c.setTime(date);
        int day=c.get(Calendar.DATE);
        c.set(Calendar.DATE,day-1);

        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_ribao);
        sharePreferencesUtil=SharePreferencesUtil.getInstance();
        date=getIntent().getStringExtra("date");
        uid=getIntent().getStringExtra("uid");
        canchange=getIntent().getBooleanExtra("canchange",false);
        iscaogao=getIntent().getBooleanExtra("caogao",false);
        initView();
        initData();
        // The dialog offers only two choices, today and yesterday. Each is labelled with a suffix
        // but stores the bare date as its value, and that value is what gets sent.
        List<KeyandValue> keyandValues=new ArrayList<>();
        SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        String now=simpleDateFormat.format(new Date());
        keyandValues.add(new KeyandValue(now+"(今天)",now));
        now=getSpecifiedDayBefore(now);
        keyandValues.add(new KeyandValue(now+"(昨天)",now));
        initdialog(keyandValues);

    }
    /**
     * The groups are put into a LinkedHashMap so their order is the display order. "个人信息" is group
     * 0, and its third row (index 2) is the report date, which the date dialog looks up by
     * position. The visit, assist and punch groups are added only when the server sends them, so
     * the group count varies; for that reason expansion loops over map.size().
     */
    private void initData() {
        // The loading dialog is closed in both the success and the error callback.
        showLoadingDialog();
        String url;
        if (date!=null){
            url=Constants.ADD_REPORT+"&token="+sharePreferencesUtil.getStringValue(Constants.USERTOKEN)+"&report_date="+date;
            if (!TextUtils.isEmpty(uid)){
                url=url+"&uid="+uid;
            }
        }else {
            url=Constants.ADD_REPORT+"&token="+sharePreferencesUtil.getStringValue(Constants.USERTOKEN);
        }
        MyJsonObjectRequest jsonObjectRequest=new MyJsonObjectRequest(url, response -> {
            cacelWaitingDialog();
            NewribaoModel model=new Gson().fromJson(response.toString(), NewribaoModel.class);
            // Only result 0 builds the list. Any other result shows the server message. A 0 result
            // with no data leaves the screen as it is.
            if (model.getResult()==0){
                if (model.getData()!=null){
                    NewribaoModel.Data data=model.getData();
                    LinkedHashMap<String,List> map=new LinkedHashMap<>();
                    ArrayList<KeyandValue> personalItems=new ArrayList<>();
                    personalItems.add(new KeyandValue("报告人",data.getReport().getUser_name()));
                    personalItems.add(new KeyandValue("部门",data.getReport().getUser_department()));
                    //只有能改动的时候
                    if (canchange){
                        // The date row starts empty in new-report mode. It gets a value from the
                        // previous adapter's time, from the dialog choice, or in draft mode from
                        // the server report date.
                        KeyandValue keyandValue=new KeyandValue("报告日期","");
                        // When the adapter already exists, this is a reload after a date was
                        // picked, and the previous adapter's values are reused here.
                        if (adapter!=null){
                            String call_out_string=adapter.getCall_out_string();
                            String summry_text=adapter.getSummry_text();
                            String time=adapter.getTime();
                            if (time!=null&&!time.equals("")){
                                keyandValue.setValue(time);
                            }
                        }
                        // The date is never typed in: setCanchange(false) keeps it read-only, and
                        // it changes only through the dialog opened from the child click listener.
                        keyandValue.setCanchange(false);
                        keyandValue.setBitian(true);
                        keyandValue.setRigth(true);
                        // In draft mode the server's date overrides any carried-over time, and
                        // both setBitian and setRigth are turned off for this row.
                        if (iscaogao){
                            keyandValue.setValue(data.getReport().getReport_date());
                            keyandValue.setBitian(false);
                            keyandValue.setRigth(false);
                        }
                        personalItems.add(keyandValue);
                    }else {
                        //不能改动的时候
                        personalItems.add(new KeyandValue("报告日期",data.getReport().getReport_date()));
                    }
                    map.put("个人信息",personalItems);
                    ArrayList<KeyandValue> paymentItems=new ArrayList<>();
                    paymentItems.add(new KeyandValue("新单金额",data.getReport().getAmount1()));
                    paymentItems.add(new KeyandValue("新单增值服务金额",data.getReport().getAmount1_1()));
                    paymentItems.add(new KeyandValue("续费金额",data.getReport().getAmount2()));
                    paymentItems.add(new KeyandValue("续费增值服务金额",data.getReport().getAmount2_2()));
                    map.put("当日到款",paymentItems);

                    ArrayList<KeyandValue> callItems=new ArrayList<>();
                    callItems.add(new KeyandValue("系统内客户电话量",data.getReport().getCall_in_system()));
                    callItems.add(new KeyandValue("电话已通-继续跟进电话量",data.getReport().getCall_follow()));
                    callItems.add(new KeyandValue("电话已通-不必跟进电话量",data.getReport().getCall_no_follow()));
                    callItems.add(new KeyandValue("电话未接通电话量",data.getReport().getCall_no_answer()));
                    callItems.add(new KeyandValue("电话为空号电话量",data.getReport().getCall_empty()));
                    //只有能改动的时候
                    if (canchange){
                        // The out-of-system call count is the only editable row in the call group.
                        // The text starts empty, becomes the draft value in draft mode, and then
                        // is overwritten by anything the user typed before a reload, as long as it
                        // is non-empty.
                        KeyandValue keyandValue=new KeyandValue("请输入系统外客户电话量",data.getReport().getCall_out_system());
                        keyandValue.setEdittext("");
                        keyandValue.setCanchange(true);
                        keyandValue.setBitian(true);
                        if (iscaogao){
                            keyandValue.setIscaogao(true);
                            keyandValue.setEdittext(data.getReport().getCall_out_system());

                        }
                        if (adapter!=null){
                            String call_out_string=adapter.getCall_out_string();
                            String summry_text=adapter.getSummry_text();
                            if (call_out_string!=null&& !call_out_string.equals("")){
                                keyandValue.setEdittext(call_out_string);
                            }
                        }
                        callItems.add(keyandValue);
                    }else {
                        //不能改动的时候
                        callItems.add(new KeyandValue("系统外客户电话量",data.getReport().getCall_out_system()));
                    }
                    map.put("当日电话量",callItems);
                    if (data.getMyvisit_list()!=null){
                        map.put("我的拜访",data.getMyvisit_list());
                    }
                    if (data.getAssist_list()!=null){
                        map.put("我的陪访",data.getAssist_list());
                    }
                    ArrayList<KeyandValue> summaryItems=new ArrayList<>();
                    // The summary shows the server text when read-only. When editable it is
                    // cleared, then restored from the draft, then replaced by the user's unsaved
                    // text if that is non-empty.
                    KeyandValue keyandValue=new KeyandValue("工作总结",data.getReport().getSummary());
                    //只有能改动的时候
                    if (canchange){
                        keyandValue.setValue("");
                        if (iscaogao){
                            keyandValue.setValue(data.getReport().getSummary());
                        }
                        keyandValue.setCanchange(true);

                        if (adapter!=null){
                            String call_out_string=adapter.getCall_out_string();
                            String summry_text=adapter.getSummry_text();
                            if (summry_text!=null&& !summry_text.equals("")){
                                keyandValue.setValue(summry_text);
                            }
                        }
                    }else {
                        keyandValue.setCanchange(false);
                    }

                    summaryItems.add(keyandValue);
                    map.put("工作总结",summaryItems);
                    if (data.getPunch_list()!=null){
                        map.put("我的打卡",data.getPunch_list());
                    }
                    // The old adapter's typed values are copied before it is replaced, so changing
                    // the date (which calls initData again) keeps the user's time, call count and
                    // summary.
                    String call_out_string = null,summry_text = null,time = null;
                    if (adapter!=null){
                        call_out_string=adapter.getCall_out_string();
                        summry_text=adapter.getSummry_text();
                        time=adapter.getTime();
                    }
                    adapter=new NewRibaoAdapter(map,NewRibaoActivity.this);
                    adapter.setTime(time);
                    adapter.setCall_out_string(call_out_string);
                    adapter.setSummry_text(summry_text);
                    expandlist.setAdapter(adapter);
                    // Every group is expanded, and the group click listener stops the user from
                    // collapsing them.
                    for (int i=0;i<map.size();i++){
                        expandlist.expandGroup(i);
                    }
                }

            }else {
                Toast.makeText(NewRibaoActivity.this,model.getMessage(),Toast.LENGTH_SHORT).show();
            }

        }, error -> {
            cacelWaitingDialog();
            Toast.makeText(NewRibaoActivity.this,"网络错误",Toast.LENGTH_SHORT).show();
        });
        jsonObjectRequest.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(jsonObjectRequest);
    }
    /**
     * Must run before initData, because the response callback uses expandlist and the click
     * listeners use dialogtime only after the user taps.
     */
    private void initView() {
        if (canchange){
            setTitle("新增销售日报");
            if (iscaogao){setTitle("销售日报(草稿)");}
        }else {
            setTitle("销售日报详情");
        }

        fahui=findViewById(R.id.fahui);
        fahui.setVisibility(View.VISIBLE);
        fahui.setOnClickListener(v -> {
            finish();
        });
        // Submit and draft run the same checks in order: date, then out-of-system calls, then
        // summary. The first empty one shows its prompt and stops, so nothing is sent. They differ
        // only in the loading text and the istijiao flag.
        findViewById(R.id.tijiao).setOnClickListener(v -> {
            // adapter is null until the first successful load, so taps before then are ignored.
            if (adapter==null) return;
            String time = null,calloutstr = null,summrystr = null;
            if (adapter.getTime()==null ||adapter.getTime().isEmpty()){
                showToast("请选择报告日期");
                return;
            }else {
                time = adapter.getTime();
            }
            if (adapter.getCallout()==null||adapter.getCallout().isEmpty()){
                showToast("请填写系统外客户电话量");
                return;
            }else {
                calloutstr = adapter.getCallout();
            }
            if (adapter.getSummarystr()==null ||adapter.getSummarystr().isEmpty()){
                showToast("请填写工作总结");
                return;
            }else {
                summrystr = adapter.getSummarystr();
            }
            showLoadingDialog("提交中");
            commitRibao(time,calloutstr,summrystr,true);
        });
        findViewById(R.id.caogao).setOnClickListener(v -> {
            if (adapter==null) return;
            String time = null,calloutstr = null,summrystr = null;
            if (adapter.getTime()==null ||adapter.getTime().isEmpty()){
                showToast("请选择报告日期");
                return;
            }else {
                time = adapter.getTime();
            }
            if (adapter.getCallout()==null||adapter.getCallout().isEmpty()){
                showToast("请填写系统外客户电话量");
                return;
            }else {
                calloutstr = adapter.getCallout();
            }
            if (adapter.getSummarystr()==null ||adapter.getSummarystr().isEmpty()){
                showToast("请填写工作总结");
                return;
            }else {
                summrystr = adapter.getSummarystr();
            }
            showLoadingDialog("草稿保存中");
            commitRibao(time,calloutstr,summrystr,false);
        });
        submitLayout=findViewById(R.id.submit);
        expandlist=findViewById(R.id.expandlist);
        expandlist.setGroupIndicator(null);
        // Returning true consumes group clicks, so the always-expanded groups cannot be collapsed.
        expandlist.setOnGroupClickListener((parent, v, groupPosition, id) -> {

            return true;
        });
        // Only the report-date row of "个人信息" opens the date dialog, and only in editable,
        // non-draft mode. Every other tap returns false so the default handling, such as focusing
        // an input, still happens.
        expandlist.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            if (iscaogao) return false;
            List<KeyandValue> list;
            if (canchange){
                if (adapter.getList().get(groupPosition).equals("个人信息")){
                    list=(List<KeyandValue>)adapter.getMap().get("个人信息");
                    KeyandValue keyandValue=list.get(childPosition);
                    if (keyandValue.getName().equals("报告日期")){
                        dialogtime.show();
                        return true;
                    }else return false;
                }else {
                    return false;
                }

            }else{
                //不能改报告日期
                return false;
            }

        });
        if (canchange){
            submitLayout.setVisibility(View.VISIBLE);
        }else {
            submitLayout.setVisibility(View.GONE);
        }
        // Lets focusable child views such as text inputs take focus inside list rows before the
        // list itself does.
        expandlist.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
    }
    //提交
    private void commitRibao(String time, String calloutstr, String summrystr,boolean istijiao) {
        String url;
        String status;
        if (istijiao){status="2";
        }else {status="1";}
        try {
            url = Constants.SAVA_RIBAO+"&token="+sharePreferencesUtil.getStringValue(Constants.USERTOKEN)+"&report_date="+time+"&call_out_system="+calloutstr+"&summary="+ URLEncoder.encode(summrystr,"UTF-8")+"&report_status="+status;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            url= null;
        }
        MyJsonObjectRequest jsonObjectRequest=new MyJsonObjectRequest(url, response -> {
            // Closing the loading dialog first means it also closes when the JSON has no "result"
            // key and the exception is only printed.
            cacelWaitingDialog();
            try {
                int result=response.getInt("result");
                if (result==0){
                    if (istijiao){
                        CustomToast.showToast(NewRibaoActivity.this, R.drawable.baigou,"提交成功");
                    }else {
                        CustomToast.showToast(NewRibaoActivity.this, R.drawable.baigou,"草稿保存成功");
                    }

                    setResult(FRESH_RIBAOLIST);
                    finish();
                }else {
                    String message=response.getString("message");
                    showToast(message);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {
            cacelWaitingDialog();
            if (istijiao){
                CustomToast.showToast(NewRibaoActivity.this, R.drawable.baicha,"提交失败");
            }else {
                CustomToast.showToast(NewRibaoActivity.this, R.drawable.baicha,"草稿保存失败");
            }

        });
        jsonObjectRequest.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(jsonObjectRequest);
    }
    //日期选择器
    private void initDatePicker() {

        SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        String now=simpleDateFormat.format(new Date());

        datePicker = new CustomDatePicker(this, time -> {
            picktime=time;
            LinkedHashMap<String,List> map=adapter.getMap();
            ArrayList<String> listname=adapter.getList();
            List<KeyandValue> gunadan=(List<KeyandValue>) map.get(listname.get(0));
            KeyandValue keyandValue=gunadan.get(2);
            keyandValue.setValue(time);
            adapter.notifyDataSetChanged();;
            expandlist.setAdapter(adapter);
            for (int i=0;i<adapter.getMap().size();i++){
                expandlist.expandGroup(i);
            }

        }, "2000-01-01", now);
        datePicker.showSpecificTime(true); // 显示时和分
        datePicker.setIsLoop(false); // 不允许循环滚动
    }
    //时间选择对话框
    public void initdialog(List<KeyandValue> data) {
        dialogtime = new Dialog(this, R.style.dialog);
        Window window = dialogtime.getWindow();
        android.view.WindowManager.LayoutParams params;
        // Gravity, animation, padding and MATCH_PARENT width must be set on the window before
        // setContentView, so the sheet spans the screen bottom.
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.anidialog);
        window.getDecorView().setPadding(0, 0, 0, 5);
        params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        View parent = View.inflate(this, R.layout.bottomdlog, null);
        ListView listView=parent.findViewById(R.id.list);
        RibaotimeAdpter ribaotimeAdpter=new RibaotimeAdpter(data,this);
        listView.setAdapter(ribaotimeAdpter);
        // adapter is already set when this runs, because the dialog opens only from a list row,
        // and rows exist only after initData created the adapter.
        listView.setOnItemClickListener((parent1, view, position, id) -> {
            String valu=((KeyandValue) ribaotimeAdpter.getList().get(position)).getValue();
            LinkedHashMap<String,List> map=adapter.getMap();
            ArrayList<String> listname=adapter.getList();
            List<KeyandValue> gunadan=(List<KeyandValue>) map.get(listname.get(0));
            // Index 2 of group 0 is the report-date row, matching the order initData adds name,
            // department, date.
            KeyandValue keyandValue=gunadan.get(2);
            keyandValue.setValue(valu);
            // Updating both date and the adapter time before calling initData makes the reload
            // fetch the chosen day and keeps that date in the new adapter.
            date=valu;
            adapter.setTime(valu);
            initData();
            dialogtime.dismiss();
        });
        parent.findViewById(R.id.quit).setOnClickListener(v -> dialogtime.dismiss());
        dialogtime.setContentView(parent);
    }
}
