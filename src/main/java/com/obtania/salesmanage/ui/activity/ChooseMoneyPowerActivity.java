/*
 * Lets the user tick one or more names from the "allMoneyPowers" string list and returns the
 * ticked names as "selectMoneyPower" with RESULT_OK. onCreate copies the list, reads the optional
 * "alreadyChoose" preselection and wires the back button, the done button and the list.
 * getPlatforms then wraps each name in a PlatformBean, presets checks by name and gives the beans
 * to the adapter. If the intent carries no list, the screen shows a toast and closes without
 * building anything.
 */
package com.obtania.salesmanage.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ChooseMoneyPowerActivity extends BaseActivity {
    private ListView listView;
    private MyAdapter adapter;
    /**
     * Refilled from the intent. Its order is the row order on screen and the order of the returned
     * names.
     */
    private final List<String> allMoneyPowers = new ArrayList<>();
    private List<String> alreadyChoose;
    private TextView title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_choose_platform);
        this.title = findViewById(R.id.title);
        this.title.setText("钱权档");

        Serializable selectedset = getIntent().getSerializableExtra("allMoneyPowers");
        // The whole screen is built only when the extra is a List. Otherwise it shows a toast and
        // finishes.
        if (selectedset instanceof List) {
            this.allMoneyPowers.clear();
            //noinspection unchecked
            this.allMoneyPowers.addAll((List<String>) selectedset);

            Serializable serializable = getIntent().getSerializableExtra("alreadyChoose");
            if (serializable instanceof List) {
                //noinspection unchecked
                this.alreadyChoose = (List<String>) serializable;
            } else {
                this.alreadyChoose = null;
            }

            findViewById(R.id.back).setOnClickListener(v -> finish());

            TextView rightbutton = findViewById(R.id.RButton);
            rightbutton.setOnClickListener(v -> {
                List<String> platforms = this.adapter.getSelectedItems();
                // With nothing ticked, the screen shows a toast and stays open, so an empty
                // selection is never returned.
                if (platforms.size() > 0) {
                    Intent intent = new Intent();
                    intent.putExtra("selectMoneyPower", (Serializable) platforms);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    showToast("您还没有选择钱权档");
                }
            });

            this.listView = findViewById(R.id.list);
            this.adapter = new MyAdapter();
            this.listView.setAdapter(adapter);

            getPlatforms();
        } else {
            showToast("操作失败，请稍后再试");
            finish();
        }
    }

    private void getPlatforms() {

        List<PlatformBean> list = new ArrayList<>();
        // Each name becomes one row, and every row starts unchecked.
        for (String s : this.allMoneyPowers) {
            PlatformBean bean = new PlatformBean(s, false);
            list.add(bean);
        }

        List<PlatformBean> temp = list;

        // Preselection compares names exactly. A name in alreadyChoose that is absent from
        // allMoneyPowers is ignored, and a name listed twice in allMoneyPowers checks both rows.
        if (this.alreadyChoose != null && this.alreadyChoose.size() > 0) {
            for (String selectedName : this.alreadyChoose) {
                for (PlatformBean item : temp) {
                    if (selectedName.equals(item.name)) {
                        item.checked = true;
                    }
                }
            }
        }
        this.adapter.setData(temp);
        this.adapter.notifyDataSetChanged();

    }

    public static final String OTHER_PLATFORM_MIDFIX = " - ";

    /**
     * Per-row state: name is the shown and returned text, checked drives the checkbox and the
     * result, and subName holds text typed into the row's edit field.
     */
    private class PlatformBean implements Serializable {
        public String name;
        public String subName;
        public boolean checked;
        public boolean initShowEdit = false;
        public boolean isOther = false;

        public PlatformBean(String name, boolean checked) {
            this.name = name;
            this.checked = checked;
        }
    }

    private class MyAdapter extends BaseAdapter {
        private final List<PlatformBean> data = new ArrayList<>();

        public void setData(List<PlatformBean> data) {
            this.data.clear();
            this.data.addAll(data);
        }

        /**
         * Returns only the names of checked rows, in row order. subName is not included.
         */
        public List<String> getSelectedItems() {
            List<String> selectedItems = new ArrayList<>();
            for (PlatformBean e : this.data) {
                if (e.checked) {
                    selectedItems.add(e.name);
                }
            }
            return selectedItems;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int i) {
            return data.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View convertView = view == null ? LayoutInflater.from(viewGroup.getContext()).
                    inflate(R.layout.layout_platform_item, viewGroup, false) : view;
            final PlatformBean p = this.data.get(i);

            EditText editText = convertView.findViewById(R.id.edit_platform);
            // The edit field shows only for a checked row with isOther set. initShowEdit forces it
            // visible once and restores subName, then resets itself so later binds follow the
            // normal rule.
            editText.setVisibility(p.isOther && p.checked ? View.VISIBLE : View.GONE);
            if (p.initShowEdit) {
                editText.setVisibility(View.VISIBLE);
                p.initShowEdit = false;
                editText.setText(p.subName);
            }
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    p.subName = s.toString();
                }
            });
            final CheckBox checkBox = convertView.findViewById(R.id.checked);
            // The checkbox is set from the bean on every bind, because a recycled row keeps the
            // previous row's state.
            checkBox.setChecked(p.checked);

            TextView nameText = convertView.findViewById(R.id.name);
            nameText.setText(p.name);

            View checkArea = convertView.findViewById(R.id.name_root);
            // The tap flips the checkbox and stores the new value in p.checked.
            // notifyDataSetChanged then rebinds the rows, so the edit field's visibility follows
            // the new state.
            checkArea.setOnClickListener((View v) -> {
                boolean isChecked = !checkBox.isChecked();
                checkBox.setChecked(isChecked);
                p.checked = isChecked;
                MyAdapter.this.notifyDataSetChanged();
            });

            return convertView;
        }
    }
}
