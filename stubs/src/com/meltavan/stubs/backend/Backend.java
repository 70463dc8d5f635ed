/*
 * The replacement backend's data and work (see BackendServer): hotel accounts, staff face photos,
 * rooms, stays, teams, orders and invoices, in memory, seeded from stubs/backend-data.json (or the
 * file that the system property "zhly.backend.data" names). A login checks the phone and password
 * and issues the token that later calls must carry; check-ins occupy rooms, check-outs free them,
 * counts and lists are computed from the records. The expiry check answers from the hotel's end date
 * (dqrq), its state (lgzt in the seed, "0" normal when it says nothing) and its fee.
 * It is the billing authority for the hotel's service fee, the no-card stay fee and the invoice
 * payments: every order is unpaid and every hotel's fee unpaid, and only setHotelPaid / setOrderPaid,
 * which the tests alone call, change that.
 */
package com.meltavan.stubs.backend;

import com.google.gson.Gson;
import com.meltavan.stubs.face.FaceGrid;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

public class Backend {
    static final String OK = "0000";
    private static final int PAGE_SIZE = 10;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Hotel> hotels = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Boolean> verified = new HashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private String version = "";
    private String forced = "0";
    private int serial;
    String baseUrl = "";

    /** The seed: one JSON object as stubs/backend-data.json holds it. */
    static class Seed {
        String version;
        String sfqz;
        List<Hotel> hotels;
    }

    static class Room {
        String roomid, fjbm, fjlx, bmdm;
        boolean repair;
    }

    static class Locale {
        String bmmc, bmdm;
    }

    static class Photo {
        String id, zpxx;
    }

    static class Hotel {
        String phone, password, lvbm, lvmc, xm, hylx, ssds, ssqx, xxdz, latitude, longitude;
        String kssj, dqrq, amount, noCard, noCardFee, fgsmc, seal, lgzt = "0";
        String telphone, mail, nsrsbh, nsrmc, dzdh, khhjzh;
        List<Locale> locales = new ArrayList<>();
        List<Room> rooms = new ArrayList<>();
        List<Photo> photos = new ArrayList<>();
        transient boolean paid;
        transient String updatetime = "";
        transient List<Stay> stays = new ArrayList<>();
        transient Map<String, String> teams = new LinkedHashMap<>();
    }

    static class Stay {
        String ddlsh, roomid, tdid, rzsj, tfsj;
        Map<String, Object> guest;
    }

    static class Order {
        String id, kind, lvbm, amount, quantity = "1", price = "", bz = "", cjsj, zjhm, kpzt = "0";
        boolean paid, used;
    }

    public static Backend seeded() throws IOException {
        String file = System.getProperty("zhly.backend.data", "stubs/backend-data.json");
        try (Reader in = new InputStreamReader(Files.newInputStream(Paths.get(file)), StandardCharsets.UTF_8)) {
            Seed seed = new Gson().fromJson(in, Seed.class);
            Backend backend = new Backend();
            backend.version = seed.version;
            backend.forced = seed.sfqz;
            for (Hotel h : seed.hotels) {
                h.stays = new ArrayList<>();
                h.teams = new LinkedHashMap<>();
                h.updatetime = now();
                backend.hotels.put(h.lvbm, h);
            }
            return backend;
        }
    }

    // ---- the members that only the tests call ----

    /** Marks the hotel's service fee paid (only test code does this). */
    public void setHotelPaid(String lvbm, boolean paid) {
        hotels.get(lvbm).paid = paid;
    }

    /** Marks an order paid, as the payment provider would report it (only test code does this). */
    public void setOrderPaid(String orderId) {
        Order order = orders.get(orderId);
        order.paid = true;
        if ("service".equals(order.kind)) hotels.get(order.lvbm).paid = true;
    }

    /** The SMS code last sent to the phone, as the phone would receive it. */
    public String sentCode(String phone) {
        return codes.get(phone);
    }

    /** The newest order of the given kind ("service", "nocard", "invoice"). */
    public String lastOrder(String kind) {
        String last = null;
        for (Order o : orders.values()) if (o.kind.equals(kind)) last = o.id;
        return last;
    }

    /** The version that UP_APP answers, and whether the update is forced ("1"). */
    public void setVersion(String version, String forced) {
        this.version = version;
        this.forced = forced;
    }

    // ---- helpers ----

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static String today() {
        return now().substring(0, 10);
    }

    private static Map<String, Object> reply(String status, String message) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("status", status);
        r.put("message", message);
        return r;
    }

    private static Map<String, Object> ok(String message) {
        return reply(OK, message);
    }

    private static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        if (v == null) return "";
        if (v instanceof Double && (Double) v == Math.floor((Double) v)) return String.valueOf(((Double) v).longValue());
        return v.toString();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v instanceof List ? (List<Map<String, Object>>) v : new ArrayList<>();
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) m.put((String) pairs[i], pairs[i + 1] == null ? "" : pairs[i + 1]);
        return m;
    }

    private String next(String prefix) {
        return prefix + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", ++serial);
    }

    private Room room(Hotel h, String roomid, String fjbm) {
        for (Room r : h.rooms) {
            if (!roomid.isEmpty() ? r.roomid.equals(roomid) : r.fjbm.equals(fjbm)) return r;
        }
        return null;
    }

    private List<Stay> active(Hotel h, Room r) {
        List<Stay> list = new ArrayList<>();
        for (Stay s : h.stays) if (s.tfsj == null && s.roomid.equals(r.roomid)) list.add(s);
        return list;
    }

    private Stay stay(Hotel h, String ddlsh) {
        for (Stay s : h.stays) if (s.ddlsh.equals(ddlsh)) return s;
        return null;
    }

    private boolean inLocale(Room r, String locale) {
        return locale.isEmpty() || locale.equals(r.bmdm);
    }

    private Map<String, Object> userFields(Map<String, Object> r, Hotel h, String token) {
        r.put("token", token);
        r.put("lvbm", h.lvbm);
        r.put("lvmc", h.lvmc);
        r.put("phone", h.phone);
        r.put("xm", h.xm);
        r.put("hylx", h.hylx);
        r.put("latitude", h.latitude);
        r.put("longitude", h.longitude);
        return r;
    }

    private Hotel byPhone(String phone) {
        for (Hotel h : hotels.values()) if (h.phone.equals(phone)) return h;
        return null;
    }

    // ---- Http.post (form) ----

    synchronized Map<String, Object> post(String path, Map<String, Object> data) {
        String phone = str(data, "phone");
        Hotel h = byPhone(phone);
        switch (path) {
            case "login": {
                if (h == null || !h.password.equals(str(data, "password"))) return reply("0001", "账号或密码错误");
                String token = UUID.randomUUID().toString();
                tokens.put(token, h.lvbm);
                return h.paid ? userFields(ok("登录成功"), h, token)
                        : userFields(reply("0005", "服务费未缴纳，请先缴费"), h, token);
            }
            case "get_phone_code": {
                if (h == null) return reply("0001", "该手机号未注册");
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(phone, code);
                verified.remove(phone);
                // No text message is sent here: the code is only written to standard output and
                // kept in codes, where sentCode reads it back for the tests. A live service would
                // deliver it to the handset by SMS.
                System.out.println("[backend] SMS to " + phone + ": " + code);
                return ok("验证码已发送");
            }
            case "verify_phone_code": {
                String code = codes.get(phone);
                if (code == null || !code.equals(str(data, "confirm"))) return reply("0001", "验证码错误");
                codes.remove(phone);
                verified.put(phone, true);
                return ok("验证成功");
            }
            case "exchange_pwd": {
                String pwd = str(data, "newpwd");
                if (h == null || verified.get(phone) == null) return reply("0001", "请先验证手机号");
                if (pwd.isEmpty() || !pwd.equals(str(data, "confirmpwd"))) return reply("0001", "两次密码不一致");
                h.password = pwd;
                verified.remove(phone);
                return ok("密码修改成功");
            }
            case "check_people":
                return checkPeople(str(data, "face1"), str(data, "face2"));
            default:
                return reply("0404", "未知接口:" + path);
        }
    }

    private static float[] feature(String dataUrl) {
        try {
            String base64 = dataUrl.substring(dataUrl.indexOf(',') + 1).replaceAll("\\s", "");
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
            if (image == null) return null;
            int w = image.getWidth(), hgt = image.getHeight();
            double[] grey = new double[w * hgt];
            for (int y = 0; y < hgt; y++) {
                for (int x = 0; x < w; x++) {
                    int p = image.getRGB(x, y);
                    grey[y * w + x] = 0.299 * ((p >> 16) & 0xff) + 0.587 * ((p >> 8) & 0xff) + 0.114 * (p & 0xff);
                }
            }
            return FaceGrid.feature(grey, w, hgt);
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    private Map<String, Object> checkPeople(String face1, String face2) {
        // The comparison is FaceGrid's grey-level grid and correlation, not a face-recognition
        // model. An image comes back as "no face" (error "1") only when its data URL cannot be
        // decoded into an image, or when FaceGrid finds nothing in it. The score is formatted with
        // four decimals, so a perfect match reads "1.0000".
        float[] a = feature(face1), b = feature(face2);
        Map<String, Object> r = new LinkedHashMap<>();
        if (a == null || b == null) {
            r.put("error", "1");
            r.put("result", "未检测到人脸");
        } else {
            r.put("error", "0");
            r.put("result", String.format("%.4f", FaceGrid.similarity(a, b)));
        }
        return r;
    }

    // ---- Http.postjson ----

    private static final List<String> UNPAID_ALLOWED = java.util.Arrays.asList(
            "up_app", "time_up_clock", "login_out", "mine_info", "get_ticket_info", "agreemrnt_data",
            "get_pay_code", "check_pay");

    synchronized Map<String, Object> postjson(String path, String token, Map<String, Object> c) {
        String lvbm = token == null ? null : tokens.get(token);
        if (lvbm == null) return reply("0002", "登录已失效，请重新登录");
        Hotel h = hotels.get(lvbm);
        if (!h.paid && "get_data_form".equals(path)) { // DataFormActivity reads a 0005 reply's figures as a 0000 one's
            Map<String, Object> r = dataForm(h);
            r.putAll(reply("0005", "服务费未缴纳，请先缴费"));
            return r;
        }
        if (!h.paid && !UNPAID_ALLOWED.contains(path)) return reply("0005", "服务费未缴纳，请先缴费");
        switch (path) {
            case "up_app":
                return map("status", OK, "message", "", "bbh", version, "url", baseUrl + "apk/app.apk", "sfqz", forced);
            case "no_card_support":
                return map("status", OK, "message", "", "auth", h.noCard);
            case "all_photo":
            case "get_merchant_employee":
                return photos(h);
            case "add_photo":
                for (Map<String, Object> p : list(c, "piclist")) {
                    Photo photo = new Photo();
                    photo.id = next("P");
                    photo.zpxx = str(p, "zpxx");
                    h.photos.add(photo);
                }
                h.updatetime = now();
                return ok("添加成功");
            case "deltete_photo":
                for (Map<String, Object> p : list(c, "piclist")) {
                    if (!h.photos.removeIf(photo -> photo.id.equals(str(p, "id")))) return reply("0001", "照片不存在");
                }
                h.updatetime = now();
                return ok("删除成功");
            case "time_up_clock":
                return map("status", OK, "message", "", "lgdq", h.dqrq.compareTo(today()) < 0 ? "1" : "0", "lgzt", h.lgzt,
                        "appdq", h.paid ? "0" : "1");
            case "login_out":
                tokens.remove(token);
                return ok("已退出登录");
            case "mine_info":
                return map("status", OK, "message", "", "lvmc", h.lvmc, "dqrq", h.dqrq, "lvbm", h.lvbm,
                        "ssds", h.ssds, "ssqx", h.ssqx, "xxdz", h.xxdz);
            case "get_locales": {
                List<Object> result = new ArrayList<>();
                for (Locale l : h.locales) result.add(map("bmmc", l.bmmc, "bmdm", l.bmdm));
                return map("status", OK, "message", "", "result", result);
            }
            case "total_room_info":
                return totals(h, str(c, "locale"));
            case "get_room_type": {
                List<Object> types = new ArrayList<>();
                List<String> seen = new ArrayList<>();
                for (Room r : h.rooms) {
                    if (inLocale(r, str(c, "locale")) && !seen.contains(r.fjlx)) {
                        seen.add(r.fjlx);
                        types.add(map("fjlx", r.fjlx));
                    }
                }
                return map("status", OK, "message", "", "lxxx", types);
            }
            case "scan_room_state":
                return roomState(h, c);
            case "get_room_numbers":
                return roomNumbers(h, c);
            case "get_single_info":
                return singleInfo(h, str(c, "ddlsh"));
            case "stay_room_single":
                return checkIn(h, c, null);
            case "verify_team_name":
                return h.teams.containsValue(str(c, "tdmc")) ? reply("0001", "团队名称已存在") : ok("");
            case "stay_room_team":
                return teamCheckIn(h, c);
            case "no_card_check":
                return noCardCheck(h, c);
            case "no_card_stay":
                return noCardStay(h, c);
            case "check_pay": {
                Order o = orders.get(str(c, "orderId"));
                if (o == null) return reply("0001", "订单不存在");
                return map("status", OK, "message", "", "zfzt", o.paid ? "1" : "");
            }
            case "get_ticket_info":
                return map("status", OK, "message", "", "lvmc", h.lvmc, "dqrq", h.dqrq, "kssj", h.kssj,
                        "dqsj", h.dqrq, "whfid", "WHF" + h.lvbm, "amount", h.amount, "telphone", h.telphone,
                        "mail", h.mail, "nsrsbh", h.nsrsbh, "nsrmc", h.nsrmc, "dzdh", h.dzdh, "khhjzh", h.khhjzh);
            case "get_pay_code": {
                Order o = order("service", h, h.amount);
                return map("status", OK, "message", "", "orderId", o.id, "qrcode", baseUrl + "pay/" + o.id);
            }
            case "agreemrnt_data":
                return map("status", OK, "message", "", "fgsmc", h.fgsmc, "ksrq", h.kssj, "amount", h.amount, "gzzp", h.seal);
            case "exit_room_numbers":
                return guests(h, c);
            case "exit_room_numbers_team":
                return teams(h);
            case "exit_room_single":
                return checkOut(h, list(c, "tfrylist"), false);
            case "exit_room_team":
                return checkOut(h, list(c, "tftdlist"), true);
            case "cancel_exit_room":
                return cancelCheckOut(h, list(c, "qxtflist"));
            case "team_info":
                return teamInfo(h, str(c, "tdid"));
            case "exchange_room":
                return exchange(h, c);
            case "get_data_form":
                return dataForm(h);
            case "get_hotel_pay_code": {
                Order o = order("invoice", h, str(c, "amount"));
                o.quantity = str(c, "quantity");
                o.price = str(c, "price");
                o.bz = str(c, "bz");
                return map("status", OK, "message", "", "payUtl", baseUrl + "pay/" + o.id, "ddbh", o.id);
            }
            case "get_hotel_pay_state": {
                Order o = orders.get(str(c, "ddbh"));
                if (o == null) return reply("0001", "订单不存在");
                return map("status", OK, "message", "", "payment", o.paid ? "1" : "0");
            }
            case "get_invoice_code":
                return invoiceCode(h, c);
            case "get_invoice_record":
                return invoiceRecords(h, c);
            case "fresh_invoice_record":
                return ok("");
            case "delete_invoice_record": {
                Order o = orders.get(str(c, "ddbh"));
                if (o == null || !o.lvbm.equals(h.lvbm) || !"invoice".equals(o.kind)) return reply("0001", "记录不存在");
                orders.remove(o.id);
                return ok("删除成功");
            }
            default:
                return reply("0404", "未知接口:" + path);
        }
    }

    private Map<String, Object> photos(Hotel h) {
        List<Object> piclist = new ArrayList<>();
        for (Photo p : h.photos) piclist.add(map("id", p.id, "zpxx", p.zpxx));
        return map("status", OK, "message", "", "piclist", piclist, "updatetime", h.updatetime);
    }

    private Map<String, Object> totals(Hotel h, String locale) {
        int guests = 0, out = 0, occupied = 0, empty = 0, rooms = 0;
        for (Room r : h.rooms) {
            if (!inLocale(r, locale)) continue;
            rooms++;
            int n = active(h, r).size();
            guests += n;
            if (n > 0) occupied++;
            else if (!r.repair) empty++;
            for (Stay s : h.stays) if (s.roomid.equals(r.roomid) && s.tfsj != null && s.tfsj.startsWith(today())) out++;
        }
        String rate = rooms == 0 ? "0%" : Math.round(occupied * 100.0 / rooms) + "%";
        return map("status", OK, "message", "", "zzrs", String.valueOf(guests), "tfrs", String.valueOf(out),
                "yzfjs", String.valueOf(occupied), "wzfjs", String.valueOf(empty), "rzl", rate);
    }

    private static String state(Room r, int guests) {
        return r.repair ? "3" : guests > 0 ? "1" : "0";
    }

    private Map<String, Object> roomState(Hotel h, Map<String, Object> c) {
        List<Object> rooms = new ArrayList<>();
        for (Room r : h.rooms) {
            List<Stay> stays = active(h, r);
            String fjzt = state(r, stays.size());
            if (!inLocale(r, str(c, "locale")) || !str(c, "fjzt").isEmpty() && !str(c, "fjzt").equals(fjzt)) continue;
            if (!str(c, "fjlx").isEmpty() && !str(c, "fjlx").equals(r.fjlx) || !r.fjbm.contains(str(c, "fjbm"))) continue;
            List<Object> rzxx = new ArrayList<>();
            for (Stay s : stays) rzxx.add(map("xm", s.guest.get("xm"), "ddlsh", s.ddlsh, "sfjn", "1"));
            rooms.add(map("roomid", r.roomid, "fjbm", r.fjbm, "fjlx", r.fjlx, "fjzt", fjzt,
                    "rzrs", String.valueOf(stays.size()), "rzxx", rzxx));
        }
        return map("status", OK, "message", "", "rooms", rooms);
    }

    private Map<String, Object> roomNumbers(Hotel h, Map<String, Object> c) {
        List<Object> rooms = new ArrayList<>();
        for (Room r : h.rooms) {
            if (r.repair || !inLocale(r, str(c, "locale")) || "0".equals(str(c, "fjzt")) && !active(h, r).isEmpty()) continue;
            if (!str(c, "fjlx").isEmpty() && !str(c, "fjlx").equals(r.fjlx) || !r.fjbm.contains(str(c, "fjbm"))) continue;
            rooms.add(map("fjbm", r.fjbm, "roomid", r.roomid));
        }
        return map("status", OK, "message", "", "rooms", rooms);
    }

    private Map<String, Object> singleInfo(Hotel h, String ddlsh) {
        Stay s = stay(h, ddlsh);
        if (s == null) return reply("0001", "旅客不存在");
        Room r = room(h, s.roomid, "");
        Map<String, Object> g = s.guest;
        return map("status", OK, "message", "", "lkxx", new ArrayList<>(), "zjzp", g.get("zjzp"), "xczp", g.get("xczp"),
                "fjlx", r.fjlx, "fjbm", r.fjbm, "xm", g.get("xm"), "rzsj", s.rzsj, "lxdh", g.get("lxdh"),
                "cphm", g.get("cphm"), "zjhm", g.get("zjhm"));
    }

    /** checks a guest into the room that the guest's roomid (or fjbm) names */
    private Map<String, Object> checkIn(Hotel h, Map<String, Object> guest, String tdid) {
        Room r = room(h, str(guest, "roomid"), str(guest, "fjbm"));
        if (r == null) return reply("0001", "房间不存在");
        if (r.repair) return reply("0001", "房间维修中");
        if (str(guest, "xm").isEmpty() || str(guest, "zjhm").isEmpty()) return reply("0001", "旅客信息不完整");
        for (Stay s : h.stays) {
            if (s.tfsj == null && str(s.guest, "zjhm").equals(str(guest, "zjhm"))) return reply("0001", "该旅客已在住");
        }
        Stay s = new Stay();
        s.ddlsh = next("D");
        s.roomid = r.roomid;
        s.tdid = tdid;
        s.rzsj = str(guest, "rzsj").isEmpty() ? now() : str(guest, "rzsj");
        s.guest = new LinkedHashMap<>(guest);
        h.stays.add(s);
        return ok("入住成功");
    }

    private Map<String, Object> teamCheckIn(Hotel h, Map<String, Object> c) {
        List<Map<String, Object>> members = list(c, "lkxx");
        if (members.isEmpty()) return reply("0001", "团队成员为空");
        if (h.teams.containsValue(str(c, "tdmc"))) return reply("0001", "团队名称已存在");
        String tdid = next("T");
        h.teams.put(tdid, str(c, "tdmc"));
        for (Map<String, Object> m : members) {
            m.put("rzsj", str(c, "rzsj"));
            Map<String, Object> r = checkIn(h, m, tdid);
            if (!OK.equals(r.get("status"))) {
                h.stays.removeIf(s -> tdid.equals(s.tdid));
                h.teams.remove(tdid);
                return reply("0001", str(m, "xm") + ":" + r.get("message"));
            }
        }
        return ok("团队入住成功");
    }

    private Order order(String kind, Hotel h, String amount) {
        Order o = new Order();
        o.id = next("O");
        o.kind = kind;
        o.lvbm = h.lvbm;
        o.amount = amount;
        o.cjsj = now();
        orders.put(o.id, o);
        return o;
    }

    private Map<String, Object> noCardCheck(Hotel h, Map<String, Object> c) {
        if (!"Y".equals(h.noCard)) return reply("0001", "该地市暂未开通该功能");
        Room r = room(h, str(c, "roomid"), str(c, "fjbm"));
        if (r == null || r.repair) return reply("0001", "房间不可入住");
        if (str(c, "xczp").isEmpty()) return reply("0001", "请拍摄旅客照片");
        Order o = order("nocard", h, h.noCardFee);
        o.zjhm = str(c, "zjhm");
        return map("status", OK, "message", "", "sfjf", "0", "ddbh", o.id, "qrcode", baseUrl + "pay/" + o.id,
                "fee", h.noCardFee);
    }

    private Map<String, Object> noCardStay(Hotel h, Map<String, Object> c) {
        Order paid = null;
        for (Order o : orders.values()) {
            if ("nocard".equals(o.kind) && o.paid && !o.used && o.zjhm.equals(str(c, "zjhm"))) paid = o;
        }
        if (paid == null) return reply("0005", "入住费用未支付");
        Map<String, Object> r = checkIn(h, c, null);
        if (OK.equals(r.get("status"))) paid.used = true;
        return r;
    }

    private Map<String, Object> guests(Hotel h, Map<String, Object> c) {
        boolean out = "1".equals(str(c, "sftf"));
        List<Object> lkxx = new ArrayList<>();
        for (Stay s : h.stays) {
            Room r = room(h, s.roomid, "");
            if ((s.tfsj != null) != out || !inLocale(r, str(c, "locale"))) continue;
            if (!str(s.guest, "xm").contains(str(c, "xm")) || !r.fjbm.contains(str(c, "fjbm"))) continue;
            lkxx.add(map("fjbm", r.fjbm, "xm", s.guest.get("xm"), "rzsj", out ? s.tfsj : s.rzsj, "ddlsh", s.ddlsh,
                    "sfjn", "1", "zjhm", s.guest.get("zjhm"), "zjlx", str(s.guest, "zjlx").isEmpty() ? "11" : s.guest.get("zjlx")));
        }
        return map("status", OK, "message", "", "lkxx", lkxx);
    }

    private Map<String, Object> teams(Hotel h) {
        List<Object> tdxx = new ArrayList<>();
        for (Map.Entry<String, String> t : h.teams.entrySet()) {
            int n = 0;
            String rzsj = "";
            for (Stay s : h.stays) {
                if (t.getKey().equals(s.tdid) && s.tfsj == null) {
                    n++;
                    rzsj = s.rzsj;
                }
            }
            if (n > 0) tdxx.add(map("tdrs", String.valueOf(n), "tdmc", t.getValue(), "rzsj", rzsj, "tdid", t.getKey()));
        }
        return map("status", OK, "message", "", "tdxx", tdxx);
    }

    private Map<String, Object> checkOut(Hotel h, List<Map<String, Object>> orders, boolean team) {
        if (orders.isEmpty()) return reply("0001", "请选择退房人员");
        List<Stay> leaving = new ArrayList<>();
        for (Map<String, Object> o : orders) {
            boolean found = false;
            for (Stay s : h.stays) {
                boolean match = team ? str(o, "tdid").equals(s.tdid) : s.ddlsh.equals(str(o, "ddlsh"));
                if (match && s.tfsj == null) {
                    leaving.add(s);
                    found = true;
                }
            }
            if (!found) return reply("0001", str(o, "xm") + "不在住");
        }
        String time = now();
        for (Stay s : leaving) s.tfsj = time;
        return ok("退房成功");
    }

    private Map<String, Object> cancelCheckOut(Hotel h, List<Map<String, Object>> orders) {
        List<Stay> back = new ArrayList<>();
        for (Map<String, Object> o : orders) {
            boolean found = false;
            for (Stay s : h.stays) {
                boolean match = s.ddlsh.equals(str(o, "ddlsh")) || !str(o, "tdid").isEmpty() && str(o, "tdid").equals(s.tdid);
                if (match && s.tfsj != null) {
                    if (room(h, s.roomid, "").repair) return reply("0001", "房间维修中，无法取消退房");
                    back.add(s);
                    found = true;
                }
            }
            if (!found) return reply("0001", str(o, "xm") + "未退房");
        }
        for (Stay s : back) s.tfsj = null;
        return ok("取消退房成功");
    }

    private Map<String, Object> teamInfo(Hotel h, String tdid) {
        if (!h.teams.containsKey(tdid)) return reply("0001", "团队不存在");
        List<Object> ryxx = new ArrayList<>();
        for (Stay s : h.stays) {
            if (tdid.equals(s.tdid) && s.tfsj == null) {
                ryxx.add(map("fjbm", room(h, s.roomid, "").fjbm, "xm", s.guest.get("xm"), "rzsj", s.rzsj,
                        "ddlsh", s.ddlsh, "sfjn", "1", "zjhm", s.guest.get("zjhm")));
            }
        }
        return map("status", OK, "message", "", "ryxx", ryxx);
    }

    private Map<String, Object> exchange(Hotel h, Map<String, Object> c) {
        Stay s = stay(h, str(c, "ddlsh"));
        if (s == null || s.tfsj != null) return reply("0001", "旅客不在住");
        Room to = room(h, "", str(c, "fjbmd"));
        if (to == null || to.repair) return reply("0001", "目标房间不可入住");
        if (to.roomid.equals(s.roomid)) return reply("0001", "不能换到原房间");
        s.roomid = to.roomid;
        s.guest.put("fjbm", to.fjbm);
        s.guest.put("roomid", to.roomid);
        return ok("换房成功");
    }

    private Map<String, Object> dataForm(Hotel h) {
        List<Object> tjxx = new ArrayList<>();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -6);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        for (int i = 0; i < 7; i++) {
            String d = f.format(day.getTime());
            int n = 0;
            for (Stay s : h.stays) if (s.rzsj.startsWith(d)) n++;
            tjxx.add(map("tjrq", d, "rzrs", String.valueOf(n)));
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        int today = 0;
        for (Stay s : h.stays) if (s.rzsj.startsWith(today())) today++;
        return map("status", OK, "message", "", "drrz", String.valueOf(today), "tjxx", tjxx);
    }

    private Map<String, Object> invoiceCode(Hotel h, Map<String, Object> c) {
        Order o = orders.get(str(c, "ddbh"));
        if (o == null) {
            // "invoice now": money taken at the desk, the order is recorded unpaid here
            o = order("invoice", h, str(c, "money"));
            o.quantity = str(c, "quantity");
            o.price = str(c, "price");
            o.bz = str(c, "remark");
        }
        if ("1".equals(o.kpzt)) return reply("0001", "该订单已开票");
        return map("status", OK, "message", "", "url", baseUrl + "invoice/" + o.id);
    }

    private Map<String, Object> invoiceRecords(Hotel h, Map<String, Object> c) {
        String start = normalise(str(c, "cjsjStart")), end = normalise(str(c, "cjsjEnd"));
        List<Order> matched = new ArrayList<>();
        double received = 0, invoiced = 0;
        for (Order o : orders.values()) {
            if (!"invoice".equals(o.kind) || !o.lvbm.equals(h.lvbm)) continue;
            String day = o.cjsj.substring(0, 10);
            if (!start.isEmpty() && day.compareTo(start) < 0 || !end.isEmpty() && day.compareTo(end) > 0) continue;
            if (!str(c, "zfzt").isEmpty() && !str(c, "zfzt").equals(o.paid ? "1" : "0")) continue;
            if (!str(c, "kpzt").isEmpty() && !str(c, "kpzt").equals(o.kpzt)) continue;
            matched.add(0, o);
            if (o.paid) received += Double.parseDouble(o.amount);
            if ("1".equals(o.kpzt)) invoiced += Double.parseDouble(o.amount);
        }
        int page = Math.max(1, (int) Double.parseDouble(str(c, "page").isEmpty() ? "1" : str(c, "page")));
        List<Object> list = new ArrayList<>();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(matched.size(), page * PAGE_SIZE); i++) {
            Order o = matched.get(i);
            list.add(map("cjsj", o.cjsj, "ddze", o.amount, "zfzt", o.paid ? "1" : "0", "kpzt", o.kpzt,
                    "quantity", o.quantity.isEmpty() ? "1" : o.quantity, "ddbh", o.id,
                    "pdfurl", "1".equals(o.kpzt) ? baseUrl + "pdf/" + o.id + ".pdf" : ""));
        }
        return map("status", OK, "message", "", "list", list, "size", String.valueOf(matched.size()),
                "amountReceived", String.format("%.2f", received), "invoicedAmount", String.format("%.2f", invoiced));
    }

    /** "2026-1-5" → "2026-01-05" */
    private static String normalise(String date) {
        String[] p = date.split("-");
        if (p.length != 3) return date;
        return p[0] + "-" + (p[1].length() == 1 ? "0" : "") + p[1] + "-" + (p[2].length() == 1 ? "0" : "") + p[2];
    }

    // ---- pages ----

    synchronized String payPage(String id) {
        Order o = orders.get(id);
        if (o == null) return "<html><body>订单不存在</body></html>";
        // The pay page only shows the order's amount and whether it is paid; it has no payment
        // step. An order turns paid only through setOrderPaid, so a check_pay or
        // get_hotel_pay_state poll keeps answering unpaid until a test calls it.
        return "<html><body><h3>订单 " + o.id + "</h3><p>金额：" + o.amount + " 元</p><p>状态："
                + (o.paid ? "已支付" : "未支付") + "</p></body></html>";
    }

    synchronized String invoicePage(String id) {
        Order o = orders.get(id);
        if (o == null) return "<html><body>订单不存在</body></html>";
        return "<html><body><form method='post'><p>开票金额：" + o.amount + " 元</p>"
                + "<p>发票抬头 <input name='title'></p><p>税号 <input name='taxno'></p>"
                + "<button type='submit'>提交开票</button></form></body></html>";
    }

    /** The guest's invoice form submitted: the invoice is issued and its PDF made. */
    synchronized String fillInvoice(String id, Map<String, String> form) {
        Order o = orders.get(id);
        if (o == null) return "<html><body>订单不存在</body></html>";
        // Only the title field is checked; the taxno input is read by nothing. The title is stored
        // in bz, replacing any remark the order was created with, and kpzt "1" then makes
        // invoicePdf produce a document and invoiceCode refuse a second invoice.
        if (form.getOrDefault("title", "").isEmpty()) return "<html><body>请填写发票抬头</body></html>";
        o.kpzt = "1";
        o.bz = form.get("title");
        return "<html><body>开票成功</body></html>";
    }

    synchronized byte[] invoicePdf(String id) {
        Order o = orders.get(id);
        if (o == null || !"1".equals(o.kpzt)) return null;
        // The document is a single hand-built PDF page in Helvetica that shows only the order id
        // and amount. The invoice title kept in bz is not printed on it. The xref offsets are
        // counted in characters and the result is encoded as ISO-8859-1, so they match the bytes
        // only while every character fits that charset.
        String text = "Invoice " + o.id + " amount " + o.amount;
        String stream = "BT /F1 18 Tf 40 760 Td (" + text + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format("%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    byte[] apk() {
        // A fresh 64 KiB of random bytes is made on every call, so two downloads never match.
        // Unlike a real update download, this is not an Android package and cannot be installed;
        // only the download itself can be exercised.
        byte[] apk = new byte[64 * 1024];
        random.nextBytes(apk);
        return apk;
    }
}
