// Stand-in for the platform's CommonRpcParam: one RPC call as it travels from consumer to provider.
package kd.bos.mservice.common.rpc.param;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.mservice.context.BaseContext;

public class CommonRpcParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String appId;
    private String interfaceName;
    private String methodName;
    private Class<?>[] paramsType;
    private Object[] params;
    private BaseContext baseContext;
    private Map<String, String> attachments = new HashMap<>();

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public Class<?>[] getParamsType() {
        return paramsType;
    }

    public void setParamsType(Class<?>[] paramsType) {
        this.paramsType = paramsType;
    }

    public Object[] getParams() {
        return params;
    }

    public void setParams(Object[] params) {
        this.params = params;
    }

    public BaseContext getBaseContext() {
        return baseContext;
    }

    public void setBaseContext(BaseContext baseContext) {
        this.baseContext = baseContext;
    }

    public Map<String, String> getAttachments() {
        return attachments;
    }
}
