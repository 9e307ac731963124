/*
 * Working replacement of the base library's open API helper: logs in to another environment with
 * its third-party app secret and a user's mobile phone, and returns the access token for its
 * /kapi calls. The environment answers POST <evnurl>/api/login.do with
 * {"status": true|false, "message": ..., "data": {"access_token": ...}}.
 */
package kd.hdtc.hrdbs.common.util;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BosApiUtil {

    private static final Log LOG = LogFactory.getLog(BosApiUtil.class);

    /**
     * 以手机号登录目标环境
     *
     * @param loginParam evnurl appsecuret targetdatacenteruser accountId evntype appId
     * @return access token，登录失败时为null
     */
    public static String doLoginByMobilePhone(Map<String, Object> loginParam) {
        Map<String, Object> body = new HashMap<>(8);
        body.put("appId", loginParam.get("appId"));
        body.put("appSecret", loginParam.get("appsecuret"));
        body.put("accountId", loginParam.get("accountId"));
        body.put("user", loginParam.get("targetdatacenteruser"));
        body.put("usertype", "Mobile");
        body.put("evntype", loginParam.get("evntype"));
        String response = BosHttpClientUtils.doPostByHttpClient(loginParam.get("evnurl") + "/api/login.do", JSON.toJSONString(body));
        JSONObject responseJson = StringUtils.isEmpty(response) ? null : JSON.parseObject(response);
        if (responseJson == null || !responseJson.getBooleanValue("status")) {
            LOG.warn("doLoginByMobilePhone failed,response={}", response);
            return null;
        }
        return responseJson.getJSONObject("data").getString("access_token");
    }
}
