/*
 * Sends one file, with optional text fields, as a multipart/form-data POST on a new thread and
 * reports progress and outcome through OnUploadProcessListener. uploadFile checks the path on the
 * caller's thread and reports a missing file at once. toUploadFile then writes the text parts, the
 * file part and the closing boundary, and reads the reply. The singleton shares one listener field
 * and the static requestTime; the listener is captured per upload, but requestTime holds whichever
 * upload wrote it last.
 */
package com.brivavan.nvdaijia.common.UploadImg;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

/**
 * 上传文件到服务器（multipart/form-data POST），在自己的线程里进行。
 * 结果通过 OnUploadProcessListener 回调（在上传线程上）：onUploadDone 的 responseCode 为 1 表示成功，
 * 此时 message 是服务器返回的正文；2 表示文件不存在，3 表示请求失败。
 */
public class UploadUtil {
    private static UploadUtil uploadUtil;
    /**
     * Generated once per process and reused for every request, both in the Content-Type header and
     * in each part delimiter.
     */
    private static final String BOUNDARY = UUID.randomUUID().toString(); // 边界标识 随机生成
    private static final String PREFIX = "--";
    private static final String LINE_END = "\r\n";
    private static final String CONTENT_TYPE = "multipart/form-data"; // 内容类型
    private static final String CHARSET = "utf-8"; // 设置编码

    /**
     * Milliseconds: 30 s to read and 10 s to connect.
     */
    private static final int readTimeOut = 30 * 1000; // 读取超时
    private static final int connectTimeout = 10 * 1000; // 超时时间

    /**
     * 请求使用多长时间（秒）
     */
    private static int requestTime = 0;

    /**
     * 上传成功
     */
    private static final int UPLOAD_SUCCESS_CODE = 1;
    /**
     * 文件不存在
     */
    private static final int UPLOAD_FILE_NOT_EXISTS_CODE = 2;
    /**
     * 服务器出错
     */
    private static final int UPLOAD_SERVER_ERROR_CODE = 3;

    private OnUploadProcessListener onUploadProcessListener;

    private UploadUtil() {

    }

    /**
     * 单例模式获取上传工具类
     */
    public static synchronized UploadUtil getInstance() {
        // Created lazily; the synchronized method stops concurrent callers from making two
        // instances.
        if (null == uploadUtil) {
            uploadUtil = new UploadUtil();
        }
        return uploadUtil;
    }

    /**
     * 上传文件
     *
     * @param filePath   需要上传的文件的路径
     * @param fileKey    表单里文件字段的名字，例如 "file"
     * @param RequestURL 请求的URL
     * @param param      作为普通表单字段一起提交的参数，可以为 null
     */
    public void uploadFile(String filePath, String fileKey, String RequestURL,
                           Map<String, String> param) {
        // The listener is taken now, so an upload that is still running reports to whoever
        // started it even if another screen sets a new listener meanwhile.
        final OnUploadProcessListener listener = onUploadProcessListener;
        // A null or missing path reports code 2 right away on the calling thread, and no thread is
        // started.
        if (filePath == null) {
            sendMessage(listener, UPLOAD_FILE_NOT_EXISTS_CODE, "文件不存在");
            return;
        }
        final File file = new File(filePath);
        if (!file.exists()) {
            sendMessage(listener, UPLOAD_FILE_NOT_EXISTS_CODE, "文件不存在");
            return;
        }
        final String fKey = fileKey;
        final String url = RequestURL;
        final Map<String, String> params = param;
        new Thread(new Runnable() {  //开启线程上传文件
            @Override
            public void run() {
                toUploadFile(listener, file, fKey, url, params);
            }
        }).start();
    }

    private void toUploadFile(OnUploadProcessListener listener, File file, String fileKey,
                              String RequestURL, Map<String, String> param) {
        // Reset at the start of each upload; being static, it is shared by all uploads running at
        // once.
        requestTime = 0;
        long requestStartTime = System.currentTimeMillis();
        HttpURLConnection conn = null;
        try {
            URL url = new URL(RequestURL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(readTimeOut);
            conn.setConnectTimeout(connectTimeout);
            conn.setDoInput(true); // 允许输入流
            conn.setDoOutput(true); // 允许输出流
            conn.setUseCaches(false); // 不允许使用缓存
            conn.setRequestMethod("POST"); // 请求方式
            conn.setRequestProperty("Charset", CHARSET); // 设置编码
            conn.setRequestProperty("Connection", "keep-alive");
            // The boundary declared here must match the delimiters written in the body, or the
            // server cannot split the parts.
            conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary=" + BOUNDARY);

            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

            // 普通表单字段
            if (param != null && param.size() > 0) {
                // Each field is its own part: delimiter line, Content-Disposition with the key, a
                // text/plain type, a blank line, then the value and CRLF.
                for (Map.Entry<String, String> entry : param.entrySet()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(PREFIX).append(BOUNDARY).append(LINE_END);
                    sb.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"").append(LINE_END);
                    sb.append("Content-Type: text/plain; charset=").append(CHARSET).append(LINE_END);
                    sb.append(LINE_END);
                    // A null value is sent as an empty field rather than the text "null".
                    sb.append(entry.getValue() == null ? "" : entry.getValue());
                    sb.append(LINE_END);
                    dos.write(sb.toString().getBytes(CHARSET));
                }
            }

            // 文件字段
            StringBuilder sb = new StringBuilder();
            sb.append(PREFIX).append(BOUNDARY).append(LINE_END);
            sb.append("Content-Disposition: form-data; name=\"").append(fileKey)
                    .append("\"; filename=\"").append(file.getName()).append("\"").append(LINE_END);
            sb.append("Content-Type: application/octet-stream").append(LINE_END);
            sb.append(LINE_END);
            dos.write(sb.toString().getBytes(CHARSET));

            // The size is an int because the listener takes one; files here are photos and
            // short voice clips.
            int fileSize = (int) file.length();
            // initUpload gets the total size before any file bytes are sent, so progress can be
            // scaled against it.
            if (listener != null) {
                listener.initUpload(fileSize);
            }
            InputStream is = new FileInputStream(file);
            try {
                byte[] bytes = new byte[8192];
                int len;
                int curLen = 0;
                while ((len = is.read(bytes)) != -1) {
                    // Progress is cumulative, not per chunk: a 20000-byte file reports 8192,
                    // 16384, then 20000.
                    curLen += len;
                    dos.write(bytes, 0, len);
                    if (listener != null) {
                        listener.onUploadProcess(curLen);
                    }
                }
            } finally {
                is.close();
            }
            // CRLF ends the file data, then "--" + boundary + "--" closes the whole body.
            dos.write(LINE_END.getBytes(CHARSET));
            byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes(CHARSET);
            dos.write(end_data);
            dos.flush();
            dos.close();

            // 获取响应码 200=成功 当响应成功，获取响应的流
            int res = conn.getResponseCode();
            // Whole seconds, truncated: 2500 ms gives 2.
            requestTime = (int) ((System.currentTimeMillis() - requestStartTime) / 1000);
            // Only status 200 counts as success; any other status, other 2xx codes included, is
            // reported as code 3 with the status in the message.
            if (res == 200) {
                InputStream input = conn.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    byte[] buf = new byte[1024];
                    int n;
                    while ((n = input.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    input.close();
                }
                // The reply is read in full and decoded as UTF-8 before it goes to onUploadDone.
                String result = new String(out.toByteArray(), CHARSET);
                sendMessage(listener, UPLOAD_SUCCESS_CODE, result);
            } else {
                sendMessage(listener, UPLOAD_SERVER_ERROR_CODE, "上传失败：code=" + res);
            }
        } catch (Exception e) {
            e.printStackTrace();
            requestTime = (int) ((System.currentTimeMillis() - requestStartTime) / 1000);
            sendMessage(listener, UPLOAD_SERVER_ERROR_CODE, "上传失败：error=" + e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * 发送上传结果
     */
    private void sendMessage(OnUploadProcessListener listener, int responseCode, String responseMessage) {
        // With no listener the result is dropped.
        if (listener != null) {
            listener.onUploadDone(responseCode, responseMessage);
        }
    }

    /**
     * 下面是一个自定义的回调函数，用到回调上传文件是否完成
     */
    public interface OnUploadProcessListener {
        /**
         * 上传响应
         */
        void onUploadDone(int responseCode, String message);

        /**
         * 上传中
         */
        void onUploadProcess(int uploadSize);

        /**
         * 准备上传
         */
        void initUpload(int fileSize);
    }

    public void setOnUploadProcessListener(
            OnUploadProcessListener onUploadProcessListener) {
        // Affects only uploads started afterwards, because uploadFile copies the current listener.
        this.onUploadProcessListener = onUploadProcessListener;
    }

    /**
     * 获取上一次上传请求使用的时间（秒）
     */
    public static int getRequestTime() {
        return requestTime;
    }
}
