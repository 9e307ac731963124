/*
 * Resolves a service implementation from the simple name of a requested class by mapping it to a
 * full class name found while scanning a fixed set of packages. It then asks TypesContainer for
 * either a shared singleton or a fresh instance. The name map is filled lazily, once, by the first
 * lookup under double-checked locking. Every public entry point goes through getServiceName, so
 * callers never need a separate init step. Unknown names fail with a localized RuntimeException.
 */
package kd.hdtc.hrcc.business.common;

import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrdbs.common.util.ServiceFactoryUtils;

/**
 * @Description 服务工厂类<br> 按扫描的包路径查找服务实现类，无需手工注册实现类。
 */
public class ServiceFactory {
    private static final Log LOG = LogFactory.getLog(ServiceFactory.class);

    /**
     * Keys are simple class names and values are full class names; this plain HashMap is written
     * only inside the synchronized block, before inited turns true.
     */
    private static final Map<String, String> SERVICE_MAP = new HashMap<>();

    /**
     * Volatile so that a thread reading true here also sees the entries added by putAll before the
     * flag was written.
     */
    private static volatile boolean inited = false;

    /**
     * 扫描的包路径，key为路径，value无意义
     */
    private static final Map<String, String> SCAN_PACKAGE_MAP = ImmutableMap.<String,String>builder()
            .put("kd.hdtc.hrcc.business.domain.config", "")
            .put("kd.hdtc.hrcc.business.domain.config.entity", "")
            .put("kd.hdtc.hrcc.business.domain.transfer.configgroup", "")
            .put("kd.hdtc.hrcc.business.domain.transfer.configitem", "")
            .put("kd.hdtc.hrcc.business.domain.transfer.entity", "")
            .put("kd.hdtc.hrcc.business.domain.common.entity", "")
            .put("kd.hdtc.hrcc.business.domain.confcenter", "")
            .put("kd.hdtc.hrcc.business.domain.confcenter.entity", "")
            .put("kd.hdtc.hrcc.business.application.service.transferconf", "")
            .put("kd.hdtc.hrcc.business.application.transfer", "")
            .put("kd.hdtc.hrcc.business.application.fileimport", "")
            .put("kd.hdtc.hrcc.business.application.external.entity", "")
            .put("kd.hdtc.hrcc.business.application.external", "")

            .put("kd.hdtc.hrcc.business.domain.fileimport", "")
            .put("kd.hdtc.hrcc.business.domain.fileimport.file", "")
            .put("kd.hdtc.hrcc.business.domain.fileimport.entity", "")
            .build();

    /**
     * 内部加载项目中需要关注的类、和对应的类全名称
     */
    private static void initServiceMap(){
        if (!inited) {
            synchronized (ServiceFactory.class) {
                // The second check stops a thread that waited on the lock from scanning the
                // packages again after the first thread has finished.
                if (!inited) {
                    SERVICE_MAP.putAll(ServiceFactoryUtils.getServiceInfo(SCAN_PACKAGE_MAP));
                    // Set only after putAll so no reader can skip initialisation and find the map
                    // still empty.
                    inited = true;
                    LOG.info("ServiceFactory inited, {} service inited", SERVICE_MAP.size());
                }
            }
        }
    }

    public static <T> T getService(Class<T> clazz) {
        // Only the simple name is used, so getService(Foo.class) looks up the key "Foo" and
        // returns that singleton through an unchecked cast.
        return (T) getService(clazz.getSimpleName());
    }

    /**
     * 强制创建新的服务实例，而不是获取单例
     */
    public static <T> T createInstance(Class<T> clazz) {
        // Bypasses the singleton registration, so every call yields a separate object.
        return (T) TypesContainer.createInstance(getServiceName(clazz.getSimpleName()));
    }

    public static Object getService(String serviceName) {
        return TypesContainer.getOrRegisterSingletonInstance(getServiceName(serviceName));
    }

    private static String getServiceName(String serviceName) {
        initServiceMap();
        String className = SERVICE_MAP.get(serviceName);
        if (className == null) {
            // The %s placeholder is replaced with the requested name, formatted with Locale.ROOT.
            throw new RuntimeException(String.format(Locale.ROOT,ResManager.loadKDString("%s对应的服务实现未找到。", "ServiceFactory_0", "hdtc-hrcc-business"), serviceName));
        }
        return className;
    }
}
