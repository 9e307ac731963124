/*
 * Stand-in for the host platform's request context: the current user, account (data centre),
 * tenant and language of the running thread. The host sets it for each request and each scheduled
 * job; here the launcher, the scheduler stand-in and tests set it.
 */
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>();

    private long currUserId = 1L;
    private String userName = "administrator";
    private String accountId = System.getProperty("hrcc.account", "hrcc");
    private String tenantId = "hrcc";
    private String lang = "zh_CN";
    private String traceId = UUID.randomUUID().toString();

    /**
     * 当前线程的上下文，未设置时创建默认上下文
     */
    public static RequestContext get() {
        RequestContext context = CURRENT.get();
        if (context == null) {
            context = new RequestContext();
            CURRENT.set(context);
        }
        return context;
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public static RequestContext copy(RequestContext source) {
        RequestContext context = new RequestContext();
        context.currUserId = source.currUserId;
        context.userName = source.userName;
        context.accountId = source.accountId;
        context.tenantId = source.tenantId;
        context.lang = source.lang;
        return context;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getLang() {
        return lang;
    }

    public String getTraceId() {
        return traceId;
    }
}
