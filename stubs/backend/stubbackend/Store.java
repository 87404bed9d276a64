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

    // ---- messages (Home/Delete*, Message/*)

    /** "owner|peer" or "owner|groupCode": the seq up to which owner took that conversation off the home list. */
    public final Map<String, Long> newsDeleted = new HashMap<>();

    /** Whether owner's home list shows the conversation whose last message has lastSeq. */
    public synchronized boolean newsShown(String owner, String peerOrGroup, long lastSeq) {
        Long upTo = newsDeleted.get(owner + "|" + peerOrGroup);
        return upTo == null || lastSeq > upTo;
    }
}
