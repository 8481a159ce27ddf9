// Stand-in for the platform's MServiceDefineMeta: a service's definition, its name and its methods, each with a
// request path and parameter names.
package kd.bos.mservice.spi.define;

import java.util.ArrayList;
import java.util.List;

public class MServiceDefineMeta {

    private final String serviceName;
    private final String className;
    private final List<MethodDefine> methods = new ArrayList<>();

    public MServiceDefineMeta(String serviceName, String className) {
        this.serviceName = serviceName;
        this.className = className;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getClassName() {
        return className;
    }

    public List<MethodDefine> getMethods() {
        return methods;
    }

    /** A service method reached by a request path. */
    public static class MethodDefine {

        private final String serviceMethodName;
        private final String requestPath;
        private final List<ParamDefine> serviceMethodParams = new ArrayList<>();

        public MethodDefine(String serviceMethodName, String requestPath) {
            this.serviceMethodName = serviceMethodName;
            this.requestPath = requestPath;
        }

        public String getServiceMethodName() {
            return serviceMethodName;
        }

        public String getRequestPath() {
            return requestPath;
        }

        public List<ParamDefine> getServiceMethodParams() {
            return serviceMethodParams;
        }
    }

    /** A named parameter of a service method. */
    public static class ParamDefine {

        private final String name;

        public ParamDefine(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
