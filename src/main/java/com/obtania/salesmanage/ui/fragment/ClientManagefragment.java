/*
 * Hosts three customer tabs (unallocated, waiting for visit, and all customers) as fragments
 * placed in the R.id.liner container and switched with show and hide. The flag string records the
 * current tab as "1", "2" or "3"; it is passed to the map and search screens and chooses whose
 * list the map shows. role, read from preferences before the views are built, hides the
 * unallocated tab for role 1 and picks the starting tab. The fragment is registered with EventBus
 * from onCreate to onDestroy and reloads a visible tab when an EvenBeans event arrives.
 */
package com.obtania.salesmanage.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.obtania.salesmanage.R;
import com.obtania.salesmanage.model.Customers;
import com.obtania.salesmanage.model.EvenBeans;
import com.obtania.salesmanage.model.WaitVisitCustomer;
import com.obtania.salesmanage.ui.activity.ClientMapActivity;
import com.obtania.salesmanage.ui.activity.SearchClients2_Activity;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 客户管理的fragment
 */
public class ClientManagefragment extends Fragment {
    TextView title;
    LinearLayout liner;
    LinearLayout noAllotClientLayout;
    LinearLayout noVisitClientLayout;
    LinearLayout allClientLayout;
    /**
     * Starts on "1". It switches to "2" for every role but 2, since only role 2 starts on the
     * unallocated tab.
     */
    String flag = "1";
    WaitAllotCustomerFragment waitAllotCustomerFragment;
    WaitVisitCustomerFragment waitVisitCustomerFragment;
    AllCustomerFragment allCustomerFragment;
    private int role;
    /**
     * Not read anywhere in this class.
     */
    private final int defaultIndex = 0;
    ImageView searcsh;
    ImageView ditu;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_clientsmanage, container, false);
        // Read before initViews and initData because both branch on it.
        role = SharePreferencesUtil.getInstance().getUserRole();
        initViews(view);
        initData();
        initListenr();

        return view;
    }

    private void initListenr() {
        ditu.setOnClickListener((View v) -> {
            List<WaitVisitCustomer> waitVisitCustomers = null;
            // Any flag other than "2" reads from the all-customers tab; the map button is hidden
            // while tab "1" is shown.
            if (flag.equals("2")) {
                waitVisitCustomers = waitVisitCustomerFragment.getListdata();
            } else {
                waitVisitCustomers = allCustomerFragment.getListdata();
            }
            ArrayList<Customers> customers = new ArrayList<>();

            // The null check covers a tab whose list does not exist yet, for example
            // AllCustomerFragment before its onCreateView has run; the map then receives an empty
            // list.
            if (waitVisitCustomers != null && waitVisitCustomers.size() > 0) {
                for (WaitVisitCustomer c : waitVisitCustomers) {
                    Customers customers1 = new Customers();
                    customers1.setAddr(c.getAddr());
                    // The customer's ta_cid becomes the map entry's cid.
                    customers1.setCid(c.getTa_cid());
                    customers1.setName(c.getName());
                    customers1.setManager_name(c.getManagerid_name());
                    customers1.setLat(c.getLat());
                    customers1.setLng(c.getLng());
                    customers1.setLatest_time(c.getLatest_time());
                    customers1.setContactname(c.getContactname());
                    customers1.setMobile(c.getMobile());
                    customers1.setTel(c.getTel());
                    customers.add(customers1);
                }
            }
            Intent intent = new Intent(getActivity(), ClientMapActivity.class);
            intent.putExtra("tag", flag);
            intent.putExtra("list", customers);
            startActivity(intent);
        });
        searcsh.setOnClickListener((View v) -> {
            Intent intent = new Intent(getActivity(), SearchClients2_Activity.class);
            intent.putExtra("tag", flag);
            startActivity(intent);
        });
        // One shared listener handles all three tabs and tells them apart by view id.
        allClientLayout.setOnClickListener(listner);
        noVisitClientLayout.setOnClickListener(listner);
        noAllotClientLayout.setOnClickListener(listner);
    }

    View.OnClickListener listner = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.allclient:
                    // Each case sets flag, marks only its own tab as selected, shows its fragment
                    // and hides the other two.
                    flag = "3";
                    allClientLayout.setSelected(true);
                    noVisitClientLayout.setSelected(false);
                    noAllotClientLayout.setSelected(false);

                    changeFragment(allCustomerFragment, waitAllotCustomerFragment, waitVisitCustomerFragment);
                    ditu.setVisibility(View.VISIBLE);
                    break;
                case R.id.visit:
                    flag = "2";
                    noVisitClientLayout.setSelected(true);
                    noAllotClientLayout.setSelected(false);
                    allClientLayout.setSelected(false);

                    changeFragment(waitVisitCustomerFragment, allCustomerFragment, waitAllotCustomerFragment);
                    ditu.setVisibility(View.VISIBLE);
                    break;
                case R.id.distribution:
                    flag = "1";
                    noAllotClientLayout.setSelected(true);
                    noVisitClientLayout.setSelected(false);
                    allClientLayout.setSelected(false);

                    changeFragment(waitAllotCustomerFragment, allCustomerFragment, waitVisitCustomerFragment);
                    // The map button is hidden on the unallocated tab, so the map is only opened
                    // for tabs "2" and "3".
                    ditu.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * A fragment is added to R.id.liner the first time it is shown and only shown after that; the
     * other two are hidden only if already added. For example, the first tap on the all-customers
     * tab adds allCustomerFragment and hides whichever tab was visible.
     */
    public void changeFragment(Fragment willShow, Fragment unShow1, Fragment unShow2) {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        if (willShow.isAdded()) {
            transaction.show(willShow);
        } else {
            transaction.add(R.id.liner, willShow);
        }
        if (unShow1.isAdded()) {
            transaction.hide(unShow1);
        }
        if (unShow2.isAdded()) {
            transaction.hide(unShow2);
        }


        // All show, add and hide steps go in one transaction, so the tabs switch together.
        transaction.commit();


    }

    private void initData() {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();


        // All three fragments are created up front but only the starting one is added; the others
        // are added on their first tab switch.
        waitAllotCustomerFragment = new WaitAllotCustomerFragment();
        waitVisitCustomerFragment = new WaitVisitCustomerFragment();
        allCustomerFragment = new AllCustomerFragment();


        // Role 2 starts on the unallocated tab with flag "1"; every other role starts on the
        // waiting-visit tab with flag "2".
        if (role == 2) {
            transaction.add(R.id.liner, waitAllotCustomerFragment);
            transaction.commit();
            noAllotClientLayout.setSelected(true);
        } else {
            transaction.add(R.id.liner, waitVisitCustomerFragment);
            transaction.commit();
            noVisitClientLayout.setSelected(true);
            flag = "2";
        }


    }

    private void initViews(View view) {
        title = view.findViewById(R.id.title);
        title.setText("客户管理");
        ditu = view.findViewById(R.id.jiahao);
        searcsh = view.findViewById(R.id.sou);
        searcsh.setVisibility(View.VISIBLE);
        ditu.setImageResource(R.drawable.map);
        noAllotClientLayout = view.findViewById(R.id.distribution);
        noVisitClientLayout = view.findViewById(R.id.visit);
        allClientLayout = view.findViewById(R.id.allclient);
        // Role 1 cannot see the unallocated tab; roles other than 1 and 2 keep the layout's
        // default visibility here.
        if (role == 1) {
            noAllotClientLayout.setVisibility(View.GONE);
            noVisitClientLayout.setSelected(true);
            ditu.setVisibility(View.VISIBLE);
            flag = "2";
        } else if (role == 2) {
            noAllotClientLayout.setVisibility(View.VISIBLE);
            noAllotClientLayout.setSelected(true);
            ditu.setVisibility(View.GONE);
        }
        liner = view.findViewById(R.id.liner);
    }

    public void showVisitView() {
        // performClick goes through the shared listener, so flag, selection and the shown fragment
        // all switch to tab "2".
        noVisitClientLayout.performClick();
    }

    private void reloadData(String flag) {
        if ("2".equals(flag)) {
            if (waitAllotCustomerFragment != null && !waitAllotCustomerFragment.isHidden()) {

            }
        }
        // An event type of "1" reloads the waiting-visit tab, but only while it exists and is not
        // hidden.
        if ("1".equals(flag)) {
            if (waitVisitCustomerFragment != null && !waitVisitCustomerFragment.isHidden()) {
                waitVisitCustomerFragment.reloadData();
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and unregistered in onDestroy, so events are received for the
        // fragment's whole lifetime, even while its view is destroyed.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus calls this on the main thread for each posted EvenBeans; the event's type string
     * picks which tab reloads.
     */
    public void onEventMainThread(EvenBeans event) {
        reloadData(event.getType());
    }
}
