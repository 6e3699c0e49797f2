/* Stand-in for the host platform: calls a micro-service by (cloud, app, service). The class of each service
 * is registered in the files dispatch/*.properties on the classpath, one line "cloud.app.service=class".
 */
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

import standin.Store;

public class DispatchServiceHelper {

    /**
     * Unlike the platform, which routes the call to the app's service, this rereads every dispatch
     * file on each call and calls the first public method matching by name and argument count on a
     * new instance.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        String key = cloudId + "." + appId + "." + serviceName;
        try {
            Properties services = new Properties();
            for (String file : Store.resourceNames("dispatch")) {
                try (InputStream in = DispatchServiceHelper.class.getClassLoader().getResourceAsStream("dispatch/" + file)) {
                    services.load(in);
                }
            }
            String className = services.getProperty(key);
            if (className == null) {
                throw new IllegalStateException("未注册的微服务: " + key);
            }
            Object service = Class.forName(className).getDeclaredConstructor().newInstance();
            for (Method method : service.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return method.invoke(service, params);
                }
            }
            throw new IllegalStateException("微服务" + key + "没有方法: " + methodName);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
