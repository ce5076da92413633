/*
 * Lets the user pick cooperation platforms from a list passed in the launching Intent under
 * "allPlatforms", pre-checks any entries passed under "alreadyChoose", and returns the picks under
 * "selectPlatform" with RESULT_OK. getPlatforms turns the names into PlatformBean rows, appends
 * one OTHER_PLATFORM row and marks earlier choices, then hands the rows to MyAdapter. The adapter
 * draws each row, keeps each row's checked state and typed name in its bean, and keeps NO_PLATFORM
 * and all other rows from being checked together. On confirm, getSelectedItems turns the checked
 * beans back into strings, and a null result blocks returning until a name is typed for
 * OTHER_PLATFORM.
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

import androidx.appcompat.app.AlertDialog;

import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ChoosePlatformActivity extends BaseActivity {


    public static final String OTHER_PLATFORM = "其他";
    /**
     * Joins OTHER_PLATFORM to the typed name in results and in alreadyChoose entries, e.g.
     * OTHER_PLATFORM + " - " + "Shop".
     */
    public static final String OTHER_PLATFORM_MIDFIX = " - ";
    /**
     * Row that cannot be checked together with any other row; updateOtherData enforces this on
     * each tap.
     */
    private static final String NO_PLATFORM = "无合作";
    private final List<String> allPlatforms = new ArrayList<>();
    private ListView listView;
    private MyAdapter adapter;
    /**
     * Strings in the same format that getSelectedItems produces; null when the extra is missing or
     * is not a List.
     */
    private List<String> alreadyChoose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_choose_platform);
        Serializable ser = getIntent().getSerializableExtra("allPlatforms");
        // Without a List under "allPlatforms" nothing is set up: a toast shows and the screen
        // closes with no result set.
        if (ser instanceof List) {
            allPlatforms.clear();
            //noinspection unchecked
            allPlatforms.addAll((List<String>) ser);
            ser = getIntent().getSerializableExtra("alreadyChoose");
            if (ser instanceof List) {
                //noinspection unchecked
                alreadyChoose = (List<String>) ser;
            } else {
                alreadyChoose = null;
            }
            findViewById(R.id.back).setOnClickListener(v -> finish());
            findViewById(R.id.RButton).setOnClickListener(view -> {
                List<String> choosePlatforms = adapter.getSelectedItems();
                // Null means the OTHER_PLATFORM row is checked but has no typed name, so the user
                // is asked to type one and the screen stays open.
                if (choosePlatforms == null) {
                    new AlertDialog.Builder(ChoosePlatformActivity.this)
                            .setTitle("提示")
                            .setMessage("您选择了“其他”合作平台，请您填写合作平台的名称")
                            .setPositiveButton(R.string.confirm, (dialogInterface, which) -> {

                            })
                            .create()
                            .show();
                } else {
                    // An empty list is not returned; the toast asks for a choice and the screen
                    // stays open.
                    if (choosePlatforms.size() > 0) {
                        Intent intent = new Intent();
                        intent.putExtra("selectPlatform", (Serializable) choosePlatforms);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        showToast("您还没有选择合作平台");
                    }
                }
            });
            listView = findViewById(R.id.list);
            adapter = new MyAdapter();
            listView.setAdapter(adapter);
            // Must run after the adapter exists, since getPlatforms ends with adapter.setData.
            getPlatforms();
        } else {
            showToast("操作失败，请稍后再试");
            finish();
        }
    }

    /**
     * Each alreadyChoose string is compared with every row. An exact name match checks that row. A
     * string starting with OTHER_PLATFORM + " - " checks the OTHER_PLATFORM row and restores its
     * typed name, e.g. OTHER_PLATFORM + " - Shop" gives subName "Shop".
     */
    private void getPlatforms() {
        List<PlatformBean> data = new ArrayList<>();
        for (String name : allPlatforms) {
            data.add(new PlatformBean(name, false));
        }
        // Always appended last, so it is the final row whatever allPlatforms holds.
        PlatformBean other = new PlatformBean(OTHER_PLATFORM, false);
        other.isOther = true;
        data.add(other);
        if (alreadyChoose != null && alreadyChoose.size() > 0) {
            //需要处理已选内容
            for (String name : alreadyChoose) {
                for (PlatformBean bean : data) {
                    if (name.equals(bean.name)) {
                        //这个条目要被选中
                        bean.checked = true;
                    } else if (OTHER_PLATFORM.equals(bean.name)) {
                        //检查一下是不是剩下的东西是不是跟他有关的
                        if (name.startsWith(OTHER_PLATFORM + OTHER_PLATFORM_MIDFIX)) {
                            //这个是子的
                            try {
                                // Everything after the first separator is kept as subName. For
                                // "其他 - " with nothing after it, subName is empty, so the item is
                                // checked with no name typed.
                                String[] datas = name.split(OTHER_PLATFORM_MIDFIX, 2);
                                bean.checked = true;
                                bean.subName = datas[1];
                                // Tells getView to show the edit box and fill it with subName
                                // once, the first time this row is drawn.
                                bean.initShowEdit = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        // Copies the list into the adapter; the beans themselves are shared, so later changes to
        // them show up in the adapter.
        adapter.setData(data);
        adapter.notifyDataSetChanged();
    }

    private class MyAdapter extends BaseAdapter {
        private final List<PlatformBean> data = new ArrayList<>();

        public void setData(List<PlatformBean> data) {
            this.data.clear();
            this.data.addAll(data);
        }

        /**
         * Result order follows row order, not tap order. Rows A (checked), B (unchecked),
         * OTHER_PLATFORM (checked, subName "Shop") give ["A", OTHER_PLATFORM + " - Shop"]; if that
         * subName were empty the whole result would be null instead.
         */
        public List<String> getSelectedItems() {
            List<String> checks = new ArrayList<>();
            for (PlatformBean platformBean : data) {
                if (platformBean.checked) {
                    if (OTHER_PLATFORM.equals(platformBean.name)) {
                        if (platformBean.subName != null && platformBean.subName.length() > 0) {
                            checks.add(platformBean.name + OTHER_PLATFORM_MIDFIX + platformBean.subName);
                        } else {
                            return null;
                        }
                    } else {
                        checks.add(platformBean.name);
                    }
                }
            }
            return checks;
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
            // The position doubles as the id, since rows have no other key.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_platform_item, viewGroup, false);
            }
            PlatformBean bean = data.get(i);
            EditText editText = view.findViewById(R.id.edit_platform);
            // A recycled view still has the watcher for the bean it showed before; removing it
            // keeps typing here from writing into that bean.
            Object oldWatcher = editText.getTag();
            if (oldWatcher instanceof TextWatcher) {
                editText.removeTextChangedListener((TextWatcher) oldWatcher);
            }
            // Visibility uses isOther, while selection and clearing use a name comparison with
            // OTHER_PLATFORM.
            if (bean.isOther && bean.checked) {
                editText.setVisibility(View.VISIBLE);
            } else {
                editText.setVisibility(View.GONE);
            }
            if (bean.initShowEdit) {
                bean.initShowEdit = false;
                editText.setVisibility(View.VISIBLE);
                // Runs before the new watcher is added, so filling the box does not call
                // afterTextChanged.
                editText.setText(bean.subName);
            }
            TextWatcher watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    //do nothing
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    //do nothing
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Keeps subName equal to the box text, which is what getSelectedItems reads.
                    bean.subName = s.toString();
                }
            };
            editText.addTextChangedListener(watcher);
            editText.setTag(watcher);
            CheckBox checkBox = view.findViewById(R.id.checked);
            checkBox.setChecked(bean.checked);
            //noinspection ConstantConditions
            ((TextView) view.findViewById(R.id.name)).setText(bean.name);
            view.findViewById(R.id.name_root).setOnClickListener(view1 -> {
                // The new state is taken from the checkbox as shown, then written back to both
                // bean and checkbox.
                bean.checked = !checkBox.isChecked();
                checkBox.setChecked(bean.checked);
                if (bean.checked) {
                    // Only checking a row triggers the NO_PLATFORM rule; unchecking leaves other
                    // rows alone.
                    updateOtherData(bean.name);
                }
                // For the OTHER_PLATFORM row this clears the box on every toggle, and the watcher
                // then sets subName to "", so a typed name is lost when the row is toggled.
                updateEditData(bean, editText);
            });
            return view;
        }

        private void updateEditData(PlatformBean bean, EditText editText) {
            if (OTHER_PLATFORM.equals(bean.name)) {
                editText.setVisibility(bean.checked ? View.VISIBLE : View.GONE);
                editText.setText("");
            }
        }

        /**
         * Checking NO_PLATFORM unchecks every other row, including OTHER_PLATFORM; checking any
         * other row unchecks only the first NO_PLATFORM row found. notifyDataSetChanged then
         * redraws so the visible checkboxes match the beans.
         */
        private void updateOtherData(String name) {
            if (NO_PLATFORM.equals(name)) {
                //这个要清空其他的所有
                for (PlatformBean b : data) {
                    if (!NO_PLATFORM.equals(b.name)) {
                        b.checked = false;
                    }
                }
            } else {
                for (PlatformBean bean : data) {
                    if (NO_PLATFORM.equals(bean.name)) {
                        bean.checked = false;
                        break;
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * State for one row: subName and initShowEdit are only set for the OTHER_PLATFORM row, and
     * isOther only for the row appended in getPlatforms.
     */
    private class PlatformBean implements Serializable {
        public String name;
        public boolean checked;
        public String subName;
        public boolean initShowEdit = false;
        public boolean isOther = false;

        public PlatformBean(String name, boolean checked) {
            this.name = name;
            this.checked = checked;
        }
    }
}
