// Replacement backend for the app (a stand-in, not the real server): HTTP routing, envelope, sign check, files.
package stubbackend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * POST "/Controller/Action" with a JSON body carrying timeStr and sign is routed to the handler
 * registered for "Controller/Action" (duplicate slashes collapsed). The handler's object becomes
 * data in {"error":0,"data":{...},"message":""}; a Fail becomes {"error":1,"data":{},"message":...}.
 * Any other path is looked up among the stored files (GET).
 */
public class Http {

    /** One endpoint: the request body in, the reply's data object out. Runs under the store lock. */
    public interface Handler {
        JSONObject handle(JSONObject body) throws Exception;
    }

    /** One upload endpoint: the multipart text fields and the "file" part in, data out. Runs under the store lock. */
    public interface UploadHandler {
        JSONObject handle(Map<String, String> fields, String fileName, byte[] file) throws Exception;
    }

    /** Thrown by a handler to answer error 1 with this message. */
    public static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public Fail(String message) {
            super(message);
        }
    }

    private final Store store;
    private final HttpServer server;
    private final ExecutorService pool;
    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, UploadHandler> uploads = new HashMap<>();
    private final Map<String, Handler> notices = new HashMap<>();

    Http(Store store, int port) throws IOException {
        this.store = store;
        server = HttpServer.create(new InetSocketAddress(port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubbackend-http");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::exchange);
    }

    void start() {
        server.start();
    }

    void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    int port() {
        return server.getAddress().getPort();
    }

    /** Registers an endpoint, e.g. route("Login/SignIn", body -> ...). */
    public void route(String name, Handler handler) {
        routes.put(name, handler);
    }

    /** Registers a multipart/form-data endpoint (UploadUtil: text fields userCode, timeStr, sign and a part "file"). */
    public void routeUpload(String name, UploadHandler handler) {
        uploads.put(name, handler);
    }

    /**
     * Registers a payment provider's asynchronous notice: a form-encoded POST (no timeStr/sign of
     * the app's), its fields handed in as strings; answered "success", or "fail" on a Fail.
     */
    public void routeNotice(String name, Handler handler) {
        notices.put(name, handler);
    }

    private void exchange(HttpExchange ex) throws IOException {
        try {
            // a path such as "//VerificationCode/GetPwdCode" parses as authority + path: join them again
            java.net.URI uri = ex.getRequestURI();
            String path = ((uri.getAuthority() == null ? "" : "/" + uri.getAuthority()) + uri.getPath()).replaceAll("/{2,}", "/");
            String name = path.startsWith("/") ? path.substring(1) : path;
            Handler handler = routes.get(name);
            if (handler != null) {
                byte[] body = readAll(ex.getRequestBody());
                send(ex, 200, "application/json; charset=utf-8",
                        answer(handler, new String(body, StandardCharsets.UTF_8)).toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            UploadHandler upload = uploads.get(name);
            if (upload != null) {
                byte[] body = readAll(ex.getRequestBody());
                send(ex, 200, "application/json; charset=utf-8",
                        answerUpload(upload, ex.getRequestHeaders().getFirst("Content-Type"), body).toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            Handler notice = notices.get(name);
            if (notice != null) {
                send(ex, 200, "text/plain; charset=utf-8",
                        answerNotice(notice, new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] file = store.file(name);
            if (file != null) {
                send(ex, 200, contentType(name), file);
            } else if ("POST".equals(ex.getRequestMethod())) {
                send(ex, 200, "application/json; charset=utf-8",
                        envelope(1, new JSONObject(), "接口不存在：" + name).toString().getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private JSONObject answer(Handler handler, String text) {
        JSONObject body;
        try {
            body = new JSONObject(text);
        } catch (JSONException e) {
            return envelope(1, new JSONObject(), "请求格式错误");
        }
        if (!checkSign(body.optString("timeStr"), body.optString("sign"))) {
            return envelope(1, new JSONObject(), "签名错误");
        }
        try {
            JSONObject data;
            synchronized (store) {
                data = handler.handle(body);
            }
            return envelope(0, data == null ? new JSONObject() : data, "");
        } catch (Fail f) {
            return envelope(1, new JSONObject(), f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            return envelope(1, new JSONObject(), "服务器错误：" + e);
        }
    }

    private String answerNotice(Handler handler, String form) {
        try {
            JSONObject fields = new JSONObject();
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            synchronized (store) {
                handler.handle(fields);
            }
            return "success";
        } catch (Fail f) {
            return "fail";
        } catch (Exception e) {
            e.printStackTrace();
            return "fail";
        }
    }

    private JSONObject answerUpload(UploadHandler handler, String contentType, byte[] body) {
        Map<String, String> fields = new HashMap<>();
        String fileName = null;
        byte[] file = null;
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            return envelope(1, new JSONObject(), "请求格式错误");
        }
        byte[] delimiter = ("\r\n--" + contentType.substring(b + 9).trim()).getBytes(StandardCharsets.UTF_8);
        // the body starts with "--boundary": pretend a CRLF before it so every part is found the same way
        byte[] all = new byte[body.length + 2];
        all[0] = '\r';
        all[1] = '\n';
        System.arraycopy(body, 0, all, 2, body.length);
        for (int at = indexOf(all, delimiter, 0); at >= 0; ) {
            int start = at + delimiter.length + 2;   // past the CRLF after the boundary ("--" at the end)
            int next = indexOf(all, delimiter, start);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), start);
            String headers = new String(all, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(all, headersEnd + 4, next);
            String name = headerParam(headers, "name");
            String filename = headerParam(headers, "filename");
            if (filename != null) {
                fileName = filename;
                file = content;
            } else if (name != null) {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            at = next;
        }
        if (!checkSign(String.valueOf(fields.get("timeStr")), String.valueOf(fields.get("sign")))) {
            return envelope(1, new JSONObject(), "签名错误");
        }
        if (file == null) {
            return envelope(1, new JSONObject(), "缺少文件");
        }
        try {
            synchronized (store) {
                return envelope(0, handler.handle(fields, fileName, file), "");
            }
        } catch (Fail f) {
            return envelope(1, new JSONObject(), f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            return envelope(1, new JSONObject(), "服务器错误：" + e);
        }
    }

    private static String headerParam(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] in, byte[] what, int from) {
        outer:
        for (int i = from; i <= in.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (in[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static JSONObject envelope(int error, JSONObject data, String message) {
        return obj("error", error, "data", data, "message", message);
    }

    /** sign must be the lowercase hex MD5 of the UTF-8 bytes of timeStr. */
    public static boolean checkSign(String timeStr, String sign) {
        return md5(timeStr).equals(sign);
    }

    public static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A JSON object from key, value pairs; a null value becomes JSON null (the key stays). */
    public static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) {
                o.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    /** A required string field of the request; a missing one is answered with error 1. */
    public static String str(JSONObject body, String key) {
        if (!body.has(key) || body.isNull(key)) {
            throw new Fail("缺少参数：" + key);
        }
        return body.optString(key);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static String contentType(String path) {
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
                return "image/png";
            case "amr":
                return "audio/amr";
            case "apk":
                return "application/vnd.android.package-archive";
            default:
                return "application/octet-stream";
        }
    }
}
