/*
 * Lets the user toggle entries in a list of Assit objects passed in the "bundle" extra. It returns
 * the whole list, with each entry's selected flag, as the "result" extra. When "lable" is 2 or 3,
 * the list is parsed from a JSON array string under "list"; otherwise a serialized list under
 * "assitList" is used. A missing, unparseable or empty list closes the screen with a toast. Typing
 * or pressing search narrows the visible rows by name through MyAdapter's filter, which keeps
 * rawData intact beside the visible data list.
 */
package com.obtania.salesmanage.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.model.Assit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class GenFangRenListActivity extends BaseActivity {
    private EditText edit;
    private MyAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_gfr);
        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra("bundle");
        // Without the bundle there is nothing to show, so the screen closes. The return stops the
        // rest of onCreate from running on a finishing activity.
        if (bundle == null) {
            showToast("操作失败，请稍后再试");
            finish();
            return;
        }
        findViewById(R.id.back).setOnClickListener(v -> {
            hideImm(v);
            finish();
        });
        findViewById(R.id.confirm).setOnClickListener(v -> {
            hideImm(v);
            Intent intent1 = new Intent();
            // This returns the full list, rawData, not the filtered list. Entries hidden by the
            // active filter are still in the result.
            intent1.putExtra("result", (Serializable) adapter.rawData);
            setResult(RESULT_OK, intent1);
            finish();
        });
        edit = findViewById(R.id.edit);
        // Every text change already filters through afterTextChanged, so the search action mostly
        // hides the keyboard and filters once more.
        edit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                hideImm(edit);
                onFilter(edit.getText());
                return true;
            }
            return false;
        });
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                onFilter(s);
            }
        });
        findViewById(R.id.cancel).setOnClickListener(v -> {
            hideImm(edit);
            // Clearing the text fires afterTextChanged with an empty string. Every name contains
            // "", so all rows come back.
            edit.setText("");
        });
        adapter = new MyAdapter();
        int lable = bundle.getInt("lable", -1);
        Serializable serializable = bundle.getSerializable("assitList");
        // Either source is accepted. When lable is 2 or 3, the JSON string is used even if a
        // serialized list is also present.
        if ((2 == lable || 3 == lable) || serializable != null) {
            List<Assit> assitList = null;
            if (2 == lable || 3 == lable) {
                // 从json字符串转成Assit的list
                assitList = new ArrayList<>();
                String list = bundle.getString("list");
                try {
                    JSONArray jsonArray = new JSONArray(list);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String uid = jsonArray.getJSONObject(i).getString("uid");
                        String name = jsonArray.getJSONObject(i).getString("name");
                        Assit assit = new Assit();
                        assit.setName(name);
                        // The uid is stored in the email field, so whoever reads the result gets
                        // the uid back through getEmail.
                        assit.setEmail(uid);
                        assitList.add(assit);
                    }
                } catch (Exception e) {
                    // Any exception while building the list closes the screen rather than showing
                    // a partial list.
                    e.printStackTrace();
                    showToast("操作失败，请稍后再试");
                    finish();
                    return;
                }
            } else {
                // The serialized value is taken to be a List of Assit; the cast is unchecked.
                assitList = (List<Assit>) serializable;
            }
            if (assitList.size() <= 0) {
                showToast("跟访人列表为空");
                finish();
                return;
            }
            adapter.setData(assitList);
            ListView listView = findViewById(R.id.list);
            listView.setEmptyView(findViewById(R.id.empty_view));
            listView.setAdapter(adapter);
            // position indexes the filtered data list, and getItem resolves it there. Both lists
            // share the same Assit instances, so the toggle also shows up in rawData and therefore
            // in the returned result.
            listView.setOnItemClickListener((parent, view, position, id) -> {
                Assit item = (Assit) adapter.getItem(position);
                item.selected = !item.selected;
                adapter.notifyDataSetChanged();
            });
        } else {
            showToast("操作失败，请稍后再试");
            finish();
        }
    }

    private void onFilter(CharSequence s) {
        adapter.filter(s);
    }

    private class MyAdapter extends BaseAdapter implements Filterable {
        /**
         * rawData holds every entry in input order, while data holds the currently visible subset.
         * Both hold references to the same objects.
         */
        private final List<Assit> rawData = new ArrayList<>();
        private final List<Assit> data = new ArrayList<>();
        private final MyFilter filter = new MyFilter();

        public void setData(List<Assit> data) {
            rawData.clear();
            rawData.addAll(data);
            this.data.clear();
            this.data.addAll(data);
        }


        /**
         * Replaces only the visible subset. rawData stays complete so later filters always search
         * the full list.
         */
        public void setFilterData(List<Assit> list) {
            this.data.clear();
            this.data.addAll(list);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position inside the current filtered list, so it changes whenever
            // the filter changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                TextView textView = new TextView(parent.getContext());
                textView.setTextColor(0xff333333);
                textView.setGravity(Gravity.CENTER_VERTICAL);
                // Padding is in raw pixels, while setTextSize(16) is in sp, so the two scale
                // differently across screen densities.
                textView.setPadding(38, 38, 38, 38);
                textView.setMaxLines(1);
                textView.setTextSize(16);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setBackgroundColor(Color.TRANSPARENT);
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.drawable_multi_choice_selected, 0);
                convertView = textView;
            }
            if (convertView instanceof TextView) {
                TextView textView = (TextView) convertView;
                Assit assit = data.get(position);
                textView.setText(assit.getName());
                // The selected flag is reflected through the view's activated state rather than
                // through a separate widget.
                textView.setActivated(assit.selected);
            }
            return convertView;
        }

        @Override
        public Filter getFilter() {
            return filter;
        }


        public void filter(CharSequence s) {
            // Filter.filter runs performFiltering on a worker thread and delivers publishResults
            // later on the UI thread, so the list updates asynchronously.
            filter.filter(s);
        }

        public class MyFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<Assit> result = new ArrayList<>();
                for (Assit assit : rawData) {
                    if (assit.getName().contains(constraint)) {
                        result.add(assit);
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.count = result.size();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread, so swapping data and notifying here stays in step with
                // list drawing.
                setFilterData((List<Assit>) results.values);
                notifyDataSetChanged();
            }
        }
    }
}
