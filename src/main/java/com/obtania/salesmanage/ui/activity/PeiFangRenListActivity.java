/*
 * Shows a searchable list of people supplied by the caller and returns the tapped person as the
 * activity result. onCreate reads the nested "bundle" extra and builds a list of Assit, either by
 * parsing a JSON string (labels 2 and 3) or by taking a serialized list, then hands it to
 * MyAdapter. Typing in the search box or pressing the keyboard search action runs MyFilter.
 * MyFilter matches names against the full list in the background and swaps in the visible list.
 * The click handler reads from that visible list, so the returned person is the one on screen.
 * Missing, unparsable or empty input shows a toast and closes the screen.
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

public class PeiFangRenListActivity extends BaseActivity {

    /**
     * Created only after the input list has passed every check in onCreate; the search handlers
     * reach it through onFilter.
     */
    private MyAdapter adapter;
    private EditText edit;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_pfr);
        // Every input arrives inside a nested Bundle stored under the "bundle" extra, so without
        // it nothing can be shown and the screen closes at once.
        Bundle bundle = getIntent().getBundleExtra("bundle");
        if (bundle == null) {
            showToast("操作失败，请稍后再试");
            finish();
            return;
        }

        findViewById(R.id.back).setOnClickListener(v -> {
            hideImm(v);
            finish();
        });

        edit =  findViewById(R.id.edit);
        edit.setOnEditorActionListener((v, actionId, event) -> {
            // Returning true consumes the keyboard search action, so the IME does not act on it
            // further.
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
                // Filters after every edit, so the list narrows as the user types and no search
                // press is needed.
                onFilter(s);
            }
        });
        findViewById(R.id.cancel).setOnClickListener(v -> {
            hideImm(edit);
            // Clearing the text fires afterTextChanged with an empty string, which matches every
            // name and restores the full list.
            edit.setText("");
        });
        // The key is read as "lable" exactly; a missing key yields -1, which sends the screen down
        // the serialized-list path.
        int label = bundle.getInt("lable",-1);
        Serializable assitListResult = bundle.getSerializable("assitList");

        // Labels 2 and 3 carry a JSON string instead, so the serialized list is required only for
        // other labels.
        if (2 != label && 3 != label && assitListResult == null) {
                showToast("操作失败，请稍后再试");
                finish();
            return;
        }
        List<Assit> assitList;
        if (2 == label||3 == label) {
            assitList = new ArrayList<>();
            try {
                // Expects an array of objects with "uid" and "name"; for example,
                // [{"uid":"u1","name":"Li"}] becomes one Assit named Li whose email field holds
                // u1, which the click handler later returns as UID.
                JSONArray array = new JSONArray(bundle.getString("list"));
                for (int i = 0; i < array.length(); i++) {
                    String uid = array.getJSONObject(i).getString("uid");
                    String name = array.getJSONObject(i).getString("name");
                    Assit assit = new Assit();
                    assit.setName(name);
                    assit.setEmail(uid);
                    assitList.add(assit);
                }

            } catch (Exception e) {
                // Any parse failure, such as a missing key or text that is not an array, closes
                // the screen instead of showing a partial list.
                e.printStackTrace();
                showToast("操作失败，请稍后再试");
                finish();
                return;
            }
        }else {
            assitList =(List<Assit>) assitListResult;
        }
        // An empty list from either path closes the screen with a toast, so the empty view below
        // is reached only when a search matches nothing.
        if (assitList.size()<=0){
            showToast("陪访人列表为空");
            finish();
            return;
        }
        adapter = new MyAdapter();
        adapter.setData(assitList);
        ListView listView = findViewById(R.id.list);
        listView.setEmptyView(findViewById(R.id.empty_view));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            hideImm(view);
            Intent intent = new Intent();
            // position indexes the adapter's filtered list, not the original input.
            Assit assit = (Assit) adapter.getItem(position);
            // Labels 2 and 3 return VISTNAME and UID with result code 2001 or 2004 respectively;
            // every other label returns assitname and assitemail with code 220.
            if (2 == label||3 == label) {
                intent.putExtra("VISTNAME", assit.getName());
                intent.putExtra("UID", assit.getEmail());
                if (2==label){
                    setResult(2001, intent);
                }else {
                    setResult(2004, intent);
                }
            } else {
                intent.putExtra("assitname", assit.getName());
                intent.putExtra("assitemail", assit.getEmail());
                setResult(220, intent);
            }
            finish();
        });
    }

    private void onFilter(CharSequence s) {
        adapter.filter(s);
    }

    /**
     * Keeps two lists: rawData holds the full input and filtering never changes it, while data is
     * what the rows show and each filter result replaces it.
     */
    private class MyAdapter extends BaseAdapter implements Filterable {
        private final List<Assit> rawData;
        private final List<Assit> data;
        private final MyFilter filter;

        MyAdapter() {
            this.rawData = new ArrayList<>();
            this.data = new ArrayList<>();
            this.filter = new MyFilter();
        }

        /**
         * Copies the list into both fields so the view starts unfiltered.
         */
        public void setData(List<Assit> data) {
            rawData.clear();
            rawData.addAll(data);
            this.data.clear();
            this.data.addAll(data);
        }

        /**
         * Replaces only the visible list; rawData stays whole, so a later, shorter query can widen
         * the results again.
         */
        public void setFilterData(List<Assit> data) {
            this.data.clear();
            this.data.addAll(data);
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
            // Positions double as ids, so an item's id changes whenever filtering reorders or
            // shrinks the list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are plain TextViews built in code; a recycled row keeps its styling and only
            // its text is reset.
            if (convertView == null) {
                TextView textView = new TextView(parent.getContext());
                convertView = textView;

                textView.setTextColor(0xff333333);
                textView.setGravity(Gravity.CENTER_VERTICAL);
                textView.setPadding(38, 38, 38, 38);
                textView.setMaxLines(1);
                textView.setTextSize(16);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setBackgroundColor(Color.TRANSPARENT);
            }

            if (convertView instanceof TextView) {
                ((TextView) convertView).setText(data.get(position).getName());
            }

            return convertView;
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        public void filter(CharSequence text) {
            filter.filter(text);
        }

        public class MyFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<Assit> returnItems = new ArrayList<>();
                for (Assit item : rawData) {
                    if (item.getName().contains(constraint)) {
                        returnItems.add(item);
                    }
                }

                FilterResults results = new FilterResults();
                results.count = returnItems.size();
                results.values = returnItems;

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                setFilterData((List<Assit>) results.values);
                notifyDataSetChanged();
            }
        }
    }
}
