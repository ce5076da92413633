/*
 * Shows a full-width drop-down list of ReManager entries under an anchor view and reports the
 * user's choice. The constructor inflates the layout, binds the list to ManagerAdapter and
 * configures the PopupWindow; show, dismiss and ishowing drive it afterwards. A tapped entry is
 * passed to ItemClick.click and the popup is closed, and every dismissal, whether from a
 * selection, an outside touch or dismiss(), ends in ItemClick.disclick.
 */
package com.obtania.salesmanage.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obtania.salesmanage.R;
import com.obtania.salesmanage.model.ReManager;

import java.util.List;

public class ManagerPoupwind {
    PopupWindow  popupWindow;

    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    public void setPopupWindow(PopupWindow popupWindow) {
        this.popupWindow = popupWindow;
    }
    View anchor;

    private ListView lv;

    private final List<ReManager> reManagers;
    Context context;
    final ItemClick itemClick;

    /**
     * Callbacks: click receives the chosen entry, disclick runs each time the popup closes.
     */
    public interface ItemClick {
        void click(ReManager reManager);
        void disclick();
    }

    public ManagerPoupwind(Context context,View anchor,List<ReManager> reManagers,ItemClick itemClick) {
        this.context=context;
        this.anchor=anchor;
        this.reManagers=reManagers;
        this.itemClick=itemClick;
        popupWindow = new PopupWindow(context);
        View view= View.inflate(context,R.layout.manager_poupwind,null);
        // findViews must run before initViews, which reads lv.
        findViews(view);
        initViews();
        popupWindow.setContentView(view);
        // A non-null background together with focusable and outside-touchable lets a tap outside
        // or the back key close the popup.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#40000000")));
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                itemClick.disclick();
            }
        });
    }

    private void findViews(View view) {
        lv = view.findViewById(R.id.lv);
    }

    private void initViews() {
         lv.setAdapter(new ManagerAdapter(reManagers, context));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The selection is reported first; the dismiss that follows then triggers
                // disclick, so a selection yields click followed by disclick.
                itemClick.click(reManagers.get(position));
                if (popupWindow!=null){
                    popupWindow.dismiss();
                }
            }
        });

    }
    public boolean ishowing(){
        return popupWindow.isShowing();
    }
    public void show(){
        // Opens just below the anchor at the full width set in the constructor.
        popupWindow.showAsDropDown(anchor);
    }
    public void dismiss(){
        popupWindow.dismiss();
    }

    /**
     * Adapter over the same list given to the popup; item ids are the positions.
     */
    class ManagerAdapter extends BaseAdapter {
        private final List<ReManager> reManagers;
        private final Context context;

        public ManagerAdapter(List<ReManager> reManagers, Context context) {
            this.reManagers = reManagers;
            this.context = context;
        }

        @Override
        public int getCount() {
            return reManagers.size();
        }

        @Override
        public Object getItem(int position) {
            return reManagers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // Recycles row views: a new row is inflated and its Holder stored as the tag only when
            // no convertView is supplied.
            if (convertView == null) {
                holder = new Holder();
                convertView = View.inflate(context, R.layout.item_manager_poupwind, null);
                holder.name = convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            ReManager reManager = reManagers.get(position);
            holder.name.setText(reManager.getName());
            return convertView;
        }

        class Holder {
            TextView name;
        }
    }

}
