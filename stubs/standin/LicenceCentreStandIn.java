package standin;

import cn.hutool.json.JSONUtil;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the plug-in's licence centre (/lywqPluginAuth/public/...). It always refuses: every
 * request gets HTTP 200 with a ResultsVO whose code is not 200, so it never hands out a licence.
 * It answers over HTTP 200 on purpose: the plug-in takes a failed request for an offline centre.
 */
public class LicenceCentreStandIn {

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/lywqPluginAuth/public/", exchange -> {
            String action = exchange.getRequestURI().getPath().substring("/lywqPluginAuth/public/".length());
            Map<String, Object> refusal = new LinkedHashMap<>();
            // Every action gets this same refusal; the path suffix only fills the message.
            refusal.put("code", 403);
            refusal.put("msg", "授权中心拒绝了请求：" + action);
            refusal.put("data", null);
            StandInHttp.send(exchange, 200, "application/json;charset=UTF-8", JSONUtil.toJsonStr(refusal));
        });
        server.start();
        return server;
    }
}
