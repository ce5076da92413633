// Stand-in for the app's server: the sales customer actions: my customer lists by stage and search,
// quick and industry search, the customer profile and sales log, give up, transfer, the add/update form and save,
// and the visit plan of a customer.
package com.obtania.salesmanage.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import static com.obtania.salesmanage.server.Store.s;

public class CustomerActions {
    static final int PAGE = 10;

    static void register(StubServer srv) {
        srv.on("customerlist", false, CustomerActions::customerlist);
        srv.on("gettabnames", false, c -> {
            JsonArray a = new JsonArray();
            for (String[] t : new String[][]{{"保护客户", "2"}, {"待联系客户", "1"}, {"成单客户", "4,5,6"}}) {
                JsonObject o = new JsonObject();
                o.addProperty("title", t[0] + "(" + mine(c, t[1]).size() + ")");
                a.add(o);
            }
            return a;
        });
        srv.on("quicksearch", false, CustomerActions::quicksearch);
        srv.on("industryrecommend", false, c -> {
            JsonArray a = new JsonArray();
            for (JsonObject i : c.store.rows("industries")) {
                JsonObject o = new JsonObject();
                o.addProperty("keyword", s(i, "name"));
                a.add(o);
            }
            return a;
        });
        srv.on("industrytocustomer", false, CustomerActions::industrytocustomer);
        srv.on("customerdetail", false, CustomerActions::customerdetail);
        srv.on("getsalelog", false, c -> saleLog(c, customer(c), c.i("page", 1)));
        srv.on("abandonfollowup", false, CustomerActions::abandon);
        srv.on("customertransfer", false, CustomerActions::transfer);
        srv.on("savetransfer", false, CustomerActions::transfer);
        srv.on("transferlist", false, c -> {
            own(c, customer(c));
            JsonObject d = new JsonObject();
            d.add("user_list", colleagues(c, "username"));
            return d;
        });
        srv.on("addcustomer", false, CustomerActions::addcustomer);
        srv.on("savecustomer", false, CustomerActions::savecustomer);
        srv.on("setapplyvisit", false, CustomerActions::applyVisit);
    }

    // ---- helpers ----

    static boolean in(String csv, int v) {
        return Arrays.asList(csv.split(",")).contains(String.valueOf(v));
    }

    /** The caller's customers whose checkstatus is in csv, newest first. */
    static List<JsonObject> mine(Call c, String csv) {
        List<JsonObject> l = c.store.where("customers", o -> c.uid().equals(s(o, "uid")) && in(csv, Store.n(o, "checkstatus")));
        l.sort(Comparator.comparing((JsonObject o) -> s(o, "addtime")).reversed());
        return l;
    }

    static JsonObject customer(Call c) {
        JsonObject o = c.store.row("customers", "cid", c.p("cid", ""));
        if (o == null) throw Call.fail("客户不存在");
        return o;
    }

    static void own(Call c, JsonObject o) {
        if (!c.uid().equals(s(o, "uid"))) throw Call.fail("该客户不是您的客户");
    }

    /** A customer still followed (待联系 / 保护). */
    static boolean followed(JsonObject o) {
        int st = Store.n(o, "checkstatus");
        return st == 1 || st == 2;
    }

    /** The caller's own customer, still followed. */
    static boolean followed(Call c, JsonObject o) {
        return c.uid().equals(s(o, "uid")) && followed(o);
    }

    static String statusName(Call c, JsonObject o) {
        return s(c.store.settings().getAsJsonObject("checkstatus"), s(o, "checkstatus"));
    }

    /** Name of a region id anywhere in the regions tree ("" when unknown). */
    static String region(Call c, String id) {
        return region(c.store.table("regions"), id);
    }

    private static String region(JsonArray a, String id) {
        if (a == null || id.isEmpty()) return "";
        for (JsonElement e : a) {
            JsonObject r = e.getAsJsonObject();
            if (id.equals(s(r, "id"))) return s(r, "name");
            String n = region(r.getAsJsonArray("child"), id);
            if (!n.isEmpty()) return n;
        }
        return "";
    }

    static String industry(Call c, JsonObject o) {
        return s(c.store.row("industries", "id", s(o, "industry")), "name");
    }

    static String cityOf(JsonObject o) {
        return o.has("custcityid") ? s(o, "custcityid") : s(o, "city");
    }

    static String upName(Call c, String uid) {
        return s(c.store.user(uid), "username");
    }

    /** Protection runs 30 days from the last contact (or from when the customer was added). */
    static String fallOut(JsonObject o) {
        if (Store.n(o, "checkstatus") != 2) return "";
        String from = s(o, "latest_time").isEmpty() ? s(o, "addtime") : s(o, "latest_time");
        int days = Store.daysSince(from);
        return days < 0 ? "" : Store.day(30 - days);
    }

    static JsonArray colleagues(Call c, String nameKey) {
        JsonArray a = new JsonArray();
        for (JsonObject u : c.store.where("users", u -> "sales".equals(s(u, "role")) && !c.uid().equals(s(u, "uid")))) {
            JsonObject o = new JsonObject();
            o.addProperty("uid", s(u, "uid"));
            o.addProperty(nameKey, s(u, "username"));
            a.add(o);
        }
        return a;
    }

    static void log(Call c, String cid, String content) {
        JsonObject d = new JsonObject();
        d.addProperty("cid", cid);
        d.addProperty("content", upName(c, c.uid()) + content);
        d.addProperty("add_date", Store.now());
        c.store.table("customer_dynamics").add(d);
    }

    static boolean has(String v, String kw) {
        return v != null && kw != null && v.contains(kw);
    }

    // ---- lists ----

    /** One list row: the fields of Customers and of the deal rows (SingleCustomerModle). */
    static JsonObject row(Call c, JsonObject o) {
        String cid = s(o, "cid"), last = s(o, "latest_time");
        int st = Store.n(o, "checkstatus");
        boolean open = followed(o);
        JsonObject r = new JsonObject();
        for (String k : new String[]{"cid", "name", "contactname", "mobile", "tel", "addr", "lat", "lng", "latest_time"}) r.addProperty(k, s(o, k));
        r.addProperty("level", s(c.store.settings().getAsJsonObject("levels"), s(o, "level")));
        r.addProperty("checkstatus", st);
        r.addProperty("catename", industry(c, o));
        r.addProperty("checkstatusname", statusName(c, o));
        r.addProperty("cityname", region(c, s(o, "city")));
        r.addProperty("username", upName(c, s(o, "uid")));
        r.addProperty("manager_name", upName(c, s(o, "managerid")));
        int days = last.isEmpty() ? -1 : Store.daysSince(last);
        r.addProperty("tips", st != 2 ? "" : days < 0 ? "尚未联系" : "已" + days + "天未联系");
        List<JsonObject> calls = c.store.where("call_logs", "cid", cid);
        calls.sort(Comparator.comparing((JsonObject l) -> s(l, "calltime")).reversed());
        r.addProperty("last_call_info", calls.isEmpty() ? "暂无联系记录" : s(calls.get(0), "calltime") + " " + s(calls.get(0), "callinfo"));
        r.addProperty("attend_str", "");
        r.addProperty("deal_str", "");
        String fall = fallOut(o);
        r.addProperty("is_expire", !fall.isEmpty() && Store.daysSince(fall) >= -3 ? "1" : "0");
        r.addProperty("can_add_visit", 1);
        r.addProperty("can_view_detail", 1);
        r.addProperty("transfer_allowed", st == 5 ? 1 : 0);
        JsonObject role = new JsonObject();
        for (String k : new String[]{"e_apply", "e_clock_in", "e_contact", "e_visit"}) role.addProperty(k, open ? 1 : 0);
        r.add("customer_role", role);
        return r;
    }

    /** checkstatus (comma list), searchval + searchkey (0 any, 1 contact name, 2 phone), name, page (-1 all). */
    static Object customerlist(Call c) {
        String val = c.p("searchval", "").trim(), name = c.p("name", "").trim();
        int key = c.i("searchkey", 0);
        Predicate<JsonObject> match = o -> key == 1 ? has(s(o, "contactname"), val)
                : key == 2 ? has(s(o, "mobile"), val) || has(s(o, "tel"), val)
                : has(s(o, "name"), val) || has(s(o, "contactname"), val) || has(s(o, "mobile"), val) || has(s(o, "tel"), val);
        List<JsonObject> l = mine(c, c.p("checkstatus", "0,1,2,3,4,5,6"));
        l.removeIf(o -> !(val.isEmpty() || match.test(o)) || !name.isEmpty() && !has(s(o, "name"), name));
        JsonArray a = new JsonArray();
        for (JsonObject o : Store.page(l, c.i("page", 1), PAGE)) a.add(row(c, o));
        JsonObject d = new JsonObject();
        d.add("customers_list", a.size() == 0 ? null : a);
        return d;
    }

    static Object quicksearch(Call c) {
        String kw = c.p("kw", "").trim();
        if (kw.isEmpty()) throw Call.fail("请输入关键字");
        int page = c.i("page", 1);
        JsonArray cs = new JsonArray(), ps = new JsonArray();
        for (JsonObject o : Store.page(c.store.where("customers", o -> has(s(o, "name"), kw)), page, PAGE)) {
            JsonObject r = new JsonObject(), role = new JsonObject();
            r.addProperty("cid", s(o, "cid"));
            r.addProperty("cn_name", s(o, "name"));
            r.addProperty("city_name", region(c, s(o, "city")));
            r.addProperty("status_name", statusName(c, o));
            role.addProperty("c_trusteeship", "0");
            // the caller's own and the public pool's customers may be opened
            role.addProperty("c_show", s(o, "uid").isEmpty() || c.uid().equals(s(o, "uid")) ? "1" : "0");
            r.add("customer_role", role);
            cs.add(r);
        }
        for (JsonObject p : Store.page(c.store.where("contacts", p -> has(s(p, "contactname"), kw) || has(s(p, "mobile"), kw)), page, PAGE)) {
            JsonObject r = new JsonObject();
            r.addProperty("id", s(p, "id"));
            r.addProperty("customer_name", s(c.store.row("customers", "cid", s(p, "cid")), "name"));
            r.addProperty("mobile", s(p, "mobile"));
            r.addProperty("contactname", s(p, "contactname"));
            ps.add(r);
        }
        if (cs.size() == 0 && ps.size() == 0) throw Call.fail("无搜索结果");
        JsonObject d = new JsonObject();
        d.add("customer_list", cs);
        d.add("contactpersons", ps);
        return d;
    }

    /** Without "industry": the filter options. With it: customers by industry or product, filtered, sorted, paged. */
    static Object industrytocustomer(Call c) {
        JsonObject d = new JsonObject(), set = c.store.settings();
        JsonArray cities = new JsonArray(), st = new JsonArray();
        for (JsonElement p : c.store.table("regions")) {
            for (JsonElement e : p.getAsJsonObject().getAsJsonArray("child")) {
                JsonObject o = new JsonObject();
                o.addProperty("areaid", s(e.getAsJsonObject(), "id"));
                o.addProperty("name", s(e.getAsJsonObject(), "name"));
                cities.add(o);
            }
        }
        for (String k : set.getAsJsonObject("checkstatus").keySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("key", k);
            o.addProperty("name", s(set.getAsJsonObject("checkstatus"), k));
            st.add(o);
        }
        d.add("city_list", cities);
        d.add("checkstatus_list", st);
        d.add("level_list", set.getAsJsonObject("levels"));
        d.add("data_source", set.getAsJsonObject("data_sources"));
        String kw = c.p("industry", "").trim();
        JsonArray rows = new JsonArray();
        d.add("customers", rows);
        if (kw.isEmpty()) return d;
        boolean exact = c.i("matching_type", 1) == 2;
        String city = c.p("custcityid", ""), levels = c.p("customer_level", ""), sources = c.p("data_source", ""),
                status = c.p("checkstatus", "");
        List<JsonObject> l = c.store.where("customers", o -> {
            String ind = industry(c, o), prod = s(o, "c_product");
            boolean hit = exact ? kw.equals(ind) || Arrays.asList(prod.split("[、,，]")).contains(kw) : has(ind, kw) || has(prod, kw);
            return hit && (city.isEmpty() || city.equals(cityOf(o)))
                    && (levels.isEmpty() || in(levels, Store.n(o, "level")))
                    && (status.isEmpty() || in(status, Store.n(o, "checkstatus")))
                    && (sources.isEmpty() || in(sources, o.has("data_source") ? Store.n(o, "data_source") : 1))
                    && within(c, o, "uptime") && within(c, o, "addtime") && within(c, o, "talkstime");
        });
        String field = c.p("order_field", "");
        if (!field.isEmpty()) {
            Comparator<JsonObject> cmp = Comparator.comparing(o -> time(o, field));
            l.sort("asc".equals(c.p("order_sort")) ? cmp : cmp.reversed());
        }
        for (JsonObject o : Store.page(l, c.i("page", 1), PAGE)) {
            JsonObject r = new JsonObject();
            r.addProperty("cid", s(o, "cid"));
            r.addProperty("name", s(o, "name"));
            r.addProperty("c_product", s(o, "c_product"));
            r.addProperty("peer_num", c.store.where("customers", p -> Store.n(p, "checkstatus") == 5 && s(p, "industry").equals(s(o, "industry"))).size());
            r.addProperty("add_plan", c.store.where("contacts", "cid", s(o, "cid")).isEmpty() ? "0" : "1");
            rows.add(r);
        }
        return d;
    }

    /** A customer's time for a filter or sort field (uptime falls back to addtime, talks/lastcall to the last contact). */
    static String time(JsonObject o, String field) {
        String t = field.startsWith("addtime") ? s(o, "addtime") : field.startsWith("uptime") ? s(o, "uptime") : s(o, "latest_time");
        return t.isEmpty() && field.startsWith("uptime") ? s(o, "addtime") : t;
    }

    static boolean within(Call c, JsonObject o, String field) {
        String from = c.p(field + "_start", ""), to = c.p(field + "_end", ""), t = time(o, field);
        if (from.isEmpty() && to.isEmpty()) return true;
        if (t.length() < 10) return false;
        t = t.substring(0, 10);
        return (from.isEmpty() || t.compareTo(from) >= 0) && (to.isEmpty() || t.compareTo(to) <= 0);
    }

    // ---- profile ----

    static Object customerdetail(Call c) {
        JsonObject o = customer(c), d = new JsonObject(), cu = new JsonObject(), role = new JsonObject();
        String cid = s(o, "cid");
        int st = Store.n(o, "checkstatus");
        boolean mine = c.uid().equals(s(o, "uid")), open = followed(c, o);
        cu.addProperty("cid", cid);
        cu.addProperty("cn_name", s(o, "name"));
        cu.addProperty("name", s(o, "en_name"));
        for (String k : new String[]{"contactname", "mobile", "tel", "c_product", "addr", "factory_addr", "legal_person", "c_nature",
                "c_establish", "c_scale", "c_turnover", "remarks", "lat", "lng", "addtime"}) cu.addProperty(k, s(o, k));
        cu.addProperty("c_industry", o.has("c_industry") ? s(o, "c_industry") : industry(c, o));
        cu.addProperty("custcityid_name", region(c, cityOf(o)));
        cu.addProperty("ar22", region(c, s(o, "province")) + region(c, s(o, "city")) + region(c, s(o, "district")));
        cu.addProperty("areaid_name", region(c, s(o, "areaid")));
        cu.addProperty("c_cn_addr", s(o, "c_cn_addr"));
        cu.addProperty("reviewstatus_name", s(c.store.db.getAsJsonObject("review_statuses"), o.has("reviewstatus") ? s(o, "reviewstatus") : "1"));
        cu.addProperty("checkstatus_name", statusName(c, o));
        String fall = fallOut(o);
        cu.addProperty("fall_out_time", fall.isEmpty() ? "-" : fall);
        cu.addProperty("uid_name", upName(c, s(o, "uid")));
        cu.addProperty("managerid_name", upName(c, s(o, "managerid")));
        cu.addProperty("member_manager_uid_name", upName(c, s(o, "member_manager_uid")));
        cu.addProperty("level_name", s(c.store.settings().getAsJsonObject("levels"), s(o, "level")));
        cu.addProperty("sdomain_name", s(c.store.settings().getAsJsonObject("data_sources"), o.has("data_source") ? s(o, "data_source") : "1"));
        cu.addProperty("addusername", upName(c, o.has("adduid") ? s(o, "adduid") : s(o, "uid")));
        cu.addProperty("uptime", s(o, "uptime").isEmpty() ? s(o, "addtime") : s(o, "uptime"));
        d.add("customer", cu);
        String[][] flags = {{"e_contact", "" + open}, {"e_apply", "" + open}, {"e_visit", "" + open}, {"c_edit", "" + mine},
                {"c_common", "" + open}, {"c_protect", "" + (mine && st == 2)}, {"c_transfer", "" + open}, {"e_person", "" + mine},
                {"clock_in", "" + open}, {"nearby_customers", "true"}};
        for (String[] f : flags) role.addProperty(f[0], Boolean.parseBoolean(f[1]) ? 1 : 0);
        d.add("customer_role", role);
        List<JsonObject> calls = c.store.where("call_logs", "cid", cid);
        calls.sort(Comparator.comparing((JsonObject l) -> s(l, "calltime")).reversed());
        JsonObject recent = new JsonObject(), visit = new JsonObject(), tel = new JsonObject(), ext = new JsonObject();
        recent.addProperty("calltime", calls.isEmpty() ? "-" : s(calls.get(0), "calltime"));
        recent.addProperty("callstatus", calls.isEmpty() ? "-" : Store.n(calls.get(0), "duration") > 0 ? "已接通" : "未接通");
        d.add("recent_contact", recent);
        List<JsonObject> visits = c.store.where("visits", "cid", cid);
        visit.addProperty("u_num", visits.stream().map(v -> s(v, "uid")).distinct().count());
        visit.addProperty("log_num", visits.size());
        d.add("visit_log", visit);
        long on = calls.stream().filter(l -> Store.n(l, "duration") > 0).count();
        tel.addProperty("num", calls.size());
        tel.addProperty("on_rate", calls.isEmpty() ? "0%" : on * 100 / calls.size() + "%");
        d.add("tel_log", tel);
        ext.addProperty("channel_source", s(o, "channel_source"));
        ext.addProperty("source_credentials", s(o, "source_credentials"));
        d.add("cc_extend", ext);
        d.add("user_list", colleagues(c, "name"));
        JsonArray contacts = new JsonArray();
        for (JsonObject p : c.store.where("contacts", "cid", cid)) {
            JsonObject r = new JsonObject();
            for (String k : new String[]{"id", "contactname", "mobile", "tel"}) r.addProperty(k, s(p, k));
            r.addProperty("jobtitle", s(c.store.row("jobtitles", "type", s(p, "jobtitle")), "name"));
            contacts.add(r);
        }
        d.add("contact", contacts);
        JsonArray dyn = new JsonArray();
        List<JsonObject> dl = c.store.where("customer_dynamics", "cid", cid);
        dl.sort(Comparator.comparing((JsonObject l) -> s(l, "add_date")).reversed());
        dl.forEach(dyn::add);
        d.add("customer_dynamics_log", dyn);
        d.add("sale_log", saleLog(c, o, 1));
        d.addProperty("sale_log_count", calls.size());
        JsonArray trade = new JsonArray();
        for (JsonObject t : VisitActions.sites(c, o)) {
            JsonObject r = t.deepCopy();
            r.addProperty("company_name", s(o, "name"));
            r.addProperty("managerid", upName(c, s(o, "managerid")));
            r.addProperty("businessid", upName(c, s(o, "uid")));
            trade.add(r);
        }
        d.add("tradeadmin_info", trade);
        d.add("other_source", o.has("other_source") ? o.get("other_source") : new JsonArray());
        return d;
    }

    /** The customer's call records, newest first, PAGE a page. */
    static JsonArray saleLog(Call c, JsonObject o, int page) {
        List<JsonObject> calls = c.store.where("call_logs", "cid", s(o, "cid"));
        calls.sort(Comparator.comparing((JsonObject l) -> s(l, "calltime")).reversed());
        JsonArray a = new JsonArray();
        for (JsonObject l : Store.page(calls, page, PAGE)) {
            JsonObject r = new JsonObject();
            r.addProperty("uidname", upName(c, s(l, "uid")));
            r.addProperty("callinfo", s(l, "callinfo"));
            r.addProperty("calltime", s(l, "calltime"));
            a.add(r);
        }
        return a;
    }

    /** flag 1: back to the public pool; 2: three days of protection from others, then the pool. */
    static Object abandon(Call c) {
        JsonObject o = customer(c);
        own(c, o);
        int st = Store.n(o, "checkstatus"), flag = c.i("flag", 0);
        if (st != 1 && st != 2) throw Call.fail("该客户当前状态不能放弃跟进");
        if (flag != 1 && flag != 2) throw Call.fail("参数错误");
        o.addProperty("checkstatus", flag == 1 ? 0 : 3);
        o.addProperty("protect_until", flag == 1 ? "" : Store.day(3));
        o.addProperty("last_uid", c.uid());
        o.addProperty("uid", "");
        log(c, s(o, "cid"), flag == 1 ? "放弃跟进，客户进入公海" : "放弃跟进，客户进入三天保护");
        return null;
    }

    static Object transfer(Call c) {
        JsonObject o = customer(c);
        own(c, o);
        String to = c.p("touid", "");
        JsonObject u = c.store.user(to);
        if (u == null || !"sales".equals(s(u, "role")) || to.equals(c.uid())) throw Call.fail("请选择转出对象");
        o.addProperty("uid", to);
        log(c, s(o, "cid"), "将客户转给" + s(u, "username"));
        c.message = "转出成功";
        return null;
    }

    // ---- add / update ----

    static int limit(Call c, int status) {
        JsonObject l = c.store.settings().getAsJsonObject("customer_limits");
        return l != null && l.has("" + status) ? l.get("" + status).getAsInt() : -1;
    }

    static Object addcustomer(Call c) {
        JsonObject set = c.store.settings(), d = new JsonObject();
        JsonObject o = c.p("cid") == null ? null : customer(c);
        if (o != null) own(c, o);
        JsonArray cities = new JsonArray();
        for (JsonElement p : c.store.table("regions")) {
            for (JsonElement e : p.getAsJsonObject().getAsJsonArray("child")) {
                JsonObject r = new JsonObject();
                r.addProperty("city_id", s(e.getAsJsonObject(), "id"));
                r.addProperty("city_name", s(e.getAsJsonObject(), "name"));
                cities.add(r);
            }
        }
        String home = s(c.user, "city").isEmpty() ? "330100" : s(c.user, "city");
        d.addProperty("city_default_name", region(c, home));
        d.addProperty("city_default_id", Integer.parseInt(home));
        d.add("city_list", cities);
        JsonArray status = new JsonArray(), texts = new JsonArray();
        for (int st : new int[]{1, 2}) {
            JsonObject r = new JsonObject(), t = new JsonObject();
            int max = limit(c, st);
            r.addProperty("status", st);
            r.addProperty("name", s(set.getAsJsonObject("checkstatus"), "" + st));
            r.addProperty("num", max < 0 ? null : String.valueOf(Math.max(0, max - mine(c, "" + st).size())));
            status.add(r);
            t.addProperty("name", s(set.getAsJsonObject("checkstatus"), "" + st));
            t.addProperty("text", st == 1 ? "新开发、尚需联系确认意向的客户" : "已确认合作意向的客户，受保护期内他人不可领取");
            texts.add(t);
        }
        d.add("status_list", status);
        d.add("status_text", texts);
        d.addProperty("add_source", "销售自主开发");
        d.addProperty("add_name", s(c.user, "username"));
        d.addProperty("show_addto", 1);
        d.add("customer_level", set.getAsJsonObject("levels"));
        d.add("customer_nature", set.getAsJsonArray("natures"));
        d.add("customer_scale", set.getAsJsonArray("scales"));
        d.add("customer_addr", c.store.table("regions"));
        d.addProperty("customer_order_disabled", o != null && Store.n(o, "checkstatus") >= 4 ? 1 : 0);
        if (o == null) {
            d.add("customer", null);
            return d;
        }
        JsonObject cu = new JsonObject(), ext = new JsonObject();
        cu.addProperty("cn_name", s(o, "name"));
        cu.addProperty("name", s(o, "en_name"));
        for (String k : new String[]{"contactname", "mobile", "factory_addr", "level", "website", "legal_person", "c_establish", "c_nature",
                "c_scale", "c_turnover", "c_product", "remarks", "curl", "qq", "email", "lat", "lng", "areaid"}) cu.addProperty(k, s(o, k));
        JsonArray tel = new JsonArray();
        for (String part : s(o, "tel").split("-", 2)) if (!part.isEmpty()) tel.add(part);
        cu.add("tel", tel);
        String[][] reg = {{"customer_province", "province"}, {"customer_city", "city"}, {"customer_district", "district"}};
        for (String[] r : reg) {
            cu.addProperty(r[0], s(o, r[1]));
            cu.addProperty(r[0] + "_name", region(c, s(o, r[1])));
        }
        cu.addProperty("areaid_name", region(c, s(o, "areaid")));
        cu.addProperty("cn_addr", o.has("cn_addr") ? s(o, "cn_addr") : s(o, "addr"));
        cu.addProperty("addr", s(o, "c_cn_addr"));
        cu.addProperty("custcityid", cityOf(o));
        cu.addProperty("c_industry", o.has("c_industry") ? s(o, "c_industry") : industry(c, o));
        ext.addProperty("channel_source", s(o, "channel_source"));
        ext.addProperty("source_credentials", s(o, "source_credentials"));
        cu.add("cc_extent", ext);
        d.add("customer", cu);
        return d;
    }

    static Object savecustomer(Call c) {
        String cid = c.p("cid", ""), name = c.p("cn_name", "").trim();
        JsonObject o = cid.isEmpty() ? new JsonObject() : customer(c);
        if (!cid.isEmpty()) own(c, o);
        if (name.isEmpty()) throw Call.fail("中文名称必填");
        if (c.p("contactname", "").trim().isEmpty()) throw Call.fail("联系人必填");
        for (JsonObject x : c.store.where("customers", "name", name)) {
            if (!s(x, "cid").equals(cid)) throw Call.fail("客户“" + name + "”已存在");
        }
        if (cid.isEmpty()) {
            int st = c.i("checkstatus", 1), max = limit(c, st);
            if (st != 1 && st != 2) throw Call.fail("客户类型错误");
            if (max >= 0 && mine(c, "" + st).size() >= max) throw Call.fail(statusName(c, stOf(st)) + "客户已达上限");
            o.addProperty("checkstatus", st);
            o.addProperty("uid", c.uid());
            o.addProperty("adduid", c.uid());
            o.addProperty("addtime", Store.now());
            o.addProperty("latest_time", "");
            o.addProperty("data_source", "1");
            o.addProperty("reviewstatus", "0");
        }
        o.addProperty("name", name);
        o.addProperty("en_name", c.p("name", ""));
        String[][] map = {{"contactname"}, {"mobile"}, {"tel"}, {"fax"}, {"qq"}, {"email"}, {"customer_province", "province"},
                {"customer_city", "city"}, {"customer_district", "district"}, {"areaid"}, {"cn_addr"}, {"lat"}, {"lng"}, {"custcityid"},
                {"level"}, {"website"}, {"legal_person"}, {"c_establish"}, {"c_nature"}, {"c_scale"}, {"c_turnover"}, {"c_product"},
                {"factory_addr"}, {"remarks"}, {"addr", "c_cn_addr"}, {"c_industry"}, {"curl"}, {"channel_source"}};
        for (String[] m : map) o.addProperty(m.length > 1 ? m[1] : m[0], c.p(m[0], "").trim());
        o.addProperty("addr", region(c, s(o, "province")) + region(c, s(o, "city")) + region(c, s(o, "district"))
                + region(c, s(o, "areaid")) + s(o, "cn_addr"));
        JsonArray creds = new JsonArray();
        for (String p : c.list("source_credentials")) if (!p.isEmpty()) creds.add(c.store.url(p));
        if (creds.size() == 0) throw Call.fail("请上传资质图片");
        o.addProperty("source_credentials", creds.toString());
        o.addProperty("uptime", Store.now());
        if (cid.isEmpty()) {
            cid = c.store.insert("customers", "cid", o);
            log(c, cid, "新建客户");
            c.message = "添加成功";
        } else {
            log(c, cid, "更新了客户资料");
            c.message = "更新成功";
        }
        return null;
    }

    private static JsonObject stOf(int st) {
        JsonObject o = new JsonObject();
        o.addProperty("checkstatus", st);
        return o;
    }

    /** A visit plan of the caller for one of their customers at form_data[visit_date] (not in the past). */
    static Object applyVisit(Call c) {
        JsonObject o = customer(c);
        own(c, o);
        String when = c.p("form_data[visit_date]", "").trim();
        if (when.length() < 13) throw Call.fail("请选择拜访时间");
        if (when.compareTo(Store.now().substring(0, 13)) < 0) throw Call.fail("拜访时间不能早于当前时间");
        JsonObject v = new JsonObject();
        v.addProperty("cid", s(o, "cid"));
        v.addProperty("apply_uid", c.uid());
        v.addProperty("assist_uid", "");
        v.addProperty("visit_time", when);
        v.addProperty("visit_content", "");
        v.addProperty("apply_status", 1);
        c.store.insert("visit_applies", "id", v);
        c.message = "拜访计划添加成功";
        return null;
    }
}
