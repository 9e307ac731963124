/*
 * Stand-in for the host platform's microservice registry: service objects registered by cloud, app
 * and service name (compared without case), called by method name with positional arguments. The
 * RICC configuration-centre stand-ins are registered by default: imsc/ricc/configItemService and
 * imsc/ricc/packSchemeService. Tests may register their own objects (for example post-processing
 * services named in hrcc_postservice) and call reset() to go back to the defaults.
 */
package kd.bos.mservice;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.ClassUtils;

import kd.bos.exception.KDBizException;
import kd.imsc.ricc.mservice.ConfigItemService;
import kd.imsc.ricc.mservice.PackSchemeService;

public final class ServiceRegistry {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        registerDefaults();
    }

    private ServiceRegistry() {
    }

    private static void registerDefaults() {
        register("imsc", "ricc", "configItemService", new ConfigItemService());
        register("imsc", "ricc", "packSchemeService", new PackSchemeService());
    }

    /**
     * 注册（或替换）服务对象
     */
    public static void register(String cloud, String app, String serviceName, Object service) {
        if (service == null) {
            throw new KDBizException("service object is null: " + key(cloud, app, serviceName));
        }
        SERVICES.put(key(cloud, app, serviceName), service);
    }

    /**
     * 已注册的服务对象，未注册时为 null
     */
    public static Object getService(String cloud, String app, String serviceName) {
        return SERVICES.get(key(cloud, app, serviceName));
    }

    /**
     * 清除测试注册的服务，只留默认服务
     */
    public static void reset() {
        SERVICES.clear();
        registerDefaults();
    }

    /**
     * 调用服务对象上按名字与参数个数、类型匹配的公共方法，返回其结果。服务或方法不存在时抛出
     * KDBizException；方法抛出的运行时异常原样抛出。
     */
    public static Object invoke(String cloud, String app, String serviceName, String methodName, Object... args) {
        Object service = getService(cloud, app, serviceName);
        if (service == null) {
            throw new KDBizException("service not found: " + key(cloud, app, serviceName));
        }
        Object[] params = args == null ? new Object[0] : args;
        Method method = findMethod(service.getClass(), methodName, params);
        if (method == null) {
            throw new KDBizException("method " + methodName + " with " + params.length + " argument(s) not found in service "
                    + key(cloud, app, serviceName));
        }
        try {
            return method.invoke(service, params);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new KDBizException(key(cloud, app, serviceName) + "." + methodName + " failed: " + cause);
        } catch (IllegalAccessException e) {
            throw new KDBizException("cannot call " + key(cloud, app, serviceName) + "." + methodName + ": " + e.getMessage());
        }
    }

    private static Method findMethod(Class<?> type, String methodName, Object[] args) {
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(methodName) || method.getParameterCount() != args.length) {
                continue;
            }
            Class<?>[] parameterTypes = method.getParameterTypes();
            boolean fits = true;
            for (int i = 0; i < args.length && fits; i++) {
                fits = args[i] == null ? !parameterTypes[i].isPrimitive() : ClassUtils.primitiveToWrapper(parameterTypes[i]).isInstance(args[i]);
            }
            if (fits) {
                return method;
            }
        }
        return null;
    }

    private static String key(String cloud, String app, String serviceName) {
        return (String.valueOf(cloud) + "/" + app + "/" + serviceName).toLowerCase(Locale.ROOT);
    }
}
