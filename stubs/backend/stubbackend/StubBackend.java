// Replacement backend for the app (a stand-in, not the real server): start, stop and what tests use.
package stubbackend;

import org.json.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * The HTTP API (Http + the *Api classes), the notification socket, the chat socket and, once
 * started, the call signalling service over one in-memory Store. Tests: {@code StubBackend b =
 * StubBackend.start(0, 0, 0);} (free ports), point MyCommon's hosts/ports at it, {@code b.stop()}
 * afterwards. By hand: {@link #main}.
 */
public class StubBackend {

    final Store store = new Store();
    final Http http;
    final NotifySocket notify;
    final ChatSocket chat;
    private Signalling signalling;   // none until startSignalling

    // Login/GetNewAndroidVersionUser: the app's own version, so no update is offered
    volatile String androidVersion = "1.2.1";
    volatile String androidApkUrl = "";

    private StubBackend(int httpPort, int notifyPort, int chatPort) throws IOException {
        http = new Http(store, httpPort);
        notify = new NotifySocket(store, notifyPort);
        chat = new ChatSocket(store, chatPort);
        AccountApi.register(http, this);
        ChatApi.register(http, this);
        UploadApi.register(http, this);
        ContactApi.register(http, this);
        MineApi.register(http, this);
        OrderApi.register(http, this);
        HelpDriveApi.register(http, this);
        WalletApi.register(http, this);
        MomentApi.register(http, this);
        MessageApi.register(http, this);
        HelpInsureApi.register(http, this);
        CallApi.register(http, this);
        GroupApi.register(http, this);
        http.start();
    }

    /** Starts everything; 0 picks a free port. */
    public static StubBackend start(int httpPort, int notifyPort, int chatPort) {
        try {
            return new StubBackend(httpPort, notifyPort, chatPort);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int httpPort() {
        return http.port();
    }

    public int notifyPort() {
        return notify.port();
    }

    public int chatPort() {
        return chat.port();
    }

    /**
     * Starts the call signalling service on this port (the app names 3000: {@link Signalling#PORT}),
     * which tests of calls need free.
     */
    public void startSignalling(int port) {
        signalling = new Signalling(port);
    }

    public void stop() {
        http.stop();
        notify.stop();
        chat.stop();
        if (signalling != null) {
            signalling.stop();
        }
    }

    /** The store itself, for tests that seed or inspect more than users. */
    public Store store() {
        return store;
    }

    /** A new user (gender "未设置", no avatar, no phone, not a driver); its userCode is generated. */
    public Store.User addUser(String id, String pwd, String name) {
        return store.addUser(id, pwd, name);
    }

    /** The user with this 代驾号, or null. */
    public Store.User user(String id) {
        return store.userById(id);
    }

    /** What Login/GetNewAndroidVersionUser answers. */
    public void setAndroidVersion(String version, String apkUrl) {
        androidVersion = version;
        androidApkUrl = apkUrl;
    }

    /**
     * Queues a notice for the user's notification socket: notifyType (chatMessage,
     * groupChatMessage, orderHelpDrive, orderHelpInsure) plus that type's string fields as
     * ServiceMain reads them; tag, transferStageServer and fileName are added here. It is sent on
     * the user's next poll and again until the app acknowledges it. Returns its fileName.
     */
    public String notifyUser(String userCode, JSONObject notice) {
        return notify.offer(userCode, notice);
    }

    /** Notices queued for the user and not yet acknowledged by the app. */
    public int pendingNotices(String userCode) {
        return notify.pending(userCode);
    }

    /** Whether the app has polled the notification socket as this user. */
    public boolean notifyPolled(String userCode) {
        return notify.polled(userCode);
    }

    public static void main(String[] args) {
        StubBackend b = start(8080, 9501, 9502);
        b.startSignalling(Signalling.PORT);
        Store.User demo = b.addUser("demo01", "123456", "演示用户");
        b.store.addPlace("天安门", "北京市东城区长安街", 116.397455, 39.909187);   // for the place search (UserLonLat/ListPosition)
        b.store.addPlace("北京西站", "北京市丰台区莲花池东路118号", 116.321242, 39.894777);
        System.out.println("Backend replacement running: HTTP " + b.httpPort() + ", notification socket "
                + b.notifyPort() + ", chat socket " + b.chatPort() + ", call signalling " + Signalling.PORT + ".");
        System.out.println("Log in with 代驾号 " + demo.id + " and password " + demo.pwd
                + " (user " + demo.name + ", userCode " + demo.userCode + "). Ctrl-C stops it.");
    }
}
