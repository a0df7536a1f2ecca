/*
 * A stand-in for the app's server, which can't be had here. It was written from the app's callers
 * (the URLs they post to, the form fields they send, the JSON fields the models and org.json reads
 * expect; summed up in /work/shared/BACKEND.md), not from any real server. A small HTTP server on
 * 127.0.0.1 built on the JDK's com.sun.net.httpserver, its state kept in memory: accounts and
 * tokens, groups, follows, posts, comments, votes, join applications and uploaded files. API calls
 * are routed by the part of the path after /api/app/1.0/, whatever host or prefix comes before it;
 * it also plays the WeChat and QQ sign-in services and serves the agreement page, the uploads and
 * the share pages by GET.
 */
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

public final class BackendServer {
    private static final String API = "/api/app/1.0/";
    private static final int PAGE_SIZE = 10;

    private final String base;

    // state; every request is handled under the server's lock
    private int seq = 0;
    private int numbers = 100000;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>(); // auth_token -> user id
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<String, Article> articles = new LinkedHashMap<>();
    private final Map<String, Comment> comments = new LinkedHashMap<>();
    private final Map<String, Application> applications = new LinkedHashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Map<String, String> wxTokens = new HashMap<>(); // WeChat access_token -> openid

    private static final class User {
        String id, username, password, nickname, avatar, gender, phone;
        final List<String> follows = new ArrayList<>(); // followed group ids in the saved order
        final Set<String> muted = new HashSet<>();
    }

    private static final class Group {
        String id, number, name, logo, phone, owner;
        boolean needVerify, byPhone, byName;
        long time;
        final Map<String, Long> followers = new LinkedHashMap<>(); // user id -> join time
    }

    private static final class Article {
        String id, channel, author, content;
        boolean top, notice;
        long time;
        final List<Pic> files = new ArrayList<>();
        final Set<String> voters = new HashSet<>();
        final Set<String> reporters = new HashSet<>();
    }

    private static final class Pic {
        String id, type, url, thumb, desc, sizeType;
        int width, height;
    }

    private static final class Comment {
        String id, article, author, content, fileType, fileUrl = "", sizeType = "0";
        long time;
        final List<String[]> replies = new ArrayList<>(); // {reply id, author id, content}
        final Set<String> reporters = new HashSet<>();
    }

    private static final class Application {
        String id, channel, sender, content, status = "0";
    }

    /** A broken rule or a missing field: answered with result_code = code and the message. */
    private static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private BackendServer(HttpServer http) {
        this.base = "http://127.0.0.1:" + http.getAddress().getPort();
        uploads.put("banner.png", png(720, 270, new Color(0x3fb37f), new Color(0x2a7fd4)));
        uploads.put("all.png", png(120, 120, new Color(0xf5a623), new Color(0xe0603a)));
        uploads.put("avatar.png", png(120, 120, new Color(0xb8c4cc), new Color(0x7d8c99)));
    }

    /** Binds 127.0.0.1 on a free port and starts serving. */
    public static BackendServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final BackendServer server = new BackendServer(http);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                server.handle(exchange);
            }
        });
        http.start();
        return server;
    }

    /** "http://127.0.0.1:<port>" */
    public String url() {
        return base;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            byte[] body = readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getPath();
            Form f = new Form(ex.getRequestURI().getRawQuery(), ex.getRequestHeaders().getFirst("Content-Type"), body);
            synchronized (this) {
                if (path.endsWith("service-agreement")) {
                    type = "text/html; charset=utf-8";
                    out = html("快圈服务协议", "<p>欢迎使用快圈。注册或登录即表示您同意本协议。</p>"
                            + "<p>1. 请妥善保管您的账号和密码，账号下的一切行为由您本人负责。</p>"
                            + "<p>2. 请勿发布违法、侵权、骚扰或广告内容；被举报并核实的内容将被删除。</p>"
                            + "<p>3. 圈主负责管理自己的圈子，可以审核加入申请、移除成员和删除话题。</p>"
                            + "<p>4. 我们仅为提供服务而使用您提交的资料，不会向第三方出售。</p>", null);
                } else if (path.contains(API)) {
                    out = json(ok(api(path.substring(path.indexOf(API) + API.length()), f)));
                } else if (path.startsWith("/uploads/") && uploads.containsKey(path.substring(9))) {
                    type = mime(path);
                    out = uploads.get(path.substring(9));
                } else if (path.startsWith("/share/")) {
                    String[] parts = path.split("/"); // "", "share", "articles"|"channels", id
                    JsonObject s = share(parts[2].equals("articles"), parts.length > 3 ? parts[3] : "");
                    type = "text/html; charset=utf-8";
                    out = html(s.get("title").getAsString(), "<p>" + esc(s.get("content").getAsString()) + "</p>",
                            s.get("logo").getAsString());
                } else if (path.equals("/sns/oauth2/access_token")) {
                    out = json(wxToken(f.s("code")));
                } else if (path.equals("/sns/userinfo")) {
                    out = json(wxUser(f.s("access_token"), f.s("openid")));
                } else if (path.equals("/oauth2.0/me")) {
                    type = "text/plain; charset=utf-8";
                    out = ("callback( " + qqMe(f.s("access_token")) + " );\n").getBytes(StandardCharsets.UTF_8);
                } else {
                    status = 404;
                    type = "text/plain; charset=utf-8";
                    out = ("not found: " + path).getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Fail e) {
            type = "application/json; charset=utf-8";
            out = json(error(e.code, e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            type = "application/json; charset=utf-8";
            out = json(error(500, "服务器错误：" + e));
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static byte[] json(JsonObject o) {
        return o.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static JsonObject ok(JsonObject result) {
        return obj("result_code", 0, "message", "", "result", result);
    }

    private static JsonObject error(int code, String message) {
        return obj("result_code", code, "error", obj("message", message, "code", code), "message", message);
    }

    /** A JSON object from key, value pairs. */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add(k, (JsonElement) v);
            else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
            else if (v instanceof Number) o.addProperty(k, (Number) v);
            else o.addProperty(k, (String) v);
        }
        return o;
    }

    // ---------------------------------------------------------------- API

    private JsonObject api(String route, Form f) {
        switch (route) {
            case "register": return register(f);
            case "login": return login(f);
            case "login/third-party": return thirdParty(f);
        }
        User me = users.get(tokens.get(f.s("auth_token")));
        if (me == null) throw new Fail(401, "请先登录");
        JsonObject r = new JsonObject();
        switch (route) {
            case "logout":
                tokens.remove(f.s("auth_token"));
                return r;
            case "profile/save": return saveProfile(me, f);
            case "home": return home(me, false);
            case "home/mine": return home(me, true);
            case "articles": return listArticles(me, f);
            case "articles/save": return saveArticle(me, f);
            case "articles/details": return articleJson(article(f), me);
            case "articles/comments": {
                Article a = article(f);
                List<Comment> list = new ArrayList<>();
                for (Comment c : comments.values()) if (c.article.equals(a.id)) list.add(c);
                Collections.reverse(list);
                JsonArray arr = new JsonArray();
                for (Comment c : page(list, f)) arr.add(commentJson(c));
                r.add("comments", arr);
                return r;
            }
            case "articles/comments/save": return saveComment(me, f);
            case "articles/comments/replies/save": {
                Comment c = comment(f);
                c.replies.add(new String[]{id(), me.id, req(f, "content")});
                return commentJson(c);
            }
            case "articles/comments/delete": {
                Comment c = comment(f);
                Article a = articles.get(c.article);
                if (!me.id.equals(c.author) && !me.id.equals(a.author) && !me.id.equals(groups.get(a.channel).owner))
                    throw new Fail(403, "无权删除该评论");
                comments.remove(c.id);
                return r;
            }
            case "articles/comments/spam-report":
                comment(f).reporters.add(me.id);
                return r;
            case "articles/vote":
            case "articles/unvote": {
                Article a = article(f);
                boolean vote = route.equals("articles/vote");
                if (vote ? !a.voters.add(me.id) : !a.voters.remove(me.id))
                    throw new Fail(409, vote ? "已经赞过了" : "还没有赞过");
                return obj("votes_count", String.valueOf(a.voters.size()), "voted", vote);
            }
            case "articles/share": return share(true, req(f, "article_id"));
            case "channels/share": return share(false, req(f, "channel_id"));
            case "articles/delete": {
                Article a = article(f);
                if (!me.id.equals(a.author) && !me.id.equals(groups.get(a.channel).owner))
                    throw new Fail(403, "只有作者或圈主可以删除话题");
                removeArticle(a);
                return r;
            }
            case "articles/spam-report":
                article(f).reporters.add(me.id);
                return r;
            case "articles/published_by_me":
            case "articles/joined_by_me": return myArticles(me, f, route.endsWith("published_by_me"));
            case "channels/save": return saveGroup(me, f);
            case "channels/mine": {
                JsonArray arr = new JsonArray();
                arr.add(aggregate("-1"));
                for (Group g : groups.values()) if (g.owner.equals(me.id)) arr.add(groupJson(g));
                r.add("channels", arr);
                return r;
            }
            case "channels/details": return groupJson(group(req(f, "channel_id")));
            case "channels/delete": {
                Group g = owned(me, f);
                for (User u : users.values()) unfollow(u, g);
                for (Article a : new ArrayList<>(articles.values())) if (a.channel.equals(g.id)) removeArticle(a);
                for (Application a : new ArrayList<>(applications.values()))
                    if (a.channel.equals(g.id)) applications.remove(a.id);
                groups.remove(g.id);
                return r;
            }
            case "channels/members": return members(f);
            case "channels/members/delete": {
                Group g = owned(me, f);
                String uid = req(f, "user_id");
                if (uid.equals(g.owner)) throw new Fail(400, "不能移除圈主");
                if (!g.followers.containsKey(uid)) throw new Fail(404, "该用户不是本圈成员");
                unfollow(users.get(uid), g);
                return r;
            }
            case "channels/search": return search(me, f);
            case "channels/sub": return subscribe(me, f);
            case "channels/subscribed": {
                JsonArray shown = new JsonArray(), muted = new JsonArray();
                for (String id : me.follows) (me.muted.contains(id) ? muted : shown).add(groupJson(groups.get(id)));
                r.add("channels", shown);
                r.add("muted_channels", muted);
                return r;
            }
            case "channels/subscribed/save": { // the shown ones in order, then the muted; others keep their place after
                List<String> order = new ArrayList<>();
                Set<String> muted = new HashSet<>();
                for (String key : new String[]{"channel_ids", "muted_channel_ids"}) {
                    for (String id : String.valueOf(f.s(key)).split(",")) {
                        id = id.trim();
                        if (!me.follows.contains(id) || order.contains(id)) continue;
                        order.add(id);
                        if (key.startsWith("muted")) muted.add(id);
                    }
                }
                for (String id : me.follows) if (!order.contains(id)) order.add(id);
                me.follows.clear();
                me.follows.addAll(order);
                me.muted.clear();
                me.muted.addAll(muted);
                return r;
            }
            case "channels/unsubscribed": {
                Group g = group(req(f, "channel_id"));
                if (!g.followers.containsKey(me.id)) throw new Fail(404, "您没有关注该圈");
                unfollow(me, g);
                return r;
            }
            case "channel-verify-applications": {
                List<Application> list = new ArrayList<>();
                for (Application a : applications.values())
                    if (a.sender.equals(me.id) || groups.get(a.channel).owner.equals(me.id)) list.add(a);
                Collections.reverse(list);
                JsonArray arr = new JsonArray();
                for (Application a : page(list, f)) arr.add(applicationJson(a));
                r.add("applications", arr);
                return r;
            }
            case "channel-verify-applications/approve":
            case "channel-verify-applications/deny": {
                Application a = application(f);
                Group g = groups.get(a.channel);
                if (!g.owner.equals(me.id)) throw new Fail(403, "只有圈主可以处理申请");
                if (!a.status.equals("0")) throw new Fail(409, "该申请已处理");
                a.status = route.endsWith("approve") ? "1" : "2";
                User sender = users.get(a.sender);
                if (a.status.equals("1") && !g.followers.containsKey(sender.id)) follow(sender, g);
                return applicationJson(a);
            }
            case "channel-verify-applications/delete": {
                Application a = application(f);
                if (!a.sender.equals(me.id) && !groups.get(a.channel).owner.equals(me.id))
                    throw new Fail(403, "无权删除该申请");
                applications.remove(a.id);
                return r;
            }
            default:
                throw new Fail(404, "没有这个接口：" + route);
        }
    }

    // ---------------------------------------------------------------- accounts

    private JsonObject register(Form f) {
        String phone = req(f, "username");
        String password = req(f, "password");
        if (findUser(phone) != null) throw new Fail(409, "该手机号已注册");
        User u = new User();
        u.id = id();
        u.username = phone;
        u.password = password;
        u.nickname = "用户" + phone.substring(Math.max(0, phone.length() - 4));
        u.avatar = base + "/uploads/avatar.png";
        u.gender = "0";
        u.phone = phone;
        users.put(u.id, u);
        return userJson(u);
    }

    private JsonObject login(Form f) {
        User u = findUser(req(f, "username"));
        String password = req(f, "password");
        if (u == null) throw new Fail(404, "该手机号还没有注册");
        if (!password.equals(u.password)) throw new Fail(403, "密码错误");
        return userJson(u);
    }

    private JsonObject thirdParty(Form f) {
        String key = ("0".equals(req(f, "login_type")) ? "wx:" : "qq:") + req(f, "username");
        User u = findUser(key);
        if (u == null) {
            u = new User();
            u.id = id();
            u.username = key;
            u.nickname = empty(f.s("nickname")) ? "用户" + u.id : f.s("nickname");
            u.avatar = empty(f.s("avatar")) ? base + "/uploads/avatar.png" : f.s("avatar");
            String g = String.valueOf(f.s("gender"));
            u.gender = g.equals("1") || g.equals("男") ? "1" : "0";
            u.phone = "";
            users.put(u.id, u);
        }
        return userJson(u);
    }

    private User findUser(String username) {
        for (User u : users.values()) if (u.username.equals(username)) return u;
        return null;
    }

    /** The user with a fresh auth_token. */
    private JsonObject userJson(User u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.id);
        return obj("auth_token", token, "user_id", u.id, "nickname", u.nickname, "avatar", u.avatar,
                "gender", u.gender, "phone", u.phone);
    }

    private JsonObject saveProfile(User me, Form f) {
        if (f.file("avatar") != null) me.avatar = save(f.file("avatar"));
        if (!empty(f.s("nickname"))) me.nickname = f.s("nickname");
        if (f.s("gender") != null) me.gender = f.s("gender").equals("1") ? "1" : "0";
        if (f.s("phone") != null) me.phone = f.s("phone");
        return obj("avatar", me.avatar, "gender", me.gender, "nickname", me.nickname, "phone", me.phone);
    }

    // ---------------------------------------------------------------- groups

    private JsonObject home(User me, boolean mine) {
        JsonObject r = new JsonObject();
        r.addProperty("banner_url", base + "/uploads/banner.png");
        int pending = 0;
        for (Application a : applications.values())
            if (a.status.equals("0") && groups.get(a.channel).owner.equals(me.id)) pending++;
        r.addProperty("messages_count", String.valueOf(pending));
        JsonArray arr = new JsonArray();
        arr.add(aggregate(mine ? "-1" : "0"));
        if (mine) {
            for (Group g : groups.values()) if (g.owner.equals(me.id)) arr.add(groupJson(g));
        } else {
            for (String id : me.follows) if (!me.muted.contains(id)) arr.add(groupJson(groups.get(id)));
        }
        r.add("channels", arr);
        return r;
    }

    /** The entry that stands for all followed ("0") or all owned ("-1") groups. */
    private JsonObject aggregate(String id) {
        return obj("channel_id", id, "name", id.equals("0") ? "全部关注" : "我的全部", "logo", base + "/uploads/all.png",
                "type", "0", "channel_number", "", "members_count", "", "phone", "", "need_verify", false,
                "can_be_found_by_phone", false, "can_be_found_by_name", false);
    }

    private JsonObject groupJson(Group g) {
        return obj("channel_id", g.id, "name", g.name, "logo", g.logo, "type", "1", "channel_number", g.number,
                "members_count", String.valueOf(g.followers.size() + 1), "phone", g.phone, "need_verify", g.needVerify,
                "can_be_found_by_phone", g.byPhone, "can_be_found_by_name", g.byName);
    }

    private JsonObject saveGroup(User me, Form f) {
        Group g;
        if (empty(f.s("channel_id"))) {
            if (f.file("logo") == null) throw new Fail(400, "请上传圈子头像");
            g = new Group();
            g.id = id();
            g.number = String.valueOf(++numbers);
            g.owner = me.id;
            g.time = System.currentTimeMillis();
        } else {
            g = owned(me, f);
        }
        String name = req(f, "name");
        boolean byPhone = flag(f.s("can_be_found_by_phone"));
        String phone = f.s("phone") == null ? "" : f.s("phone").trim();
        if (byPhone && phone.isEmpty()) throw new Fail(400, "请输入手机号");
        if (f.file("logo") != null) g.logo = save(f.file("logo"));
        g.name = name;
        g.phone = phone;
        g.byPhone = byPhone;
        g.needVerify = flag(f.s("need_verify"));
        g.byName = flag(f.s("can_be_found_by_name"));
        groups.put(g.id, g);
        return groupJson(g);
    }

    private JsonObject members(Form f) {
        Group g = group(req(f, "channel_id"));
        List<String[]> list = new ArrayList<>(); // {user id, join time}
        for (Map.Entry<String, Long> e : g.followers.entrySet())
            list.add(0, new String[]{e.getKey(), String.valueOf(e.getValue())});
        list.add(0, new String[]{g.owner, String.valueOf(g.time)});
        JsonArray arr = new JsonArray();
        for (String[] m : page(list, f)) {
            User u = users.get(m[0]);
            arr.add(obj("user_id", u.id, "avatar", u.avatar, "name", u.nickname,
                    "join_date", new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(Long.parseLong(m[1])))));
        }
        return obj("members", arr);
    }

    private JsonObject search(User me, Form f) {
        String kw = req(f, "keyword").trim();
        List<Group> list = new ArrayList<>();
        for (Group g : groups.values())
            if (g.number.equals(kw) || (g.byName && g.name.contains(kw)) || (g.byPhone && g.phone.equals(kw))) list.add(g);
        Collections.reverse(list);
        JsonArray arr = new JsonArray();
        for (Group g : page(list, f)) {
            JsonObject o = groupJson(g);
            o.addProperty("subscribed", g.followers.containsKey(me.id));
            arr.add(o);
        }
        return obj("channels", arr);
    }

    private JsonObject subscribe(User me, Form f) {
        Group g = group(req(f, "channel_id"));
        if (g.owner.equals(me.id)) throw new Fail(409, "这是您自己的圈子");
        if (g.followers.containsKey(me.id)) throw new Fail(409, "您已关注该圈");
        JsonObject r = new JsonObject();
        if (g.needVerify) {
            Application a = new Application();
            a.id = id();
            a.channel = g.id;
            a.sender = me.id;
            a.content = f.s("verify_message") == null ? "" : f.s("verify_message");
            applications.put(a.id, a);
            r.addProperty("application_id", a.id);
        } else {
            follow(me, g);
        }
        r.addProperty("subscribed", !g.needVerify);
        return r;
    }

    private void follow(User u, Group g) {
        g.followers.put(u.id, System.currentTimeMillis());
        u.follows.add(g.id);
    }

    private void unfollow(User u, Group g) {
        g.followers.remove(u.id);
        u.follows.remove(g.id);
        u.muted.remove(g.id);
    }

    private JsonObject applicationJson(Application a) {
        User sender = users.get(a.sender);
        return obj("application_id", a.id, "sender_id", sender.id, "sender_name", sender.nickname, "avatar", sender.avatar,
                "channel_id", a.channel, "channel_name", groups.get(a.channel).name, "content", a.content, "status", a.status);
    }

    // ---------------------------------------------------------------- articles

    private JsonObject listArticles(User me, Form f) {
        String cid = req(f, "channel_id");
        Set<String> in = new HashSet<>();
        if (cid.equals("0")) in.addAll(me.follows);
        else if (cid.equals("-1")) {
            for (Group g : groups.values()) if (g.owner.equals(me.id)) in.add(g.id);
        } else in.add(group(cid).id);
        List<Article> list = new ArrayList<>();
        for (Article a : articles.values()) if (in.contains(a.channel)) list.add(a);
        Collections.reverse(list);
        list.sort(new Comparator<Article>() { // stable: pinned first, each part newest first
            @Override
            public int compare(Article a, Article b) {
                return Boolean.compare(b.top, a.top);
            }
        });
        JsonArray arr = new JsonArray();
        for (Article a : page(list, f)) arr.add(articleJson(a, me));
        return obj("articles", arr);
    }

    private JsonObject saveArticle(User me, Form f) {
        Group g = group(req(f, "channel_id"));
        boolean owner = g.owner.equals(me.id);
        if (!owner && !g.followers.containsKey(me.id)) throw new Fail(403, "关注该圈后才能发布话题");
        boolean top = flag(f.s("is_top"));
        if (top && !owner) throw new Fail(403, "只有圈主可以置顶话题");
        Article a = new Article();
        a.content = req(f, "content");
        a.id = id();
        a.channel = g.id;
        a.author = me.id;
        a.top = top;
        a.notice = flag(f.s("is_notice"));
        a.time = System.currentTimeMillis();
        for (int i = 1; i <= 9; i++) {
            Form.Upload up = f.file("file" + i);
            if (up == null) continue;
            Pic p = new Pic();
            p.id = id();
            p.type = empty(f.s("file_type" + i)) ? "0" : f.s("file_type" + i);
            p.desc = f.s("file_desc" + i) == null ? "" : f.s("file_desc" + i);
            p.url = save(up);
            p.thumb = p.url;
            BufferedImage img = image(up.data);
            if (img != null) {
                p.width = img.getWidth();
                p.height = img.getHeight();
                p.thumb = thumbnail(img);
            }
            p.sizeType = sizeType(img);
            a.files.add(p);
        }
        articles.put(a.id, a);
        return articleJson(a, me);
    }

    private JsonObject articleJson(Article a, User me) {
        Group g = groups.get(a.channel);
        User author = users.get(a.author);
        List<Comment> cs = new ArrayList<>();
        for (Comment c : comments.values()) if (c.article.equals(a.id)) cs.add(0, c);
        JsonArray files = new JsonArray();
        for (Pic p : a.files)
            files.add(obj("file_id", p.id, "file_type", p.type, "file_url", p.url, "file_thumbnail_url", p.thumb,
                    "image_size_type", p.sizeType, "file_desc", p.desc, "image_width", String.valueOf(p.width),
                    "image_height", String.valueOf(p.height)));
        JsonArray latest = new JsonArray(); // the three newest comments
        for (Comment c : cs.subList(0, Math.min(3, cs.size()))) latest.add(commentJson(c));
        return obj("channel_id", g.id, "channel_name", g.name, "article_id", a.id, "author_user_id", author.id,
                "author_avatar", author.avatar, "author_name", author.nickname, "content", a.content,
                "post_time", time(a.time), "comments_count", String.valueOf(cs.size()),
                "votes_count", String.valueOf(a.voters.size()), "removable", me.id.equals(a.author) || me.id.equals(g.owner),
                "voted", a.voters.contains(me.id), "is_top", a.top, "is_notice", a.notice, "files", files, "comments", latest,
                "author", obj("user_id", author.id, "avatar", author.avatar, "name", author.nickname,
                        "is_channel_admin", author.id.equals(g.owner)));
    }

    private void removeArticle(Article a) {
        for (Comment c : new ArrayList<>(comments.values())) if (c.article.equals(a.id)) comments.remove(c.id);
        articles.remove(a.id);
    }

    private JsonObject myArticles(User me, Form f, boolean published) {
        Set<String> joined = new HashSet<>();
        for (Comment c : comments.values()) {
            if (c.author.equals(me.id)) joined.add(c.article);
            for (String[] reply : c.replies) if (reply[1].equals(me.id)) joined.add(c.article);
        }
        List<Article> list = new ArrayList<>();
        for (Article a : articles.values())
            if (published ? a.author.equals(me.id) : joined.contains(a.id)) list.add(0, a);
        JsonArray arr = new JsonArray();
        for (Article a : page(list, f))
            arr.add(obj("article_id", a.id, "content", a.content, "channel_name", groups.get(a.channel).name,
                    "posted_time", time(a.time)));
        return obj("articles", arr);
    }

    private JsonObject saveComment(User me, Form f) {
        Article a = article(f);
        Comment c = new Comment();
        c.content = req(f, "content");
        c.id = id();
        c.article = a.id;
        c.author = me.id;
        c.time = System.currentTimeMillis();
        Form.Upload up = f.file("file");
        c.fileType = !empty(f.s("file_type")) ? f.s("file_type") : up != null ? "1" : "0";
        if (up != null) {
            c.fileUrl = save(up);
            c.sizeType = sizeType(image(up.data));
        }
        comments.put(c.id, c);
        return commentJson(c);
    }

    private JsonObject commentJson(Comment c) {
        User author = users.get(c.author);
        JsonArray replies = new JsonArray();
        for (String[] reply : c.replies)
            replies.add(obj("reply_id", reply[0], "author_name", users.get(reply[1]).nickname, "content", reply[2]));
        return obj("comment_id", c.id, "author", obj("user_id", author.id, "avatar", author.avatar, "name", author.nickname),
                "file_type", c.fileType, "content", c.content, "file_url", c.fileUrl, "image_size_type", c.sizeType,
                "posted_time", time(c.time), "replies", replies);
    }

    /** Share info for an article or a group; share_url is the page served under /share/. */
    private JsonObject share(boolean article, String id) {
        String url = base + "/share/" + (article ? "articles/" : "channels/") + id;
        if (!article) {
            Group g = group(id);
            return obj("title", g.name, "content", "圈号 " + g.number + "，" + (g.followers.size() + 1) + " 人在这里，快来加入吧",
                    "logo", g.logo, "share_url", url);
        }
        Article a = articles.get(id);
        if (a == null) throw new Fail(404, "话题不存在或已删除");
        Group g = groups.get(a.channel);
        return obj("title", g.name, "content", a.content.length() > 60 ? a.content.substring(0, 60) + "…" : a.content,
                "logo", a.files.isEmpty() ? g.logo : a.files.get(0).thumb, "share_url", url);
    }

    // ---------------------------------------------------------------- sign-in stand-ins

    private JsonObject wxToken(String code) {
        // WeChat's real oauth2/access_token endpoint also requires appid, secret and grant_type,
        // and accepts each code only once. This stub ignores those fields and, through the code's
        // hash, maps the same code to the same openid every time.
        if (empty(code)) return obj("errcode", 40029, "errmsg", "invalid code");
        String h = Integer.toHexString(code.hashCode());
        String token = "wxat_" + h + "_" + id();
        wxTokens.put(token, "wxo_" + h);
        return obj("access_token", token, "expires_in", 7200, "refresh_token", "wxrt_" + h, "openid", "wxo_" + h,
                "scope", "snsapi_userinfo", "unionid", "wxu_" + h);
    }

    /**
     * WeChat's sns/userinfo gives sex as a number and also returns province, city, country and
     * privilege; this stub sends sex as the string "1" and leaves those fields out.
     */
    private JsonObject wxUser(String token, String openid) {
        if (openid == null || !openid.equals(wxTokens.get(token)))
            return obj("errcode", 40001, "errmsg", "invalid credential, access_token is invalid");
        return obj("openid", openid, "nickname", "微信用户" + openid.substring(Math.max(4, openid.length() - 4)), "sex", "1",
                "headimgurl", base + "/uploads/avatar.png", "unionid", "wxu_" + openid.substring(4));
    }

    /**
     * QQ's oauth2.0/me checks the token, answers the app's own id as client_id, and adds unionid
     * only when asked with unionid=1. This stub accepts any non-empty token, derives the openid
     * from its hash, and always returns a fixed client_id and a unionid.
     */
    private static String qqMe(String token) {
        if (empty(token)) return obj("error", 100016, "error_description", "access token check failed").toString();
        String h = Integer.toHexString(token.hashCode()).toUpperCase(Locale.ROOT);
        return obj("client_id", "qq-stand-in", "openid", "QQO" + h, "unionid", "QQU" + h).toString();
    }

    // ---------------------------------------------------------------- helpers

    private String id() {
        return String.valueOf(++seq);
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static boolean flag(String s) {
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    private static String req(Form f, String name) {
        String v = f.s(name);
        if (empty(v)) throw new Fail(400, "缺少参数：" + name);
        return v;
    }

    private static String time(long t) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(t));
    }

    /** Ten to a page, page numbers from 1; a page past the end is empty. */
    private static <T> List<T> page(List<T> all, Form f) {
        int p = empty(f.s("page")) ? 1 : Math.max(1, Integer.parseInt(f.s("page").trim()));
        int from = (p - 1) * PAGE_SIZE;
        return from >= all.size() ? new ArrayList<T>() : all.subList(from, Math.min(all.size(), from + PAGE_SIZE));
    }

    private Group group(String id) {
        Group g = groups.get(id);
        if (g == null) throw new Fail(404, "圈子不存在或已删除");
        return g;
    }

    private Group owned(User me, Form f) {
        Group g = group(req(f, "channel_id"));
        if (!g.owner.equals(me.id)) throw new Fail(403, "只有圈主可以这样做");
        return g;
    }

    private Article article(Form f) {
        Article a = articles.get(req(f, "article_id"));
        if (a == null) throw new Fail(404, "话题不存在或已删除");
        return a;
    }

    private Comment comment(Form f) {
        Comment c = comments.get(req(f, "comment_id"));
        if (c == null) throw new Fail(404, "评论不存在或已删除");
        return c;
    }

    private Application application(Form f) {
        Application a = applications.get(req(f, "application_id"));
        if (a == null) throw new Fail(404, "申请不存在或已删除");
        return a;
    }

    /** Keeps an uploaded file and answers its URL on this server. */
    private String save(Form.Upload up) {
        String name = up.filename == null ? "" : up.filename;
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot).toLowerCase(Locale.ROOT).replaceAll("[^.a-z0-9]", "");
        String stored = "f" + id() + ext;
        uploads.put(stored, up.data);
        return base + "/uploads/" + stored;
    }

    private String thumbnail(BufferedImage img) {
        double k = Math.min(1.0, 240.0 / Math.max(img.getWidth(), img.getHeight()));
        int w = Math.max(1, (int) (img.getWidth() * k)), h = Math.max(1, (int) (img.getHeight() * k));
        BufferedImage t = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = t.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.drawImage(img, 0, 0, w, h, null);
        g.dispose();
        String stored = "t" + id() + ".jpg";
        uploads.put(stored, encode(t, "jpg"));
        return base + "/uploads/" + stored;
    }

    private static BufferedImage image(byte[] data) {
        try {
            return ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException e) {
            return null;
        }
    }

    /** "0" landscape, "1" square, "2" portrait (as the comment rows size them). */
    private static String sizeType(BufferedImage img) {
        if (img == null || img.getWidth() > img.getHeight()) return "0";
        return img.getWidth() == img.getHeight() ? "1" : "2";
    }

    private static byte[] png(int w, int h, Color from, Color to) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setPaint(new GradientPaint(0, 0, from, w, h, to));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return encode(img, "png");
    }

    private static byte[] encode(BufferedImage img, String format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, format, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String mime(String path) {
        String p = path.toLowerCase(Locale.ROOT);
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".gif")) return "image/gif";
        if (p.endsWith(".pdf")) return "application/pdf";
        return "application/octet-stream";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] html(String title, String body, String image) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + esc(title)
                + "</title></head><body><h2>" + esc(title) + "</h2>"
                + (image == null ? "" : "<img src=\"" + esc(image) + "\" style=\"max-width:100%\">") + body
                + "</body></html>";
        return html.getBytes(StandardCharsets.UTF_8);
    }
}
