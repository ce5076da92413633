/*
 * Turns the choices for the given lable into two parallel lists, codes and labels, shows the
 * labels as a single-choice or multi-choice list, and returns the picked row through setResult.
 * fill() builds the lists with add() and json(), and records through result() the result code and
 * extra keys that choose() later writes. Lables 5, 7 and 24 also keep the source objects in items,
 * because their answers hand back whole beans instead of a code and a name. Lable 24 is the only
 * multi-choice case, and it answers through returnSelected().
 */
package com.obtania.salesmanage.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.logic.ShangMenBean;
import com.obtania.salesmanage.model.AddClientModle;
import com.obtania.salesmanage.model.Contact;
import com.obtania.salesmanage.model.Manager;
import com.obtania.salesmanage.model.ManagerEmail;
import com.obtania.salesmanage.model.NewMapSearchBean;
import com.obtania.salesmanage.model.Scores;
import com.obtania.salesmanage.model.ServiceContent;
import com.obtania.salesmanage.model.ServiceType;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The shared picker, opened for a result with extra "bundle" {lable, the choices}; a row tap
 * answers with the result code and extras its caller reads.
 * <pre>
 * lable    input (bundle keys)                              result code: extras
 * 3        list: JSON [{type,name}] visit types, type       3001: TYPE, CALLTYPENAME
 * 4        list: JSON [{type,name}] job titles, jobtitle    4001: JOBTITLE, POSTITIONNAME
 * 5        list: List&lt;Contact&gt;, cid (+ row 新建联系人)         6001: CONTACT (Contact) | 7001: cid
 * 6        list: List&lt;CityListBean&gt;, cityid                  8002: id, name
 * 7        list: List&lt;StatusListBean&gt;, statusid              9002: statues (int), name, num
 * 8        managerlist: List&lt;Manager&gt;, orderid               520: uid, orderid
 * 9        managerEmails: List&lt;ManagerEmail&gt;, tacid          620: email, tacid
 * 10 / 11  serviceTypeList / serviceContentList             420: servicetypeid, servicetypename / 320: servicecontent..
 * 13       scoresList: List&lt;Scores&gt;                         120: scoreid, scorename
 * 14       websiteList: JSON [{ta_cid,domain}]              RESULT_OK: ta_cid, domain
 * 15       accountList: List&lt;ShangMenBean.InnerBean&gt;        RESULT_OK: id, name
 * 16 / 20  customerLevelMap / play_rate_list: code-&gt;name     3031: level, levelName / 3004: rate_code, rate_name
 * 17/18/19 customer_nature / customer_scale / logistics_type: List&lt;String&gt;
 *                                                           3033: customerNatural / 3035: customerScale / 9105: logistics_type
 * 21/22/23 keys, values: parallel List&lt;String&gt;              10112: time_code, time_name / 10114, 10118: status_code, status_name
 * 24       intent extras dataList: List&lt;DataSourceBean&gt;, multichoose
 *                                                           RESULT_OK: selectedList (the checked beans)
 * </pre>
 */
public class DialogActivity extends BaseActivity {
    /**
     * Parallel lists: index i is list row i. A code may be null, as for lables 17-19 and the
     * new-contact row, but a label added through add() is never null.
     */
    private final List<String> codes = new ArrayList<>();
    private final List<String> labels = new ArrayList<>();
    /**
     * Set only for lables 5, 7 and 24. choose() and returnSelected() read objects from it by row
     * position.
     */
    private List<?> items;
    private Bundle bundle;
    /**
     * resultCode, codeKey and nameKey stay 0/null for lables that never call result(), namely 5, 7
     * and 24, which build their answers another way.
     */
    private int lable, resultCode;
    /**
     * The code to preselect. Any lable that does not set it leaves it null, so no row starts
     * checked.
     */
    private String codeKey, nameKey, current;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog);
        setTitle("请选择");
        findViewById(R.id.back).setOnClickListener(v -> finish());
        bundle = getIntent().getBundleExtra("bundle");
        lable = bundle.getInt("lable");
        // Any wrong type in the bundle, missing list or bad JSON throws inside fill(), and the
        // picker then closes with a toast instead of showing a partial list.
        try {
            fill();
        } catch (Exception e) {
            showToast(R.string.op_failed);
            finish();
            return;
        }
        // Only lable 24 can be multi-choice, and only when the caller asks for it with
        // "multichoose".
        boolean multi = lable == 24 && getIntent().getBooleanExtra("multichoose", false);
        List<CharSequence> shown = new ArrayList<>();
        for (String s : labels) {
            // Labels are rendered as HTML, so markup in a name shows as formatting. The plain
            // string is what goes back in the result.
            shown.add(Html.fromHtml(s));
        }
        listView = findViewById(R.id.list);
        listView.setChoiceMode(multi ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(this, multi ? android.R.layout.simple_list_item_multiple_choice
                : android.R.layout.simple_list_item_single_choice, shown));
        // Lable 24 takes its initial checks from each bean's own checked flag. The other lables
        // check the row whose code equals current, so a null code never matches.
        for (int i = 0; i < codes.size(); i++) {
            if (lable == 24 ? ((NewMapSearchBean.DataSourceBean) items.get(i)).checked : current != null && current.equals(codes.get(i))) {
                listView.setItemChecked(i, true);
            }
        }
        // The confirm button exists only for multi-choice. In single mode a tap answers at once.
        View confirm = findViewById(R.id.confirm);
        confirm.setVisibility(multi ? View.VISIBLE : View.GONE);
        confirm.setOnClickListener(v -> returnSelected());
        // In lable 24 multi mode a tap only toggles the row's check, and confirm returns the whole
        // selection. In single mode a tap returns the one tapped row through the same
        // returnSelected().
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (lable != 24) {
                choose(position);
            } else if (!multi) {
                returnSelected();
            }
        });
    }

    private void fill() throws Exception {
        switch (lable) {
            case 3:
            case 4:
                // Lables 3 and 4 differ only in their bundle keys and answer keys. For example,
                // lable 3 preselects by "type" and answers with 3001, TYPE and CALLTYPENAME.
                current = bundle.getString(lable == 3 ? "type" : "jobtitle");
                json(bundle.getString("list"), "type", "name");
                result(lable == 3 ? 3001 : 4001, lable == 3 ? "TYPE" : "JOBTITLE", lable == 3 ? "CALLTYPENAME" : "POSTITIONNAME");
                break;
            case 5:
                items = (List<?>) bundle.getSerializable("list");
                for (Object o : items) {
                    Contact c = (Contact) o;
                    // The row reads "name - title  mobile", and a blank title or mobile drops its
                    // separator too. Its code is the contact id.
                    add(c.getId(), c.getContactname() + (TextUtils.isEmpty(c.getJobtitle()) ? "" : " - " + c.getJobtitle())
                            + (TextUtils.isEmpty(c.getMobile()) ? "" : "  " + c.getMobile()));
                }
                // This row sits at index items.size(), one past the contacts. choose() recognises
                // it by that position.
                add(null, "+ 新建联系人");
                break;
            case 6:
                current = bundle.getString("cityid");
                for (Object o : (List<?>) bundle.getSerializable("list")) {
                    AddClientModle.DataBean.CityListBean b = (AddClientModle.DataBean.CityListBean) o;
                    add(String.valueOf(b.getCity_id()), b.getCity_name());
                }
                result(8002, "id", "name");
                break;
            // No result() call here, because choose() writes the status extras for this lable
            // itself.
            case 7:
                current = bundle.getString("statusid");
                items = (List<?>) bundle.getSerializable("list");
                for (Object o : items) {
                    AddClientModle.DataBean.StatusListBean b = (AddClientModle.DataBean.StatusListBean) o;
                    add(String.valueOf(b.getStatus()), b.getName());
                }
                break;
            case 8:
                for (Object o : (List<?>) bundle.getSerializable("managerlist")) {
                    add(((Manager) o).getUid(), ((Manager) o).getName());
                }
                // With no name key, only the uid goes back. choose() adds orderid and tacid so the
                // caller knows which row it was for.
                result(520, "uid", null);
                break;
            case 9:
                for (Object o : (List<?>) bundle.getSerializable("managerEmails")) {
                    add(((ManagerEmail) o).getEmail(), ((ManagerEmail) o).getName());
                }
                result(620, "email", null);
                break;
            case 10:
                for (Object o : (List<?>) bundle.getSerializable("serviceTypeList")) {
                    add(((ServiceType) o).idStr, ((ServiceType) o).getName());
                }
                result(420, "servicetypeid", "servicetypename");
                break;
            case 11:
                for (Object o : (List<?>) bundle.getSerializable("serviceContentList")) {
                    add(((ServiceContent) o).idStr, ((ServiceContent) o).getName());
                }
                result(320, "servicecontentid", "servicecontentname");
                break;
            case 13:
                for (Object o : (List<?>) bundle.getSerializable("scoresList")) {
                    add(((Scores) o).getId(), ((Scores) o).getName());
                }
                result(120, "scoreid", "scorename");
                break;
            case 14:
                json(bundle.getString("websiteList"), "ta_cid", "domain");
                result(RESULT_OK, "ta_cid", "domain");
                break;
            case 15:
                for (Object o : (List<?>) bundle.getSerializable("accountList")) {
                    add(((ShangMenBean.InnerBean) o).id, ((ShangMenBean.InnerBean) o).name);
                }
                result(RESULT_OK, "id", "name");
                break;
            case 16:
            case 20:
                // Keys and values of any type are turned into strings. Rows follow the map's own
                // iteration order.
                for (Map.Entry<?, ?> e : ((Map<?, ?>) bundle.getSerializable(lable == 16 ? "customerLevelMap" : "play_rate_list")).entrySet()) {
                    add(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                }
                result(lable == 16 ? 3031 : 3004, lable == 16 ? "level" : "rate_code", lable == 16 ? "levelName" : "rate_name");
                break;
            case 17:
            case 18:
            case 19:
                String key = lable == 17 ? "customer_nature" : lable == 18 ? "customer_scale" : "logistics_type";
                for (Object o : (List<?>) bundle.getSerializable(key)) {
                    // These choices have no codes, so the preselect loop never checks a row and
                    // only the name extra is returned.
                    add(null, String.valueOf(o));
                }
                result(lable == 17 ? 3033 : lable == 18 ? 3035 : 9105, null,
                        lable == 17 ? "customerNatural" : lable == 18 ? "customerScale" : key);
                break;
            case 21:
            case 22:
            case 23:
                // The lists are copied directly, without add(), so the caller must pass "keys" and
                // "values" of equal length with non-null values.
                codes.addAll((List<String>) bundle.getSerializable("keys"));
                labels.addAll((List<String>) bundle.getSerializable("values"));
                // Lables 22 and 23 return the same status_code and status_name extras. Only the
                // result code, 10114 or 10118, tells them apart.
                result(lable == 21 ? 10112 : lable == 22 ? 10114 : 10118,
                        lable == 21 ? "time_code" : "status_code", lable == 21 ? "time_name" : "status_name");
                break;
            case 24:
                // Unlike every other lable, the list comes from the intent extras, not from the
                // bundle.
                items = (List<?>) getIntent().getSerializableExtra("dataList");
                for (Object o : items) {
                    add(((NewMapSearchBean.DataSourceBean) o).value, ((NewMapSearchBean.DataSourceBean) o).name);
                }
                break;
        }
    }

    /**
     * optString gives "" for a missing field, so an object without a code or name still adds a row
     * with an empty value.
     */
    private void json(String list, String codeField, String nameField) throws Exception {
        JSONArray array = new JSONArray(list);
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            add(o.optString(codeField), o.optString(nameField));
        }
    }

    /**
     * Keeps codes and labels the same length, and turns a null label into "" before it is rendered
     * as HTML.
     */
    private void add(String code, String label) {
        codes.add(code);
        labels.add(label == null ? "" : label);
    }

    private void result(int code, String codeKey, String nameKey) {
        resultCode = code;
        this.codeKey = codeKey;
        this.nameKey = nameKey;
    }

    private void choose(int position) {
        Intent data = new Intent();
        if (lable == 5) {
            // A position equal to the contact count means the trailing new-contact row, which
            // answers 7001 with the bundle's cid.
            if (position == items.size()) {
                setResult(7001, data.putExtra("cid", bundle.getString("cid")));
            } else {
                setResult(6001, data.putExtra("CONTACT", (Serializable) items.get(position)));
            }
        } else if (lable == 7) {
            AddClientModle.DataBean.StatusListBean b = (AddClientModle.DataBean.StatusListBean) items.get(position);
            data.putExtra("statues", b.getStatus()).putExtra("name", b.getName()).putExtra("num", b.getNum());
            setResult(9002, data);
        } else {
            // A null key means this lable has no such value to return. For example, lables 17-19
            // return no code, and 8 and 9 return no name.
            if (codeKey != null) {
                data.putExtra(codeKey, codes.get(position));
            }
            if (nameKey != null) {
                data.putExtra(nameKey, labels.get(position));
            }
            // lables 8 and 9 hand back the row they were opened for.
            data.putExtra("orderid", bundle.getString("orderid")).putExtra("tacid", bundle.getString("tacid"));
            // The result code is the one stored by result() in fill(). For lables 14 and 15 it is
            // RESULT_OK.
            setResult(resultCode, data);
        }
        finish();
    }

    private void returnSelected() {
        ArrayList<Object> selected = new ArrayList<>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        // Only positions inside items are checked, and the original beans are returned as
        // received, not copies with an updated checked flag.
        for (int i = 0; i < items.size(); i++) {
            if (checked.get(i)) {
                selected.add(items.get(i));
            }
        }
        // An empty selection still answers RESULT_OK, with an empty list.
        setResult(RESULT_OK, new Intent().putExtra("selectedList", selected));
        finish();
    }
}
