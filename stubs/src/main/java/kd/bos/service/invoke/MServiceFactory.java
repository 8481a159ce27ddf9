// Stand-in for the platform's MServiceFactory: the service definitions the node's start hands over, and one
// object per service.
package kd.bos.service.invoke;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mservice.spi.define.MServiceDefineMeta;

public class MServiceFactory {

    private static final Map<String, MServiceDefineMeta> DEFINES = new ConcurrentHashMap<>();
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    /**
     * Defines a service from properties text: {@code class}, and per method {@code method.<name>.path} and
     * {@code method.<name>.params} (comma-separated parameter names).
     */
    public static void define(String serviceName, String config) throws IOException {
        Properties props = new Properties();
        props.load(new StringReader(config));
        MServiceDefineMeta meta = new MServiceDefineMeta(serviceName, props.getProperty("class"));
        for (String key : props.stringPropertyNames()) {
            if (key.startsWith("method.") && key.endsWith(".path")) {
                String name = key.substring("method.".length(), key.length() - ".path".length());
                MServiceDefineMeta.MethodDefine md = new MServiceDefineMeta.MethodDefine(name, props.getProperty(key));
                Arrays.stream(props.getProperty("method." + name + ".params", "").split(","))
                    .map(String::trim).filter(p -> !p.isEmpty())
                    .forEach(p -> md.getServiceMethodParams().add(new MServiceDefineMeta.ParamDefine(p)));
                meta.getMethods().add(md);
            }
        }
        DEFINES.put(serviceName, meta);
    }

    public static MServiceDefineMeta getServiceDefineByPath(String requestPath) {
        return DEFINES.values().stream()
            .filter(meta -> meta.getMethods().stream().anyMatch(md -> md.getRequestPath().equals(requestPath)))
            .findFirst().orElse(null);
    }

    public static MServiceDefineMeta.MethodDefine getMethodDefineByRequestPath(String serviceName, String requestPath) {
        return DEFINES.get(serviceName).getMethods().stream()
            .filter(md -> md.getRequestPath().equals(requestPath)).findFirst().orElse(null);
    }

    public static Object getService(String serviceName) {
        return SERVICES.computeIfAbsent(serviceName, name -> {
            String className = DEFINES.get(name).getClassName();
            try {
                return Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new KDException(e, BosErrorCode.bOS, "create service error:" + className);
            }
        });
    }

    public static Method findServiceMethod(Class<?> clazz, String methodName, int paramCount) {
        return Arrays.stream(clazz.getMethods())
            .filter(m -> m.getName().equals(methodName) && m.getParameterCount() == paramCount)
            .findFirst()
            .orElseThrow(() -> new KDException(BosErrorCode.bOS, "no method " + methodName + " with " + paramCount + " parameters in " + clazz.getName()));
    }
}
