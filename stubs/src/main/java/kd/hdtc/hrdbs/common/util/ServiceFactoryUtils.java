/*
 * Working replacement of the base library's service scanner: for each scanned package, maps the
 * simple name of every interface in it to the class that implements it in the package itself or
 * in its impl sub-package. Packages that hold no classes are passed over.
 */
package kd.hdtc.hrdbs.common.util;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ServiceFactoryUtils {

    private static final Log LOG = LogFactory.getLog(ServiceFactoryUtils.class);

    public static Map<String, String> getServiceInfo(Map<String, String> scanPackages) {
        Map<String, String> serviceMap = new HashMap<>(64);
        for (String packageName : scanPackages.keySet()) {
            List<Class<?>> classes = new ArrayList<>(findClasses(packageName));
            classes.addAll(findClasses(packageName + ".impl"));
            for (Class<?> service : classes) {
                if (!service.isInterface() || !service.getPackage().getName().equals(packageName)) {
                    continue;
                }
                for (Class<?> impl : classes) {
                    if (!impl.isInterface() && !java.lang.reflect.Modifier.isAbstract(impl.getModifiers())
                            && service.isAssignableFrom(impl)) {
                        serviceMap.put(service.getSimpleName(), impl.getName());
                    }
                }
            }
        }
        return serviceMap;
    }

    private static List<Class<?>> findClasses(String packageName) {
        List<Class<?>> classes = new ArrayList<>();
        String path = packageName.replace('.', '/');
        try {
            Enumeration<URL> resources = Thread.currentThread().getContextClassLoader().getResources(path);
            while (resources.hasMoreElements()) {
                URL url = resources.nextElement();
                List<String> names = new ArrayList<>();
                if ("jar".equals(url.getProtocol())) {
                    try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
                        for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                            String name = entries.nextElement().getName();
                            if (name.startsWith(path + "/") && name.indexOf('/', path.length() + 1) < 0) {
                                names.add(name.substring(path.length() + 1));
                            }
                        }
                    }
                } else {
                    String[] files = new File(url.toURI()).list();
                    for (int i = 0; files != null && i < files.length; i++) {
                        names.add(files[i]);
                    }
                }
                for (String name : names) {
                    if (name.endsWith(".class") && !name.contains("$")) {
                        classes.add(Class.forName(packageName + "." + name.substring(0, name.length() - 6), false,
                                Thread.currentThread().getContextClassLoader()));
                    }
                }
            }
        } catch (IOException | URISyntaxException | ClassNotFoundException e) {
            LOG.warn("scan package {} failed: {}", packageName, e.getMessage());
        }
        return classes;
    }
}
