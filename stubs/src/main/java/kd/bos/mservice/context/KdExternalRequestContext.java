// Stand-in for the platform's KdExternalRequestContext: who an external call acts for.
package kd.bos.mservice.context;

import java.io.Serializable;

public class KdExternalRequestContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final ThreadLocal<KdExternalRequestContext> CURRENT = new ThreadLocal<>();

    private final String tenantId;
    private final String accountId;
    private final String userId;
    private final String traceId;

    public KdExternalRequestContext(String tenantId, String accountId, String userId, String traceId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.userId = userId;
        this.traceId = traceId;
    }

    static void set(KdExternalRequestContext context) {
        CURRENT.set(context);
    }

    public static void remove() {
        CURRENT.remove();
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getUserId() {
        return userId;
    }

    public String getTraceId() {
        return traceId;
    }
}
