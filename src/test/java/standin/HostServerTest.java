/*
 * Starts HostServer on port 0, which binds a free port, and checks the open API over real HTTP.
 * saveBill must create an org, queryBill with a filter string must return it with the same id, and
 * a saveBill without data must give errorCode 400. The server is stopped in finally even when an
 * assertion fails.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

class HostServerTest {

    /**
     * POSTs the body to the running server on loopback at its bound port and parses the response
     * body as JSON.
     */
    private static JSONObject post(HttpServer server, String path, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getAddress().getPort() + path))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return JSON.parseObject(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body());
    }

    @Test
    void servesTheOpenApiOverHttp() throws Exception {
        HttpServer server = HostServer.start(0);
        try {
            JSONObject saved = post(server, "/msplan/saveBill", "{\"entityNumber\":\"bos_org\",\"data\":{\"number\":\"HS-ORG\",\"name\":\"Plant HS\"}}");
            assertTrue(saved.getBoolean("status"));
            assertTrue(saved.getJSONObject("data").getBoolean("isNew"));
            // queryBill nests its rows one level down, under data.data.
            JSONObject rows = post(server, "/msplan/queryBill", "{\"entityNumber\":\"bos_org\",\"fieldKeys\":\"id,number,name\",\"filterString\":\"number = 'HS-ORG'\"}");
            assertEquals("Plant HS", rows.getJSONObject("data").getJSONArray("data").getJSONObject(0).getString("name"));
            assertEquals(saved.getJSONObject("data").getString("id"), rows.getJSONObject("data").getJSONArray("data").getJSONObject(0).getString("id"));
            // A request missing its data is reported with the code "400", not INVALID_PARAM.
            assertEquals("400", post(server, "/msplan/saveBill", "{\"entityNumber\":\"bos_org\"}").getString("errorCode"));
        } finally {
            server.stop(0);
        }
    }
}
