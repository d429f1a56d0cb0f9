/*
 * Runs both checks with Hutool requests from this machine that follow redirects under a
 * five-second timeout. A failed fetch yields a 502 on /link and status 0 on /pagestatus, and a
 * query not starting with url= becomes an empty address.
 */
package standin;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.json.JSONUtil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Stand-in for the Chinaz webmaster tools: it does both checks itself, from this machine.
 * /link?url=... fetches the page and lists every link on it as anchors in an HTML report;
 * /pagestatus?url=... requests the site and answers {"url": ..., "status": its HTTP status, 0 when
 * it does not answer}.
 */
public class ChinazStandIn {

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/link", exchange -> {
            String url = urlParameter(exchange);
            try (HttpResponse page = HttpRequest.get(url).setFollowRedirects(true).timeout(5000).execute()) {
                Document document = Jsoup.parse(page.body(), url);
                StringBuilder report = new StringBuilder("<html><body><h1>友情链接检测</h1><ul>");
                for (Element anchor : document.select("a[href]")) {
                    report.append("<li>").append(new Element("a").attr("href", anchor.attr("abs:href"))
                            .text(anchor.text()).outerHtml()).append("</li>");
                }
                StandInHttp.send(exchange, 200, "text/html;charset=UTF-8", report.append("</ul></body></html>").toString());
            } catch (RuntimeException e) {
                StandInHttp.send(exchange, 502, "text/plain;charset=UTF-8", "无法访问：" + url);
            }
        });
        server.createContext("/pagestatus", exchange -> {
            String url = urlParameter(exchange);
            int status;
            try (HttpResponse response = HttpRequest.get(url).setFollowRedirects(true).timeout(5000).execute()) {
                status = response.getStatus();
            } catch (RuntimeException e) {
                status = 0;
            }
            StandInHttp.send(exchange, 200, "application/json;charset=UTF-8",
                    JSONUtil.toJsonStr(Map.of("url", url, "status", status)));
        });
        server.start();
        return server;
    }

    private static String urlParameter(HttpExchange exchange) {
        String query = exchange.getRequestURI().getRawQuery();
        return query == null || !query.startsWith("url=") ? ""
                : URLDecoder.decode(query.substring("url=".length()), StandardCharsets.UTF_8);
    }
}
