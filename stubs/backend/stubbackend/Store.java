// Replacement backend for the app (a stand-in, not the real server): the in-memory store.
package stubbackend;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Everything the backend knows. Every HTTP handler runs while holding this object's lock
 * (see Http), and the public methods here are synchronized too, so tests may call them from
 * their own thread.
 */
public class Store {

    public static class User {
        public String userCode;
        public String id;          // 代驾号, used to log in
        public String pwd;
        public String name;
        public String headImg;     // relative path of the avatar, null until one is uploaded
        public String gender = "未设置";
        public String phone = "";
        public String appOs = "";  // as sent with the last SignIn (CheckLogin compares)
        public String regId = "";
        public int isHelpDrive = 0;
        public int helpDriveWorkStatus = 0;
        public int helpDriveServeStatus = 0;   // 0 idle, 1 busy, 2 rest
        public double balance = 0;
        public String alipayAccount;           // null until set
        public String alipayAccountName;
        // skill switches: 1 on, 2 off, 0 never set
        public int isHelpBad, isHelpCheck, isHelpInsure, isTeaGirl, isMealGuid, isWineGuid;
        public JSONObject helpDrive;           // the help-drive application ({auditStatus,...}), null when none
        public JSONObject helpInsure;          // the help-insure application ({auditStatus,...}), null when none
        public final Set<String> blacklist = new HashSet<>();   // userCodes this user blocked
    }

    /** One direction of a contact: owner sees friend in the contact list. */
    public static class Contact {
        public String owner;
        public String friend;
        public int prohibitAudioVideo = 0;
    }

    /** A chat message; groupCode is null for one-to-one, userCodeReceive null for a group. */
    public static class Msg {
        public long seq;
        public String messageCode;
        public String userCodeSend;
        public String userCodeReceive;
        public String groupCode;
        public String message;
        public String messageType;
        public String createTime;
        public final Set<String> readBy = new HashSet<>();
        public final Set<String> deletedBy = new HashSet<>();   // users who deleted their copy (Message/MessageDelete)
    }

    public static class Group {
        public long seq;
        public String groupCode;
        public String name;
        public String userCode;    // creator
        public String createTime;
        public boolean dissolved;
        public final List<String> members = new ArrayList<>();
    }

    /** A help-drive / help-insure order (status 11 wait receipt ... 19 cancelled). */
    public static class Order {
        public String orderCode;
        public String type;           // "helpDrive" or "helpInsure"
        public String userCode;       // customer
        public String serveUserCode;  // the chosen driver / helper
        public int status;
        public String createTime;
        public String lonStart, latStart, nameStart, addressStart, lonEnd, latEnd, nameEnd, addressEnd;
        public int distance;                 // metres
        public double price;
        public int isBeforehandPay;          // 1 once a prepayment is confirmed
        public String receiveTime, startTime, endTime;   // set by the serving side, null until then
        public String idCard, idCardImgFront, idCardImgBack, driverImgFront, driverImgBack;   // help-insure orders: the customer's papers
    }

    public final Map<String, User> users = new LinkedHashMap<>();   // by userCode
    public final List<Contact> contacts = new ArrayList<>();
    public final List<Msg> messages = new ArrayList<>();
    public final Map<String, Group> groups = new LinkedHashMap<>(); // by groupCode
    public final List<Order> orders = new ArrayList<>();
    public final Map<String, byte[]> files = new HashMap<>();       // by relative path

    private long seq = 100000;

    public synchronized long nextSeq() {
        return ++seq;
    }

    /** A new unique code such as "U100001". */
    public synchronized String newCode(String prefix) {
        return prefix + nextSeq();
    }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    public static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    // ---- users

    public synchronized User addUser(String id, String pwd, String name) {
        User u = new User();
        u.userCode = newCode("U");
        u.id = id;
        u.pwd = pwd;
        u.name = name;
        users.put(u.userCode, u);
        return u;
    }

    public synchronized User user(String userCode) {
        return userCode == null ? null : users.get(userCode);
    }

    /** The user with this userCode; a request naming no known user is answered with error 1. */
    public synchronized User needUser(String userCode) {
        User u = user(userCode);
        if (u == null) {
            throw new Http.Fail("用户不存在");
        }
        return u;
    }

    public synchronized User userById(String id) {
        for (User u : users.values()) {
            if (u.id.equals(id)) {
                return u;
            }
        }
        return null;
    }

    // ---- contacts

    public synchronized Contact contact(String owner, String friend) {
        for (Contact c : contacts) {
            if (c.owner.equals(owner) && c.friend.equals(friend)) {
                return c;
            }
        }
        return null;
    }

    public synchronized List<Contact> contactsOf(String owner) {
        List<Contact> list = new ArrayList<>();
        for (Contact c : contacts) {
            if (c.owner.equals(owner)) {
                list.add(c);
            }
        }
        return list;
    }

    /** Makes a and b contacts of each other (rows that already exist are kept). */
    public synchronized void befriend(String a, String b) {
        if (contact(a, b) == null) {
            Contact c = new Contact();
            c.owner = a;
            c.friend = b;
            contacts.add(c);
        }
        if (contact(b, a) == null) {
            Contact c = new Contact();
            c.owner = b;
            c.friend = a;
            contacts.add(c);
        }
    }

    // ---- messages and groups

    /** Stores a message (the sender has read it) and returns it. */
    public synchronized Msg addMessage(String userCodeSend, String userCodeReceive, String groupCode,
                                       String message, String messageType) {
        Msg m = new Msg();
        m.seq = nextSeq();
        m.messageCode = "M" + m.seq;
        m.userCodeSend = userCodeSend;
        m.userCodeReceive = userCodeReceive;
        m.groupCode = groupCode;
        m.message = message;
        m.messageType = messageType;
        m.createTime = now();
        m.readBy.add(userCodeSend);
        messages.add(m);
        return m;
    }

    public synchronized Group addGroup(String creator, List<String> otherMembers, String name) {
        Group g = new Group();
        g.seq = nextSeq();
        g.groupCode = "G" + g.seq;
        g.userCode = creator;
        g.name = name;
        g.createTime = now();
        g.members.add(creator);
        for (String m : otherMembers) {
            if (!g.members.contains(m)) {
                g.members.add(m);
            }
        }
        groups.put(g.groupCode, g);
        return g;
    }

    /** The messages userCode has not read in a 1:1 conversation with peer, or in groupCode. */
    public synchronized int unread(String userCode, String peer, String groupCode) {
        int n = 0;
        for (Msg m : messages) {
            if (m.readBy.contains(userCode)) {
                continue;
            }
            if (groupCode != null ? groupCode.equals(m.groupCode)
                    : m.groupCode == null && userCode.equals(m.userCodeReceive) && peer.equals(m.userCodeSend)) {
                n++;
            }
        }
        return n;
    }

    // ---- files

    /** Stores bytes under a new relative path such as "upload/img/F100007.jpg". */
    public synchronized String saveFile(String folder, String ext, byte[] bytes) {
        String path = "upload/" + folder + "/" + newCode("F") + "." + ext;
        files.put(path, bytes);
        return path;
    }

    private static final Pattern VARIANT = Pattern.compile("(.+)_(?:64x64|310x310)\\.[^/.]+");

    /** The bytes for a stored path, or for its _64x64.ext / _310x310.ext variant; null if none. */
    public synchronized byte[] file(String path) {
        byte[] b = files.get(path);
        if (b == null) {
            Matcher m = VARIANT.matcher(path);
            if (m.matches()) {
                b = files.get(m.group(1));
            }
        }
        return b;
    }

    // ---- account

    /** VerificationCode/GetPwdCode: phone -> the code an SMS would carry, until Login/ResetPwd uses it. */
    public final Map<String, String> pwdCodes = new HashMap<>();

    // ---- contacts and profiles

    /** A user's remark name and phone for another user (User/AddEditRemark). */
    public static class Remark {
        public String owner;
        public String target;
        public String name;
        public String phone;
    }

    /** A complaint: about a chat or a group (Complain/Add), or about the app (Complaint/Add, complainType null). */
    public static class Complaint {
        public String userCode;
        public String complainType;
        public String userCodeReceive;
        public String groupCode;
        public String content;
        public String createTime;
    }

    public final List<Remark> remarks = new ArrayList<>();
    public final List<Complaint> complaints = new ArrayList<>();

    public synchronized Remark remark(String owner, String target) {
        for (Remark r : remarks) {
            if (r.owner.equals(owner) && r.target.equals(target)) {
                return r;
            }
        }
        return null;
    }

    /** The name owner sees for target: owner's remark name when there is one, else target's own name. */
    public synchronized String nameFor(String owner, User target) {
        Remark r = remark(owner, target.userCode);
        return r == null || r.name.isEmpty() ? target.name : r.name;
    }

    // ---- help drive: places, reported positions, orders

    /** A place the place search (UserLonLat/ListPosition) finds by title or address. */
    public static class Place {
        public String title, address;
        public double lon, lat;
    }

    /** A position reported by a user's app (UserLonLat/Add). */
    public static class LonLat {
        public String userCode;
        public double lon, lat;
        public String createTime;
    }

    public final List<Place> places = new ArrayList<>();
    public final List<LonLat> lonLats = new ArrayList<>();

    public synchronized Place addPlace(String title, String address, double lon, double lat) {
        Place p = new Place();
        p.title = title;
        p.address = address;
        p.lon = lon;
        p.lat = lat;
        places.add(p);
        return p;
    }

    /** The user's latest reported position, or null. */
    public synchronized LonLat lastLonLat(String userCode) {
        LonLat last = null;
        for (LonLat l : lonLats) {
            if (l.userCode.equals(userCode)) {
                last = l;
            }
        }
        return last;
    }

    /** The order with this code; an unknown one is answered with error 1. */
    public synchronized Order needOrder(String orderCode) {
        for (Order o : orders) {
            if (o.orderCode.equals(orderCode)) {
                return o;
            }
        }
        throw new Http.Fail("订单不存在");
    }

    // ---- help drive, driver side

    /**
     * The audit of the user's help-drive application, which no screen of the app does: 1 approves
     * it (the user becomes a driver at the next login), 2 rejects it with the reason shown to the user.
     */
    public synchronized void auditHelpDrive(String userCode, int auditStatus, String auditMessage) throws org.json.JSONException {
        User u = needUser(userCode);
        u.helpDrive.put("auditStatus", auditStatus).put("auditMessage", auditMessage);
        u.isHelpDrive = auditStatus == 1 ? 1 : 0;
    }

    // ---- wallet: recharge, withdrawal and consumption records

    /** One line of a user's wallet: a recharge (status 0 unpaid, 1 paid), a withdrawal (0 applied,
     *  1 paid out, 2 rejected) or a consumption (1 paid, orderCode the order paid for). */
    public static class WalletRecord {
        public String code;
        public String userCode;
        public double price;
        public int status;
        public String createTime;
        public String orderCode;   // consumptions only
    }

    public final List<WalletRecord> recharges = new ArrayList<>();
    public final List<WalletRecord> withdrawals = new ArrayList<>();
    public final List<WalletRecord> consumptions = new ArrayList<>();

    public synchronized WalletRecord addWalletRecord(List<WalletRecord> to, String prefix, String userCode, double price, int status) {
        WalletRecord r = new WalletRecord();
        r.code = newCode(prefix);
        r.userCode = userCode;
        r.price = price;
        r.status = status;
        r.createTime = now();
        to.add(r);
        return r;
    }

    // ---- moments

    /** Where a user is, as the moment feeds filter by it; each level "" while unknown. */
    public static class Area {
        public String city = "", district = "", town = "", landmark = "";

        public Area() {
        }

        public Area(String city, String district, String town, String landmark) {
            this.city = city;
            this.district = district;
            this.town = town;
            this.landmark = landmark;
        }

        /** The name at a loadStep ("city", "district", "town", "landmark"); null for any other. */
        public String level(String loadStep) {
            switch (loadStep) {
                case "city":
                    return city;
                case "district":
                    return district;
                case "town":
                    return town;
                case "landmark":
                    return landmark;
                default:
                    return null;
            }
        }
    }

    /** A post: type "stall", a category (helpCheck ... afterMeal) or "" from the friend and plaza screens. */
    public static class Moment {
        public String momentCode;
        public String userCode;
        public String title;
        public String type;
        public String createTime;
        public Area area;                                        // the poster's place when posting
        public final List<String> imgs = new ArrayList<>();        // relative paths, in the poster's order
        public final List<String> supporters = new ArrayList<>();  // userCodes that like it, first first
        public final List<Comment> comments = new ArrayList<>();
    }

    public static class Comment {
        public String momentCommentCode;
        public String userCode;
        public String toUserCode;   // "" for a comment on the moment itself
        public String msg;
        public String createTime;
    }

    public final List<Moment> moments = new ArrayList<>();        // oldest first
    public final Map<String, Area> areas = new HashMap<>();     // by userCode

    public synchronized Area area(String userCode) {
        Area a = areas.get(userCode);
        return a == null ? new Area() : a;
    }

    public synchronized Moment addMoment(String userCode, String type, String title, List<String> imgs) {
        Moment m = new Moment();
        m.momentCode = newCode("P");
        m.userCode = userCode;
        m.type = type;
        m.title = title;
        m.createTime = now();
        Area a = area(userCode);
        m.area = new Area(a.city, a.district, a.town, a.landmark);
        m.imgs.addAll(imgs);
        moments.add(m);
        return m;
    }

    /** The moment with this code; an unknown one is answered with error 1. */
    public synchronized Moment needMoment(String momentCode) {
        for (Moment m : moments) {
            if (m.momentCode.equals(momentCode)) {
                return m;
            }
        }
        throw new Http.Fail("动态不存在");
    }

    // ---- messages (Home/Delete*, Message/*)

    /** "owner|peer" or "owner|groupCode": the seq up to which owner took that conversation off the home list. */
    public final Map<String, Long> newsDeleted = new HashMap<>();

    /** Whether owner's home list shows the conversation whose last message has lastSeq. */
    public synchronized boolean newsShown(String owner, String peerOrGroup, long lastSeq) {
        Long upTo = newsDeleted.get(owner + "|" + peerOrGroup);
        return upTo == null || lastSeq > upTo;
    }

    // ---- help insure

    /** The audit of the user's help-insure application, which no screen of the app does: 1 approves it, 2 rejects it with the reason shown to the user. */
    public synchronized void auditHelpInsure(String userCode, int auditStatus, String auditMessage) throws org.json.JSONException {
        needUser(userCode).helpInsure.put("auditStatus", auditStatus).put("auditMessage", auditMessage);
    }

    // ---- calls (CallApi)

    /** A voice or video call: placed by Message/Add (audio, video), whose message is the callId. */
    public static class Call {
        public String callId;           // the caller's signalling socket id
        public String messageCode;      // its message in the chat
        public String userCodeSend;     // the caller
        public String userCodeReceive;  // the callee
        public String connectStatus;    // wait, receipt, then sendCancel, sendClose, receiveCancel or receiveClose
    }

    public final Map<String, Call> calls = new HashMap<>();   // by callId
}
