// Stand-in for the platform's request context (kd.bos.context): the one current context of this process, holding
// the user, org, account and language. The host (the example, a test, the scheduler) sets it. A worker thread that
// binds its own copy (set/copyAndSet, as the platform's tasks do) reads that copy until it unbinds it (set(null)).
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext implements Cloneable {

    private static volatile RequestContext current;
    private static final ThreadLocal<RequestContext> BOUND = new ThreadLocal<>();

    private String userId = "1";
    private String userName = "administrator";
    private long orgId;
    private String accountId = "swc";
    private String tenantId = "swc";
    private Lang lang = Lang.zh_CN;

    public static RequestContext get() {
        RequestContext bound = BOUND.get();
        return bound != null ? bound : current;
    }

    public static RequestContext getOrCreate() {
        if (get() == null) {
            current = new RequestContext();
        }
        return get();
    }

    public static void set(RequestContext context) {
        BOUND.set(context);
        if (context != null && current == null) {
            current = context;
        }
    }

    public static RequestContext copyAndSet(RequestContext context) {
        RequestContext copy = context == null ? new RequestContext() : context.copy();
        set(copy);
        return copy;
    }

    public String getGlobalSessionId() {
        return accountId + "_" + userId;
    }

    public RequestContext copy() {
        try {
            return (RequestContext) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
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

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }
}
