/*
 * Stand-in for a target environment's open API, on loopback: another environment of the platform
 * that the compare job reads from. It answers
 *   POST /api/login.do  {appId, appSecret, accountId, user, ...} -> {status, message, data: {access_token}}
 *   POST /kapi/v2/hrcc/openapi/hrcc/getDynamicData?access_token=...  {dynDataModelMap: {entity: [pk, ...]}}
 *        -> {status, message, data: {entity: {pk: {property: value}}}}
 * from its own account's database. Values: multi-language text as {lang: text}, basedata as
 * {id, number}, entries as row lists, multi-basedata as [{pkid, fbasedataid: {id, number}}], dates
 * as epoch milliseconds, booleans as "1"/"0".
 * Usage: TargetEnvironmentServer port=8090 account=target secret=<app secret>.
 */
package kd.bos.openapi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TargetEnvironmentServer {

    private final String accountId;
    private final String appSecret;
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    private HttpServer server;

    public TargetEnvironmentServer(String accountId, String appSecret) {
        this.accountId = accountId;
        this.appSecret = appSecret;
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            params.put(eq < 0 ? arg : arg.substring(0, eq), eq < 0 ? "" : arg.substring(eq + 1));
        }
        TargetEnvironmentServer targetServer = new TargetEnvironmentServer(params.getOrDefault("account", "target"),
                params.getOrDefault("secret", ""));
        System.out.println("target environment for account " + targetServer.accountId + " at "
                + targetServer.start(Integer.parseInt(params.getOrDefault("port", "8090"))));
    }

    /**
     * 在本机回环地址上启动，port 为0时取空闲端口
     *
     * @return 环境地址（evnurl）
     */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/login.do", exchange -> handle(exchange, this::login));
        server.createContext("/kapi/v2/hrcc/openapi/hrcc/getDynamicData", exchange -> handle(exchange, this::getDynamicData));
        server.start();
        return "http://" + server.getAddress().getHostString() + ':' + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private interface Api {
        JSONObject answer(HttpExchange exchange, JSONObject body);
    }

    private void handle(HttpExchange exchange, Api api) throws IOException {
        RequestContext context = new RequestContext();
        context.setAccountId(accountId);
        RequestContext.set(context);
        JSONObject answer;
        try (InputStream in = exchange.getRequestBody()) {
            answer = api.answer(exchange, JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (RuntimeException e) {
            answer = fail(String.valueOf(e.getMessage()));
        }
        byte[] response = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, response.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response);
        }
    }

    private JSONObject login(HttpExchange exchange, JSONObject body) {
        if (!accountId.equals(body.getString("accountId"))) {
            return fail("account " + body.getString("accountId") + " does not exist");
        }
        if (!appSecret.equals(body.getString("appSecret"))) {
            return fail("app " + body.getString("appId") + ": wrong app secret");
        }
        String accessToken = UUID.randomUUID().toString();
        accessTokens.add(accessToken);
        JSONObject data = new JSONObject();
        data.put("access_token", accessToken);
        return success(data);
    }

    private JSONObject getDynamicData(HttpExchange exchange, JSONObject body) {
        String query = exchange.getRequestURI().getQuery();
        String accessToken = query != null && query.startsWith("access_token=") ? query.substring("access_token=".length()) : null;
        if (accessToken == null || !accessTokens.contains(accessToken)) {
            return fail("access_token is invalid, log in first");
        }
        JSONObject data = new JSONObject();
        JSONObject dynDataModelMap = body.getJSONObject("dynDataModelMap");
        for (String entityNumber : dynDataModelMap.keySet()) {
            JSONArray pkArray = dynDataModelMap.getJSONArray(entityNumber);
            JSONObject entityData = new JSONObject();
            for (DynamicObject dyn : BusinessDataServiceHelper.load(pkArray.toArray(), EntityMetadataCache.getDataEntityType(entityNumber))) {
                entityData.put(String.valueOf(dyn.getPkValue()), toDataMap(dyn));
            }
            data.put(entityNumber, entityData);
        }
        return success(data);
    }

    private static JSONObject success(JSONObject data) {
        JSONObject answer = fail("");
        answer.put("status", true);
        answer.put("data", data);
        return answer;
    }

    private static JSONObject fail(String message) {
        JSONObject answer = new JSONObject();
        answer.put("status", false);
        answer.put("message", message);
        return answer;
    }

    private static Map<String, Object> toDataMap(DynamicObject dyn) {
        Map<String, Object> dataMap = new LinkedHashMap<>();
        for (IDataEntityProperty property : dyn.getDataEntityType().getProperties()) {
            String name = property.getName();
            Object value = dyn.get(name);
            if (property instanceof EntryProp || property instanceof MulBasedataProp) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject row : dyn.getDynamicObjectCollection(name)) {
                    if (property instanceof EntryProp) {
                        rows.add(toDataMap(row));
                    } else {
                        Map<String, Object> item = new LinkedHashMap<>();
                        item.put("pkid", row.getPkValue());
                        item.put("fbasedataid", toRefMap(row.getDynamicObject("fbasedataid")));
                        rows.add(item);
                    }
                }
                value = rows;
            } else if (property instanceof BasedataProp) {
                value = toRefMap((DynamicObject) value);
            } else if (value instanceof Date) {
                value = ((Date) value).getTime();
            } else if (value instanceof Boolean) {
                value = (Boolean) value ? "1" : "0";
            }
            dataMap.put(name, value);
        }
        return dataMap;
    }

    private static Map<String, Object> toRefMap(DynamicObject ref) {
        if (ref == null) {
            return null;
        }
        Map<String, Object> refMap = new LinkedHashMap<>();
        refMap.put("id", ref.getPkValue());
        refMap.put("number", ref.getDataEntityType().getProperties().containsKey("number") ? ref.getString("number") : null);
        return refMap;
    }
}
