// Stand-in for the app's server: account / login / misc actions and the sales home screen's data
// (userinfo with the 7-day plan calendar, recommended companies in rotating batches).
package com.obtania.salesmanage.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import static com.obtania.salesmanage.server.Store.s;

public class AccountActions {
    static final int RECOMMEND_BATCH = 5;

    static void register(StubServer srv) {
        srv.on("login", true, AccountActions::login);
        srv.on("logout", true, c -> {
            c.store.tokens.remove(c.p("token", ""));
            return null;
        });
        srv.on("version", true, c -> {
            JsonObject v = c.store.settings().getAsJsonObject("version").deepCopy();
            c.top.add("mustupdate", v.remove("mustupdate"));
            return v;
        });
        srv.on("getmapak", false, c -> {
            JsonObject d = new JsonObject();
            d.addProperty("ak", s(c.store.settings(), "map_ak"));
            return d;
        });
        srv.on("getdeviceinfo", false, c -> {
            c.user.addProperty("devicebrand", c.p("devicebrand", "0"));
            c.user.addProperty("devicetoken", c.p("devicetoken", ""));
            return null;
        });
        srv.on("user", false, c -> {
            JsonObject u = new JsonObject(), d = new JsonObject();
            u.addProperty("name", s(c.user, "username"));
            u.addProperty("email", s(c.user, "email"));
            d.addProperty("no_read_num", unread(c));
            d.add("user", u);
            return d;
        });
        srv.on("userinfo", false, AccountActions::userinfo);
        srv.on("recommended", false, AccountActions::recommended);
        srv.on("uploadimg", false, c -> {
            Store.Upload f = c.file("imgfile");
            if (f == null && !c.files.isEmpty()) f = c.files.values().iterator().next().get(0);
            if (f == null || f.bytes.length == 0) throw Call.fail("请选择图片");
            JsonObject d = new JsonObject();
            d.addProperty("imgs", c.store.saveUpload(f));
            return d;
        });
    }

    /** name + password against the users table; a fresh token per login. */
    static Object login(Call c) {
        String name = c.p("name", "").trim();
        JsonObject u = c.store.row("users", "name", name);
        if (name.isEmpty() || u == null || !s(u, "password").equals(c.p("password", ""))) throw Call.fail("用户名或密码错误");
        String token = UUID.randomUUID().toString().replace("-", "");
        c.store.tokens.put(token, s(u, "uid"));
        JsonObject d = new JsonObject();
        d.addProperty("token", token);
        d.addProperty("uid", s(u, "uid"));
        d.addProperty("userid", s(u, "uid"));
        d.addProperty("username", s(u, "username"));
        d.addProperty("name", s(u, "name"));
        d.addProperty("user_role", s(u, "role"));
        d.addProperty("role", s(u, "role"));
        c.message = "登录成功";
        return d;
    }

    static int unread(Call c) {
        return c.store.where("notices", n -> visible(n, c.uid()) && !Store.has(n.getAsJsonArray("read_uids"), c.uid())).size();
    }

    static boolean visible(JsonObject notice, String uid) {
        JsonArray to = notice.getAsJsonArray("uids");
        return to == null || to.size() == 0 || Store.has(to, uid);
    }

    /** user_info plus plan_list: for each of the next 7 days the visit plans (customer names) and call plans. */
    static Object userinfo(Call c) {
        JsonObject info = new JsonObject(), plans = new JsonObject(), d = new JsonObject();
        info.addProperty("u_name", s(c.user, "username"));
        info.addProperty("u_profile_img", c.store.url(s(c.user, "avatar")));
        for (int i = 0; i < 7; i++) {
            String day = Store.day(i);
            JsonArray names = new JsonArray(), types = new JsonArray();
            for (JsonObject v : c.store.where("visit_applies", v -> (c.uid().equals(s(v, "apply_uid")) || c.uid().equals(s(v, "assist_uid")))
                    && s(v, "visit_time").startsWith(day) && Store.n(v, "apply_status") != 3)) {
                names.add(s(c.store.row("customers", "cid", s(v, "cid")), "name"));
            }
            for (JsonObject p : c.store.where("call_plans", p -> c.uid().equals(s(p, "uid")) && s(p, "plan_time").startsWith(day))) {
                JsonObject cp = c.store.row("contacts", "id", s(p, "cp_id"));
                types.add(s(p, "type") + "：" + s(cp, "contactname") + "（" + s(c.store.row("customers", "cid", s(p, "cid")), "name") + "）");
            }
            JsonObject visit = new JsonObject(), contact = new JsonObject(), dayObj = new JsonObject();
            visit.add("name_list", names);
            contact.add("type_list", types);
            dayObj.add("visit", visit);
            dayObj.add("contact", contact);
            plans.add(day, dayObj);
        }
        d.add("user_info", info);
        d.add("plan_list", plans);
        return d;
    }

    /**
     * Public-pool customers (0) and the caller's own to-contact / protected ones (1, 2), longest without contact
     * first. Each call returns the next batch (the home screen's "换一批"); page=N asks for a given batch.
     */
    static Object recommended(Call c) {
        List<JsonObject> all = c.store.where("customers", o -> Store.n(o, "checkstatus") == 0 || CustomerActions.followed(c, o));
        all.sort(Comparator.comparing(o -> s(o, "latest_time")));
        int batches = Math.max(1, (all.size() + RECOMMEND_BATCH - 1) / RECOMMEND_BATCH);
        int page = c.i("page", 0);
        if (page <= 0) {
            page = c.store.cursors.getOrDefault("recommended:" + c.uid(), 0) % batches + 1;
            c.store.cursors.put("recommended:" + c.uid(), page);
        }
        JsonArray list = new JsonArray();
        for (JsonObject o : Store.page(all, page, RECOMMEND_BATCH)) {
            String cid = s(o, "cid"), last = s(o, "latest_time");
            int days = last.isEmpty() ? -1 : Store.daysSince(last);
            JsonObject r = new JsonObject();
            r.addProperty("cid", cid);
            r.addProperty("c_name", s(o, "name"));
            r.addProperty("recommended_msg", Store.n(o, "checkstatus") == 0 ? "公海客户，可领取跟进"
                    : days < 0 ? "尚未联系，建议尽快首次联系" : "已" + days + "天未联系，建议跟进");
            r.addProperty("tips_msg", s(c.store.settings().getAsJsonObject("levels"), s(o, "level")));
            r.addProperty("add_plan", c.store.where("contacts", "cid", cid).isEmpty() ? "0" : "1");
            List<String[]> tips = new ArrayList<>();
            tips.add(new String[]{"最近联系", last.isEmpty() ? "暂无" : last.substring(0, Math.min(16, last.length()))});
            tips.add(new String[]{"电话记录", c.store.where("call_logs", "cid", cid).size() + "次"});
            tips.add(new String[]{"拜访记录", c.store.where("visits", "cid", cid).size() + "次"});
            JsonArray tl = new JsonArray();
            for (String[] t : tips) {
                JsonObject kv = new JsonObject();
                kv.addProperty("key", t[0]);
                kv.addProperty("val", t[1]);
                tl.add(kv);
            }
            r.add("tips_list", tl);
            list.add(r);
        }
        JsonObject d = new JsonObject();
        d.add("list", list);
        d.addProperty("page", page);
        d.addProperty("total", all.size());
        return d;
    }
}
