/*
 * Lists customers awaiting visits, one WaitVisitCustomer per row, reusing row views through a
 * MyHodler kept in each view's tag. Binding fills the text fields and colors a status badge from
 * getQualified_num. It also picks between the reallot area and the other actions from the
 * constructor's role and the record's getMine flag. The clock-in, add-record and add-plan areas
 * each start an activity with the customer ids. Their enabled state and text color come from the
 * record's permission flags through update. Reallot clicks reach the Callback through onClick,
 * with the row position in that view's tag.
 */
package com.obtania.salesmanage.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtania.salesmanage.R;
import com.obtania.salesmanage.model.WaitVisitCustomer;
import com.obtania.salesmanage.ui.activity.DakaActivity;
import com.obtania.salesmanage.ui.activity.NewPlanActivity;
import com.obtania.salesmanage.ui.activity.ShangMenLogActivity;

import java.util.List;

public class WaitVisitCustomerAdapter extends BaseAdapter implements View.OnClickListener {

    Context context;
    List<WaitVisitCustomer> list;
    /**
     * Fixed at construction; only role 2 can show the reallot area, and then only for records
     * whose getMine is 0.
     */
    int role;

    public List<WaitVisitCustomer> getList() {
        return list;
    }

    public void setList(List<WaitVisitCustomer> list) {
        this.list = list;
    }

    public void setnewDate(List<WaitVisitCustomer> list) {
        this.list = list;
    }

    private final Callback mCallback;

    public interface Callback {
        void click(View v);
    }

    /**
     * onClick calls the callback directly, so a non-null callback is needed whenever a reallot
     * area can be shown and clicked.
     */
    public WaitVisitCustomerAdapter(Context context, List list, int role, Callback callback) {
        this.context = context;
        this.list = list;
        this.role = role;
        mCallback = callback;
    }

    @Override
    public int getCount() {
        if (list == null) {
            return 0;
        } else {
            return list.size();
        }
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MyHodler hodler;
        if (convertView == null) {
            hodler = new MyHodler();
            convertView=View.inflate(context, R.layout.wait_visit_customer_lv,null);
            hodler.companyname = convertView.findViewById(R.id.company_name_tv);
            hodler.standardlayout=convertView.findViewById(R.id.standard_layout);
            hodler.standardtv = convertView.findViewById(R.id.standard_tv);
            hodler.domain = convertView.findViewById(R.id.domain_tv);
            hodler.lastdatelayout = convertView.findViewById(R.id.last_date_layout);
            hodler.lastdate=convertView.findViewById(R.id.last_date_tv);
            hodler.onlinedate=convertView.findViewById(R.id.online_date_tv);
            hodler.officearae=convertView.findViewById(R.id.office_area_tv);
            hodler.manager=convertView.findViewById(R.id.manager_tv);
            hodler.standardtimestv=convertView.findViewById(R.id.standard_times_tv);
            hodler.visittimestv=convertView.findViewById(R.id.times_tv);
            hodler.recentlydate=convertView.findViewById(R.id.recently_visit_tv);
            hodler.companyaddress=convertView.findViewById(R.id.company_address_tv);
            hodler.dakalayout = convertView.findViewById(R.id.daka_layout);
            hodler.addrecordlayout=convertView.findViewById(R.id.add_record_layout);
            hodler.addplanlayout=convertView.findViewById(R.id.add_plan_layout);
            hodler.reallotlayout=convertView.findViewById(R.id.re_allot_manager);
            hodler.otherlayout=convertView.findViewById(R.id.other_layout);

            convertView.setTag(hodler);

        } else {
            hodler = (MyHodler) convertView.getTag();
        }
        final WaitVisitCustomer listbean = list.get(position);
        hodler.companyname.setText(listbean.getName());
        // Keeps the text before the first space: a day and time separated by a space shows only
        // the day part, and a value with no space shows whole. getOnlinetime must be non-null.
        hodler.onlinedate.setText(listbean.getOnlinetime().split(" ")[0]);
        hodler.officearae.setText(listbean.getAgency_name());
        hodler.manager.setText(listbean.getManagerid_name());
        // String.valueOf turns the counts into text; an int passed straight to setText would be
        // taken as a resource id.
        hodler.standardtimestv.setText(String.valueOf(listbean.getTerm_target()));
        hodler.visittimestv.setText(String.valueOf(listbean.getTerm_actual()));
        hodler.recentlydate.setText(listbean.getLast_time());
        hodler.companyaddress.setText(listbean.getAddr());
        int qualifiedNum = listbean.getQualified_num();
        // Only 1, 0 and -1 set the badge: 1 uses red_corner_shape, 0 blue_corner_shape and -1
        // yellow_corner_shape.
        if (1 == qualifiedNum) {
            hodler.standardtv.setText("已超标");
            hodler.standardlayout.setBackground(context.getResources().getDrawable(R.drawable.red_corner_shape));
        } else if (qualifiedNum == 0) {
            hodler.standardtv.setText("已达标");
            hodler.standardlayout.setBackground(context.getResources().getDrawable(R.drawable.blue_corner_shape));
        } else if (-1 == qualifiedNum) {
            hodler.standardtv.setText("未达标");
            hodler.standardlayout.setBackground(context.getResources().getDrawable(R.drawable.yellow_corner_shape));
        }
        hodler.domain.setText(listbean.getDomain());

        //最近拜访
        if (!TextUtils.isEmpty(listbean.getLatest_time())){
            // Shown only when getLatest_time is non-empty; the else branch hides it again for
            // recycled rows.
            hodler.lastdatelayout.setVisibility(View.VISIBLE);
            hodler.lastdate.setText(listbean.getLatest_time());
        }else{
            hodler.lastdatelayout.setVisibility(View.GONE);
        }

        // Under role 2, getMine 1 hides reallot and shows the other actions, and 0 does the
        // reverse. Any other role always shows the other actions.
        if (2 == role) {
            if (1 == listbean.getMine()) {
                hodler.reallotlayout.setVisibility(View.GONE);
                hodler.otherlayout.setVisibility(View.VISIBLE);
            } else if (listbean.getMine() == 0) {
                hodler.reallotlayout.setVisibility(View.VISIBLE);
                hodler.otherlayout.setVisibility(View.GONE);
            }
        } else {
            hodler.reallotlayout.setVisibility(View.GONE);
            hodler.otherlayout.setVisibility(View.VISIBLE);
        }
        // Each area is enabled or disabled by its flag before its listener is set; a disabled view
        // does not run its click listener, so each activity starts only for a permitted action.
        update(hodler.dakalayout, listbean.getCan_add_clock());
        hodler.dakalayout.setOnClickListener(view -> {
            Intent intent = new Intent(context, DakaActivity.class);
            // The targets use different extra keys for the same CRM id: cid here, crmid and
            // crm_cid below; each must match what its activity reads.
            intent.putExtra("cid", listbean.getCrm_cid());
            intent.putExtra("name", listbean.getName());
            intent.putExtra("addr", listbean.getAddr());
            context.startActivity(intent);
        });
        update(hodler.addrecordlayout,listbean.getCan_add_record());
        hodler.addrecordlayout.setOnClickListener(view -> {
            Intent intent = new Intent(context, ShangMenLogActivity.class);
            intent.putExtra("crmid", listbean.getCrm_cid());
            intent.putExtra("tacid", listbean.getTa_cid());
            intent.putExtra("companyname", listbean.getName());
            intent.putExtra("customermanager", listbean.getManagerid_name());
            context.startActivity(intent);
        });
        update(hodler.addplanlayout,listbean.getCan_add_plan());
        hodler.addplanlayout.setOnClickListener(view -> {
            Intent intent = new Intent(context, NewPlanActivity.class);
            intent.putExtra("ta_cid", listbean.getTa_cid());
            intent.putExtra("crm_cid", listbean.getCrm_cid());
            context.startActivity(intent);
        });
        // The tag is rewritten on each bind so the callback sees this row's current position.
        hodler.reallotlayout.setOnClickListener(this);
        hodler.reallotlayout.setTag(position);
        return convertView;
    }

    /**
     * Enables or disables the group and recolors only its direct TextView children: 0xff4090da
     * when enabled, opaque white 0xffffffff when not. Nested views keep their color and their own
     * enabled state.
     */
    private void update(ViewGroup viewGroup, boolean b) {
        viewGroup.setEnabled(b);
        int count = viewGroup.getChildCount();
        for (int i=0;i<count;i++){
            View v = viewGroup.getChildAt(i);
            if (v instanceof TextView){
                TextView textView = (TextView)v;
                textView.setTextColor(b?0xff4090da:0xffffffff);
            }
        }
    }


    class MyHodler {
        TextView manager;
        TextView companyname;
        LinearLayout standardlayout;
        TextView standardtv;
        TextView domain;
        LinearLayout lastdatelayout;
        TextView lastdate;
        TextView onlinedate;
        TextView officearae;
        TextView standardtimestv;
        TextView visittimestv,recentlydate,companyaddress;
        LinearLayout dakalayout,addrecordlayout,addplanlayout,reallotlayout,otherlayout;
    }

    /**
     * Only reallot areas have this adapter as their listener, so every click here comes from one.
     */
    @Override
    public void onClick(View v) {
        mCallback.click(v);
    }
}
