// Stand-in for the app's server: what the member manager's main screen loads when it opens:
// the member customers (mine / all), my clock-ins, the meetings with my customers' sign-ups; and the member-customer
// screens: take into follow-up, a customer's detail, the service-visit records, the region picker's levels.
package com.obtania.salesmanage.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.obtania.salesmanage.server.Store.s;

public class MemberActions {
    static final int PAGE = 10;

    static void register(StubServer srv) {
        srv.on("membermanagercustomer", false, MemberActions::customers);
        srv.on("scsaddfollowup", false, c -> {
            JsonObject cu = c.store.row("customers", "cid", c.p("cid"));
            if (cu == null || s(cu, "managerid").isEmpty()) throw Call.fail("客户不存在");
            if (!s(cu, "member_manager_uid").isEmpty()) throw Call.fail("该客户已有人跟进");
            cu.addProperty("member_manager_uid", c.uid());
            cu.addProperty("scm_status", "1");
            c.message = "添加跟进成功";
            return null;
        });
        srv.on("memberManagerCustomerDetail", false, MemberActions::detail);
        srv.on("delMemberManagerVisit", false, c -> {
            JsonObject v = c.store.row("member_visits", "id", c.p("id"));
            if (v == null || !c.uid().equals(s(v, "uid"))) throw Call.fail("上门记录不存在");
            if (Store.n(v, "visit_status") != 2) throw Call.fail("只能删除无效的上门记录");
            c.store.table("member_visits").remove(v);
            c.message = "删除成功";
            return c.p("id");
        });
        srv.on("memberManagerVisit", false, MemberActions::visitForm);
        srv.on("saveMemberManagerVisit", false, MemberActions::saveVisit);
        srv.on("getnextregion", false, c -> {
            JsonArray a = new JsonArray();
            JsonObject r = region(c.store.table("regions"), c.p("parent_id", ""));
            if (r != null && r.has("child")) for (JsonElement e : r.getAsJsonArray("child")) a.add(level(e.getAsJsonObject()));
            return a;
        });
    }

    static JsonArray page(Call c, JsonArray all) {
        List<JsonElement> l = new ArrayList<>();
        all.forEach(l::add);
        JsonArray a = new JsonArray();
        Store.page(l, c.i("page", 1), PAGE).forEach(a::add);
        return a;
    }

    /**
     * Member customers (those with an account manager): list_type 1 mine (filtered by scm_status unless "all"),
     * 2 all; searchval in the name, contact or phone; one page.
     */
    static Object customers(Call c) {
        boolean mine = c.i("list_type", 1) == 1;
        String st = c.p("scm_status", "all"), kw = c.p("searchval", "");
        JsonObject names = c.store.settings().getAsJsonObject("scm_status");
        JsonArray list = new JsonArray();
        for (JsonObject cu : c.store.where("customers", o -> !s(o, "managerid").isEmpty())) {
            boolean own = c.uid().equals(s(cu, "member_manager_uid"));
            // no status until a member manager takes the customer on ("1" 待服务 from then on)
            String scm = !s(cu, "scm_status").isEmpty() ? s(cu, "scm_status") : s(cu, "member_manager_uid").isEmpty() ? "0" : "1";
            if (mine && (!own || !"all".equals(st) && !st.equals(scm))
                    || List.of("name", "contactname", "mobile", "tel").stream().noneMatch(k -> s(cu, k).contains(kw))) continue;
            JsonObject r = new JsonObject();
            for (String k : new String[]{"cid", "name", "addr", "contactname", "mobile", "tel", "lat", "lng", "latest_time"}) r.addProperty(k, s(cu, k));
            r.addProperty("cityname", s(c.store.settings().getAsJsonObject("cities"), s(cu, "city")));
            r.addProperty("last_time", s(cu, "latest_time"));
            r.addProperty("managerid_name", s(c.store.user(s(cu, "managerid")), "username"));
            // in the all list 1 marks a customer already taken on, which then offers no 添加跟进
            r.addProperty("scm_status", mine ? Integer.parseInt(scm) : "0".equals(scm) ? 0 : 1);
            r.addProperty("scm_status_name", s(names, scm));
            for (String k : new String[]{"can_add_visit", "can_add_clock", "can_view_detail"}) r.addProperty(k, own ? 1 : 0);
            list.add(r);
        }
        JsonObject d = new JsonObject();
        d.add("customers_list", page(c, list));
        JsonObject statuses = new JsonObject();
        statuses.addProperty("all", "全部");
        names.entrySet().forEach(e -> statuses.add(e.getKey(), e.getValue()));
        d.add("scm_status_list", statuses);
        return d;
    }

    static final String[] VISIT_STATUS = {"待审核", "有效", "无效"};

    /** A member customer the caller serves, or a failure. */
    static JsonObject served(Call c) {
        JsonObject cu = c.store.row("customers", "cid", c.p("cid"));
        if (cu == null || !c.uid().equals(s(cu, "member_manager_uid"))) throw Call.fail("无权查看该客户");
        return cu;
    }

    static String or(String v) {
        return v.isEmpty() ? "未填写" : v;
    }

    /** The region with this id anywhere in the tree, or null. */
    static JsonObject region(JsonArray tree, String id) {
        for (JsonElement e : tree) {
            JsonObject r = e.getAsJsonObject(), f = r.get("id").getAsString().equals(id) ? r : r.has("child") ? region(r.getAsJsonArray("child"), id) : null;
            if (f != null) return f;
        }
        return null;
    }

    static JsonObject level(JsonObject r) {
        JsonObject o = new JsonObject();
        o.addProperty("id", s(r, "id"));
        o.addProperty("name", s(r, "name"));
        return o;
    }

    static String regionName(Call c, String id) {
        return s(region(c.store.table("regions"), id), "name");
    }

    /** Customer profile (Client, "未填写" for empty fields), service-visit logs newest first, contacts. */
    static Object detail(Call c) {
        JsonObject cu = served(c), o = new JsonObject(), d = new JsonObject();
        String mm = s(c.store.user(s(cu, "member_manager_uid")), "username"), scm = s(cu, "scm_status").isEmpty() ? "1" : s(cu, "scm_status");
        for (String k : new String[]{"name", "contactname", "mobile", "tel", "fax", "qq", "email", "website", "addr", "addtime"}) o.addProperty(k, or(s(cu, k)));
        o.addProperty("cid", s(cu, "cid"));
        o.addProperty("custcity", or(s(c.store.settings().getAsJsonObject("cities"), s(cu, "city"))));
        o.addProperty("cityname", s(c.store.settings().getAsJsonObject("cities"), s(cu, "city")));
        o.addProperty("area", or(regionName(c, s(cu, "areaid"))));
        o.addProperty("sdomain", "未填写");
        o.addProperty("addname", or(s(c.store.user(s(cu, "uid")), "username")));
        o.addProperty("username", s(c.store.user(s(cu, "uid")), "username"));
        o.addProperty("status", or(s(c.store.settings().getAsJsonObject("checkstatus"), s(cu, "checkstatus"))));
        o.addProperty("followname", or(mm));
        o.addProperty("member_manager_uid_name", mm);
        o.addProperty("scm_status_name", s(c.store.settings().getAsJsonObject("scm_status"), scm));
        o.addProperty("lastcalltime", or(s(cu, "latest_time")));
        for (String k : new String[]{"can_add_visit", "can_add_contact", "can_add_clock"}) o.addProperty(k, 1);
        d.add("customer", o);
        List<JsonObject> vs = c.store.where("member_visits", "cid", s(cu, "cid"));
        vs.sort((a, b) -> s(b, "visit_time").compareTo(s(a, "visit_time")));
        JsonArray logs = new JsonArray(), contacts = new JsonArray();
        for (JsonObject v : vs) {
            JsonObject l = new JsonObject();
            for (String k : new String[]{"id", "cid", "visit_time", "visit_status"}) l.addProperty(k, s(v, k));
            l.addProperty("username", s(c.store.user(s(v, "uid")), "username"));
            l.addProperty("type_name", "会员服务上门");
            l.addProperty("visit_status_msg", VISIT_STATUS[Store.n(v, "visit_status")]);
            logs.add(l);
        }
        for (JsonObject p : c.store.where("contacts", "cid", s(cu, "cid"))) {
            JsonObject l = new JsonObject();
            for (String k : new String[]{"id", "contactname", "mobile", "tel"}) l.addProperty(k, s(p, k));
            contacts.add(l);
        }
        d.add("visit_logs_list", logs);
        d.add("contact_list", contacts.size() == 0 ? null : contacts);
        return d;
    }

    /** Address block of the form: the record's own address, or the customer's for a new record. */
    static JsonObject address(Call c, JsonObject cu, JsonObject from, String addr) {
        JsonObject o = new JsonObject();
        o.addProperty("name", s(cu, "name"));
        o.addProperty("username", s(c.store.user(s(cu, "managerid")), "username"));
        o.addProperty("cn_addr", addr);
        String[][] keys = {{"customer_province", "province", "province_name"}, {"customer_city", "city", "city_name"},
                {"customer_district", "district", "district_name"}, {"areaid", "areaid", "area_name"}};
        for (String[] k : keys) {
            String id = s(from, from == cu ? k[1] : k[0]);
            o.addProperty(k[0], id);
            o.addProperty(k[2], regionName(c, id));
        }
        return o;
    }

    /** The visit-record form: a saved record (id) read back, or the customer's data and the provinces for a new one. */
    static Object visitForm(Call c) {
        JsonObject cu = served(c), d = new JsonObject();
        String id = c.p("id", "");
        d.addProperty("visit_type", "会员服务上门");
        if (id.isEmpty() || "null".equals(id)) {
            d.add("visit_record", null);
            d.add("customer", address(c, cu, cu, s(cu, "addr")));
            JsonArray top = new JsonArray();
            for (JsonElement e : c.store.table("regions")) top.add(level(e.getAsJsonObject()));
            d.add("customer_addr", top);
            return d;
        }
        JsonObject v = c.store.row("member_visits", "id", id);
        if (v == null || !s(v, "cid").equals(s(cu, "cid"))) throw Call.fail("上门记录不存在");
        JsonObject r = new JsonObject();
        List<String> names = new ArrayList<>();
        for (JsonElement e : v.getAsJsonArray("contacts")) names.add(s(c.store.row("contacts", "id", e.getAsString()), "contactname"));
        r.add("visit_img", v.get("visit_img"));
        r.addProperty("add_time", s(v, "add_time"));
        r.addProperty("visit_time", s(v, "visit_time"));
        r.addProperty("contact_name", String.join("<br />", names));
        r.addProperty("remark", s(v, "remark"));
        d.add("visit_record", r);
        d.add("customer", address(c, cu, v, s(v, "cn_addr")));
        return d;
    }

    /** Stores a service-visit record (pending review) and makes its time the customer's latest. */
    static Object saveVisit(Call c) {
        JsonObject cu = served(c), v = new JsonObject();
        JsonArray contacts = new JsonArray(), imgs = new JsonArray();
        for (String k : new String[]{"visit_time", "customer_province", "customer_city", "customer_district", "areaid", "cn_addr", "remark"}) {
            if (c.p(k, "").trim().isEmpty()) throw Call.fail("请填写完整的上门记录");
            v.addProperty(k, c.p(k).trim());
        }
        if (!c.p("areaid").startsWith(c.p("customer_district"))) throw Call.fail("地区选择有误");
        for (String id : c.list("visitlists")) {
            if (!s(cu, "cid").equals(s(c.store.row("contacts", "id", id), "cid"))) throw Call.fail("上门联系人有误");
            contacts.add(id);
        }
        for (String p : c.list("visit_img")) if (p != null && c.store.files.containsKey(p)) imgs.add(p);
        if (contacts.size() == 0 || imgs.size() == 0) throw Call.fail(contacts.size() == 0 ? "请选择上门联系人" : "请上传图片");
        v.addProperty("cid", s(cu, "cid"));
        v.addProperty("uid", c.uid());
        v.addProperty("add_time", Store.now().substring(0, 16));
        v.addProperty("visit_status", "0");
        v.add("contacts", contacts);
        v.add("visit_img", imgs);
        c.store.insert("member_visits", "id", v);
        if (c.p("visit_time").compareTo(s(cu, "latest_time")) > 0) cu.addProperty("latest_time", c.p("visit_time"));
        c.message = "提交成功";
        return null;
    }
}
