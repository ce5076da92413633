/*
 * Hosts two child customer lists, CusManMyCusFragment and CusManAllCusFragment, in the R.id.liner
 * container and switches between them with two tab layouts. The field flag records which list is
 * showing: "1" for the my list and "2" for the all list. The map button copies the active list's
 * WaitVisitCustomer rows into Customers objects for ClientMapActivity, and the search button
 * passes flag to SearchClientsMemCusActivity. A status picked in DialogActivity from the static
 * statusMap comes back through onActivityResult and is passed only to the my list. EventBus
 * registration spans onCreate to onDestroy, and events of type "1" reload the my list while it is
 * visible.
 */
package com.obtania.salesmanage.ui.fragment.memcusmanager;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obtania.salesmanage.R;
import com.obtania.salesmanage.model.Customers;
import com.obtania.salesmanage.model.EvenBeans;
import com.obtania.salesmanage.model.WaitVisitCustomer;
import com.obtania.salesmanage.ui.activity.ClientMapActivity;
import com.obtania.salesmanage.ui.activity.DialogActivity;
import com.obtania.salesmanage.ui.activity.SearchClientsMemCusActivity;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CustomerManageFragment extends Fragment {

    /**
     * Request and response codes for the status dialog; onActivityResult acts only when both
     * match.
     */
    public static final int CHOOSE_STATUS_LEVEL_REQUEST_CODE = 10117;
    public static final int CHOOSE_STATUS_LEVEL_RESPONSE_CODE = 10118;
    private final int defaultIndex = 0;
    private SharePreferencesUtil sp;
    private int role;
    private TextView title;
    private ImageView searcsh, ditu;
    private LinearLayout noVisitClientLayout, allClientLayout;
    /**
     * Starts at "1" to match initData, which first shows the my list.
     */
    private String flag = "1";
    private CusManMyCusFragment myCusFragment;
    private CusManAllCusFragment allCusFragment;
    private LinearLayout liner;
    private LinearLayout search_by_status_ll;
    private TextView search_by_status_tv;
    /**
     * Static, so its contents outlive this instance; the status button reads it in insertion
     * order, and an empty or null map shows a toast instead of the dialog.
     */
    public static LinkedHashMap<String, String> statusMap = new LinkedHashMap<>();
    /**
     * Last status code returned by the dialog; it starts as "all".
     */
    private String checkStatus = "all";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // initViews must run before initListener and initData, because both use the views it looks
        // up.
        View parentView = inflater.inflate(R.layout.fragment_customermanage, container, false);
        sp = SharePreferencesUtil.getInstance();
        role = sp.getUserRole();
        initViews(parentView);
        initListener();
        initData();
        return parentView;
    }

    private void initViews(View parentView) {
        title = parentView.findViewById(R.id.title);
        title.setText("客户管理");
        searcsh = parentView.findViewById(R.id.sou);
        searcsh.setVisibility(View.VISIBLE);
        ditu = parentView.findViewById(R.id.jiahao);
        ditu.setImageResource(R.drawable.map);
        ditu.setVisibility(View.VISIBLE);
        noVisitClientLayout = parentView.findViewById(R.id.visit);
        allClientLayout = parentView.findViewById(R.id.all_client);
        search_by_status_ll = parentView.findViewById(R.id.search_by_status_ll);
        search_by_status_tv = parentView.findViewById(R.id.search_by_status_tv);
        liner = parentView.findViewById(R.id.liner);
    }


    private void initListener() {
        ditu.setOnClickListener(v -> {
            List<WaitVisitCustomer> list = null;
            if (flag.equals("1")) {
                // myCusFragment and allCusFragment are set in initData, which runs in onCreateView
                // before any click can arrive.
                list = myCusFragment.getListData();
            } else {
                list = allCusFragment.getListData();
            }
            // A null or empty source list still opens the map, with an empty ArrayList as the
            // "list" extra.
            ArrayList<Customers> mapList = new ArrayList<Customers>();
            if (list != null && list.size() > 0) {
                for (WaitVisitCustomer waitVisitCustomer : list) {
                    Customers customers = new Customers();
                    customers.setAddr(waitVisitCustomer.getAddr());
                    customers.setCid(waitVisitCustomer.getCid());
                    customers.setName(waitVisitCustomer.getName());
                    customers.setManager_name(waitVisitCustomer.getManagerid_name());
                    customers.setLat(waitVisitCustomer.getLat());
                    customers.setLng(waitVisitCustomer.getLng());
                    customers.setLatest_time(waitVisitCustomer.getLatest_time());
                    customers.setContactname(waitVisitCustomer.getContactname());
                    customers.setMobile(waitVisitCustomer.getMobile());
                    customers.setTel(waitVisitCustomer.getTel());
                    customers.setCan_view_detail(waitVisitCustomer.getCan_view_detail());
                    mapList.add(customers);
                }
            }
            Intent intent = new Intent(getActivity(), ClientMapActivity.class);
            intent.putExtra("tag", flag);
            intent.putExtra("list", mapList);
            startActivity(intent);
        });

        searcsh.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), SearchClientsMemCusActivity.class);
            intent.putExtra("flag", flag);
            startActivity(intent);
        });
        // The status filter row is visible only on the my tab, because only the my list receives a
        // status in onActivityResult.
        noVisitClientLayout.setOnClickListener(v -> {
            flag = "1";
            noVisitClientLayout.setSelected(true);
            allClientLayout.setSelected(false);
            changeFragment(myCusFragment, allCusFragment);
            ditu.setVisibility(View.VISIBLE);
            search_by_status_ll.setVisibility(View.VISIBLE);
        });
        allClientLayout.setOnClickListener(v -> {
            flag = "2";
            allClientLayout.setSelected(true);
            noVisitClientLayout.setSelected(false);
            changeFragment(allCusFragment, myCusFragment);
            ditu.setVisibility(View.VISIBLE);
            search_by_status_ll.setVisibility(View.GONE);
        });

        search_by_status_ll.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), DialogActivity.class);
            Bundle bundle = new Bundle();
            List<String> keys = new ArrayList<String>();
            List<String> sources = new ArrayList<String>();
            // Keys and values go into parallel lists in the map's insertion order, so index i of
            // one pairs with index i of the other.
            if (statusMap != null && statusMap.size() > 0) {
                for (Map.Entry<String, String> entry : statusMap.entrySet()) {
                    keys.add(entry.getKey());
                    sources.add(entry.getValue());
                }
                bundle.putSerializable("keys", (Serializable) keys);
                bundle.putSerializable("values", (Serializable) sources);
                bundle.putInt("lable", 23);
                intent.putExtra("bundle", bundle);
                startActivityForResult(intent, CHOOSE_STATUS_LEVEL_REQUEST_CODE);
            } else {
                Toast.makeText(getActivity(), "暂无状态信息", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void initData() {
        // The child fragment manager is used, so the child lists belong to this fragment and
        // lists it already holds are reused when the view is created again.
        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment existingMy = fragmentManager.findFragmentByTag(CusManMyCusFragment.class.getName());
        Fragment existingAll = fragmentManager.findFragmentByTag(CusManAllCusFragment.class.getName());
        // The instanceof test also covers null, when no fragment with that tag exists yet; in that
        // case a new instance is created.
        myCusFragment = existingMy instanceof CusManMyCusFragment
                ? (CusManMyCusFragment) existingMy : new CusManMyCusFragment();
        allCusFragment = existingAll instanceof CusManAllCusFragment
                ? (CusManAllCusFragment) existingAll : new CusManAllCusFragment();
        // Starting state: the my list is shown, and the all list is not added until its tab is
        // first chosen.
        changeFragment(myCusFragment, allCusFragment);
        noVisitClientLayout.setSelected(true);
    }

    /**
     * The first time a list is shown, it is added with its class name as tag so initData can find
     * it later. After that, tab switches only show or hide it, so each list keeps its state and
     * loaded data. Hiding is skipped for a list not yet added; for example, on the first call from
     * initData the all list is not added, so nothing is hidden.
     */
    public void changeFragment(Fragment showFragment, Fragment hideFragment) {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (showFragment.isAdded()) {
            fragmentTransaction.show(showFragment);
        } else {
            fragmentTransaction.add(R.id.liner, showFragment, showFragment.getClass().getName());
        }
        if (hideFragment.isAdded()) {
            fragmentTransaction.hide(hideFragment);
        }
        fragmentTransaction.commit();
    }

    private void reloadData(String type) {
        // Reloads only for type "1" while the my list exists and is not hidden; other types and a
        // hidden list are ignored.
        if ("1".equals(type) && myCusFragment != null && !myCusFragment.isHidden()) {
            myCusFragment.reloadData();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration is paired with unregister in onDestroy, so it follows the fragment's
        // lifetime rather than its view's.
        EventBus.getDefault().register(this);
    }

    /**
     * EventBus finds this handler by its onEventMainThread name and calls it on the main thread
     * for each posted EvenBeans.
     */
    public void onEventMainThread(EvenBeans events) {
        reloadData(events.getType());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CHOOSE_STATUS_LEVEL_REQUEST_CODE && resultCode == CHOOSE_STATUS_LEVEL_RESPONSE_CODE) {
            // The chosen code is stored in checkStatus and its display name shown on the filter
            // row.
            checkStatus = data.getStringExtra("status_code");
            String checkStatusName = data.getStringExtra("status_name");
            search_by_status_tv.setText(checkStatusName);
            // Only the my list is filtered, which matches the filter row being hidden on the all
            // tab.
            myCusFragment.setCheckStatus(checkStatus);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);

    }
}
