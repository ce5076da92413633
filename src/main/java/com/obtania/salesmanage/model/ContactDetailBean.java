/*
 * Builds a contact detail model from a JSON response in one static pass. convert reads the data
 * object and fills the permission flags, the contact summary rows, the customer location fields, a
 * flat list of grouped customer-analysis rows and a list of recent contact records. Most groups
 * are declared as arrays of Temp descriptors (label, JSON key, row type, optional link flag,
 * prefix or suffix) and handed to kvsTitle. kvsTitle keeps only rows with a meaningful value and
 * emits a title row followed by the rows themselves. The other-platform and keyword groups repeat
 * that layout by hand, and isEmpty decides what counts as no value for the row filters.
 */
package com.obtania.salesmanage.model;

import com.obtania.salesmanage.R;
import com.obtania.salesmanage.ui.activity.ContactDetailActivity.ContentBean;
import com.obtania.salesmanage.utils.LinkTouchMovementMethod;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields are public and filled only by convert. Because the class is Serializable, the KV and
 * ContentBean objects held in its lists must also be serializable for the whole object to
 * serialize.
 */
public class ContactDetailBean implements Serializable {
    //ContentBean 的类型
    private static final int KVS_TITLE = 0;
    /**
     * Row-type codes passed to ContentBean: KVS and KVS_2 are two label/value styles, LATEST is
     * one contact record, LATEST_TITLE heads the records, and EMPTY and EMPTY_24 are the spacer
     * rows that open and close a group.
     */
    private static final int KVS = 1;
    private static final int KVS_2 = 2;
    private static final int LATEST = 3;
    private static final int EMPTY = 4;
    private static final int EMPTY_24 = 5;
    private static final int LATEST_TITLE = 6;

    public String cid; //cid	公司cid
    public String lat; //lat	纬度
    public String lng; //lng	经度
    public String cn_name; //cn_name	中文名称

    public String cpb_id; //cpb_id	公海客户id，有值表示公海客户
    /**
     * Each flag is true only when its key holds exactly the string "1"; an absent key or any other
     * value gives false.
     */
    public boolean canDaka; //e_clock_in	为1时可以打卡
    public boolean canAddVisit; //e_visit	为1时可以添加拜访
    public boolean canAddProtect; //c_good	为1时可以添加保护

    /**
     * Ordered label/value rows for the contact header, added in a fixed order: contact, phone,
     * company, call and visit records, member data, adder and add time.
     */
    public List<NewCustomerDetailBean.KV> summary;//联系人摘要信息
    public String who; //contactname	联系人
    public String phoneNumber;//电话
    /**
     * Flat display list: each group adds a title row whose subData holds the group's rows,
     * followed by those same row objects, so each row instance is referenced both from subData and
     * directly from this list.
     */
    public List<ContentBean> kvs;//公司详情分组数据
    /**
     * Empty when there are no contact logs; otherwise a title row, one row per log, then a closing
     * spacer.
     */
    public List<ContentBean> records;//联系记录

    public String addr;//公司地址

    /**
     * data.contactperson, its contact_log, visit_log and ec_data objects, and data.customer are
     * dereferenced directly, so each must be present. The other customer sections are optional,
     * and a missing one only drops its group.
     */
    public static ContactDetailBean convert(JSONObject response)throws Exception {
        ContactDetailBean result = new ContactDetailBean();
        result.summary = new ArrayList<>();
        JSONObject o = response.optJSONObject("data");

        result.cpb_id = o.optString("cpb_id", "");
        result.canDaka = "1".equals(o.optString("e_clock_in", ""));
        result.canAddVisit = "1".equals(o.optString("e_visit", ""));
        result.canAddProtect = "1".equals(o.optString("c_good", ""));
        JSONObject contactperson = o.optJSONObject("contactperson");

        // A missing contact name or mobile falls back to "-", and the same value is both stored in
        // the field and shown in the summary.
        result.who = contactperson.optString("contactname", "-");
        result.summary.add(new NewCustomerDetailBean.KV("联系人  ", result.who));

        result.phoneNumber = contactperson.optString("mobile", "-");
        result.summary.add(new NewCustomerDetailBean.KV("联系电话", result.phoneNumber));

        NewCustomerDetailBean.KV company = new NewCustomerDetailBean.KV("关联公司", contactperson.optString("company_name", "-"));
        // Only the linked-company summary row carries a right-side drawable resource.
        company.drawableRightInt = R.mipmap.icon_near_customer_act;
        result.summary.add(company);

        JSONObject contact_log = contactperson.optJSONObject("contact_log");
        // Example: sale_num 2, total_num 5, connected_ineffective_num 1 and connected_num 3 give
        // "2个销售联系5次 (1/3)"; missing counts read as "0".
        String callValue = contact_log.optString("sale_num", "0") + "个销售联系" + contact_log.optString("total_num", "0") + "次 (" + contact_log.optString("connected_ineffective_num", "0") + "/" + contact_log.optString("connected_num", "0") + ")";
        result.summary.add(new NewCustomerDetailBean.KV("电话记录", callValue));

        JSONObject visit_log = contactperson.optJSONObject("visit_log");
        String sale_num = visit_log.optString("sale_num", "");
        String visit_num = visit_log.optString("visit_num", "");
        String visittime = visit_log.optString("visittime", "");

        // Visit counts default to an empty string rather than "0". The latest time is appended
        // only when it is neither empty nor "-", so 1, 4 and time T give "1个销售拜访4次 (最近T)";
        // otherwise the text ends in "次".
        String visitValue = sale_num + "个销售拜访" + visit_num;
        if (visittime.length() > 0 && !"-".equals(visittime)) {
            visitValue += "次 (最近" + visittime + ")";
        } else {
            visitValue += "次";
        }
        result.summary.add(new NewCustomerDetailBean.KV("拜访记录", visitValue));

        JSONObject ec_data = contactperson.optJSONObject("ec_data");
        result.summary.add(new NewCustomerDetailBean.KV("会员类型", ec_data.optString("src_type", "-")));
        result.summary.add(new NewCustomerDetailBean.KV("最近活跃", ec_data.optString("last_time", "-")));

        String join_num = ec_data.optString("join_num", "-");
        String last_join_time = ec_data.optString("last_join_time", "-");
        // The attendance count is appended only when neither the count nor the last join time is
        // "-"; time T and count 3 give "T (参会3次)".
        if (!"-".equals(last_join_time) && !"-".equals(join_num)) {
            last_join_time += " (参会" + join_num + "次)";
        }
        result.summary.add(new NewCustomerDetailBean.KV("最近参会", last_join_time));
        result.summary.add(new NewCustomerDetailBean.KV("最近成交", ec_data.optString("last_make_time", "-")));

        result.summary.add(new NewCustomerDetailBean.KV("添加人", contactperson.optString("adderuid_name", "-")));
        result.summary.add(new NewCustomerDetailBean.KV("添加时间", contactperson.optString("addtime", "-")));

        JSONObject customer = o.optJSONObject("customer");

        // Location and name fields default to empty strings, not "-", when the keys are absent.
        result.cid = customer.optString("cid", "");
        result.addr = customer.optString("addr", "");
        result.lat = customer.optString("lat", "");
        result.lng = customer.optString("lng", "");
        result.cn_name = customer.optString("cn_name", "");

        result.kvs = new ArrayList<>();

        //1.产品信息 product_web_info
        Temp temp_product_web_info = new Temp("产品信息", "", KVS_TITLE);

        // The product title carries a summary value: total_groups 3 and total_products 12 give
        // "3个分类，12个产品". Without product_web_info that value stays null, yet the group is still
        // built from customer.c_product.
        JSONObject product_web_info = customer.optJSONObject("product_web_info");
        if (product_web_info != null) {
            temp_product_web_info.value = product_web_info.optString("total_groups", "0") + "个分类，";
            temp_product_web_info.value += product_web_info.optString("total_products", "0") + "个产品";
        }

        Temp temp_c_product = new Temp("主营产品:", "c_product", KVS_2);
        kvsTitle(result.kvs, temp_product_web_info, customer, temp_c_product);

        //2.宜选网行业买家数据（月均）yxw_data
        Temp[] kvs_yxw_data = {
                new Temp("访问量:", "visities_permonth", KVS),
                new Temp("询盘量:", "inquiry_permonth", KVS),
                new Temp("采购意向:", "purchase_permonth", KVS),
                new Temp("会议数:", "meetingcount_permonth", KVS),
                new Temp("参会供应商:", "joincount_permonth", KVS)
        };
        Temp temp_yxw_data = new Temp("宜选网行业买家数据（月均）", "", KVS_TITLE);
        JSONObject yxw_data = customer.optJSONObject("yxw_data");
        // kvsTitle adds nothing when the section object is null or when none of its rows survives
        // the filter.
        kvsTitle(result.kvs, temp_yxw_data, yxw_data, kvs_yxw_data);

        //3.同行付费会员情况
        Temp[] kvs_premium_account = {
                new Temp("付费同行数:", "peer_num", KVS),
                new Temp("最高年费:", "max_annual_fee", KVS, "￥", null),
                new Temp("最高合作年限:", "max_year", KVS),
                new Temp("最多续费次数:", "max_renew_num", KVS)
        };
        // The annual fee row has a "￥" prefix, so 5000 displays as "￥5000".
        Temp temp_premium_account = new Temp("同行付费会员情况", "", KVS_TITLE);
        JSONObject premium_account = customer.optJSONObject("premium_account");
        kvsTitle(result.kvs, temp_premium_account, premium_account, kvs_premium_account);

        //4.网站数据分析
        JSONObject web_data = customer.optJSONObject("web_data");
        // Website analysis is added only when web_data has a non-empty website. The website row is
        // the only row in this group flagged as a link.
        if (web_data != null) {
            String website = web_data.optString("website", "");
            if (website.length() > 0) {
                Temp[] kvs_web_data = {
                        new Temp("网站:", "website", KVS, true),
                        new Temp("域名年龄:", "site_age", KVS),
                        new Temp("同IP网站数:", "server_site_count", KVS),
                        new Temp("网站评测结果:", "webuup_grade", KVS),
                        new Temp("全球平均访问速度:", "webuup_speed", KVS, null, "s"),
                        new Temp("谷歌评分:", "google_speed_grade", KVS),
                        new Temp("谷歌收录量:", "gindex_count", KVS) {
                            // Shows a count of "-1" as "-". This override skips the prefix and
                            // suffix handling, which this row does not set.
                            @Override
                            public String getValue() {
                                if ("-1".equals(value))
                                    return "-";
                                else
                                    return value;
                            }
                        },
                        new Temp("谷歌广告投放:", "adv_status", KVS)
                };
                Temp temp_web_data = new Temp("网站数据分析", "", KVS_TITLE);
                kvsTitle(result.kvs, temp_web_data, web_data, kvs_web_data);
            }
        }

        //5.热门同行网站数据
        Temp[] kvs_hot_peer_web = {
                new Temp("找到同行网站数:", "peer_num", KVS),
                new Temp("广告投放中:", "in_process", KVS)
        };
        Temp temp_hot_peer_web = new Temp("热门同行网站数据", "", KVS_TITLE);
        JSONObject hot_peer_web = customer.optJSONObject("hot_peer_web");
        kvsTitle(result.kvs, temp_hot_peer_web, hot_peer_web, kvs_hot_peer_web);


        //6.行业谷歌数据
        Temp temp_c_industry = new Temp("行业:", "c_industry", KVS);
        // The industry row is preset from customer.c_industry so it can show when industry_google
        // lacks that key. A non-empty c_industry inside industry_google overwrites the preset, and
        // the whole group is skipped when industry_google is absent.
        temp_c_industry.value = customer.optString("c_industry", "");
        Temp[] kvs_industry_google = {
                temp_c_industry,
                new Temp("月均搜索量:", "search_num", KVS),
                new Temp("高搜索量国家:", "search_country", KVS),
                new Temp("高热度国家:", "heat_country", KVS)
        };
        Temp temp_industry_google = new Temp("行业谷歌数据", "", KVS_TITLE);
        JSONObject industry_google = customer.optJSONObject("industry_google");
        kvsTitle(result.kvs, temp_industry_google, industry_google, kvs_industry_google);

        //7.其它平台推广
        JSONObject other_source = customer.optJSONObject("other_source");
        // reserve_varchar2 supplies the Ali renewal row of this group, so the group is attempted
        // when either this value or other_source exists.
        String aliWebValue = customer.optString("reserve_varchar2", "");

        if (other_source != null || aliWebValue.length() > 0) {
            //list 存放 “其他平台推广” 相关的 子data集合
            List<ContentBean> list = new ArrayList<>();
            Temp[] temps = {new Temp("MIC展厅:", "mic_curl", KVS), new Temp("Ali展厅:", "ali_curl", KVS)};

            if (other_source != null) {
                for (Temp t : temps) {
                    String lastValue = other_source.optString(t.jsonKey, "");
                    if (lastValue.length() > 0 || (t.value != null && t.value.length() > 0)) {//value可能被定外面,也可能一直都存在,jsonValue
                        // Same filter as kvsTitle: a row survives when the JSON value or a preset
                        // is non-empty and not "", "0" or "-". An EMPTY spacer goes in before the
                        // first surviving row.
                        if (!isEmpty(lastValue) || !isEmpty(t.value)) {
                            if (list.size() <= 0) {
                                list.add(new ContentBean(EMPTY));
                            }
                            ContentBean b = new ContentBean(t.type);
                            if (lastValue.length() > 0) {
                                t.value = lastValue;
                            }
                            b.key = t.text;
                            b.value = t.getValue();
                            // Here the click span is created for any meaningful value rather than
                            // from the isLink flag, so both showroom rows become links.
                            if (!isEmpty(b.value))
                                b.linkString = LinkTouchMovementMethod.createClickSpan(b.value, b.value);
                            list.add(b);
                        }
                    }
                }
            }

            // The renewal row is added even when no showroom row survived. In that case it opens
            // the list with its own spacer.
            if (aliWebValue.length() > 0 && !"-".equals(aliWebValue)) {
                if (list.size() <= 0)
                    list.add(new ContentBean(EMPTY));
                ContentBean b = new ContentBean(KVS);
                b.key = "Ali上次续费:";
                b.value = aliWebValue;
                list.add(b);
            }

            // Assembled the same way as kvsTitle's output: closing spacer, expanded title holding
            // the list as subData, then the rows flattened right after it.
            if (list.size() > 0) {
                list.add(new ContentBean(EMPTY_24));
                ContentBean b = new ContentBean(KVS_TITLE);
                b.key = "其它平台推广";
                b.value = "";
                b.expand = true;
                b.subData = list;
                result.kvs.add(b);
                if (b.expand) {
                    result.kvs.addAll(list);
                }
            }
        }

        //8.霸屏词
        JSONArray bully_screen = customer.optJSONArray("bully_screen");
        if (bully_screen != null && bully_screen.length() > 0) {
            List<ContentBean> list = new ArrayList<>();

            StringBuilder builder = new StringBuilder();
            // Keywords are joined with newlines and no trailing separator, so ["a","b"] becomes
            // "a\nb".
            for (int i = 0; i < bully_screen.length(); ++i) {
                builder.append(bully_screen.optString(i));
                if (i < (bully_screen.length() - 1))
                    builder.append("\n");
            }
            list.add(new ContentBean(EMPTY));

            ContentBean b = new ContentBean(KVS_2);
            b.key = "霸屏词:";
            b.value = builder.toString();
            list.add(b);

            //add kvs title
            list.add(new ContentBean(EMPTY_24));
            // The title is built after the closing spacer is added, so its subData already
            // includes it. No value is set on this title.
            ContentBean fakeB = new ContentBean(KVS_TITLE);
            fakeB.key = "行业霸屏词";
            fakeB.expand = true;
            fakeB.subData = list;
            result.kvs.add(fakeB);
            result.kvs.addAll(list);
        }

        //here add record  contact_log
        result.records = new ArrayList<>();

        // data.contact_log is an array of records, separate from contactperson.contact_log, the
        // counts object used for the summary.
        JSONArray contact_logs = o.optJSONArray("contact_log");

        if (contact_logs != null && contact_logs.length() > 0) {
            ContentBean fakeB = new ContentBean(LATEST_TITLE);
            fakeB.key = "最近联系记录";
            result.records.add(fakeB);
            for (int i = 0; i < contact_logs.length(); ++i) {
                ContentBean b = new ContentBean(LATEST);
                JSONObject latest = contact_logs.optJSONObject(i);
                // A missing time shows "-", while duration, status and content default to empty.
                // Each array element is read as an object.
                b.recordTime = latest.optString("add_time", "-");
                b.recordDuration = latest.optString("duration", "");
                b.recordStatue = latest.optString("tips_msg", "");
                b.recordLog = latest.optString("content", "");
                result.records.add(b);
            }

            ContentBean b = new ContentBean(EMPTY_24);
            result.records.add(b);
        }

        return result;
    }

    /**
     * Treats null, "", "0" and "-" as no value, so zero counts are hidden by the row filters.
     */
    private static boolean isEmpty(String val) {
        return val == null || "".equals(val) || "0".equals(val) || "-".equals(val);
    }

    /**
     * Single-descriptor form, used for the product group.
     */
    private static void kvsTitle(List<ContentBean> result, Temp title, JSONObject json, Temp one) {
        kvsTitle(result, title, json, new Temp[]{one});
    }

    /**
     * Builds one collapsible group. For each descriptor it reads json[jsonKey], and any non-empty
     * JSON value replaces the preset, which mutates the descriptor. Example: JSON "0" with no
     * preset is skipped, because both sides count as empty; JSON "0" with preset "Machinery" is
     * kept but then shows "0".
     */
    private static void kvsTitle(List<ContentBean> result, Temp title, JSONObject json, Temp[] temps) {
        if (json == null)
            return;
        List<ContentBean> list = new ArrayList<>();
        ContentBean b = null;
        for (Temp t : temps) {
            String lastValue = json.optString(t.jsonKey, "");
            if (lastValue.length() > 0 || (t.value != null && t.value.length() > 0)) {//value可能被定外面,也可能一直都存在,jsonValue
                if (!isEmpty(lastValue) || !isEmpty(t.value)) {
                    if (list.size() <= 0) {
                        list.add(new ContentBean(EMPTY));
                    }
                    b = new ContentBean(t.type);
                    if (lastValue.length() > 0) {
                        t.value = lastValue;
                    }
                    b.key = t.text;
                    b.value = t.getValue();
                    if (t.isLink)
                        b.linkString = LinkTouchMovementMethod.createClickSpan(b.value, b.value);
                    list.add(b);
                }
            }
        }

        // When any row survives, the list gets a closing EMPTY_24 spacer, the title row takes the
        // list as subData with expand true, and the list is also appended after the title, so the
        // group starts expanded.
        if (list.size() > 0) {
            list.add(new ContentBean(EMPTY_24));
            b = new ContentBean(title.type);
            b.key = title.text;
            b.value = title.value;
            b.expand = true;
            b.subData = list;
            result.add(b);
            if (b.expand)
                result.addAll(list);
        }
    }

    /**
     * Row descriptor holding the display label, JSON key, ContentBean type, link flag and optional
     * prefix or suffix. value is either preset by the caller or filled from JSON by kvsTitle, so
     * each descriptor serves one convert call.
     */
    private static class Temp {
        public String text;
        public String jsonKey;
        public String value;
        public int type;
        public boolean isLink = false;
        public String prefix;
        public String suffix;

        public Temp(String text, String jsonKey, int type) {
            this(text, jsonKey, type, false);
        }

        public Temp(String text, String jsonKey, int type, boolean isLink) {
            this(text, jsonKey, type, null, null);
            this.isLink = isLink;
        }

        public Temp(String text, String jsonKey, int type, String prefix, String suffix) {
            this.text = text;
            this.jsonKey = jsonKey;
            this.type = type;
            this.prefix = prefix;
            this.suffix = suffix;

        }

        /**
         * Wraps value with whichever of prefix and suffix is set; a null prefix and suffix "s"
         * turn "2.5" into "2.5s".
         */
        public String getValue() {
            String v = (prefix == null) ? value : (prefix + value);
            return (suffix == null) ? v : (v + suffix);
        }
    }
}
