/*
 * Lets tests call the open APIs in process by path. The route table is taken from HostServer on
 * first use, HostServer.invoke binds the parsed JSON body to the method, and the result is turned
 * into JSON text and parsed back so tests can read it as a JSONObject.
 */
package standin;

import java.lang.reflect.Method;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * 测试用：像示例宿主一样按路径调用开放接口（同样的参数绑定），返回结果JSON
 */
public final class Api {

    private static Map<String, Method> routes;

    private Api() {
    }

    /**
     * Synchronized so that the lazy route loading and the calls made from several tests run one at
     * a time. An unregistered path throws IllegalArgumentException.
     */
    public static synchronized JSONObject post(String path, String body) {
        try {
            if (routes == null) {
                routes = HostServer.routes();
            }
            Method method = routes.get(path);
            if (method == null) {
                throw new IllegalArgumentException("no open API at " + path);
            }
            Object result = HostServer.invoke(method, JSON.parse(body));
            // WriteMapNullValue keeps keys whose value is null in the text.
            return JSON.parseObject(JSON.toJSONString(result, SerializerFeature.WriteMapNullValue));
        } catch (ReflectiveOperationException | java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
