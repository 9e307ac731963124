/*
 * Working replacement of the base library's HTTP client helper: a JSON POST over HTTP.
 */
package kd.hdtc.hrdbs.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import kd.hdtc.hrdbs.common.exception.HDTCBizException;

public class BosHttpClientUtils {

    private static final int TIMEOUT_MILLIS = 30000;

    /**
     * POST 一个 json 请求体，返回响应体（含非 2xx 响应的响应体）
     */
    public static String doPostByHttpClient(String url, String jsonBody) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(jsonBody == null ? new byte[0] : jsonBody.getBytes(StandardCharsets.UTF_8));
            }
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                return null;
            }
            try (InputStream body = in) {
                return new String(body.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new HDTCBizException("http post failed: " + url + ", " + e.getMessage());
        }
    }
}
