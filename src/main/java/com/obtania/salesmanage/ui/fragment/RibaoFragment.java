/*
 * Shows a paged, pull-to-refresh list of sales daily reports fetched with Volley and lets the user
 * narrow it by scope or by area and date filters. Each change of page, scope or filter writes the
 * shared fields nowpage, all, selectquyu and selecttime, then calls initData, which rebuilds the
 * request URL from them and, in its response, either replaces or appends to the adapter's list.
 * Two popups drive the header: the first sets the scope or opens the draft screen, the second sets
 * filters and is built only from the first successful response's department list. A dim overlay
 * view is shown while either popup is open and closes them when tapped.
 */
package com.obtania.salesmanage.ui.fragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.adapter.RibaoAdpter;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.RibaoModel;
import com.obtania.salesmanage.ui.activity.CaogaoActivity;
import com.obtania.salesmanage.ui.activity.NewRibaoActivity;
import com.obtania.salesmanage.ui.activity.SerachdailyActivity;
import com.obtania.salesmanage.ui.view.Ribaopoupwinds1;
import com.obtania.salesmanage.ui.view.Ribaopoupwinds2;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RibaoFragment extends Fragment {
    ImageView image1;
    TextView text1;
    ImageView image1_ud;
    ImageView image2;
    TextView text2;
    ImageView image2_ud;
    View huibeijing;
    PullToRefreshListView pulllist;
    RibaoAdpter adpter;
    LinearLayout quanbu, shaixuan;
    SharePreferencesUtil sharePreferencesUtil;
    Ribaopoupwinds1 ribaopoupwinds1;
    Ribaopoupwinds2 ribaopoupwinds2;
    View emptyView;
    ImageView shousuo, add;
    TextView titile;
    TextView notify;
    /**
     * Values for the datekey parameter, indexed by selecttime: selecttime 2 sends "&datekey=-7",
     * and an index of -1 sends no datekey at all, so any other index must lie between 0 and 5.
     */
    String[] strings = new String[]{"0", "-1", "-7", "-30", "m0", "m1"};
    int all = 0;//0 是看到全部下属的日报,1是看自己的日报
    /**
     * Area/place/ministry filter chosen in the second popup; null means no such filter, and each
     * of its non-zero ids becomes its own URL parameter.
     */
    RibaoModel.Department selectquyu;
    /**
     * -1 means no date filter; any other value is an index into strings.
     */
    int selecttime = -1;
    /**
     * Request code used both by the add button and by item taps to open NewRibaoActivity, so
     * onActivityResult handles both the same way.
     */
    static final int START_NEWRIBAO = 1;
    /**
     * Compared with the returned result code; its value 1 equals Activity.RESULT_FIRST_USER, not
     * RESULT_OK (-1), so only a screen that returns exactly 1 triggers the reload.
     */
    static final int RESULT_NEWRIBAO = 1;
    /**
     * 1-based page sent to the server; pull-up increments it before the request, and it is rolled
     * back when load-more brings nothing or fails, so the next pull asks for the same page again.
     */
    int nowpage = 1;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ribaofrag_layout, container, false);
        sharePreferencesUtil = SharePreferencesUtil.getInstance();
        // initData only queues an asynchronous request; its callbacks use pulllist and adpter
        // assigned in initView, and the response arrives after initlistener has created the first
        // popup.
        initView(view);
        initData(true);
        initlistener();
        return view;
    }

    private void initlistener() {
        // The first popup is anchored to quanbu and reports one of three choices through
        // Myonclick.
        ribaopoupwinds1 = new Ribaopoupwinds1(getContext(), new Ribaopoupwinds1.Myonclick() {
            @Override
            public void clicktype1() {
                image2.setImageResource(R.drawable.shuaixuan);
                text2.setTextColor(getResources().getColor(R.color.color_3));
                image2_ud.setImageResource(R.drawable.ribaoxiala);
                image2_ud.setRotation(0);
                // Switching scope clears the date and area filters and restores the filter header
                // to its plain style, so a scope choice and a filter never apply together here.
                selecttime = -1;
                selectquyu = null;
                if (ribaopoupwinds2 != null) {
                    ribaopoupwinds2.reSetimage();
                }
                huibeijing.setVisibility(View.GONE);
                //全部
                image1.setImageResource(R.drawable.quanbu);
                text1.setText("全部");
                text1.setTextColor(getResources().getColor(R.color.color_3));
                image1_ud.setImageResource(R.drawable.ribaoxiala);
                image1_ud.setRotation(0);
                // Restarting at page 1 with freshormore true makes the reload replace the list
                // instead of appending.
                nowpage = 1;
                all = 0;
                initData(true);
            }

            @Override
            public void clicktype2() {
                image2.setImageResource(R.drawable.shuaixuan);
                text2.setTextColor(getResources().getColor(R.color.color_3));
                image2_ud.setImageResource(R.drawable.ribaoxiala);
                image2_ud.setRotation(0);
                selecttime = -1;
                selectquyu = null;
                if (ribaopoupwinds2 != null) {
                    ribaopoupwinds2.reSetimage();
                }
                huibeijing.setVisibility(View.GONE);
                image1_ud.setRotation(0);
                //只看自己
                image1.setImageResource(R.drawable.mouse_h);
                text1.setText("只看自己");
                // The "only mine" scope is marked by the highlighted icons and the title_bg color;
                // "全部" uses the plain ones.
                text1.setTextColor(getResources().getColor(R.color.title_bg));
                image1_ud.setImageResource(R.drawable.ribaoxiala_h);
                nowpage = 1;
                all = 1;
                initData(true);
            }

            @Override
            public void clicktype3() {//草稿箱
                // Opening the draft screen changes no filter or scope state and sends no request.
                huibeijing.setVisibility(View.GONE);
                image1_ud.setRotation(0);
                Intent intent = new Intent(getContext(), CaogaoActivity.class);
                startActivity(intent);
            }
        }, quanbu);
        // The arrow's 0/180 rotation tracks whether this popup is meant to be open; the other
        // popup is closed first so only one shows at a time.
        quanbu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                image2_ud.setRotation(0);
                if (image1_ud.getRotation() == 0) {
                    image1_ud.setRotation(180);
                } else {
                    image1_ud.setRotation(0);

                }
                if (ribaopoupwinds2 != null && ribaopoupwinds2.ishowing()) {
                    ribaopoupwinds2.dismiss();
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
            }
        });
        // Same toggle for the filter popup, but it does nothing until ribaopoupwinds2 exists, that
        // is before the first successful response.
        shaixuan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                image1_ud.setRotation(0);
                if (image2_ud.getRotation() == 0) {
                    image2_ud.setRotation(180);
                } else {
                    image2_ud.setRotation(0);

                }
                if (ribaopoupwinds1 != null && ribaopoupwinds1.isShowing()) {
                    ribaopoupwinds1.dismiss();
                }
                if (ribaopoupwinds2 != null) {
                    if (ribaopoupwinds2.ishowing()) {
                        ribaopoupwinds2.dismiss();
                        huibeijing.setVisibility(View.GONE);
                    } else {
                        // Passing the current selection lets the reopened popup reflect the
                        // filters already applied.
                        ribaopoupwinds2.setSelection(selectquyu, selecttime);
                        ribaopoupwinds2.show();
                        huibeijing.setVisibility(View.VISIBLE);
                    }
                }

            }
        });
        // Hides the overlay whenever the first popup closes by any path, including ones that
        // bypass the click handlers in this method.
        ribaopoupwinds1.getPopupWindow().setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                huibeijing.setVisibility(View.GONE);
            }
        });
        // The overlay sits behind the open popup; tapping it closes whichever popup is showing and
        // resets that popup's arrow.
        huibeijing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
            }
        });
    }

    /**
     * freshormore true replaces the adapter's list with the returned page; false appends it to the
     * rows already shown.
     */
    private void initData(final boolean freshormore) {
        // RIBAO_LIST is followed directly by "&", so it must already carry a query string; the
        // token is read from preferences on every call, report_status is always 2 and my_report
        // carries the scope in all.
        String url = Constants.RIBAO_LIST + "&token=" + sharePreferencesUtil.getStringValue(Constants.USERTOKEN) + "&page=" + nowpage + "&report_status=" + 2 + "&my_report=" + all;
        // Zero ids are left out: a department with area 5, place 0 and ministry 3 adds
        // "&area=5&ministry=3".
        if (selectquyu != null) {
            if (selectquyu.getArea() != 0) {
                url += "&area=" + selectquyu.getArea();
            }
            if (selectquyu.getPlace() != 0) {
                url += "&place=" + selectquyu.getPlace();
            }
            if (selectquyu.getMinistry() != 0) {
                url += "&ministry=" + selectquyu.getMinistry();
            }
        }
        if (selecttime != -1) {
            url += "&datekey=" + strings[selecttime];
        }
        MyJsonObjectRequest myJsonObjectRequest = new MyJsonObjectRequest(url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The fragment may have left its activity by the time the reply arrives;
                        // returning early keeps the callback from touching views or showing
                        // toasts.
                        FragmentActivity activity = getActivity();
                        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
                            return;
                        }
                        // Stops the spinner for both pull directions; the initial load and filter
                        // reloads are not refreshes and skip this.
                        if (pulllist.isRefreshing()) {
                            pulllist.onRefreshComplete();
                        }
                        RibaoModel model = new Gson().fromJson(response.toString(), RibaoModel.class);
                        // Result 0 is success; any other result only toasts the server message and
                        // leaves the list and page unchanged.
                        if (model.getResult() == 0) {
                            // Built once; department lists in later responses do not update an
                            // existing popup.
                            if (ribaopoupwinds2 == null) {
                                ribaopoupwinds2 = new Ribaopoupwinds2(getContext(), shaixuan, model.getData().getDepartment_list(), new Ribaopoupwinds2.Myonclick() {
                                    @Override
                                    public void click(RibaoModel.Department department, int time) {
                                        //这里返回的是区域选择的对象 和时间选择的int index
                                        if (ribaopoupwinds1 != null) {
                                            ribaopoupwinds1.reSetimage();
                                        }
                                        //全部
                                        image1.setImageResource(R.drawable.quanbu);
                                        text1.setText("全部");
                                        text1.setTextColor(getResources().getColor(R.color.color_3));
                                        image1_ud.setImageResource(R.drawable.ribaoxiala);
                                        image1_ud.setRotation(0);
                                        // Applying a filter always returns the scope to all (all =
                                        // 0) and restores the first popup and header, the mirror
                                        // of clicktype1/clicktype2 clearing the filters.
                                        all = 0;
                                        selectquyu = department;
                                        selecttime = time;
                                        nowpage = 1;
                                        initData(true);
                                        // A null department with time -1 means the popup returned
                                        // no selection, so the header goes back to plain; any
                                        // other combination marks it highlighted.
                                        if (department == null && time == -1) {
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
                                        // Unlike click, this clears both filters but keeps the
                                        // current scope in all while reloading page 1.
                                        if (ribaopoupwinds1 != null) {
                                            ribaopoupwinds1.reSetimage();
                                        }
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
                            //草稿
                            if (model.getData().getDraft_count() == null || model.getData().getDraft_count().equals("") || model.getData().getDraft_count().equals("0")) {
                                // The notice is hidden when the count is null, empty or "0"; any
                                // other string is shown verbatim inside the message.
                                notify.setVisibility(View.GONE);
                            } else {
                                notify.setVisibility(View.VISIBLE);
                                notify.setText("注：您有" + model.getData().getDraft_count() + "条草稿尚未提交");
                            }
                            if (freshormore) {
                                // For a null list the adapter receives null and the empty view is
                                // attached; for an empty non-null list both branches run and the
                                // adapter ends with that empty list.
                                if (model.getData().getReport_list() == null || model.getData().getReport_list().size() == 0) {
                                    adpter.setList(null);
                                    pulllist.setEmptyView(emptyView);
                                }
                                if (model.getData().getReport_list() != null) {
                                    adpter.setList(model.getData().getReport_list());
                                    adpter.notifyDataSetChanged();
                                }

                            } else {
                                // A null or empty list on load-more means no further pages: it
                                // shows a message and steps the page back.
                                if (model.getData().getReport_list() != null && model.getData().getReport_list().size() > 0) {
                                    // New rows are added to the adapter's own list object, which
                                    // is then set back before notifying.
                                    List<RibaoModel.Report> list = adpter.getList();
                                    list.addAll(model.getData().getReport_list());
                                    adpter.setList(list);
                                    adpter.notifyDataSetChanged();
                                } else {
                                    Toast.makeText(getActivity(), "没有更多数据", Toast.LENGTH_SHORT).show();
                                    nowpage--;
                                }

                            }
                        } else {
                            Toast.makeText(getActivity(), model.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                FragmentActivity activity = getActivity();
                if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
                    return;
                }
                if (pulllist.isRefreshing()) {
                    pulllist.onRefreshComplete();
                }
                // Only load-more rolls the page back; a failed refresh already set nowpage to 1
                // before sending.
                if (!freshormore) {
                    nowpage--;
                }
            }
        });
        // The request joins the shared Volley queue, and its listeners run later, after this
        // method has returned.
        HelperVolley.getInstance().getRequestQueue().add(myJsonObjectRequest);
    }


    /**
     * When the host reports this fragment as no longer visible, any open popup is dismissed and
     * the overlay hidden so they do not stay over another page.
     */
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser) {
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
    }

    private void initView(View view) {
        // Inflated without a parent; it is attached only by pulllist.setEmptyView when a refresh
        // returns no rows.
        emptyView = View.inflate(getContext(), R.layout.emptyview_list, null);
        image1 = view.findViewById(R.id.image1);
        text1 = view.findViewById(R.id.text1);
        image1_ud = view.findViewById(R.id.image1_ud);
        image2 = view.findViewById(R.id.image2);
        text2 = view.findViewById(R.id.text2);
        image2_ud = view.findViewById(R.id.image2_ud);
        huibeijing = view.findViewById(R.id.huibeijing);
        quanbu = view.findViewById(R.id.qunabu);
        shaixuan = view.findViewById(R.id.shaixuan);
        shousuo = view.findViewById(R.id.sou);
        shousuo.setVisibility(View.VISIBLE);
        shousuo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), SerachdailyActivity.class);
                startActivity(intent);
            }
        });
        notify = view.findViewById(R.id.notify);
        titile = view.findViewById(R.id.title);
        titile.setText("销售日报");
        add = view.findViewById(R.id.jiahao);
        add.setVisibility(View.VISIBLE);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), NewRibaoActivity.class);
                // A new report is opened editable; item taps set canchange only for status "1".
                intent.putExtra("canchange", true);
                startActivityForResult(intent, START_NEWRIBAO);
            }
        });
        //创建适配器
        adpter = new RibaoAdpter(getActivity(), new ArrayList<RibaoModel.Report>());
        pulllist = view.findViewById(R.id.pulllist);
        pulllist.setAdapter(adpter);
        pulllist.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down restarts at page 1 and replaces the list.
                nowpage = 1;
                initData(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Page is incremented before the request; the response or error listener
                // decrements it back when nothing arrives.
                nowpage++;
                initData(false);
            }
        });
        pulllist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(getActivity(), NewRibaoActivity.class);
                // The code treats position i as one past the adapter index, since the
                // pull-to-refresh list places its header row before the adapter rows; the date and
                // uid of that row identify the report to open.
                intent.putExtra("date", adpter.getList().get(i - 1).getReport_date());
                intent.putExtra("uid", adpter.getList().get(i - 1).getUid());
                // A report with status "1" opens with the caogao and canchange flags; any other
                // status opens with only date and uid.
                if ("1".equals(adpter.getList().get(i - 1).getReport_status())) {
                    intent.putExtra("caogao", true);
                    intent.putExtra("canchange", true);
                }
                startActivityForResult(intent, START_NEWRIBAO);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A returning NewRibaoActivity with result 1 triggers a reload of page 1 with the current
        // scope and filters.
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
