/*
 * Hosts three child fragments in one container and switches between them as tabs. onCreateView
 * reads the starting tab index, wires the views, starts a request for tab titles, adds the
 * starting child and sets up click handlers, in an order where each step uses views found by
 * initViews. Two fields hold the tab state: currentTabIndex (0 to 2) and flag ("1" to "3"). Both
 * are always set together. The map and search buttons forward flag to other activities, and
 * refresh() uses currentTabIndex. EventBus events arriving on the main thread can reload the first
 * or second child while it is visible.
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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obtania.salesmanage.R;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.EvenBeans;
import com.obtania.salesmanage.ui.activity.IntentionMapActivity;
import com.obtania.salesmanage.ui.activity.OrderdMapActivity;
import com.obtania.salesmanage.ui.activity.SearchClients_Activity;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Myclientfragment extends Fragment{

    private LinearLayout baohu;
    private LinearLayout lianxi;
    private LinearLayout chendan;

    private ImageView ditu;
    private TextView title;
    private ImageView searcsh;
    /**
     * Tab code passed as the "tag" extra. "1", "2" and "3" pair with tab indexes 0, 1 and 2.
     */
    private String flag = "1";
    /**
     * Starting tab from the "index" argument. 2 and 1 pick those tabs, and any other value falls
     * back to tab 0.
     */
    private int defaultIndex=0;
    private TextView tv_deal;

    /**
     * Each case marks one tab layout as selected, clears the other two, and passes the chosen
     * child first to changeFragment so it is shown while the others are hidden.
     */
    View.OnClickListener listner = new View.OnClickListener() {
        @Override
        public void onClick(View view) {


            switch (view.getId()){
                case R.id.baohu:
                    currentTabIndex = 0;
                    flag = "1";
                    baohu.setSelected(true);
                    lianxi.setSelected(false);
                    chendan.setSelected(false);
                    changeFragment(inftagment,singlefragment,contactfragmnet);
                    break;

                case R.id.dailian:
                    currentTabIndex = 1;
                    flag = "2";
                    baohu.setSelected(false);
                    lianxi.setSelected(true);
                    chendan.setSelected(false);
                    changeFragment(contactfragmnet,singlefragment,inftagment);
                    break;
                case R.id.chendan:
                    currentTabIndex = 2;
                    flag = "3";

                    chendan.setSelected(true);
                    lianxi.setSelected(false);
                    baohu.setSelected(false);
                    changeFragment(singlefragment,inftagment,contactfragmnet);
                    break;
            }
        }
    };
    private LinearLayout liner;
    private int currentTabIndex = 0;

    /**
     * Created fresh in initData on every view creation. Until then they are null, so refresh()
     * called before onCreateView would throw.
     */
    IntentionFragment inftagment;
    ContactFragment contactfragmnet;
    SinglecustomerFragment singlefragment;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_myclients, container, false);
        // Requires the fragment to have been given arguments, since getArguments() is dereferenced
        // directly.
        defaultIndex = getArguments().getInt("index",0);
        initViews(rootView);
        initTab();
        initData();
        initListenr();
        return rootView;
    }

    private void initListenr() {

        ditu.setOnClickListener(view -> {

            Intent intent1 ;
            // Only tab "3" opens the order map, and it also passes the tab's current label text.
            // The other tabs share the intention map and send only the tag.
            if(flag.equals("3")){
                intent1 = new Intent(getActivity(), OrderdMapActivity.class);
                intent1.putExtra("tag", flag);
                intent1.putExtra("title", tv_deal.getText().toString());
            }else{
                intent1 = new Intent(getActivity(), IntentionMapActivity.class);
                intent1.putExtra("tag", flag);
            }
            startActivity(intent1);
        });
        searcsh.setOnClickListener(view -> {

            Intent intent = new Intent(getActivity(),SearchClients_Activity.class);
            intent.putExtra("tag",flag);
            startActivity(intent);
        });

        chendan.setOnClickListener(listner);
        lianxi.setOnClickListener(listner);
        baohu.setOnClickListener(listner);
    }


    // Refreshes the fragment of the currently selected tab
    public void refresh(){

        switch (currentTabIndex){
            case 0:
                inftagment.refresh();
                break;
            case 1:
                contactfragmnet.refresh();
                break;
            case 2:
                singlefragment.refresh();
                break;
        }
    }


    /**
     * For example, tapping dailian the first time adds contactfragmnet to R.id.liner and hides
     * inftagment, which was already added. Later taps only show and hide, so each child keeps its
     * state.
     */
    public void changeFragment(Fragment fragment,Fragment fragment1,Fragment fragment2) {

        //开启事务
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Show the selected fragment and hide the other two
        if (fragment.isAdded()) {
            transaction.show(fragment);
        } else {
            // A child not yet added is added instead of shown. A newly added fragment is visible
            // by default.
            transaction.add(R.id.liner,fragment);
        }
        // Hiding is skipped for children never added, because hide on a fragment outside this
        // manager has nothing to act on.
        if(fragment1.isAdded()){
            transaction.hide(fragment1);
        }
        if(fragment2.isAdded()){
            transaction.hide(fragment2);
        }
        transaction.commit();
    }


    /**
     * Builds new child instances and commits only the starting tab. The other two are added lazily
     * by changeFragment.
     */
    private void initData() {

        FragmentManager fragmnetManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmnetManager.beginTransaction();
        // After recreation the child manager restores the old children into the container.
        // Removing them in the same transaction keeps them from stacking under the new ones.
        for (Fragment restored : fragmnetManager.getFragments()) {
            transaction.remove(restored);
        }
        inftagment = new IntentionFragment();
        contactfragmnet = new ContactFragment();
        singlefragment = new SinglecustomerFragment();
        // Selected state is set here only on the starting tab's layout, so all three begin
        // deselected except that one.
        if(defaultIndex == 2){
            transaction.add(R.id.liner,singlefragment);
            transaction.commit();
            currentTabIndex = 2;
            flag = "3";
            chendan.setSelected(true);
        }else if(defaultIndex == 1){
            transaction.add(R.id.liner,contactfragmnet);
            transaction.commit();
            currentTabIndex = 1;
            flag = "2";
            lianxi.setSelected(true);
        }else {
            transaction.add(R.id.liner,inftagment);
            transaction.commit();
            currentTabIndex = 0;
            flag = "1";
            baohu.setSelected(true);
        }
    }

    private void initViews(View rootView) {
        title = rootView.findViewById(R.id.title);
        title.setText("我的客户");
        tv_deal = rootView.findViewById(R.id.tv_chendan);
        ditu = rootView.findViewById(R.id.jiahao);
        ditu.setVisibility(View.VISIBLE);
        ditu.setImageResource(R.drawable.map);

        searcsh = rootView.findViewById(R.id.sou);
        // The icon stays hidden. Its click listener is still reached through search_btn below,
        // because performClick runs the listener whatever the visibility.
        searcsh.setVisibility(View.GONE);


        rootView.findViewById(R.id.search_btn).setOnClickListener(v -> {
            searcsh.performClick();
        });
        baohu = rootView.findViewById(R.id.baohu);
        lianxi = rootView.findViewById(R.id.dailian);
        chendan = rootView.findViewById(R.id.chendan);
        liner = rootView.findViewById(R.id.liner);


    }

    /**
     * Type "2" reloads the first child and type "1" reloads the second, each only when that child
     * exists and is not hidden. Other types and the third child are not reloaded.
     */
    private void reloadData(String type){
        if("2".equals(type) && inftagment!=null && !inftagment.isHidden()){
            inftagment.reloadData();
        }
        if("1".equals(type)  && contactfragmnet!=null && !contactfragmnet.isHidden()){
            contactfragmnet.reloadData();
        }

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Registered in onCreate and unregistered in onDestroy, so events can arrive while no view
        // exists. reloadData's null and hidden checks guard the children then.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * greenrobot EventBus 2 calls methods named onEventMainThread on the main thread, which lets
     * reloadData touch fragments directly.
     */
    public void onEventMainThread(EvenBeans evenBeans) {
        reloadData(evenBeans.getType());

    }
    private void initTab() {
        SharePreferencesUtil instance = SharePreferencesUtil.getInstance();
        // The token is read from shared preferences and appended as a query parameter to the tab
        // info URL.
        String url = Constants.CUSTOMER_TABINFO_URL+"&token="+ instance.getStringValue(Constants.USERTOKEN);
        MyJsonObjectRequest request = new MyJsonObjectRequest(url, null, response -> {
            try {
                if(response.has("result") && response.getInt("result") == 0){
                    if(response.has("data")){
                        JSONArray data = response.getJSONArray("data");
                        // Only a result of 0 with a non-empty data array goes on. Failures, JSON
                        // errors and network errors leave tv_deal as the layout set it.
                        if(data == null ||  data.length() <=0){
                            return;
                        }
                        // Needs at least three entries. The third entry's title, or "" if it has
                        // none, becomes the third tab's label, which the map button later passes
                        // on.
                        if(data.length()>=3){
                            // Title of the third tab names the deal tab
                            String title = ((JSONObject) data.get(2)).has("title") ? ((JSONObject) data.get(2)).getString("title") : "";
                            tv_deal.setText(title);
                        }
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {

        });
        // Caching is off, so each view creation fetches the labels again instead of reusing an
        // earlier response.
        request.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(request);
    }


}
