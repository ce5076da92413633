// Stand-in for the app's server: my notices (messagelist, messageinfo marks read), feedback (savefeedback) and
// unregistering my account after an SMS code to its bound mobile (getMobileCode, checkMobile).
package com.obtania.salesmanage.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Random;

import static com.obtania.salesmanage.server.Store.s;

public class MineActions {
    private static final Random RANDOM = new Random();

    static void register(StubServer srv) {
        srv.on("messagelist", false, MineActions::messagelist);
        srv.on("messageinfo", false, c -> {
            JsonObject n = c.store.row("notices", "id", c.p("id", ""));
            if (n == null || !AccountActions.visible(n, c.uid())) throw Call.fail("通知不存在");
            if (!Store.has(n.getAsJsonArray("read_uids"), c.uid())) n.getAsJsonArray("read_uids").add(c.uid());
            JsonObject info = new JsonObject(), d = new JsonObject();
            info.addProperty("title", s(n, "title"));
            info.addProperty("content_html", s(n, "content"));
            d.add("message_info", info);
            return d;
        });
        srv.on("savefeedback", false, c -> {
            String content = StubServer.urldecode(c.p("content", "")).trim(), img = c.p("feedback_img", "");
            if (content.isEmpty()) throw Call.fail("请填写反馈内容");
            if (!img.isEmpty() && !c.store.files.containsKey(img)) throw Call.fail("图片不存在");
            JsonObject f = new JsonObject();
            f.addProperty("uid", c.uid());
            f.addProperty("username", c.p("username", ""));
            f.addProperty("content", content);
            f.addProperty("feedback_img", img);
            f.addProperty("addtime", Store.now());
            c.store.insert("feedbacks", "id", f);
            c.message = "提交成功";
            return null;
        });
        srv.on("getMobileCode", false, c -> {
            String mobile = c.p("mobile", "").trim();
            if (!mobile.equals(s(c.user, "mobile"))) throw Call.fail("手机号与账号绑定的手机号不一致");
            JsonObject sms = new JsonObject();
            sms.addProperty("uid", c.uid());
            sms.addProperty("mobile", mobile);
            sms.addProperty("code", String.format("%06d", RANDOM.nextInt(1000000)));
            sms.addProperty("addtime", Store.now());
            c.store.insert("sms_codes", "id", sms);
            c.message = "验证码已发送";
            return null;
        });
        // The code last sent to the account's mobile unregisters it: the user row and its sessions go.
        srv.on("checkMobile", false, c -> {
            List<JsonObject> sent = c.store.where("sms_codes", o -> c.uid().equals(s(o, "uid")) && s(o, "mobile").equals(c.p("mobile", "").trim()));
            if (sent.isEmpty() || !s(sent.get(sent.size() - 1), "code").equals(c.p("code", "").trim())) throw Call.fail("验证码错误");
            c.store.table("users").remove(c.user);
            c.store.tokens.values().removeIf(c.uid()::equals);
            c.message = "账号已注销";
            return null;
        });
    }

    /** The caller's notices, newest first; read=0 unread only, read=1 read only; an empty list is null. */
    static Object messagelist(Call c) {
        String read = c.p("read", "");
        JsonArray list = new JsonArray();
        List<JsonObject> all = c.store.where("notices", n -> AccountActions.visible(n, c.uid()));
        all.sort((a, b) -> s(b, "addtime").compareTo(s(a, "addtime")));
        for (JsonObject n : all) {
            boolean isRead = Store.has(n.getAsJsonArray("read_uids"), c.uid());
            if (read.equals("0") && isRead || read.equals("1") && !isRead) continue;
            JsonObject r = new JsonObject();
            r.addProperty("id", s(n, "id"));
            r.addProperty("title", s(n, "title"));
            r.addProperty("content", s(n, "content").replaceAll("<[^>]*>", ""));
            r.addProperty("addtime", s(n, "addtime"));
            r.addProperty("is_read", isRead ? 1 : 0);
            r.addProperty("naveInfo", Store.n(n, "nav"));
            if (n.has("info")) r.add("info", n.get("info"));
            list.add(r);
        }
        JsonObject d = new JsonObject();
        if (list.size() == 0) d.add("message_list", null);
        else d.add("message_list", list);
        d.addProperty("no_read_num", AccountActions.unread(c));
        return d;
    }
}
