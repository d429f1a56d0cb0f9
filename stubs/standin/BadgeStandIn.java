/*
 * Splits the badge path at its first and last dash only and draws label, message and colour as
 * given. Shields.io, by contrast, reads -- as a dash, __ as an underscore and _ as a space, and
 * maps named or bare hex colours.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.springframework.web.util.HtmlUtils;

/**
 * Stand-in for the shields.io badge server: /badge/{label}-{message}-{colour} draws a small flat
 * SVG badge with the label on grey and the message on the colour.
 */
public class BadgeStandIn {

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/badge/", exchange -> {
            String spec = exchange.getRequestURI().getPath().substring("/badge/".length());
            int first = spec.indexOf('-');
            int last = spec.lastIndexOf('-');
            if (first < 0 || first == last) {
                StandInHttp.send(exchange, 400, "text/plain;charset=UTF-8", "expected /badge/{label}-{message}-{colour}");
                return;
            }
            StandInHttp.send(exchange, 200, "image/svg+xml;charset=UTF-8",
                    svg(spec.substring(0, first), spec.substring(first + 1, last), spec.substring(last + 1)));
        });
        server.start();
        return server;
    }

    static String svg(String label, String message, String colour) {
        int labelWidth = textWidth(label);
        int width = labelWidth + textWidth(message);
        return "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + width + "\" height=\"20\">"
                + "<rect width=\"" + labelWidth + "\" height=\"20\" fill=\"#555\"/>"
                + "<rect x=\"" + labelWidth + "\" width=\"" + (width - labelWidth) + "\" height=\"20\" fill=\""
                + HtmlUtils.htmlEscape(colour) + "\"/>"
                + "<g fill=\"#fff\" font-family=\"Verdana,sans-serif\" font-size=\"11\">"
                + "<text x=\"6\" y=\"14\">" + HtmlUtils.htmlEscape(label) + "</text>"
                + "<text x=\"" + (labelWidth + 6) + "\" y=\"14\">" + HtmlUtils.htmlEscape(message) + "</text>"
                + "</g></svg>";
    }

    /**
     * Roughly 7 px a Latin character and 12 px a CJK one, plus padding.
     */
    private static int textWidth(String text) {
        return 12 + text.codePoints().map(c -> c < 0x2E80 ? 7 : 12).sum();
    }
}
