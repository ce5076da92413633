/*
 * Fetches one customer's detail record and turns the JSON reply into this bean, which the detail
 * screen reads as permission flags, summary card entries, a list of users to transfer to, row
 * lists for each section, counts, and a prefilled ClientBean. request() builds the query URL from
 * the stored token and returns a Volley request; the caller must add it to a queue. When the reply
 * arrives, the success listener checks the result code, runs convert(), and hands the bean or an
 * error message to Callback. convert() builds each section in a fixed order, and some ClientBean
 * fields are copied from rows just after those rows are added. updateCompanyStatusColor maps a
 * status string to view state flags.
 */
package com.obtania.salesmanage.model;

import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.ui.activity.AddClientActivity;
import com.obtania.salesmanage.ui.activity.Intentioner_dedialsActivity;
import com.obtania.salesmanage.ui.activity.WebActivity;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.LinkTouchMovementMethod;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewCustomerDetailBean implements Serializable {


    /**
     * Permission flags read as ints from the customer_role object; each stays 0 when that object
     * or its key is absent.
     */
    public int can_add_contact_log;
    public int can_request__apply;
    public int can_add_visit;
    public int can_update;
    public int can_throw;
    public int can_protect;
    public int can_transfer;
    public int can_daka;
    public int can_near_customer;
    public int can_add_contacter;
    /**
     * Taken from cn_name, or from name when cn_name is empty or missing (its fallback is "-").
     */
    public String companyName;
    public String status;
    public String lat;
    public String lng;
    public String addr;
    public String cn_addr;
    /**
     * Ordered summary entries: the first two are always present, and the rest are added only for
     * reply modules that exist.
     */
    public List<KV> cardInfo;
    /**
     * One entry per user_list element, with the name as k and the uid as v ("0" when missing);
     * after convert() it is empty, never null.
     */
    public ArrayList<KV> transferList;

    /**
     * Row lists for each section; each ContentBean carries the int type passed to its constructor,
     * and the rows of each section are laid out in order.
     */
    public List<Intentioner_dedialsActivity.ContentBean> basicInfo;
    public List<Intentioner_dedialsActivity.ContentBean> contacts;
    public List<Intentioner_dedialsActivity.ContentBean> dynamic;
    public List<Intentioner_dedialsActivity.ContentBean> record;
    public List<Intentioner_dedialsActivity.ContentBean> trade;
    public List<Intentioner_dedialsActivity.ContentBean> platformInfo;
    public List<Intentioner_dedialsActivity.ContentBean> system;
    /**
     * contactsCount, dynamicCount and tradeCount are array lengths, while recordCount comes from
     * the server's sale_log_count, so it can differ from the number of record rows.
     */
    public int contactsCount = 0;
    public int dynamicCount = 0;
    public int recordCount = 0;
    public int tradeCount = 0;
    /**
     * Copies of selected basic and system values, filled while those rows are built.
     */
    public AddClientActivity.ClientBean clientBean;

    /**
     * 请求客户详情
     */
    public static JsonObjectRequest request(String reqTag, String cid, final Callback callback) {

        // The token is read from shared preferences each time a request is built, and cid is
        // inserted into the query as given.
        String url = Constants.BASE_URL +
                "customerdetail&cid=" + cid +
                "&token=" + SharePreferencesUtil.getInstance().getStringValue(Constants.USERTOKEN);

        MyJsonObjectRequest request = new MyJsonObjectRequest(
                url,
                (JSONObject response) -> {
                    try {
                        // A missing result field reads as -1, so only an explicit 0 counts as
                        // success.
                        int ret = response.optInt("result", -1);
                        if (ret == 0) {
                            // Any exception thrown by convert(), for example a
                            // NullPointerException when data or customer is absent, goes to the
                            // catch below instead of reaching Volley.
                            callback.onSuccess(convert(response));
                        } else {
                            callback.onError(response.optString("message", "error"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The exception message can be null, so onError may receive null.
                        callback.onError(e.getMessage());
                    }
                },
                (VolleyError error) -> {
                    // A VolleyError can carry a null message, so callers should not assume the
                    // string is set.
                    callback.onError(error.getMessage());
                }
        );

        // With caching off, each send goes to the network; the tag lets the caller cancel this
        // request through RequestQueue.cancelAll(reqTag).
        request.setShouldCache(false);
        request.setTag(reqTag);
        return request;
    }

    /**
     * Needs data and data.customer to be present, because both are dereferenced without checks.
     * The sections are built in this order: card entries, permissions, transfer list, basic,
     * contacts, dynamic, record, trade, platform and system.
     */
    private static NewCustomerDetailBean convert(JSONObject response) {
        JSONObject dataObj = response.optJSONObject("data");

        NewCustomerDetailBean cdb = new NewCustomerDetailBean();
        cdb.cardInfo = new ArrayList<>();
        cdb.clientBean = new AddClientActivity.ClientBean();

        JSONObject customer_module = dataObj.optJSONObject("customer");

        cdb.companyName = customer_module.optString("cn_name", "-");
        // For example, a missing cn_name yields "-", so the code falls back to name, which is also
        // "-" when missing.
        if (cdb.companyName.length() <= 0 || "-".equals(cdb.companyName)) {
            cdb.companyName = customer_module.optString("name", "-");
        }
        cdb.status = customer_module.optString("reviewstatus_name", "");
        //保存经纬度和地址
        cdb.lat = customer_module.optString("lat", "");
        cdb.lng = customer_module.optString("lng", "");
        cdb.addr = customer_module.optString("addr", "");
        cdb.cn_addr = customer_module.optString("c_cn_addr", "");

        cdb.cardInfo.add(new KV("公司状态", customer_module.optString("checkstatus_name", "-")));
        cdb.cardInfo.add(new KV("掉保时间", customer_module.optString("fall_out_time", "-")));

        // When customer_role is absent, every can_* flag keeps its default of 0.
        JSONObject role_role = dataObj.optJSONObject("customer_role");
        if (role_role != null) {
            cdb.can_add_contact_log = role_role.optInt("e_contact", 0);
            cdb.can_request__apply = role_role.optInt("e_apply", 0);
            cdb.can_add_visit = role_role.optInt("e_visit", 0);
            cdb.can_update = role_role.optInt("c_edit", 0);
            cdb.can_throw = role_role.optInt("c_common", 0);
            cdb.can_protect = role_role.optInt("c_protect", 0);
            cdb.can_transfer = role_role.optInt("c_transfer", 0);
            cdb.can_add_contacter = role_role.optInt("e_person", 0);
            cdb.can_daka = role_role.optInt("clock_in", 0);
            cdb.can_near_customer = role_role.optInt("nearby_customers", 0);

        }

        JSONObject recent_contact_module = dataObj.optJSONObject("recent_contact");
        if (recent_contact_module != null) {
            // For example, calltime "09:30" with no callstatus gives "09:30, -".
            String tmp = recent_contact_module.optString("calltime", "-") + ", ";
            tmp += recent_contact_module.optString("callstatus", "-");
            cdb.cardInfo.add(new KV("最近联系", tmp));
        }

        JSONObject visit_log_module = dataObj.optJSONObject("visit_log");
        if (visit_log_module != null) {
            int u_num = visit_log_module.optInt("u_num", 0);
            int log_num = visit_log_module.optInt("log_num", 0);
            // For example, u_num 3 and log_num 5 give "3个销售拜访了5次".
            cdb.cardInfo.add(new KV("拜访记录",
                    u_num + "个销售拜访了" + log_num + "次"));
        }

        JSONObject tel_log_module = dataObj.optJSONObject("tel_log");
        if (tel_log_module != null) {
            int num = tel_log_module.optInt("num", 0);
            String on_rate = tel_log_module.optString("on_rate", "-");
            // For example, num 12 and on_rate "50%" give "12 (50%已接通)".
            cdb.cardInfo.add(new KV("电话记录", num + " (" + on_rate + "已接通)"));
        }

        JSONObject meeting_log_module = dataObj.optJSONObject("meeting_log");
        if (meeting_log_module != null) {
            cdb.cardInfo.add(new KV("最近参会", meeting_log_module.optString("calltime", "-")));
            // num is read as a string with a default of "0", so it is shown as sent.
            cdb.cardInfo.add(new KV("参会次数", meeting_log_module.optString("num", "0")));
        }

        cdb.transferList = new ArrayList<>();
        JSONArray user_list = dataObj.optJSONArray("user_list");
        if (user_list != null) {
            for (int i = 0; i < user_list.length(); ++i) {
                JSONObject userObj = user_list.optJSONObject(i);
                KV user = new KV(userObj.optString("name", "-"),
                        userObj.optString("uid", "0"));
                cdb.transferList.add(user);
            }
        }

        /**
         * 基本信息
         */
        cdb.basicInfo = new ArrayList<>();
        // Each copy reads the row that was just appended, by the last index, so a get must
        // directly follow its add; inserting another add between them would copy the wrong value.
        // Missing keys give "-".
        cdb.basicInfo.add(simpleKV(0, "客户CID", "cid", customer_module));
        cdb.clientBean.cid = cdb.basicInfo.get(cdb.basicInfo.size() - 1).value;
        cdb.basicInfo.add(simpleKV(0, "英文名称", "name", customer_module));
        cdb.clientBean.name = cdb.basicInfo.get(cdb.basicInfo.size() - 1).value;
        cdb.basicInfo.add(simpleKV(0, "中文名称", "cn_name", customer_module));
        cdb.clientBean.cn_name = cdb.basicInfo.get(cdb.basicInfo.size() - 1).value;

        cdb.basicInfo.add(simpleKV(0, "客户联系人", "contactname", customer_module));
        cdb.clientBean.contactname = cdb.basicInfo.get(cdb.basicInfo.size() - 1).value;
        cdb.basicInfo.add(simpleKV(0, "客户手机", "mobile", customer_module));
        cdb.clientBean.mobile = cdb.basicInfo.get(cdb.basicInfo.size() - 1).value;
        cdb.basicInfo.add(simpleKV(0, "客户电话", "tel", customer_module));
        cdb.clientBean.tel = cdb.basicInfo.get(cdb.basicInfo.size() - 1).value;

        cdb.basicInfo.add(simpleKV(0, "所属行业", "c_industry", customer_module));
        cdb.basicInfo.add(simpleKV(0, "主营产品", "c_product", customer_module));
        cdb.clientBean.c_product = cdb.basicInfo.get(cdb.basicInfo.size() - 1).value;
        // custcityid receives the display value of custcityid_name, not an id.
        cdb.basicInfo.add(simpleKV(0, "归属区域", "custcityid_name", customer_module));
        cdb.clientBean.custcityid = cdb.basicInfo.get(cdb.basicInfo.size() - 1).value;
        cdb.basicInfo.add(simpleKV(0, "行政区域", "ar22", customer_module));
        cdb.basicInfo.add(simpleKV(0, "所在街道", "areaid_name", customer_module));
        cdb.basicInfo.add(simpleKV(0, "客户地址", "addr", customer_module));
        cdb.basicInfo.add(simpleKV(0, "中文地址", "c_cn_addr", customer_module));
        cdb.clientBean.cn_addr = cdb.basicInfo.get(cdb.basicInfo.size() - 1).value;

        cdb.basicInfo.add(simpleKV(0, "工厂地址", "factory_addr", customer_module));
        cdb.clientBean.factory_addr = cdb.basicInfo.get(cdb.basicInfo.size() - 1).value;
        cdb.basicInfo.add(simpleKV(0, "公司法人", "legal_person", customer_module));
        cdb.clientBean.legal_person = cdb.basicInfo.get(cdb.basicInfo.size() - 1).value;
        cdb.basicInfo.add(simpleKV(0, "公司性质", "c_nature", customer_module));
        cdb.basicInfo.add(simpleKV(0, "成立年份", "c_establish", customer_module));
        cdb.clientBean.c_establish = cdb.basicInfo.get(cdb.basicInfo.size() - 1).value;
        cdb.basicInfo.add(simpleKV(0, "公司规模", "c_scale", customer_module));
        cdb.clientBean.c_scale = cdb.basicInfo.get(cdb.basicInfo.size() - 1).value;
        cdb.basicInfo.add(simpleKV(0, "年营业额", "c_turnover", customer_module));
        cdb.clientBean.c_turnover = cdb.basicInfo.get(cdb.basicInfo.size() - 1).value;
        cdb.basicInfo.add(simpleKV(0, "备注信息", "remarks", customer_module));
        cdb.clientBean.remarks = cdb.basicInfo.get(cdb.basicInfo.size() - 1).value;

        // A type 1 row closes the basic section.
        cdb.basicInfo.add(new Intentioner_dedialsActivity.ContentBean(1));

        /**
         * 客户联系人
         */
        cdb.contacts = new ArrayList<>();
        JSONArray contactsObj = dataObj.optJSONArray("contact");
        // With no contacts, this list stays empty and contactsCount stays 0.
        if (contactsObj != null && contactsObj.length() > 0) {
            cdb.contactsCount = contactsObj.length();

            for (int i = 0; i < contactsObj.length(); ++i) {
                JSONObject co = contactsObj.optJSONObject(i);
                // The contact's id, or "" when it is absent, becomes the id of each of its four
                // field rows.
                String tag = co.optString("id", "");
                // The first contact gets header type 3 and later ones get type 2. Each contact
                // adds a header, four type 10 rows and a type 1 row, and a type 11 row goes
                // between contacts. For example, two contacts make
                // 3,10,10,10,10,1,11,2,10,10,10,10,1, which is 13 rows.
                cdb.contacts.add(new Intentioner_dedialsActivity.ContentBean(i == 0 ? 3 : 2));

                cdb.contacts.add(simpleKV(tag, 10, "姓名", "contactname", co));
                cdb.contacts.add(simpleKV(tag, 10, "职位", "jobtitle", co));
                cdb.contacts.add(simpleKV(tag, 10, "手机", "mobile", co));
                cdb.contacts.add(simpleKV(tag, 10, "电话", "tel", co));

                cdb.contacts.add(new Intentioner_dedialsActivity.ContentBean(1));

                if (i < (contactsObj.length() - 1)) {
                    cdb.contacts.add(new Intentioner_dedialsActivity.ContentBean(11));
                }
            }
        }

        /**
         * 客户动态
         */
        cdb.dynamic = new ArrayList<>();
        JSONArray dynamicArr = dataObj.optJSONArray("customer_dynamics_log");
        if (dynamicArr != null && dynamicArr.length() > 0) {
            cdb.dynamicCount = dynamicArr.length();

            for (int i = 0; i < dynamicArr.length(); ++i) {
                JSONObject dy = dynamicArr.optJSONObject(i);

                // One type 20 row per log entry, with "-" for a missing content or add_date.
                Intentioner_dedialsActivity.ContentBean item = new Intentioner_dedialsActivity.ContentBean(20);
                item.log = dy.optString("content", "-");
                item.time = dy.optString("add_date", "-");
                cdb.dynamic.add(item);
            }
        }
        // Appended even when there are no entries, so the list always has at least this row.
        cdb.dynamic.add(new Intentioner_dedialsActivity.ContentBean(1));


        /**
         * 业务记录
         */
        cdb.record = new ArrayList<>();
        JSONArray saleLogArr = dataObj.optJSONArray("sale_log");
        // Read independently of the array, and it defaults to 0.
        cdb.recordCount = dataObj.optInt("sale_log_count", 0);
        if (saleLogArr != null && saleLogArr.length() > 0) {
            for (int i = 0; i < saleLogArr.length(); ++i) {
                JSONObject saleLog = saleLogArr.optJSONObject(i);
                // One type 30 row per sale log, holding who, what and when.
                Intentioner_dedialsActivity.ContentBean cb = new Intentioner_dedialsActivity.ContentBean(30);

                cb.who = saleLog.optString("uidname", "-");
                cb.record = saleLog.optString("callinfo", "-");
                cb.time = saleLog.optString("calltime", "-");

                cdb.record.add(cb);
            }
        }
        cdb.record.add(new Intentioner_dedialsActivity.ContentBean(1));

        /**
         * 物流交易
         */
        cdb.trade = new ArrayList<>();
        JSONArray tradeArr = dataObj.optJSONArray("tradeadmin_info");
        if (tradeArr != null && tradeArr.length() > 0) {
            cdb.tradeCount = tradeArr.length();
            for (int i = 0; i < tradeArr.length(); ++i) {
                JSONObject tradeObj = tradeArr.optJSONObject(i);

                // Same layout as contacts: header type 3 or 2, nine type 40 rows, a type 1 row,
                // and a type 41 row between entries.
                cdb.trade.add(new Intentioner_dedialsActivity.ContentBean(i == 0 ? 3 : 2));

                cdb.trade.add(simpleKV(40, "中文名称", "company_name", tradeObj));
                cdb.trade.add(simpleKV(40, "英文名称", "name", tradeObj));
                cdb.trade.add(simpleKV(40, "办事处", "agency", tradeObj));
                cdb.trade.add(simpleKV(40, "域名", "domain", tradeObj));
                cdb.trade.add(simpleKV(40, "客户类型", "type", tradeObj));
                cdb.trade.add(simpleKV(40, "累计收款", "total_pay_price", tradeObj));
                cdb.trade.add(simpleKV(40, "客服", "servuid", tradeObj));
                cdb.trade.add(simpleKV(40, "客户经理", "managerid", tradeObj));
                cdb.trade.add(simpleKV(40, "商务", "businessid", tradeObj));

                cdb.trade.add(new Intentioner_dedialsActivity.ContentBean(1));

                if (i < (tradeArr.length() - 1)) {
                    cdb.trade.add(new Intentioner_dedialsActivity.ContentBean(41));
                }
            }
        } else {
            // With no trade entries, the section is a single type 1 row and tradeCount stays 0.
            cdb.trade.add(new Intentioner_dedialsActivity.ContentBean(1));
        }

        /**
         * 其他平台信息
         */
        cdb.platformInfo = new ArrayList<>();
        JSONArray otherSource = dataObj.optJSONArray("other_source");
        // Each non-null source adds a type 60 heading with an empty value, then one row per data
        // item, then type 1 and type 11 rows. Null entries are skipped.
        if (otherSource != null) {
            for (int i = 0; i < otherSource.length(); ++i) {
                JSONObject os = otherSource.optJSONObject(i);
                if (os != null) {
                    Intentioner_dedialsActivity.ContentBean cb = new Intentioner_dedialsActivity.ContentBean(60);
                    cb.id = null;
                    cb.key = os.optString("field", "-");
                    cb.value = "";
                    cdb.platformInfo.add(cb);

                    JSONArray data = os.optJSONArray("data");
                    if (data != null) {
                        for (int j = 0; j < data.length(); ++j) {
                            JSONObject osd = data.optJSONObject(j);
                            //判断该字段是否为链接，如果是则value的显示不同
                            boolean isLink = "1".equals(osd.optString("is_link", "-"));

                            // Link items become type 70 and the others type 50; both keep the raw
                            // comma-separated text in value.
                            cb = new Intentioner_dedialsActivity.ContentBean(isLink ? 70 : 50);
                            cb.id = null;
                            cb.key = osd.optString("field", "-") + ":";
                            cb.value = osd.optString("value", "-");

                            if (isLink) {
                                //这里是创建链接的代码
                                StringBuilder builder = new StringBuilder();
                                // split drops trailing empty pieces, so "a.com,b.org," gives two
                                // links, while "a,,b" keeps an empty middle piece whose span has
                                // zero length.
                                String[] arr = cb.value.split(",");
                                // counter[k] and counter[k+1] bound link k in the joined text, and
                                // the spans are set only after every piece is appended. For value
                                // "a.com,b.org" the text is "a.com\nb.org", counter is [0, 5, 11],
                                // and the spans cover [0,5) and [6,11), so each later span starts
                                // just after its newline.
                                int[] counter = new int[arr.length + 1];
                                counter[0] = 0;

                                for (int k = 0; k < arr.length; ++k) {
                                    builder.append(arr[k]);
                                    counter[k + 1] = builder.length();
                                    if (k < (arr.length - 1)) {
                                        builder.append("\n");
                                    }
                                }

                                SpannableString spannableString = new SpannableString(builder);
                                for (int k = 0; k < arr.length; ++k) {
                                    // Each iteration captures its own url, so each span opens the
                                    // address it covers.
                                    String url = arr[k];

                                    //防止重复点击跳转
                                    LinkTouchMovementMethod.TouchableSpan touchableSpan = new LinkTouchMovementMethod.TouchableSpan() {
                                        private long lastClickTime = 0L;

                                        @Override
                                        public void onClick(View v) {
                                            long now = System.currentTimeMillis();
                                            // Each span keeps its own lastClickTime, so the first
                                            // click always passes and later clicks on the same
                                            // link within 2000 ms of the last accepted one are
                                            // ignored.
                                            if (now - lastClickTime > 2000) {
                                                lastClickTime = now;
                                                WebActivity.start(v.getContext(), url);
                                            }
                                        }
                                    };
                                    spannableString.setSpan(touchableSpan, counter[k] + (k > 0 ? 1 : 0), counter[k + 1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                                // The spans live only in linkString; value still holds the unsplit
                                // text.
                                cb.linkString = spannableString;
                            }
                            cdb.platformInfo.add(cb);
                        }
                    }
                    cdb.platformInfo.add(new Intentioner_dedialsActivity.ContentBean(1));
                    cdb.platformInfo.add(new Intentioner_dedialsActivity.ContentBean(11));
                }
            }
        }

        // Runs when other_source is missing, empty or has only null entries, so the section is
        // never empty.
        if (cdb.platformInfo.size() <= 0) {
            Intentioner_dedialsActivity.ContentBean cb = new Intentioner_dedialsActivity.ContentBean(60);
            cb.id = null;
            cb.key = "没有其他平台信息";
            cb.value = "";
            cdb.platformInfo.add(cb);
            cdb.platformInfo.add(new Intentioner_dedialsActivity.ContentBean(1));
        }

        /**
         * 系统信息
         */
        cdb.system = new ArrayList<>();
        // The system rows use type 50, except "company_time" with type 52 and "source_credentials"
        // with type 51.
        cdb.system.add(simpleKV(50, "所属销售", "uid_name", customer_module));
        cdb.system.add(simpleKV(50, "客户经理", "managerid_name", customer_module));
        cdb.system.add(simpleKV(50, "客服", "serviceuid_name", customer_module));
        cdb.system.add(simpleKV(50, "会员客服", "member_service_uid_name", customer_module));
        cdb.system.add(simpleKV(50, "物流销售", "member_manager_uid_name", customer_module));
        cdb.system.add(simpleKV(50, "审核状态", "reviewstatus_name", customer_module));
        cdb.system.add(simpleKV(50, "公司状态", "checkstatus_name", customer_module));
        cdb.system.add(simpleKV(50, "意向状态", "intentionstatus", customer_module));
        cdb.system.add(simpleKV(50, "跟进状态", "followstatus", customer_module));
        cdb.system.add(simpleKV(50, "客户开发", "c_dev_name", customer_module));
        cdb.system.add(simpleKV(52, "转为公司\n客户时间", "company_time", customer_module));
        cdb.system.add(simpleKV(50, "客户等级", "level_name", customer_module));
        // level receives the display value of level_name.
        cdb.clientBean.level = cdb.system.get(cdb.system.size() - 1).value;
        cdb.system.add(simpleKV(50, "客户星级", "star", customer_module));
        cdb.system.add(simpleKV(50, "数据来源", "sdomain_name", customer_module));
        cdb.clientBean.data_source = cdb.system.get(cdb.system.size() - 1).value;
        cdb.system.add(simpleKV(50, "添加人", "addusername", customer_module));
        cdb.system.add(simpleKV(50, "添加时间", "addtime", customer_module));
        // Read from recent_contact; when that module is absent, simpleKV leaves the row's value
        // unassigned instead of "-".
        cdb.system.add(simpleKV(50, "最近联系", "calltime", recent_contact_module));
        cdb.system.add(simpleKV(50, "最近更新", "uptime", customer_module));

        JSONObject cc_extend = dataObj.optJSONObject("cc_extend");
        // Without cc_extend, the two rows are not added and clientBean.channel_source and
        // source_credentials keep their defaults.
        if (cc_extend != null) {
            cdb.system.add(simpleKV(50, "来源渠道", "channel_source", cc_extend));
            cdb.clientBean.channel_source = cdb.system.get(cdb.system.size() - 1).value;
            cdb.system.add(simpleKV(51, "来源凭证", "source_credentials", cc_extend));
            cdb.clientBean.source_credentials = cdb.system.get(cdb.system.size() - 1).value;
        }
        cdb.system.add(new Intentioner_dedialsActivity.ContentBean(1));

        return cdb;
    }

    /**
     * Same as the overload below, with a null id.
     */
    private static Intentioner_dedialsActivity.ContentBean simpleKV(int type, String key_desc, String key, JSONObject jsonObject) {
        return simpleKV(null, type, key_desc, key, jsonObject);
    }

    private static Intentioner_dedialsActivity.ContentBean simpleKV(String id, int type, String key_desc, String key, JSONObject jsonObject) {
        Intentioner_dedialsActivity.ContentBean cb = new Intentioner_dedialsActivity.ContentBean(type);
        cb.id = id;
        // The label always gets a trailing colon, for example "姓名:".
        cb.key = key_desc + ":";
        // When jsonObject is null, the value is not assigned, so it keeps whatever the ContentBean
        // constructor set.
        if (jsonObject != null) {
            cb.value = jsonObject.optString(key, "-");
        }
        return cb;
    }

    /**
     * 更新公司状态颜色
     */
    public static void updateCompanyStatusColor(TextView textView, String status) {
        // Every branch sets all three flags, so state left from an earlier status on a reused
        // TextView does not carry over.
        textView.setText(status);
        // "未审核" sets enabled and selected; "重复已归并" clears all three flags, which leaves the view
        // disabled; "已删除" sets enabled and activated; any other value, including null, sets
        // enabled only.
        if ("未审核".equals(status)) {
            textView.setEnabled(true);
            textView.setActivated(false);
            textView.setSelected(true);
        } else if ("重复已归并".equals(status)) {
            textView.setEnabled(false);
            textView.setActivated(false);
            textView.setSelected(false);
        } else if ("已删除".equals(status)) {
            textView.setEnabled(true);
            textView.setActivated(true);
            textView.setSelected(false);
        } else {
            textView.setEnabled(true);
            textView.setActivated(false);
            textView.setSelected(false);
        }
    }

    /**
     * For each delivered reply or network error, request() calls exactly one of these methods.
     */
    public interface Callback {
        void onSuccess(NewCustomerDetailBean bean);

        void onError(String error);
    }

    /**
     * A string pair used both for card entries (label and text) and for transfer targets (name and
     * uid).
     */
    public static class KV implements Serializable {
        public String k;
        public String v;

        public int drawableRightInt;

        public KV(String _k, String _v) {
            k = _k;
            v = _v;
        }
    }
}
