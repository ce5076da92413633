/*
 * Shows a paged list of submitted sales daily reports fetched from a server, with two dropdown
 * popups that filter by scope (everyone or own) and by department and time range. Pull gestures,
 * popup callbacks and returns from the report editor all lead into initData. It builds a query URL
 * from the shared fields all, selectquyu, selecttime and nowpage, then either replaces or appends
 * to the adapter's list. The filter popup is built only from the first successful response's
 * department list, so the filter button opens no popup before then. A dimming background view is
 * shown while either popup is open, and tapping it closes them.
 */
package com.obtania.salesmanage.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.adapter.RibaoAdpter;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.RibaoModel;
import com.obtania.salesmanage.ui.view.Ribaopoupwinds1;
import com.obtania.salesmanage.ui.view.Ribaopoupwinds2;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.util.ArrayList;
import java.util.List;

/*
 *销售日报列表
 */
public class SaleReportActivity extends BaseActivity {
    /**
     * Request code for every launch of NewRibaoActivity, both for creating a report and for
     * opening an existing one.
     */
    private final static int START_NEWRIBAO = 1;
    /**
     * The editor must finish with result code 1, not RESULT_OK (which is -1), for onActivityResult
     * to reload the list.
     */
    private final static int RESULT_NEWRIBAO = 1;
    private ImageView add;
    private ImageView shousuo;
    private TextView titile;

    private PullToRefreshListView pulllist;
    private RibaoAdpter adpter;
    private ImageView image1;
    private TextView text1;
    private ImageView image1_ud;
    private ImageView image2;
    private TextView text2;
    private ImageView image2_ud;
    private Ribaopoupwinds1 ribaopoupwinds1;
    private Ribaopoupwinds2 ribaopoupwinds2;
    //按 selecttime 取的 datekey 值
    private String[] strings = new String[]{"0", "-1", "-7", "-30", "m0", "m1"};
    //0:全部 1：只看自己
    private int all = 0;
    /**
     * One-based page number sent to the server. It is raised before a load-more request and
     * stepped back when that request brings nothing or fails.
     */
    private int nowpage = 1;
    private SharePreferencesUtil sharePreferencesUtil;
    private LinearLayout quanbu, shaixuan;
    private TextView notify;
    private View emptyView;
    private View huibeijing;
    /**
     * Null means no department filter; it is set only by the filter popup's click callback.
     */
    RibaoModel.Department selectquyu;
    /**
     * Minus one means no time filter. Any other value is used as an index into strings, so it must
     * stay within 0 to 5.
     */
    int selecttime = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ribao);
        sharePreferencesUtil = SharePreferencesUtil.getInstance();
        // initView must run before initData, because the response handler uses pulllist, adpter
        // and notify.
        initView();
        initData(true);
        initlistener();
    }


    private void initView() {


        // Inflated without a parent. It is attached to the list only when a refresh returns no
        // reports.
        emptyView = View.inflate(this, R.layout.emptyview_list, null);
        image1 = findViewById(R.id.image1);
        text1 = findViewById(R.id.text1);
        image1_ud = findViewById(R.id.image1_ud);
        image2 = findViewById(R.id.image2);
        text2 = findViewById(R.id.text2);
        image2_ud = findViewById(R.id.image2_ud);
        huibeijing = findViewById(R.id.huibeijing);
        quanbu = findViewById(R.id.qunabu);
        shaixuan = findViewById(R.id.shaixuan);
        shousuo = findViewById(R.id.sou);
        shousuo.setVisibility(View.VISIBLE);
        shousuo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //搜索
                Intent intent = new Intent(SaleReportActivity.this, SerachdailyActivity.class);
                startActivity(intent);
            }
        });


        notify = findViewById(R.id.notify);

        titile = findViewById(R.id.title);
        titile.setText("销售日报");
        add = findViewById(R.id.jiahao);
        add.setVisibility(View.VISIBLE);
        add.setOnClickListener(view -> {
            //新建日报
            Intent intent = new Intent(this, NewRibaoActivity.class);
            // A new report opens in editable mode; its outcome comes back through
            // onActivityResult.
            intent.putExtra("canchange", true);

            startActivityForResult(intent, START_NEWRIBAO);

        });
        // The adapter starts with an empty list so that load-more can append to the list returned
        // by getList.
        adpter = new RibaoAdpter(this, new ArrayList<>());
        pulllist = findViewById(R.id.pulllist);
        pulllist.setAdapter(adpter);
        pulllist.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pulling down always restarts from page 1 and replaces the whole list.
                nowpage = 1;

                initData(true);

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                //上拉加载更多
                nowpage++;
                // False means append: the response handler adds the new page to the existing rows.
                initData(false);
            }
        });
        pulllist.setOnItemClickListener((parent, view, position, id) -> {
            //进入日报详情
            Intent intent = new Intent(this, NewRibaoActivity.class);
            // Click positions are offset by one for the list's header row, so position 1 is the
            // first report.
            intent.putExtra("date", adpter.getList().get(position - 1).getReport_date());
            intent.putExtra("uid", adpter.getList().get(position - 1).getUid());
            // A report whose status is "1" opens as an editable draft; any other status opens
            // read-only.
            if ("1".equals(adpter.getList().get(position - 1).getReport_status())) {
                intent.putExtra("caogao", true);
                intent.putExtra("canchange", true);
            }
            startActivityForResult(intent, START_NEWRIBAO);

        });


    }


    private void initlistener() {
        //弹窗
        ribaopoupwinds1 = new Ribaopoupwinds1(this, new Ribaopoupwinds1.Myonclick() {
            @Override
            public void clicktype1() {
                //全部
                image2.setImageResource(R.drawable.shuaixuan);
                text2.setTextColor(getResources().getColor(R.color.color_3));
                image2_ud.setImageResource(R.drawable.ribaoxiala);
                image2_ud.setRotation(0);
                // Choosing a scope drops any department and time filter and resets the filter
                // popup. A filter choice in turn resets the scope to everyone, so the two never
                // combine.
                selecttime = -1;
                selectquyu = null;
                if (ribaopoupwinds2 != null)
                    ribaopoupwinds2.reSetimage();
                huibeijing.setVisibility(View.GONE);
                image1.setImageResource(R.drawable.quanbu);
                text1.setText("全部");
                text1.setTextColor(getResources().getColor(R.color.color_3));
                image1_ud.setImageResource(R.drawable.ribaoxiala);
                image1_ud.setRotation(0);
                nowpage = 1;
                // Sent as my_report=0, which asks for everyone's reports.
                all = 0;
                initData(true);
            }

            @Override
            public void clicktype2() {
                //自己
                image2.setImageResource(R.drawable.shuaixuan);
                text2.setTextColor(getResources().getColor(R.color.color_3));
                image2_ud.setImageResource(R.drawable.ribaoxiala);
                image2_ud.setRotation(0);
                selecttime = -1;
                selectquyu = null;
                if (ribaopoupwinds2 != null)
                    ribaopoupwinds2.reSetimage();
                huibeijing.setVisibility(View.GONE);
                image1_ud.setRotation(0);
                image1.setImageResource(R.drawable.mouse_h);
                text1.setText("只看自己");
                text1.setTextColor(getResources().getColor(R.color.title_bg));
                image1_ud.setImageResource(R.drawable.ribaoxiala_h);
                nowpage = 1;
                // Sent as my_report=1, which restricts the list to the user's own reports.
                all = 1;
                initData(true);
            }

            @Override
            public void clicktype3() {
                //草稿
                huibeijing.setVisibility(View.GONE);
                // Opening drafts changes no filter and triggers no reload.
                image1_ud.setRotation(0);
                Intent intent = new Intent(SaleReportActivity.this, CaogaoActivity.class);
                startActivity(intent);

            }
        }, quanbu);
        quanbu.setOnClickListener(v -> {
            //点击全部
            image2_ud.setRotation(0);
            // The arrow's rotation doubles as the open flag: 180 while this button's popup is
            // open, 0 otherwise.
            if (image1_ud.getRotation() == 0) {
                image1_ud.setRotation(180);
            } else
                image1_ud.setRotation(0);
            // Only one popup is open at a time, so the other one is closed first.
            if (ribaopoupwinds2 != null) {
                if (ribaopoupwinds2.ishowing()) {
                    ribaopoupwinds2.dismiss();
                }
            }
            if (ribaopoupwinds1 != null) {
                if (ribaopoupwinds1.isShowing()) {
                    ribaopoupwinds1.dismiss();
                    huibeijing.setVisibility(View.GONE);
                } else {
                    ribaopoupwinds1.show();
                    huibeijing.setVisibility(View.VISIBLE);
                }
            }

        });
        shaixuan.setOnClickListener(v -> {
            image1_ud.setRotation(0);
            // Same arrow toggle as the scope button. Until the first successful load creates the
            // filter popup, only the arrow turns.
            if (image2_ud.getRotation() == 0) {
                image2_ud.setRotation(180);
            } else
                image2_ud.setRotation(0);
            if (ribaopoupwinds1 != null) {
                if (ribaopoupwinds1.isShowing()) {
                    ribaopoupwinds1.dismiss();
                }
            }
            if (ribaopoupwinds2 != null) {
                if (ribaopoupwinds2.ishowing()) {
                    ribaopoupwinds2.dismiss();
                    huibeijing.setVisibility(View.GONE);
                } else {
                    // The popup is synced with the current filter before showing, since a scope
                    // choice can clear the filter while the popup is closed.
                    ribaopoupwinds2.setSelection(selectquyu,selecttime);
                    ribaopoupwinds2.show();
                    huibeijing.setVisibility(View.VISIBLE);
                }
            }

        });
        // Dismissal of the scope popup by any route, such as a touch outside it, also hides the
        // dim background.
        ribaopoupwinds1.getPopupWindow().setOnDismissListener(() -> huibeijing.setVisibility(View.GONE));
        // Tapping the dim background closes whichever popup is open and returns its arrow to 0.
        huibeijing.setOnClickListener(v -> {
            //关闭弹窗
            huibeijing.setVisibility(View.GONE);
            if (ribaopoupwinds1 != null) {
                if (ribaopoupwinds1.isShowing()) {
                    ribaopoupwinds1.dismiss();
                    image1_ud.setRotation(0);
                }
            }
            if (ribaopoupwinds2 != null) {
                if (ribaopoupwinds2.ishowing()) {
                    ribaopoupwinds2.dismiss();
                    image2_ud.setRotation(0);
                }
            }
        });

    }

    //获取底部日报列表
    private void initData(boolean refresh) {

        // The query always asks for report_status=2. For example, page 3 of the user's own reports
        // adds "&page=3&report_status=2&my_report=1".
        String url = Constants.RIBAO_LIST + "&token=" + sharePreferencesUtil.getStringValue(Constants.USERTOKEN) + "&page=" + nowpage + "&report_status=2&my_report=" + all;
        //添加地区

        if(selectquyu!=null){
            // A zero at any level means that level is unset and is left out. For example, area 5,
            // place 0 and ministry 12 add "&area=5&ministry=12".
            if(selectquyu.getArea()!=0){
                url+="&area="+selectquyu.getArea();
            }
            if(selectquyu.getPlace()!=0){
                url+="&place="+selectquyu.getPlace();
            }
            if(selectquyu.getMinistry()!=0){
                url+="&ministry="+selectquyu.getMinistry();
            }

        }

        //添加时间
        if (selecttime != -1) {
            // Maps the chosen time index to its datekey. For example, selecttime 2 adds
            // "&datekey=-7".
            url += "&datekey=" + strings[selecttime];
        }
        MyJsonObjectRequest list = new MyJsonObjectRequest(url, response -> {
            // The response can arrive after the screen is closing, so no views are touched then.
            if (isDestroyed() || isFinishing()) {
                return;
            }
            // Stops the pull indicator for both pull directions.
            if (pulllist.isRefreshing())
                pulllist.onRefreshComplete();
            RibaoModel ribaosendmodel = new Gson().fromJson(response.toString(), RibaoModel.class);
            // Result 0 means success; any other result only shows the server's message.
            if (ribaosendmodel.getResult() == 0) {
                //初始化里面二级数据
                if (ribaopoupwinds2 == null) {
                    // Built once, from the first successful response; department lists in later
                    // responses are ignored.
                    ribaopoupwinds2 = new Ribaopoupwinds2(this, shaixuan, ribaosendmodel.getData().getDepartment_list(), new Ribaopoupwinds2.Myonclick() {
                        @Override
                        public void click(RibaoModel.Department selectquyu, int selecttime) {

                            if (ribaopoupwinds1 != null)
                                ribaopoupwinds1.reSetimage();
                            image1.setImageResource(R.drawable.quanbu);
                            text1.setText("全部");
                            text1.setTextColor(getResources().getColor(R.color.color_3));
                            image1_ud.setImageResource(R.drawable.ribaoxiala);
                            image1_ud.setRotation(0);
                            all = 0;
                            SaleReportActivity.this.selectquyu=selectquyu;
                            SaleReportActivity.this.selecttime=selecttime;
                            nowpage = 1;
                            initData(true);

                            // The filter button is highlighted only while a department or a time
                            // range is set.
                            if (selectquyu == null && selecttime == -1) {
                                image2.setImageResource(R.drawable.shuaixuan);
                                text2.setTextColor(getResources().getColor(R.color.color_3));
                                image2_ud.setImageResource(R.drawable.ribaoxiala);
                                image2_ud.setRotation(0);
                            } else {
                                image2.setImageResource(R.drawable.shuaixuan_h);
                                text2.setTextColor(getResources().getColor(R.color.title_bg));
                                image2_ud.setImageResource(R.drawable.ribaoxiala_h);
                                image2_ud.setRotation(0);
                            }
                            huibeijing.setVisibility(View.GONE);


                        }

                        @Override
                        public void click2() {
                            if (ribaopoupwinds1 != null)
                                ribaopoupwinds1.reSetimage();
                            image2.setImageResource(R.drawable.shuaixuan);
                            text2.setTextColor(getResources().getColor(R.color.color_3));
                            image2_ud.setImageResource(R.drawable.ribaoxiala);
                            selectquyu = null;
                            selecttime = -1;
                            nowpage = 1;
                            initData(true);
                        }
                    });
                }

                //草稿数量提示
                if (ribaosendmodel.getData().getDraft_count() == null || ribaosendmodel.getData().getDraft_count().equals("") || ribaosendmodel.getData().getDraft_count().equals("0")) {
                    notify.setVisibility(View.GONE);

                } else {
                    notify.setVisibility(View.VISIBLE);
                    notify.setText("注：您有" + ribaosendmodel.getData().getDraft_count() + "条草稿尚未提交");
                }

                if (refresh) {
                    // On refresh, a null or empty report list clears the rows and attaches the
                    // empty view. A non-empty list then replaces the rows.
                    if (ribaosendmodel.getData().getReport_list() == null||ribaosendmodel.getData().getReport_list().size()==0) {
                        adpter.setList(null);
                        pulllist.setEmptyView(emptyView);
                    }
                    if (ribaosendmodel.getData().getReport_list() != null) {
                        adpter.setList(ribaosendmodel.getData().getReport_list());
                        adpter.notifyDataSetChanged();
                    }

                } else {
                    // Load-more appends to the current list. A null or empty report_list is the
                    // end: it shows a message and steps the page back.
                    if (ribaosendmodel.getData().getReport_list() != null && ribaosendmodel.getData().getReport_list().size() > 0) {
                        // Appends to the adapter's own list object in place, then sets it back to
                        // redraw.
                        List<RibaoModel.Report> list1 = adpter.getList();
                        list1.addAll(ribaosendmodel.getData().getReport_list());
                        adpter.setList(list1);
                        adpter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, "没有更多数据", Toast.LENGTH_SHORT).show();
                        // Stepping back makes the next pull-up ask for the same page again. For
                        // example, if page 3 comes back empty, nowpage returns to 2 and the next
                        // pull-up requests page 3.
                        nowpage--;
                    }
                }

            } else {
                Toast.makeText(this, ribaosendmodel.getMessage(), Toast.LENGTH_SHORT).show();
            }


        }, error -> {
            // On a network error, only the pull indicator is stopped and the page counter is
            // corrected; the rows stay as they were.
            if (isDestroyed() || isFinishing()) {
                return;
            }
            if (pulllist.isRefreshing())
                pulllist.onRefreshComplete();
            // Only a failed load-more rolls the page back; a failed refresh keeps page 1.
            if (!refresh)
                nowpage--;
        });
        // Caching is turned off so that each pull fetches current data.
        list.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(list);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to this screen, for example from search or drafts, closes any popup still
        // open and resets its arrow and the dim background.
        if (ribaopoupwinds1 != null) {
            if (ribaopoupwinds1.isShowing()) {
                ribaopoupwinds1.dismiss();
                image1_ud.setRotation(0);
                huibeijing.setVisibility(View.GONE);
            }
        }
        if (ribaopoupwinds2 != null) {
            if (ribaopoupwinds2.ishowing()) {
                ribaopoupwinds2.dismiss();
                image2_ud.setRotation(0);
                huibeijing.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, such as a cancelled editor, leaves the list unchanged.
        if (requestCode == START_NEWRIBAO && resultCode == RESULT_NEWRIBAO) {
            nowpage = 1;
            initData(true);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
