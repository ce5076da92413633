/*
 * Parses one JSON response string into a PhoneTemp that holds three flags, several option lists
 * and a flat list of row beans, each row tagged by viewType. convert first checks the result code
 * and returns early with only msg set on failure. Otherwise it reads the flags and option lists,
 * then builds rows in one of two layouts chosen by current_source. Call-record mode gives a
 * header, one row per record and one trailing more row. Company mode gives each company row
 * followed by its contact rows and a more row. Any exception is caught and its message goes into
 * msg.
 */
package com.obtania.salesmanage.model;

import com.obtania.salesmanage.ui.activity.AddContactrecordActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 电话簿客户
 * 普通客户对应的客户详情
 */
public class PhoneBookDetailBean implements Serializable {
    //行类型：0公司，1联系人，3更多，4计划，5电话记录
    public final int viewType;
    public String cid;
    public String cp_id;
    public String cpb_id;
    public String phone;
    public String name;
    public String who;
    public String tag;
    public String status;
    public String log;
    /**
     * Holds different data by row type: the record count for the type 4 header row, and the
     * recently_contacted value for type 1 contact rows; other rows keep the empty default.
     */
    public String contacter_count = "";
    public String time;
    public String warn_msg;
    public String plan_msg;
    public String duration;
    public String wh_number;
    /**
     * For a company row this starts true and becomes false if any of its contacts is disabled; for
     * contact and record rows it comes straight from is_dis.
     */
    public boolean enable;
    public boolean important;
    public boolean phoneHL = false;

    /**
     * The row type is fixed here and cannot change later, so a row of another type needs a new
     * bean.
     */
    public PhoneBookDetailBean(int viewType) {
        this.viewType = viewType;
    }

    /**
     * A null or malformed string throws inside the try and ends in the catch, so the caller always
     * gets a PhoneTemp back and never an exception; on success msg stays null and list is set.
     */
    public static PhoneTemp convert(String strResult) {
        PhoneTemp phoneTemp = new PhoneTemp();
        try {
            JSONObject result = new JSONObject(strResult);
            // A missing result key yields -1 and counts as failure. For example
            // {"result":1,"msg":"x"} returns msg "x" with every list left null.
            if (0 != result.optInt("result", -1)) {
                phoneTemp.msg = result.optString("msg", "Error");
                return phoneTemp;
            }
            // If data is absent this is null and the next call throws, which lands in the catch
            // below with list still unset.
            JSONObject data = result.optJSONObject("data");
            //是否是联系人
            phoneTemp.is_contact = "1".equals(data.optString("is_contact", ""));
            //记录是否删除
            phoneTemp.is_del = "1".equals(data.optString("is_del", ""));
            //是否有电话计划
            phoneTemp.is_plan = "1".equals(data.optString("is_plan", ""));

            // source_list has no null check, so when it is absent length() throws and the whole
            // parse ends in the catch; when it is present, type_list is always a non-null list.
            JSONArray arrType = data.optJSONArray("source_list");
            phoneTemp.type_list = new ArrayList<>();
            for (int i = 0; i < arrType.length(); i++) {
                JSONObject typeObj = arrType.getJSONObject(i);
                // Each entry becomes a KV from its "k" and "val" keys, with missing keys read as
                // empty strings.
                NewCustomerDetailBean.KV type = new NewCustomerDetailBean.KV(typeObj.optString("k", ""), typeObj.optString("val", ""));
                phoneTemp.type_list.add(type);
            }
            JSONArray arr_c_status = data.optJSONArray("c_status_list");
            // This list is created before the null check, so it is empty rather than null when
            // c_status_list is absent; sub_type_list and type_tree below stay null when absent.
            phoneTemp.c_status_list = new ArrayList<>();
            if (null != arr_c_status) {
                for (int i = 0; i < arr_c_status.length(); i++) {
                    JSONObject typeObj = arr_c_status.getJSONObject(i);
                    NewCustomerDetailBean.KV type = new NewCustomerDetailBean.KV(typeObj.optString("k", ""), typeObj.optString("val", ""));
                    phoneTemp.c_status_list.add(type);
                }
            }
            JSONArray arr_sub_type = data.optJSONArray("sub_type_list");
            if (null != arr_sub_type) {
                phoneTemp.sub_type_list = new ArrayList<>();
                for (int i = 0; i < arr_sub_type.length(); i++) {
                    JSONObject typeObj = arr_sub_type.getJSONObject(i);
                    NewCustomerDetailBean.KV type = new NewCustomerDetailBean.KV(typeObj.optString("k", ""), typeObj.optString("val", ""));
                    phoneTemp.sub_type_list.add(type);
                }
            }
            JSONArray array_type_tree = data.optJSONArray("type_tree");
            if (null != array_type_tree) {
                phoneTemp.type_tree = new ArrayList<>();
                for (int i = 0; i < array_type_tree.length(); i++) {
                    JSONObject typeObj = array_type_tree.getJSONObject(i);
                    // Builds a two-level tree: each top entry takes its text from "v" and its key
                    // from "k", and its "list" entries become children. subText is set even when
                    // "list" is missing, so it is never null.
                    AddContactrecordActivity.ContactStatusBean ts = new AddContactrecordActivity.ContactStatusBean(typeObj.optString("v", ""));
                    ts.k = typeObj.optString("k", "");
                    ts.subText = new ArrayList<>();
                    JSONArray array_list = typeObj.optJSONArray("list");
                    if (null != array_list) {
                        for (int j = 0; j < array_list.length(); j++) {
                            JSONObject list_object = array_list.optJSONObject(j);
                            AddContactrecordActivity.ContactStatusBean ts_list = new AddContactrecordActivity.ContactStatusBean(list_object.optString("v", ""));
                            ts_list.k = list_object.optString("k", "");
                            ts.subText.add(ts_list);
                        }
                    }
                    phoneTemp.type_tree.add(ts);
                }
            }

            // An absent or empty "list" leaves the result as an empty list, not null, and no
            // header or more rows are added.
            JSONArray array = data.optJSONArray("list");
            List<PhoneBookDetailBean> list = new ArrayList<>();
            if (null != array && array.length() > 0) {
                // The layout is chosen once for the whole response, so all rows here come out in
                // either call-record form or company form.
                boolean findType = isPhoneRecordType(data.optString("current_source", ""));
                if (findType) {
                    // The header row goes first and carries "count", defaulting to "0". Example:
                    // two records give row types [4, 5, 5, 3].
                    PhoneBookDetailBean plan = new PhoneBookDetailBean(4);
                    plan.contacter_count = data.optString("count", "0");
                    list.add(plan);
                }
                for (int j = 0; j < array.length(); j++) {
                    JSONObject _array = array.optJSONObject(j);
                    if (findType) {
                        PhoneBookDetailBean bean = new PhoneBookDetailBean(5);
                        bean.phone = _array.optString("cp_mobile_show", "-");
                        bean.name = _array.optString("c_name", "-");
                        bean.log = _array.optString("tips_msg", "-");//备注信息
                        bean.who = _array.optString("cp_name", "-");
                        bean.time = _array.optString("add_time", "-");
                        bean.cid = _array.optString("c_cid", "");
                        bean.cp_id = _array.optString("cp_id", "");
                        bean.cpb_id = _array.optString("cpb_id", "");
                        // is_dis of 1 marks the row disabled; a missing key reads as 0, so the row
                        // is enabled.
                        bean.enable = 1 != _array.optInt("is_dis", 0);//0启用1禁用
                        bean.duration = _array.optString("duration", "");
                        bean.wh_number = _array.optString("wh_number", "");
                        list.add(bean);
                        // The more row is added only after the last record, so call-record mode
                        // gets exactly one.
                        if (j == array.length() - 1) {
                            PhoneBookDetailBean more = new PhoneBookDetailBean(3);
                            list.add(more);
                        }
                    } else {
                        // Company mode emits a type 0 row and then, right after it, its contacts
                        // as type 1 rows in source order.
                        PhoneBookDetailBean company = new PhoneBookDetailBean(0);//公司
                        company.cid = _array.optString("c_cid", "");
                        company.name = _array.optString("c_name", "-");
                        company.status = _array.optString("c_status_name", "");//跟进状态名称
                        company.tag = _array.optString("c_review_name", "");//客户分级名称
                        company.enable = true;//默认有效
                        list.add(company);
                        JSONArray contacts = _array.optJSONArray("list");
                        if (null != contacts && contacts.length() > 0) {
                            for (int k = 0; k < contacts.length(); k++) {
                                JSONObject contact = contacts.optJSONObject(k);
                                PhoneBookDetailBean contacter = new PhoneBookDetailBean(1);//联系人
                                contacter.cp_id = contact.optString("cp_id", "");
                                contacter.cpb_id = contact.optString("cpb_id", "");
                                contacter.phone = contact.optString("cp_mobile_show", "-");//联系人电话号码
                                contacter.who = contact.optString("cp_name", "-");//联系人姓名
                                contacter.contacter_count = contact.optString("recently_contacted", "-");//最近联系日期
                                contacter.log = contact.optString("tips_msg", "-");//备注信息
                                contacter.warn_msg = contact.optString("warn_msg", "-");//提示信息
                                contacter.plan_msg = contact.optString("plan_msg", "-");//电话计划
                                contacter.enable = 1 != contact.optInt("is_dis", 0);//0启用1禁用
                                contacter.important = 1 == contact.optInt("cpb_top", 0);//是否为重点联系人 1是
                                list.add(contacter);
                                //任一联系人禁用则公司行禁用
                                if (company.enable) {
                                    // The guard keeps a false value from being turned back to
                                    // true. Example: contacts enabled, disabled, enabled leave the
                                    // company row disabled.
                                    company.enable = contacter.enable;
                                }
                            }
                            // A more row follows each company that has at least one contact.
                            // Example: two contacts give [0, 1, 1, 3], while a company with no
                            // contacts gives just [0].
                            if (contacts.length() > 0) {
                                PhoneBookDetailBean more = new PhoneBookDetailBean(3);//更多
                                list.add(more);
                            }
                        }
                    }
                }
            }
            // The list is assigned only here, so on any exception it stays null even if earlier
            // option lists were filled.
            phoneTemp.list = list;
            return phoneTemp;
        } catch (Exception e) {
            e.printStackTrace();
            // The partly filled PhoneTemp is returned, so fields set before the failure keep their
            // values.
            phoneTemp.msg = e.getMessage();
            return phoneTemp;
        }
    }

    /**
     * Only the exact string "100" selects call-record mode; an empty or missing current_source
     * selects company mode.
     */
    public static boolean isPhoneRecordType(String s) {
        return "100".equals(s);
    }

    /**
     * Result holder for convert: msg is non-null only on a failed result or an exception. Which
     * lists are null depends on how far parsing got.
     */
    public static class PhoneTemp {
        public String msg;
        public boolean valid = true;
        public List<PhoneBookDetailBean> list;
        public List<NewCustomerDetailBean.KV> type_list;
        public List<NewCustomerDetailBean.KV> c_status_list;
        public List<NewCustomerDetailBean.KV> sub_type_list;
        public List<AddContactrecordActivity.ContactStatusBean> type_tree;

        public boolean is_del;//记录是否删除
        public boolean is_contact;//是否是联系人
        public boolean is_plan;//是否有电话计划
    }
}
