/* Stand-in for the host platform: hands out the host's services by their interface. The implementation of
 * each interface is registered the plain Java way (META-INF/services/<interface> on the classpath).
 */
package kd.bos.service;

import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDException;

public class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    private ServiceFactory() {
    }

    /** 取接口的服务实现（每个接口一个实例） */
    public static <T> T getService(Class<T> serviceClass) {
        Object service = SERVICES.computeIfAbsent(serviceClass, cls -> ServiceLoader.load(cls).findFirst()
                .orElseThrow(() -> new KDException("no service registered for " + cls.getName())));
        return serviceClass.cast(service);
    }
}
