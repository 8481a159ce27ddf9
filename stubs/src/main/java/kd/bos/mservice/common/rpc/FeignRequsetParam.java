// Stand-in for the platform's FeignRequsetParam: what the current Feign request calls.
package kd.bos.mservice.common.rpc;

public class FeignRequsetParam {

    private String interfaceName;
    private String methodName;
    private Object[] params;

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

    public Object[] getParams() {
        return params;
    }

    public void setParams(Object[] params) {
        this.params = params;
    }
}
