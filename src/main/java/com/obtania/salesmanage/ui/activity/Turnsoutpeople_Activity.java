/*
 * Lets the user pick a colleague to hand over the record named by the "cid" intent extra. initData
 * fetches the candidate users and groups them under the upper-case first letter of their pinyin
 * names, in ascending order. It shows every group expanded. The side bar jumps to a tapped
 * letter's group. The submit button opens a confirm dialog with the adapter's current user name,
 * and confirming sends the transfer request; on success the screen sets result 1003 and finishes.
 * The adapter exists only once the list has loaded, so the listeners check it for null first.
 */
package com.obtania.salesmanage.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.promeg.pinyinhelper.Pinyin;
import com.google.gson.Gson;
import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.adapter.Trunout_expandadapter;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.NameandValue;
import com.obtania.salesmanage.model.Turnout_modles;
import com.obtania.salesmanage.ui.view.Bottomdialog_Trunout;
import com.obtania.salesmanage.ui.view.SideBar;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONException;

/**
 * 在这个页面选择转给谁
 */
public class Turnsoutpeople_Activity extends BaseActivity {


    RelativeLayout activityturnsoutpeople;
    ExpandableListView expandlist;
    TextView dialog;
    SideBar sidrbar;
    Button bt;
    Bottomdialog_Trunout bottondialog;
    SharePreferencesUtil sharePreferencesUtil;
    ImageView fanhui;

    /**
     * Stays null until the user list request succeeds; the side bar and submit listeners test for
     * that before using it.
     */
    Trunout_expandadapter expandadapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_turnsoutpeople);
        // initListener wires listeners onto views and the bottom dialog created in initView, so
        // that call must come first; initData sets sharePreferencesUtil before any listener can
        // use it.
        initView();
        initData();
        initListener();
    }

    private void initListener() {
        fanhui.setOnClickListener(v -> finish());
        bt.setOnClickListener(v -> {
            // Without a loaded list or a chosen user, a toast appears instead of the dialog.
            if (expandadapter != null && expandadapter.getUserListBean() != null) {
                bottondialog.setName(expandadapter.getUserListBean().getUsername());
                bottondialog.getDialog().show();
            } else {
                showToast("请先选择你要转出的人。");
            }
        });

        sidrbar.setOnTouchingLetterChangedListener(s -> {
            if (expandadapter != null) {
                // Group titles are stored in the same order as the groups, so a letter's index in
                // getGlist is its group position; a letter with no users does nothing.
                for (int i = 0; i < expandadapter.getGlist().size(); i++) {
                    if (s.equals(expandadapter.getGlist().get(i))) {
                        expandlist.setSelectedGroup(i);
                        return;
                    }
                }
            }
        });
        bottondialog.setListner(v -> {
            // The request sends the cid extra and the chosen user's uid; the confirm button is
            // reachable only after the submit check found a user, so the adapter call here has
            // data.
            MyJsonObjectRequest myJsonObjectRequest = new MyJsonObjectRequest(Constants.BAOCHUN_ZHUANCHU + "&token=" + sharePreferencesUtil.getStringValue(Constants.USERTOKEN) + "&cid=" + getIntent().getStringExtra("cid") + "&touid=" + expandadapter.getUserListBean().getUid(), response -> {
                try {
                    if (response.getInt("result") == 0) {
                        showToast("转出成功");
                        // Result code 1003 lets the calling screen know the transfer happened.
                        setResult(1003);
                        finish();
                    } else {
                        showToast(response.getString("message"));
                    }
                } catch (JSONException e) {
                    // A response without a readable result or message only prints the trace; no
                    // toast is shown and the screen stays open.
                    e.printStackTrace();
                }
            }, error -> {
                showToast(R.string.netbroken);
            });
            myJsonObjectRequest.setShouldCache(false);
            HelperVolley.getInstance().getRequestQueue().add(myJsonObjectRequest);
        }, v -> bottondialog.getDialog().dismiss());
    }

    private void initData() {
        sharePreferencesUtil = SharePreferencesUtil.getInstance();
        MyJsonObjectRequest myJsonObjectRequest = new MyJsonObjectRequest(Constants.ZHUANCHU_LIEBIAO + "&token=" + sharePreferencesUtil.getStringValue(Constants.USERTOKEN) + "&cid=" + getIntent().getStringExtra("cid"), response -> {
            Gson gson = new Gson();
            Turnout_modles turnout_modles = gson.fromJson(response.toString(), Turnout_modles.class);
            if (turnout_modles.getResult() == 0) {
                List<Turnout_modles.DataBean.UserListBean> user_list = turnout_modles.getData().getUser_list();
                //分组的首字母
                ArrayList<String> strings = new ArrayList<>();
                //每个人员的具体信息
                List<List<Turnout_modles.DataBean.UserListBean>> groupList = new ArrayList<>();
                //按首字母分组
                TreeMap<Character, List<Turnout_modles.DataBean.UserListBean>> map = new TreeMap<>();
                // Each user is filed under a key in a TreeMap keyed by character, which keeps the
                // keys in ascending order, so '#' sorts before 'A' to 'Z'.
                for (Turnout_modles.DataBean.UserListBean bean : user_list) {
                    String pinyin = Pinyin.toPinyin(bean.getUsername(), "");
                    // Upper-casing puts names whose pinyin starts with 'a' or 'A' into the same
                    // group.
                    pinyin = pinyin.toUpperCase();
                    //将首字母和名字存储到对象中
                    NameandValue nameandValue = new NameandValue();
                    nameandValue.setName(pinyin.charAt(0));
                    nameandValue.setBean(bean);
                    // A first character that is not a Latin letter, such as a digit, is filed
                    // under '#'.
                    if (!String.valueOf(pinyin.charAt(0)).matches("[a-zA-Z]")) {
                        nameandValue.setName('#');
                    }
                    if (map.containsKey(nameandValue.getName())) {
                        // Users with the same key are appended in the order the server returned
                        // them.
                        map.get(nameandValue.getName()).add(nameandValue.getBean());
                    } else {
                        List<Turnout_modles.DataBean.UserListBean> list = new ArrayList<>();
                        list.add(nameandValue.getBean());
                        map.put(nameandValue.getName(), list);
                    }
                }
                //开始分组,拿到所有字母,根据key去拿所有对象
                for (Character ch : map.keySet()) {
                    strings.add(String.valueOf(ch));
                    groupList.add(map.get(ch));
                }
                //设置适配器
                expandadapter = new Trunout_expandadapter(groupList, strings, Turnsoutpeople_Activity.this);
                expandlist.setAdapter(expandadapter);
                //全局展开列表
                for (int i = 0; i < expandadapter.getGroupCount(); i++) {
                    expandlist.expandGroup(i);
                }
                //去除小三角
                expandlist.setGroupIndicator(null);
                //去除点击事件
                expandlist.setOnGroupClickListener((parent, v, groupPosition, id) -> true);
            } else {
                showToast(turnout_modles.getMessage());
            }

        }, error -> {
            showToast(R.string.netbroken);
        });
        myJsonObjectRequest.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(myJsonObjectRequest);
    }

    private void initView() {
        setTitle("选择转入人");
        expandlist = findViewById(R.id.expandlist);
        dialog = findViewById(R.id.dialog);
        sidrbar = findViewById(R.id.sidrbar);
        activityturnsoutpeople = findViewById(R.id.activity_turnsoutpeople);
        bt = findViewById(R.id.RButton);
        bt.setText("提交");
        bt.setTextColor(Color.WHITE);
        bt.setVisibility(View.VISIBLE);
        // The dialog's two buttons are labelled "完成" and "取消"; the actions for those buttons are
        // attached in initListener.
        bottondialog = new Bottomdialog_Trunout(this, "完成", "取消");
        sidrbar.setTextView(dialog);
        fanhui = findViewById(R.id.fahui);
        fanhui.setVisibility(View.VISIBLE);
    }

}
