/*
 * Shows a daily report form as an expandable list, where each group title is a key in a
 * LinkedHashMap and the group's children are that key's List. The constructor and setMap copy the
 * map's keys, in insertion order, into list, so every lookup for group i goes through
 * map.get(list.get(i)). The group title alone picks the header layout in getGroupView and the
 * child view type in getChildType. Children are KeyandValue rows or visit, assist and punch
 * records. Editable rows write user input back into the shared KeyandValue objects, which getTime,
 * getCallout and getSummarystr later read by fixed key and index.
 */
package com.obtania.salesmanage.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtania.salesmanage.R;
import com.obtania.salesmanage.model.KeyandValue;
import com.obtania.salesmanage.model.NewribaoModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class NewRibaoAdapter extends BaseExpandableListAdapter {
    /**
     * Maps each group title to its children; the raw List lets KeyandValue rows and NewribaoModel
     * records live in one map, and the key order fixes the group order.
     */
    LinkedHashMap<String, List> map;


     Context context;
    /**
     * Group titles in map key order; it must stay in step with map, because every position lookup
     * goes through it.
     */
    ArrayList<String> list;
    /**
     * View type ids for getChildView; getChildType returns 2 only for groups whose keys also make
     * getChildTypeCount return 3, so every id stays below the reported count.
     */
    static final int CHILDERTYPE_ONE = 0;
    static final int CHILDERTYPE_TWO = 1;
    static final int CHILDERTYPE_THR= 2;
    /**
     * Written only by setTime; getTime reads from the map, not from this field.
     */
    String time;


    /**
     * Keeps the caller's map by reference, so values typed into rows land in the caller's
     * KeyandValue objects, and a later change to the keys needs setMap to refresh list.
     */
    public NewRibaoAdapter(LinkedHashMap<String, List> map, Context context) {
        this.map = map;
        this.context = context;
        list = new ArrayList<String>();
        // A LinkedHashMap iterates keys in insertion order, so groups appear in the order the
        // caller put them into the map.
        Set set = map.keySet();
        Iterator iterator = set.iterator();
        while (iterator.hasNext()) {

                list.add((String) iterator.next());

        }
    }

    public LinkedHashMap<String, List> getMap() {
        return map;
    }

    /**
     * Rebuilds list from the new map's keys; nothing here notifies the list view, so the caller
     * has to do that for the rows to redraw.
     */
    public void setMap(LinkedHashMap<String, List> map) {
        this.map = map;
        list = new ArrayList<String>();
        Set set = map.keySet();
        Iterator iterator = set.iterator();
        while (iterator.hasNext()) {

            list.add((String) iterator.next());

        }
    }

    public ArrayList<String> getList() {
        return list;
    }

    /**
     * Replaces the group order without checking it against map; each title must be a key of map,
     * or the child lookups get null.
     */
    public void setList(ArrayList<String> list) {
        this.list = list;
    }

    @Override
    public int getGroupCount() {
        return list.size();
    }

    /**
     * Logs the size and then returns it; it needs a non-null list stored under the group's title.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        Log.e("getChildrenCount",map.get(list.get(groupPosition)).size()+"");
        return map.get(list.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return list.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return map.get(list.get(groupPosition)).get(childPosition);
    }

    /**
     * Ids are plain positions and hasStableIds returns false, so the list view can't follow an
     * item across data changes by id.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Inflates the header and caches its views in a GroupViewHoder tag only on first use; after
     * that the recycled view's tag is reused. Recycled headers keep the state of the group last
     * drawn in them, so each case below sets every visibility it relies on. view1 is made visible
     * first and hidden only for "个人信息".
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            GroupViewHoder groupViewHoder = new GroupViewHoder();
            convertView = View.inflate(context, R.layout.newribao_groupitem, null);
            groupViewHoder.text1 = convertView.findViewById(R.id.text1);
            groupViewHoder.text2 = convertView.findViewById(R.id.text2);
            groupViewHoder.text3 = convertView.findViewById(R.id.text3);
            groupViewHoder.lin1 = convertView.findViewById(R.id.lin1);
            groupViewHoder.lin2 = convertView.findViewById(R.id.lin2);
            groupViewHoder.re1 = convertView.findViewById(R.id.re1);
            groupViewHoder.xian=convertView.findViewById(R.id.xian3);
            groupViewHoder.view1=convertView.findViewById(R.id.view1);
            convertView.setTag(groupViewHoder);

        }
        GroupViewHoder groupViewHoder = (GroupViewHoder) convertView.getTag();

        groupViewHoder.view1.setVisibility(View.VISIBLE);
        // Each title has its own mix of lin1, lin2, re1 and xian plus its texts; for example
        // "我的陪访" shows only lin2 and xian, and text3 gets the title itself.
        switch (list.get(groupPosition)) {
            case "个人信息":
                groupViewHoder.view1.setVisibility(View.GONE);

                groupViewHoder.text1.setText("");
                groupViewHoder.lin1.setVisibility(View.GONE);
                groupViewHoder.lin2.setVisibility(View.GONE);
                groupViewHoder.re1.setVisibility(View.GONE);
                groupViewHoder.xian.setVisibility(View.GONE);
                break;
            case "当日到款":
                groupViewHoder.xian.setVisibility(View.GONE);
                groupViewHoder.text1.setText("当日到款(来源于到款日期与报告日期一致的到款)");
                groupViewHoder.lin1.setVisibility(View.GONE);
                groupViewHoder.lin2.setVisibility(View.GONE);
                groupViewHoder.re1.setVisibility(View.VISIBLE);
                break;

            case "当日电话量":
                groupViewHoder.xian.setVisibility(View.GONE);
                groupViewHoder.text1.setText("当日电话量(来源于报告日期当天我的电话)");
                groupViewHoder.lin1.setVisibility(View.GONE);
                groupViewHoder.lin2.setVisibility(View.GONE);
                groupViewHoder.re1.setVisibility(View.VISIBLE);
                break;


            // Both header bars show here: text2 carries the source note and text3 repeats the
            // group title.
            case "我的拜访":
                groupViewHoder.xian.setVisibility(View.GONE);
                groupViewHoder.lin1.setVisibility(View.VISIBLE);
                groupViewHoder.lin2.setVisibility(View.VISIBLE);
                groupViewHoder.text2.setText("拜访情况(来源于报告日期当天我的拜访)");
                groupViewHoder.text3.setText(list.get(groupPosition));
                groupViewHoder.text1.setText("");
                groupViewHoder.re1.setVisibility(View.VISIBLE);

                break;
            case "我的陪访":
                groupViewHoder.xian.setVisibility(View.VISIBLE);
                groupViewHoder.lin1.setVisibility(View.GONE);
                groupViewHoder.lin2.setVisibility(View.VISIBLE);
                groupViewHoder.text3.setText(list.get(groupPosition));
                groupViewHoder.text1.setText("");
                groupViewHoder.re1.setVisibility(View.GONE);
                break;

            case "工作总结":
                groupViewHoder.xian.setVisibility(View.GONE);
                groupViewHoder.lin1.setVisibility(View.VISIBLE);
                groupViewHoder.lin2.setVisibility(View.GONE);
                groupViewHoder.re1.setVisibility(View.VISIBLE);
                groupViewHoder.text2.setText("当日工作总结");
                groupViewHoder.text1.setText("");
                break;

            case "我的打卡":
                groupViewHoder.xian.setVisibility(View.GONE);
                groupViewHoder.lin1.setVisibility(View.VISIBLE);
                groupViewHoder.lin2.setVisibility(View.GONE);
                groupViewHoder.re1.setVisibility(View.VISIBLE);
                groupViewHoder.text2.setText("当日打卡记录");
                groupViewHoder.text1.setText("");
                break;
        }
        return convertView;
    }


    /**
     * Returns 3 when any record group ("我的陪访", "我的拜访", "我的打卡") is present and 2 otherwise. For
     * example, a map holding only "个人信息" and "工作总结" gives 2, and then only types 0 and 1 are ever
     * used.
     */
    @Override
    public int getChildTypeCount() {
        return  map.containsKey("我的陪访") || map.containsKey("我的拜访") || map.containsKey("我的打卡") ?3:2;
    }

    /**
     * The type depends only on the group title. Record groups get 2, "工作总结" gets 1, and every
     * other title gets 0, which is the KeyandValue row.
     */
    @Override
    public int getChildType(int groupPosition, int childPosition) {
        if ("我的拜访".equals(list.get(groupPosition)) || "我的陪访".equals(list.get(groupPosition)) || "我的打卡".equals(list.get(groupPosition)))
            return 2;
        return "工作总结".equals(list.get(groupPosition))? 1: CHILDERTYPE_ONE;


    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * On first use it inflates one layout per type and keeps its holder in the tag. The list view
     * hands back recycled views of the same type, so the tag cast matches. The child is then cast
     * to the model class that its type implies.
     */
    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        int type = getChildType(groupPosition, childPosition);

        switch (type) {
            case CHILDERTYPE_ONE:
                if (convertView == null) {
                    convertView = View.inflate(context, R.layout.newribao_childeritem1, null);
                    convertView.setTag(new ViewHodler1(convertView));
                }
                ViewHodler1 viewHodler1 = (ViewHodler1) convertView.getTag();

                KeyandValue keyandValue = (KeyandValue) map.get(list.get(groupPosition)).get(childPosition);
                // Both markers are set on every bind, because a recycled row would otherwise keep
                // the previous row's visibility.
                if (keyandValue.isBitian()) {
                    viewHodler1.bitian.setVisibility(View.VISIBLE);
                } else {
                    viewHodler1.bitian.setVisibility(View.GONE);
                }

                if (keyandValue.isRigth()) {
                    viewHodler1.rigth.setVisibility(View.VISIBLE);
                } else {
                    viewHodler1.rigth.setVisibility(View.GONE);
                }

                if (keyandValue.isCanchange()) {
                    // Detaches the watcher left in edit's tag by a previous bind; without this,
                    // setting this row's text would fire the old watcher and write into another
                    // row's KeyandValue.
                    if (viewHodler1.edit.getTag() instanceof TextWatcher) {
                        viewHodler1.edit.removeTextChangedListener((TextWatcher) viewHodler1.edit.getTag());
                    }
                    viewHodler1.edit.setVisibility(View.VISIBLE);
                  if(keyandValue.iscaogao()){
                      viewHodler1.edit.setText(keyandValue.getEdittext());
                  }
                    viewHodler1.value.setVisibility(View.GONE);
                    viewHodler1.value2.setVisibility(View.GONE);

                    // The text is set before the new watcher is attached, so loading the stored
                    // value doesn't run back through afterTextChanged.
                    viewHodler1.edit.setText(keyandValue.getEdittext());
                    TextWatcher watcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Every keystroke updates both edittext and value of this row's
                            // KeyandValue. It also overwrites call_out_string, whichever editable
                            // row the text came from.
                            call_out_string=s.toString();
                            KeyandValue Value=((KeyandValue) map.get(list.get(groupPosition)).get(childPosition));
                            Value.setEdittext(s.toString());
                            ((KeyandValue) map.get(list.get(groupPosition)).get(childPosition)).setValue(s.toString());


                        }
                    };
                    viewHodler1.edit.addTextChangedListener(watcher);
                    // Storing the watcher in the tag is what lets the next bind of this recycled
                    // EditText remove it.
                    viewHodler1.edit.setTag(watcher);
                } else {
                    viewHodler1.edit.setVisibility(View.GONE);
                    // Read-only rows use value2 in the first group and value in every other group,
                    // so group position 0 gets its own text view.
                    if (groupPosition == 0) {
                        viewHodler1.value.setVisibility(View.GONE);
                        viewHodler1.value2.setVisibility(View.VISIBLE);
                        viewHodler1.value2.setText(keyandValue.getValue());

                    } else {
                        viewHodler1.value.setVisibility(View.VISIBLE);
                        viewHodler1.value2.setVisibility(View.GONE);
                        viewHodler1.value.setText(keyandValue.getValue());
                    }


                }
                viewHodler1.name.setText(keyandValue.getName());

                break;
            // The work summary row shows the stored value in its editor.
            case CHILDERTYPE_TWO:
                if (convertView==null){
                    convertView=View.inflate(context, R.layout.newribao_item3, null);
                    convertView.setTag(new ViewHodler3(convertView));
                }
                ViewHodler3 viewHodler3 = (ViewHodler3) convertView.getTag();
                KeyandValue Value = (KeyandValue) map.get(list.get(groupPosition)).get(childPosition);
                viewHodler3.editText.setText(Value.getValue());
                if(Value.isCanchange()){
                    // When the row is editable, typing writes back to value and to summry_text,
                    // which getSummarystr and getSummry_text read.
                    viewHodler3.editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            Log.e("输入前确认执行该方法", "开始输入");
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            Log.e("输入过程中执行该方法", "文字变化");
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                            ((KeyandValue) map.get(list.get(groupPosition)).get(childPosition)).setValue(s.toString());
                            summry_text=s.toString();

                        }
                    });

                }else{
                    // A non-editable summary is made unfocusable and disabled, so its text can't
                    // be changed.
                    viewHodler3.editText.setFocusable(false);
                    ((EditText)viewHodler3.editText).setEnabled(false);

                }
                break;
            // One record layout holds both a visit block and a punch block; the group title
            // decides which block shows and which NewribaoModel class the child is cast to.
            case CHILDERTYPE_THR:
                if (convertView == null) {
                    convertView = View.inflate(context, R.layout.newribao_item2, null);
                    convertView.setTag(new ViewHdler2(convertView));
                }
                ViewHdler2 viewHdler2 = (ViewHdler2) convertView.getTag();

                if(list.get(groupPosition).equals("我的拜访")){
                    viewHdler2.dakalayout.setVisibility(View.GONE);
                    viewHdler2.vistlayout.setVisibility(View.VISIBLE);
                    NewribaoModel.Myvistlist myvistlist= (NewribaoModel.Myvistlist) map.get(list.get(groupPosition)).get(childPosition);
                    viewHdler2.companyname.setText(myvistlist.getCustomername());
                    viewHdler2.smxs.setText("上门销售："+myvistlist.getUsername());
                    // The assisting salesperson line is hidden when the name is null or empty.
                    if(myvistlist.getAssistname()==null||myvistlist.getAssistname().isEmpty()){
                        viewHdler2.pfxs.setVisibility(View.GONE);
                    }else{
                        viewHdler2.pfxs.setVisibility(View.VISIBLE);
                        viewHdler2.pfxs.setText("陪访销售："+myvistlist.getAssistname());
                    }

                    viewHdler2.type.setText("拜访类型："+myvistlist.getTypestr());
                    viewHdler2.date1.setText(myvistlist.getVisittime());
                    viewHdler2.date2.setText(myvistlist.getAddtime());
                    // The picture marker shows only when getHas_img() is exactly "1".
                    if("1".equals(myvistlist.getHas_img())){
                        viewHdler2.ishastu.setVisibility(View.VISIBLE);
                    }else{
                        viewHdler2.ishastu.setVisibility(View.GONE);
                    }

                }else if(list.get(groupPosition).equals("我的陪访")){
                    // This is the same binding as the visit case, but it reads the fields from an
                    // Assistlist child.
                    viewHdler2.dakalayout.setVisibility(View.GONE);
                    viewHdler2.vistlayout.setVisibility(View.VISIBLE);
                    NewribaoModel.Assistlist assistlist= (NewribaoModel.Assistlist) map.get(list.get(groupPosition)).get(childPosition);
                    viewHdler2.companyname.setText(assistlist.getCustomername());
                    viewHdler2.smxs.setText("上门销售："+assistlist.getUsername());
                    if(assistlist.getAssistname()==null||assistlist.getAssistname().isEmpty()){
                        viewHdler2.pfxs.setVisibility(View.GONE);
                    }else{
                        viewHdler2.pfxs.setVisibility(View.VISIBLE);
                        viewHdler2.pfxs.setText("陪访销售："+assistlist.getAssistname());
                    }

                    viewHdler2.type.setText("拜访类型："+assistlist.getTypestr());
                    viewHdler2.date1.setText(assistlist.getVisittime());
                    viewHdler2.date2.setText(assistlist.getAddtime());
                    if("1".equals(assistlist.getHas_img())){
                        viewHdler2.ishastu.setVisibility(View.VISIBLE);
                    }else{
                        viewHdler2.ishastu.setVisibility(View.GONE);
                    }

                }else if (list.get(groupPosition).equals("我的打卡")){
                    viewHdler2.dakalayout.setVisibility(View.VISIBLE);
                    viewHdler2.vistlayout.setVisibility(View.GONE);
                    NewribaoModel.PunchList punchList= (NewribaoModel.PunchList) map.get(list.get(groupPosition)).get(childPosition);
                    viewHdler2.custom.setText(punchList.getCustomername());
                    viewHdler2.cudaddr.setText(punchList.getCustomeraddr());
                    viewHdler2.myaddr.setText("我的定位："+punchList.getAddr());

                  // Builds the punch time text as a plain label followed by the call time,
                  // coloured by a span over its whole length; for example, a 16-character time
                  // gets a span from 0 to 16.
                  SpannableStringBuilder builderStr=new SpannableStringBuilder();

                    builderStr.append("打卡时间：");
                    SpannableString spannableString=new SpannableString(punchList.getCalltime());
                    ForegroundColorSpan coloSpan=new ForegroundColorSpan(Color.parseColor("#428ED9"));

                    spannableString.setSpan(coloSpan,0,punchList.getCalltime().length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builderStr.append(spannableString);

                    viewHdler2.time.setText(builderStr);


                }
                break;


        }
        return convertView;
    }

    /**
     * Caches the views of the KeyandValue row layout; edit's tag slot holds whichever TextWatcher
     * is currently attached.
     */
    class ViewHodler1 {
        TextView name;
        ImageView rigth;
        TextView bitian;
        TextView value;
        EditText edit;
        View rootview;
        TextView value2;


        public ViewHodler1(View root) {
            this.rootview = root;
            name = root.findViewById(R.id.name);
            value = root.findViewById(R.id.value);
            value2= root.findViewById(R.id.value2);

            edit = root.findViewById(R.id.edit);
            bitian = root.findViewById(R.id.bitian);
            rigth = root.findViewById(R.id.rigt);


        }
    }



/**
 * Holds the single EditText of the summary layout.
 */
class ViewHodler3{
    View root;
    EditText editText;
    public ViewHodler3(View root) {
        this.root = root;
        editText=root.findViewById(R.id.editext);
    }
}

    /**
     * Holds the views of both the visit block (vistlayout) and the punch block (dakalayout) of the
     * record layout.
     */
    class ViewHdler2 {
        TextView companyname;
        TextView smxs;
        TextView pfxs;
        TextView type;
        TextView date1;
        TextView date2;
        ImageView ishastu;
        TextView custom;
        TextView cudaddr;

        TextView myaddr;
        TextView time;
        View root;
        LinearLayout vistlayout;
        LinearLayout dakalayout;

        public ViewHdler2(View root) {
            this.root=root;
            companyname = root.findViewById(R.id.companyname);
            smxs = root.findViewById(R.id.smxs);
            pfxs = root.findViewById(R.id.pfxs);
            type = root.findViewById(R.id.bflex);
            date1 = root.findViewById(R.id.date1);
            date2= root.findViewById(R.id.date2);
            ishastu = root.findViewById(R.id.ishastu);
            custom = root.findViewById(R.id.custom);
            cudaddr = root.findViewById(R.id.cudaddr);
            myaddr = root.findViewById(R.id.myaddr);
            time= root.findViewById(R.id.time);
            vistlayout= root.findViewById(R.id.vist_layout);
            dakalayout= root.findViewById(R.id.daka_layout);

        }
    }

    /**
     * Returns the value of the third child of "个人信息", not the time field; that group must exist
     * and have at least three children.
     */
    public String getTime(){
        return ((KeyandValue)(map.get("个人信息").get(2))).getValue();
    }

    public void setTime(String time){
        this.time=time;
    }
    /**
     * Hold the latest text typed into any editable KeyandValue row and into the summary editor;
     * both stay null until the user types.
     */
    String call_out_string=null;
    String summry_text=null;

    public String getCall_out_string(){
        return call_out_string;
    }

    public void setCall_out_string(String call_out_string){
        this.call_out_string=call_out_string;
    }

    public String getSummry_text(){
        return summry_text;
    }
    public void setSummry_text(String summry_text){
        this.summry_text=summry_text;
    }

    /**
     * Reads edittext, not value, of the sixth child of "当日电话量"; that group must exist and have at
     * least six children.
     */
    public String getCallout(){
      return   ((KeyandValue)(map.get("当日电话量").get(5))).getEdittext();
    }

    /**
     * Reads value of the first "工作总结" child, which the summary editor's watcher keeps up to date
     * while the user types.
     */
    public String getSummarystr(){
        return   ((KeyandValue)(map.get("工作总结").get(0))).getValue();
    }



    /**
     * Header views cached in the tag of a group's convertView.
     */
    class GroupViewHoder {
        TextView text1;
        TextView text2;
        TextView text3;
        LinearLayout lin1;
        RelativeLayout lin2;
        RelativeLayout re1;
        View xian;
        View view1;

    }
}
