/*
 * Stand-in for the RICC configuration centre (another application): the reply shape shared by its
 * service stand-ins, and small value conversions for the maps they receive. A reply is a fastjson
 * JSONObject with "success" ("true"/"false"), "msg" (the failure messages joined by CRLF, "" when
 * none) and "data" (a map from each rejected id to {"errorCode", "errorMsg"}, empty when none).
 */
package kd.imsc.ricc.mservice;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;

final class RiccReplies {

    static final String PARAM_ERROR = "paramError";
    static final String REF_NOT_EXIST = "refNotExist";
    static final String NUMBER_REPEAT = "numberRepeat";
    static final String NOT_EXIST_RECORDS = "notExistRecords";
    static final String IN_USE = "inUse";

    private RiccReplies() {
    }

    static void fail(Map<Object, Map<String, String>> failures, Object key, String errorCode, String errorMsg) {
        Map<String, String> error = new LinkedHashMap<>(4);
        error.put("errorCode", errorCode);
        error.put("errorMsg", errorMsg);
        failures.put(key, error);
    }

    /**
     * 汇总答复；notExistRecords 不算失败
     */
    static JSONObject reply(Map<Object, Map<String, String>> failures) {
        StringJoiner msg = new StringJoiner("\r\n");
        for (Map<String, String> error : failures.values()) {
            if (!NOT_EXIST_RECORDS.equals(error.get("errorCode"))) {
                msg.add(error.get("errorMsg"));
            }
        }
        JSONObject result = new JSONObject(true);
        result.put("success", msg.length() == 0 ? "true" : "false");
        result.put("msg", msg.toString());
        result.put("data", failures);
        return result;
    }

    static Long toLong(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return Long.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static boolean toBoolean(Object value) {
        return value instanceof Boolean ? (Boolean) value
                : value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
    }

    static String text(Object value) {
        return value == null ? null : value.toString().trim();
    }

    /**
     * 名称：多语言 JSON（{"zh_CN": "..."}）或普通文本
     */
    static LocaleString localeText(Object value) {
        String text = value == null ? "" : value.toString();
        if (text.trim().startsWith("{")) {
            try {
                LocaleString localeString = new LocaleString();
                for (Map.Entry<String, Object> entry : JSON.parseObject(text).entrySet()) {
                    localeString.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
                }
                return localeString;
            } catch (RuntimeException e) {
                return new LocaleString(text);
            }
        }
        return new LocaleString(text);
    }
}
