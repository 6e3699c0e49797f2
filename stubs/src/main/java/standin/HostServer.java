/*
 * Stand-in for the host platform's open API gateway, the project's start: an HTTP server on 127.0.0.1 (port from the
 * setting host.port) that serves every @ApiController method of the project at
 * "/" + controller value + @ApiMapping value + "/" + @ApiPostMapping value. The JSON body is bound to the parameters
 * by methodParamNames when given, else by parameter name (an @ApiRequestBody parameter takes the whole body, an array
 * body goes to a single parameter); the request runs as the user of the setting host.user; the CustomApiResult is
 * answered as JSON.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.context.RequestContext;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.result.CustomApiResult;

public final class HostServer {

    private static final Logger LOG = Logger.getLogger(HostServer.class.getName());

    private HostServer() {
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(System.getProperty("host.port", "8080")));
        LOG.info("open API served on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** 启动服务（端口为0时任选空闲端口） */
    public static HttpServer start(int port) throws IOException {
        Store.connection();
        Map<String, Method> routes = routes();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> answer(exchange, routes));
        server.start();
        return server;
    }

    /** 路径 -> 接口方法 */
    static Map<String, Method> routes() throws IOException {
        Map<String, Method> routes = new TreeMap<>();
        for (URL root : Collections.list(HostServer.class.getClassLoader().getResources("kd/mpscmm"))) {
            if (!"file".equals(root.getProtocol())) {
                continue;
            }
            File base = new File(URLDecoder.decode(root.getPath(), StandardCharsets.UTF_8)).getParentFile().getParentFile();
            addRoutes(base, new File(base, "kd/mpscmm"), routes);
        }
        return routes;
    }

    private static void addRoutes(File base, File dir, Map<String, Method> routes) {
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                addRoutes(base, file, routes);
                continue;
            }
            String path = base.toURI().relativize(file.toURI()).getPath();
            if (!path.endsWith(".class") || path.contains("$")) {
                continue;
            }
            Class<?> cls;
            try {
                cls = Class.forName(path.substring(0, path.length() - 6).replace('/', '.'));
            } catch (ClassNotFoundException | LinkageError e) {
                continue;
            }
            ApiController controller = cls.getAnnotation(ApiController.class);
            if (controller == null) {
                continue;
            }
            ApiMapping mapping = cls.getAnnotation(ApiMapping.class);
            for (Method method : cls.getMethods()) {
                ApiPostMapping post = method.getAnnotation(ApiPostMapping.class);
                if (post != null) {
                    String route = "/" + controller.value() + (mapping == null ? "" : mapping.value()) + "/" + post.value();
                    routes.put(route.replaceAll("/+", "/"), method);
                }
            }
        }
    }

    private static void answer(HttpExchange exchange, Map<String, Method> routes) throws IOException {
        int code = 200;
        Object result;
        try {
            Method method = routes.get(exchange.getRequestURI().getPath().replaceAll("/+", "/"));
            if (method == null || !"POST".equals(exchange.getRequestMethod())) {
                code = 404;
                result = CustomApiResult.fail("404", "no open API at " + exchange.getRequestURI().getPath());
            } else {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                // No access token or sign-in is checked before the method runs, unlike the
                // platform's open API gateway, which authenticates each caller first.
                RequestContext.getOrCreate().setCurrUserId(Long.parseLong(System.getProperty("host.user", "1")));
                result = invoke(method, body.isBlank() ? new JSONObject() : JSON.parse(body));
            }
        } catch (Exception e) {
            code = 500;
            result = CustomApiResult.fail("500", String.valueOf(e instanceof InvocationTargetException ? e.getCause() : e));
        }
        byte[] bytes = JSON.toJSONString(result, SerializerFeature.WriteMapNullValue,
                SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** 按参数名绑定请求体并调用接口方法 */
    public static Object invoke(Method method, Object body) throws ReflectiveOperationException {
        Parameter[] parameters = method.getParameters();
        String[] names = method.getAnnotation(ApiPostMapping.class).methodParamNames();
        Object[] args = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            Object value;
            if (parameters[i].isAnnotationPresent(ApiRequestBody.class) || body instanceof JSONArray && parameters.length == 1) {
                value = body;
            } else {
                value = body instanceof JSONObject ? ((JSONObject) body).get(names.length > i ? names[i] : parameters[i].getName()) : null;
            }
            if (parameters[i].getType() == String.class && (value instanceof JSONObject || value instanceof JSONArray)) {
                value = JSON.toJSONString(value);
            }
            args[i] = TypeUtils.cast(value, parameters[i].getParameterizedType(), ParserConfig.getGlobalInstance());
        }
        return method.invoke(method.getDeclaringClass().getDeclaredConstructor().newInstance(), args);
    }
}
