/*
 * Builds a dropdown filter popup with two tabs: an area list and a fixed list of six time ranges.
 * Both share one ListView and one adapter, whose mode flag decides which list is shown and which
 * selection index a tap updates. Tapping a tab swaps the adapter's list and mode, while tapping an
 * item only records its position and redraws. The query button hands the selected area (or null)
 * and the time index (or -1) to the Myonclick callback and dismisses the window. Reset clears both
 * indexes and calls click2. Both selections live in the adapter and survive tab switches, so a
 * query can carry an area and a time together.
 */
package com.obtania.salesmanage.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obtania.salesmanage.R;
import com.obtania.salesmanage.model.RibaoModel;
import com.obtania.salesmanage.utils.NomalUtils;

import java.util.ArrayList;
import java.util.List;

public class Ribaopoupwinds2 implements View.OnClickListener {
    PopupWindow popupWindow;
    /**
     * Receives the query and reset results; it is called without a null check, so it must be
     * non-null before those buttons are tapped.
     */
    Myonclick myonclick;
    Button query,reset;
    ListView listView;
    /**
     * Area entries; when null or empty at construction, the area tab is hidden and the popup opens
     * on the time list.
     */
    List<RibaoModel.Department> listquyu;
    View anchor;
    Context context;
    TextView quyu, shijian;

    Myadapter myadapter;
    /**
     * Time-range entries built from strings; an entry's position in this list is the time index
     * reported to the callback.
     */
    List<RibaoModel.Department> listshiian;
    String[] strings = {"今日","昨日","过去七天","过去30天","本月","上月"};

    public Ribaopoupwinds2(Context context, View anchor, List<RibaoModel.Department> listquyu, Myonclick myonclick) {
        this.myonclick = myonclick;
        this.context = context;
        this.anchor = anchor;
        this.listquyu = listquyu;
        popupWindow = new PopupWindow(context);

        View view = View.inflate(context, R.layout.ribaopoupwindiws, null);

        reset = view.findViewById(R.id.reset);
        query = view.findViewById(R.id.query);
        reset.setOnClickListener(this);
        query.setOnClickListener(this);

        quyu = view.findViewById(R.id.quyu);
        shijian = view.findViewById(R.id.shijian);

        listView = view.findViewById(R.id.listview);

         listshiian = new ArrayList<>();
        RibaoModel r=new RibaoModel();
        for (String s : strings) {
            // Department is an inner class, so it is created through a RibaoModel instance; level
            // 4 falls into the final else branch of getView and is styled like a level-3 indented
            // row.
            RibaoModel.Department department=r.new Department(4,s);
            listshiian.add(department);
        }
        // A non-empty area list starts the adapter in area mode, which is its default; otherwise
        // the time list is shown in time mode.
        if (listquyu!=null&&listquyu.size()!=0){
            myadapter = new Myadapter(context, listquyu);
        }else {
            quyu.setVisibility(View.GONE);
            myadapter = new Myadapter(context, listshiian);
            myadapter.setIsarea(false);
        }
        listView.setAdapter(myadapter);

        quyu.setOnClickListener(this);
        shijian.setOnClickListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap only records the position for the current mode; nothing reaches the
                // callback until query is pressed.
                if (myadapter != null) {
                    if (myadapter.isarea()) {//区域选择
                        myadapter.setSelectpoint(position);
                        myadapter.notifyDataSetChanged();
                    } else {//时间选择
                        myadapter.setSelectpointtime(position);
                        myadapter.notifyDataSetChanged();
                    }
                }
            }
        });
        // Highlights whichever tab matches the adapter's starting mode.
        quyu.setBackgroundResource(myadapter.isarea() ? R.drawable.leftblue_shape : R.drawable.gray_shpe);
        shijian.setBackgroundResource(myadapter.isarea() ? R.drawable.gray_shpe : R.drawable.leftblue_shape);

        popupWindow.setContentView(view);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#40000000")));
        // The window spans the full width and wraps its content height.
        popupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
    }

    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    public void setPopupWindow(PopupWindow popupWindow) {
        this.popupWindow = popupWindow;
    }

    /**
     * Toggles visibility: it dismisses a showing window, otherwise drops it below anchor. show,
     * dismiss and ishowing below do the same steps without the null check.
     */
    public void showpoup() {
        if (popupWindow != null) {
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            } else {
                popupWindow.showAsDropDown(anchor);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.quyu://选择区域

                if (myadapter != null) {
                    quyu.setBackgroundResource(R.drawable.leftblue_shape);
                    shijian.setBackgroundResource(R.drawable.gray_shpe);
                    // Swaps in the area list and mode; the time selection index is kept, so both
                    // choices can be sent together.
                    myadapter.setList(listquyu);
                    myadapter.setIsarea(true);
                    myadapter.notifyDataSetChanged();
                }
                break;
            case R.id.shijian://选择时间

                if (myadapter != null) {
                    shijian.setBackgroundResource(R.drawable.leftblue_shape);
                    quyu.setBackgroundResource(R.drawable.gray_shpe);
                    myadapter.setList(listshiian);
                    myadapter.setIsarea(false);
                    myadapter.notifyDataSetChanged();
                }
                break;
            case R.id.query://查询

                if (myadapter != null) {
                    // Passes null when no area is selected and -1 when no time is selected;
                    // getquyu reads from listquyu whichever list is displayed.
                    myonclick.click(myadapter.getquyu(), myadapter.getSelectpointtime());
                    if (popupWindow!=null){
                        popupWindow.dismiss();
                    }
                }
                break;
            case R.id.reset://重置
                if (myadapter!=null){
                    // Clears both selections and redraws, then notifies through click2; the window
                    // stays open.
                    myadapter.setSelectpointtime(-1);
                    myadapter.setSelectpoint(-1);
                    myadapter.notifyDataSetChanged();
                    myonclick.click2();
                }

                break;
        }
    }

    /**
     * Restores a selection from outside. time is a position in the time list. department is looked
     * up in listquyu with lastIndexOf, so it must equal an entry by equals or the index becomes
     * -1; null also gives -1.
     */
    public void setSelection(RibaoModel.Department department ,int time){
        myadapter.setSelectpointtime(time);
        myadapter.setSelectpoint(department);
        myadapter.notifyDataSetChanged();
    }

    public boolean ishowing(){
        return popupWindow.isShowing();
    }
    public void show(){
        popupWindow.showAsDropDown(anchor);
    }
    public void dismiss(){
        popupWindow.dismiss();
    }
    /**
     * Clears both indexes without notifying the list, so rows are restyled only on the next
     * redraw.
     */
    public void reSetimage(){
        if (myadapter!=null){
            myadapter.setSelectpoint(-1);
            myadapter.setSelectpointtime(-1);
        }
    }
    /**
     * Single adapter for both lists: list is the one displayed and isarea picks the mode.
     * selectpoint and selectpointtime hold positions (-1 for none) in the area list and the time
     * list.
     */
    public class Myadapter extends BaseAdapter {
        Context context;
        List<RibaoModel.Department> list;
        int selectpoint = -1;
        int selectpointtime = -1;

        public RibaoModel.Department getquyu() {
            return selectpoint != -1 ? listquyu.get(selectpoint) : null;
        }

        public int getSelectpoint() {
            return selectpoint;
        }

        public int getSelectpointtime() {
            return selectpointtime;
        }

        public void setSelectpointtime(int selectpointtime) {
            this.selectpointtime = selectpointtime;
        }

        boolean isarea = true;

        public boolean isarea() {
            return isarea;
        }

        public void setIsarea(boolean isarea) {
            this.isarea = isarea;
        }

        public void setSelectpoint(int selectpoint) {
            this.selectpoint = selectpoint;
        }

        public void setSelectpoint(RibaoModel.Department selectpoint) {
            if (selectpoint == null) {
                this.selectpoint = -1;
            } else {
                this.selectpoint = listquyu.lastIndexOf(selectpoint);
            }
        }

        public void setList(List<RibaoModel.Department> list) {
            this.list = list;
        }

        public Myadapter(Context context, List<RibaoModel.Department> list) {
            this.context = context;
            this.list = list;
        }

        @Override
        public int getCount() {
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reuses the holder stored in the row's tag; a new row is inflated only when no
            // recycled view is given.
            ViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.ribao_poupitems, null);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            }
            viewHolder = (ViewHolder) convertView.getTag();
            int leve = list.get(position).getLevel();
            viewHolder.text.setText(list.get(position).getDepartment_name());
            // Area rows are 35dp tall and time rows 46dp, converted to pixels.
            ViewGroup.LayoutParams params=viewHolder.text.getLayoutParams();
            if (isarea) {
                params.height= NomalUtils.dip2px(context,35);
                viewHolder.text.setLayoutParams(params);

            } else {
                params.height=NomalUtils.dip2px(context,46);
                viewHolder.text.setLayoutParams(params);
            }
            // Level decides indent and colors: levels 1 and 2 indent 10dp, with level 1 on its own
            // background; level 3 and any other level indent 30dp.
            if (leve == 1) {
                viewHolder.text.setPadding(NomalUtils.dip2px(context, 10), 0, 0, 0);
                viewHolder.text.setBackgroundResource(R.color.color_f9);
                viewHolder.text.setTextColor(context.getResources().getColor(R.color.color_3));
            } else if (leve == 2) {
                viewHolder.text.setPadding(NomalUtils.dip2px(context, 10), 0, 0, 0);
                viewHolder.text.setBackgroundResource(R.color.white);
                viewHolder.text.setTextColor(context.getResources().getColor(R.color.color_38));
            } else if (leve == 3) {
                viewHolder.text.setPadding(NomalUtils.dip2px(context, 30), 0, 0, 0);
                viewHolder.text.setBackgroundResource(R.color.white);
                viewHolder.text.setTextColor(context.getResources().getColor(R.color.light_gray));
            } else {
                viewHolder.text.setPadding(NomalUtils.dip2px(context, 30), 0, 0, 0);
                viewHolder.text.setBackgroundResource(R.color.white);
                viewHolder.text.setTextColor(context.getResources().getColor(R.color.light_gray));
            }
            // Every row bind also recolors the two tab labels to show whether any area or time is
            // chosen, even while the other list is displayed.
            if (selectpoint != -1) {
                quyu.setTextColor(context.getResources().getColor(R.color.title_bg));
            } else {
                quyu.setTextColor(context.getResources().getColor(R.color.light_gray));
            }
            if (selectpointtime != -1) {
                shijian.setTextColor(context.getResources().getColor(R.color.title_bg));
            } else {
                shijian.setTextColor(context.getResources().getColor(R.color.light_gray));
            }
            // Only the index for the current mode is compared with position, so the other mode's
            // selection is not drawn here; a selected level-1 area row also gets its own
            // background.
            if (isarea) {
                if (selectpoint == position) {
                    if (list.get(position).getLevel() == 1) {
                        viewHolder.text.setBackgroundResource(R.color.line_bg_color);
                    }
                    viewHolder.text.setTextColor(context.getResources().getColor(R.color.title_bg));
                }
            } else {
                if (selectpointtime == position) {

                    viewHolder.text.setTextColor(context.getResources().getColor(R.color.title_bg));
                }
            }

            return convertView;
        }


        public class ViewHolder {
            public final TextView text;
            public final View root;

            public ViewHolder(View root) {
                text = root.findViewById(R.id.text);
                this.root = root;
            }


        }
    }

    public interface Myonclick {
        void click(RibaoModel.Department department, int time);

        void click2();
    }


}
