// Replacement backend for the app (a stand-in, not the real server): what the notify and chat sockets share.
package stubbackend;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The app's socket protocol (service/ServiceMain, home/ChatActivity, home/GroupChatActivity):
 * plain TCP, the client writes one JSON handshake and waits for exactly one JSON reply, written
 * here in one write, before it writes the next one.
 * <ul>
 * <li>{transferStage:"new_chat"}: the oldest pending reply of the handshake's mailbox is sent
 *   (a first_msg carrying its fileName); with nothing pending the request is held up to
 *   holdMillis (the client reconnects after 30 s of silence) and then answered idle.</li>
 * <li>{transferStage:"reply_first", fileName:F}: the client has handled F, so F leaves the
 *   mailbox and second_msg is answered. Until then F is sent again on every new_chat.</li>
 * <li>a handshake the subclass can't place (unknown user) is answered {"tag":"bad"}.</li>
 * </ul>
 * The client never closes a connection it gives up on and its reader may still be blocked on it;
 * a later EOF there would stop the client's new threads too. So connections stay open until
 * stop(), and only the connection that asked last for a mailbox is answered from it.
 */
abstract class PollSocket {

    private static final AtomicLong ids = new AtomicLong();

    private final ServerSocket server;
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private final Object lock = new Object();
    private final Map<String, List<JSONObject>> boxes = new HashMap<>();   // guarded by lock
    private final Map<String, Socket> owners = new HashMap<>();            // guarded by lock
    private volatile boolean running = true;
    volatile long holdMillis = 20_000;

    PollSocket(int port, String name) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(port));
        Thread t = new Thread(this::acceptLoop, name);
        t.setDaemon(true);
        t.start();
    }

    /** The mailbox a handshake reads from, or null when it names no known user. */
    protected abstract String key(JSONObject handshake);

    /** The answer when nothing is pending. */
    protected abstract JSONObject idle(JSONObject handshake);

    /** The second_msg answer to a reply_first, or null to answer bad. */
    protected abstract JSONObject ack(JSONObject handshake);

    int port() {
        return server.getLocalPort();
    }

    void stop() {
        running = false;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Socket s : open) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /** Queues a first_msg reply for the mailbox (fields copied, tag/stage/fileName added); returns its fileName. */
    String offer(String key, JSONObject payload) {
        String fileName = "n" + ids.incrementAndGet() + ".txt";
        JSONObject reply = new JSONObject();
        try {
            for (Iterator<String> it = payload.keys(); it.hasNext(); ) {
                String k = it.next();
                reply.put(k, payload.get(k));
            }
            reply.put("tag", "ok");
            reply.put("transferStageServer", "first_msg");
            reply.put("fileName", fileName);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        synchronized (lock) {
            boxes.computeIfAbsent(key, k -> new ArrayList<>()).add(reply);
            lock.notifyAll();
        }
        return fileName;
    }

    /** Drops everything pending for the mailbox. */
    void clear(String key) {
        synchronized (lock) {
            boxes.remove(key);
        }
    }

    /** How many replies wait for the client's acknowledgement. */
    int pending(String key) {
        synchronized (lock) {
            List<JSONObject> box = boxes.get(key);
            return box == null ? 0 : box.size();
        }
    }

    /** Whether a client has polled this mailbox since the socket started. */
    boolean polled(String key) {
        synchronized (lock) {
            return owners.containsKey(key);
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = server.accept();
                open.add(s);
                Thread t = new Thread(() -> serve(s), Thread.currentThread().getName() + "-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void serve(Socket s) {
        try {
            s.setTcpNoDelay(true);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String text;
            while (running && (text = readObject(in)) != null) {
                JSONObject reply = answer(text, s);
                if (reply != null) {
                    out.write(reply.toString().getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            }
        } catch (IOException ignored) {
            // the client went away
        } finally {
            open.remove(s);
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private JSONObject answer(String text, Socket s) {
        JSONObject hs;
        try {
            hs = new JSONObject(text);
        } catch (JSONException e) {
            return Http.obj("tag", "bad");
        }
        String key = key(hs);
        if (key == null) {
            return Http.obj("tag", "bad");
        }
        synchronized (lock) {
            owners.put(key, s);
            lock.notifyAll();   // an older connection still holding this mailbox lets go
        }
        if ("reply_first".equals(hs.optString("transferStage"))) {
            String fileName = hs.optString("fileName");
            synchronized (lock) {
                // fileNames are unique, and the app's chat screens keep the stage per local user
                // only, so the acknowledgement may arrive on another peer's mailbox.
                for (List<JSONObject> box : boxes.values()) {
                    box.removeIf(r -> fileName.equals(r.optString("fileName")));
                }
            }
            JSONObject ack = ack(hs);
            return ack == null ? Http.obj("tag", "bad") : ack;
        }
        long end = System.currentTimeMillis() + holdMillis;
        synchronized (lock) {
            while (true) {
                if (!running || owners.get(key) != s) {
                    return null;    // superseded by a newer connection: this one gets no answer
                }
                List<JSONObject> box = boxes.get(key);
                if (box != null && !box.isEmpty()) {
                    return box.get(0);
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return idle(hs);
                }
                try {
                    lock.wait(left);
                } catch (InterruptedException e) {
                    return null;
                }
            }
        }
    }

    /** Reads one JSON object (balanced braces outside strings); null at end of stream. */
    private static String readObject(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int depth = 0;
        boolean inString = false, escape = false;
        for (int b; (b = in.read()) != -1; ) {
            if (depth == 0 && b != '{') {
                continue;
            }
            buf.write(b);
            if (inString) {
                if (escape) {
                    escape = false;
                } else if (b == '\\') {
                    escape = true;
                } else if (b == '"') {
                    inString = false;
                }
            } else if (b == '"') {
                inString = true;
            } else if (b == '{') {
                depth++;
            } else if (b == '}' && --depth == 0) {
                return new String(buf.toByteArray(), StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
