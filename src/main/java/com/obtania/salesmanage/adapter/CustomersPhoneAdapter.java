/*
 * Shows one row per CustomerInfo (a company). Each row holds a nested ListView of that company's
 * phone entries, backed by CustomersPhoneListAdapter, with its height fixed through NomalUtils so
 * all entries fit inside the outer row. Tapping a phone entry asks for the CALL_PHONE permission
 * if it is missing, loads that CustomerPhone into a single shared bottom dialog and shows it.
 */
package com.obtania.salesmanage.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.obtania.salesmanage.R;
import com.obtania.salesmanage.model.CustomerInfo;
import com.obtania.salesmanage.model.CustomerPhone;
import com.obtania.salesmanage.ui.view.PhoneBookBottomdialog;
import com.obtania.salesmanage.utils.NomalUtils;
import com.obtania.salesmanage.utils.PermissionUtilM;

import java.util.List;

public class CustomersPhoneAdapter extends BaseAdapter {
    private Context context;
    private List<CustomerInfo> list;
    private NomalUtils nomalUtils;
    /**
     * Width passed to the nested list's height calculation.
     */
    private int windowswidth;
    /**
     * One dialog instance is shared by all rows; each tap reloads it with the tapped entry.
     */
    private PhoneBookBottomdialog phoneBookBottomdialog;

    public List<CustomerInfo> getList() {
        return list;
    }

    public void setList(List<CustomerInfo> list) {
        this.list = list;
    }
    /**
     * Same as setList; neither refreshes the list, so the caller must call notifyDataSetChanged.
     */
    public void setnewDate(List<CustomerInfo> list){
        this.list = list;
    }
    public CustomersPhoneAdapter(Context context, List list,int windowswidth) {
        this.context = context;
        this.list = list;
        nomalUtils = new NomalUtils();
        this.windowswidth = windowswidth;
        phoneBookBottomdialog = new PhoneBookBottomdialog(context);
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        if (list == null) {
            return 0;
        }
        return list.size();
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
        MyHodler myHodler;
        if (convertView == null) {
            myHodler=new MyHodler();
            convertView=View.inflate(context,R.layout.customers_info_adapter,null);
            myHodler.company_name_tv = convertView.findViewById(R.id.company_name_tv);
            myHodler.customer_line = convertView.findViewById(R.id.customer_line);
            myHodler.customers_lv = convertView.findViewById(R.id.customers_lv);
            convertView.setTag(myHodler);
        }else{
            myHodler= (MyHodler) convertView.getTag();
        }
        CustomerInfo customerInfo = list.get(position);
        // Only an exactly empty name gets the placeholder. equals is called on getName(), so the
        // name must be non-null.
        myHodler.company_name_tv.setText(customerInfo.getName().equals("")?"未填写":customerInfo.getName());
        // A fresh inner adapter is built on every bind, so a recycled row always shows the current
        // company's phones.
        CustomersPhoneListAdapter customersPhoneListAdapter = new CustomersPhoneListAdapter(context, customerInfo.getTel_list());
        myHodler.customers_lv.setAdapter(customersPhoneListAdapter);
        // The height is computed after the adapter is set, so it is measured from the current
        // entries.
        nomalUtils.setListViewHeightBasedOnChildren(myHodler.customers_lv,context,windowswidth);
        // The listener is replaced on each bind and captures this position's customerInfo, so taps
        // on a recycled row use the current company.
        myHodler.customers_lv.setOnItemClickListener((parent1, view, position1, id) -> {
            // The permission request is not awaited; the dialog opens right away whatever the user
            // chooses.
            toPermission();
            phoneBookBottomdialog.setData((CustomerPhone) customerInfo.getTel_list().get(position1));
            phoneBookBottomdialog.show();
        });
        return convertView;
    }

    /**
     * 拨打电话权限申请
     */
    private void toPermission() {
        // The request is made only when CALL_PHONE is not yet granted. The context is cast to
        // Activity, so this adapter must be created with an Activity context or the cast throws.
        String[] needP = {Manifest.permission.CALL_PHONE};
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            PermissionUtilM.requestPermissions((Activity) context, 1000, needP);
        }

    }
    class MyHodler{
        TextView company_name_tv;
        View customer_line;
        ListView customers_lv;
    }
}
