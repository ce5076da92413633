/*
 * Lists RegionBean entries as rows that each hold a name and a check box for multiple choice. A
 * row starts checked when its id is found in selected_list, and that id is also recorded in map.
 * Tapping the box adds or removes the id in map, and updates one of the two static selection lists
 * on MultipleChoiceActivity, chosen by level_type. The last step of getView sets the box from map,
 * so map decides what a bound row shows.
 */
package com.obtania.salesmanage.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obtania.salesmanage.R;
import com.obtania.salesmanage.model.EditLogisticsModel;
import com.obtania.salesmanage.ui.activity.MultipleChoiceActivity;
import com.obtania.salesmanage.ui.view.regionselectview.RegionBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultipleChoiceAdapter extends BaseAdapter {
    private Context context;
    private List<RegionBean> list;
    List<EditLogisticsModel.DataBean.CompanyDataBean.CommonInfo> selected_list;
    /**
     * The keys are RegionBean ids. A key's presence means checked, and the value stored is always
     * true. setList does not clear it, so an id checked in an earlier list stays marked if it
     * appears again.
     */
    private Map<String, Boolean> map = new HashMap<>();
    /**
     * Defaults to 0, which sends taps to selected_exports; any other value sends them to
     * selected_companies. The field is read when a box is tapped, not when the row is bound.
     */
    private int level_type;

    public MultipleChoiceAdapter(Context context, List list, List selected_list) {
        this.context = context;
        this.list = list;
        this.selected_list = selected_list;
    }

    public List<RegionBean> getList() {
        return list;
    }

    public void setList(List<RegionBean> list) {
        this.list = list;
    }

    public void setLevel_type(int level_type) {
        this.level_type = level_type;
    }

    @Override
    public int getCount() {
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

            MyHolder holder;
            if (convertView == null){
                convertView = View.inflate(context, R.layout.layout_multiplechoice_item,null);
                holder = new MyHolder();
                holder.name_tv = convertView.findViewById(R.id.name_tv);
                holder.select_cb = convertView.findViewById(R.id.select_cb);
                convertView.setTag(holder);
            }else {
                holder = (MyHolder) convertView.getTag();
            }
            RegionBean regionBean = list.get(position);
            holder.name_tv.setText(regionBean.getName());
            //是否默认选中
            boolean flag = false;
            // Compares ids with equals across the whole selected_list; a single match is enough to
            // preselect the row.
            for (int i = 0; i < selected_list.size(); i++) {
                if (selected_list.get(i).getId().equals(regionBean.getId())) {
                    flag = true;
                }
            }
            if (flag) {
                holder.select_cb.setChecked(true);
                map.put(regionBean.getId(), true);
            } else {
                holder.select_cb.setChecked(false);
            }
            // The box has already toggled itself when the listener runs, so isChecked gives the
            // new state. Each bind replaces the listener, so it captures this row's bean and
            // holder.
            holder.select_cb.setOnClickListener(v -> {
                //获取选中的数据
            if (level_type == 0) {
                if (holder.select_cb.isChecked()) {
                    map.put(regionBean.getId(), true);
                } else {
                    map.remove(regionBean.getId());
                }
                EditLogisticsModel.DataBean.CompanyDataBean.CommonInfo commonInfo = null;
                boolean exist = false;
                // With no break, the last entry with this id is the one kept. If none matches, a
                // new CommonInfo is built that copies the bean's id and name.
                for (int i = 0; i < MultipleChoiceActivity.selected_exports.size(); i++){
                    if (MultipleChoiceActivity.selected_exports.get(i).getId().equals(regionBean.getId())) {
                        commonInfo = MultipleChoiceActivity.selected_exports.get(i);
                        exist = true;
                    }
                }
                if (!exist) {
                    commonInfo = new EditLogisticsModel.DataBean.CompanyDataBean.CommonInfo();
                    commonInfo.setId(regionBean.getId());
                    commonInfo.setName(regionBean.getName());
                }
                if (holder.select_cb.isChecked()) {
                    MultipleChoiceActivity.selected_exports.add(commonInfo);
                } else {
                    MultipleChoiceActivity.selected_exports.remove(commonInfo);
                }
            } else {
                // Follows the same steps as the branch above, applied to selected_companies.
                if (holder.select_cb.isChecked()) {
                    map.put(regionBean.getId(), true);
                } else {
                    map.remove(regionBean.getId());
                }
                EditLogisticsModel.DataBean.CompanyDataBean.CommonInfo commonInfo = null;
                boolean exist = false;
                for (int i = 0; i < MultipleChoiceActivity.selected_companies.size(); i++){
                    if (MultipleChoiceActivity.selected_companies.get(i).getId().equals(regionBean.getId())) {
                        commonInfo = MultipleChoiceActivity.selected_companies.get(i);
                        exist = true;
                    }
                }
                if (!exist) {
                    commonInfo = new EditLogisticsModel.DataBean.CompanyDataBean.CommonInfo();
                    commonInfo.setId(regionBean.getId());
                    commonInfo.setName(regionBean.getName());
                }
                if (holder.select_cb.isChecked()) {
                    MultipleChoiceActivity.selected_companies.add(commonInfo);
                } else {
                    MultipleChoiceActivity.selected_companies.remove(commonInfo);
                }
            }

            });
            // This overrides the setChecked calls above. Because preselected ids were already put
            // into map, a box ends up checked exactly when its id is in map.
            if (map != null && map.containsKey(regionBean.getId())) {
                holder.select_cb.setChecked(true);
            } else {
                holder.select_cb.setChecked(false);
            }
            return convertView;
        }

        //创建ViewHolder类
        private static class MyHolder{
            TextView name_tv;
            CheckBox select_cb;
        }
}
