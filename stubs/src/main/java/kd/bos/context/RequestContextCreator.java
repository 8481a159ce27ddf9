// Stand-in for the platform's RequestContextCreator: makes the current thread's context for an SDK call.
package kd.bos.context;

import kd.bos.trace.util.TraceIdUtil;

public class RequestContextCreator {

    public static RequestContext createForMserviceSDK(String tenantId, String accountId, String userId) {
        RequestContext rc = new RequestContext();
        rc.setTenantId(tenantId);
        rc.setAccountId(accountId);
        rc.setUserId(userId);
        rc.setTraceId(TraceIdUtil.getCurrentTraceId());
        RequestContext.set(rc);
        return rc;
    }
}
