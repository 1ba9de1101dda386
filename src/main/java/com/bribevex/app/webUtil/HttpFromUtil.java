/*
 * Builds a multipart/form-data POST from text and file fields, kept in insertion order, and
 * streams it with an exact length computed in advance. send is the synchronous path: it writes the
 * body, throws on HTTP 400 and above, and returns the response bytes. UploadUtil calls post
 * directly with a progress listener and reads the response itself. Each instance has its own
 * random boundary and is filled through the add methods before sending.
 */
package com.bribevex.app.webUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * multipart/form-data 表单提交
 */
public class HttpFromUtil {

    private static final String LINE_END = "\r\n";
    /**
     * A random UUID string is 36 characters, so the closing delimiter line built from it ("--" +
     * 36 + "--" + CRLF) is 42 bytes.
     */
    private final String boundary = UUID.randomUUID().toString();
    private final String url;
    private final String token;
    /**
     * A repeated name replaces the earlier value but keeps that entry's original position.
     */
    private final Map<String, String> textParams = new LinkedHashMap<String, String>();
    private final Map<String, File> fileParams = new LinkedHashMap<String, File>();

    public HttpFromUtil(String url, String token) {
        this.url = url;
        this.token = token;
    }

    public void addTextParameter(String name, String value) {
        textParams.put(name, value);
    }

    public void addFileParameter(String name, File file) {
        fileParams.put(name, file);
    }

    /**
     * 提交表单，返回响应内容；HTTP 错误时抛出异常
     */
    public byte[] send() throws IOException {
        HttpURLConnection conn = post(null);
        int code = conn.getResponseCode();
        if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
            throw new IOException("HTTP " + code);
        }
        return readAll(conn.getInputStream());
    }

    /**
     * 写出整个表单，向 listener 报告总字节数与已发送字节数
     */
    HttpURLConnection post(UploadUtil.OnUploadProcessListener listener) throws IOException {
        StringBuilder texts = new StringBuilder();
        for (Map.Entry<String, String> entry : textParams.entrySet()) {
            // Every part ends with CRLF, which also serves as the CRLF that must come before the
            // next boundary line.
            texts.append(partHead(entry.getKey(), null)).append(entry.getValue()).append(LINE_END);
        }
        byte[] textBytes = texts.toString().getBytes("UTF-8");
        Map<File, byte[]> fileHeads = new LinkedHashMap<File, byte[]>();
        long total = textBytes.length;
        for (Map.Entry<String, File> entry : fileParams.entrySet()) {
            byte[] head = partHead(entry.getKey(), entry.getValue().getName()).getBytes("UTF-8");
            fileHeads.put(entry.getValue(), head);
            // A file part's size is its head plus the file length plus the closing CRLF. CRLF is
            // ASCII, so its char count equals its byte count; for example, a 150-byte head and a
            // 1000-byte file add 1152. The file must not change size before it is streamed.
            total += head.length + entry.getValue().length() + LINE_END.length();
        }
        byte[] end = ("--" + boundary + "--" + LINE_END).getBytes("UTF-8");
        total += end.length;

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Authorization", token);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Fixed-length mode streams the body without buffering it in memory, but the bytes written
        // must match total exactly or the connection fails.
        conn.setFixedLengthStreamingMode(total);
        if (listener != null) {
            listener.initUpload((int) total);
        }
        OutputStream out = conn.getOutputStream();
        out.write(textBytes);
        // Progress counts only the text block and the file contents. The last reported value
        // therefore stays below total by the file heads, CRLFs and closing delimiter.
        long sent = textBytes.length;
        byte[] buffer = new byte[8192];
        for (Map.Entry<File, byte[]> entry : fileHeads.entrySet()) {
            out.write(entry.getValue());
            InputStream in = new FileInputStream(entry.getKey());
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                sent += len;
                if (listener != null) {
                    listener.onUploadProcess((int) sent);
                }
            }
            in.close();
            out.write(LINE_END.getBytes("UTF-8"));
        }
        out.write(end);
        out.close();
        return conn;
    }

    private String partHead(String name, String fileName) {
        StringBuilder head = new StringBuilder("--").append(boundary).append(LINE_END)
                .append("Content-Disposition: form-data; name=\"").append(name).append('"');
        if (fileName != null) {
            head.append("; filename=\"").append(fileName).append('"').append(LINE_END)
                    .append("Content-Type: application/octet-stream");
        }
        // The blank line separates the part's headers from its content.
        return head.append(LINE_END).append(LINE_END).toString();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        in.close();
        return out.toByteArray();
    }
}
