package site.dorvaro.linkssubmit.utils;

import static org.assertj.core.api.Assertions.assertThat;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.HaloStandIn;

/**
 * LinksUtil's checks against pages that a local server serves.
 */
class LinksUtilTest {

    /**
     * Nothing is expected to listen on port 1, so every check must turn a refused connection into
     * false.
     */
    private static final String UNREACHABLE = "http://localhost:1/links";

    /**
     * /strangers names my.site only inside another host's path, so a plain substring search would
     * pass it. /with-icon declares an icon that /icon.png serves, while /favicon.ico is not
     * served.
     */
    private static final Map<String, String> PAGES = Map.of(
            "/friends", "<a href=\"https://blog.my.site/\">本站</a>",
            "/strangers", "<a href=\"https://other.example/my.site\">别人</a><a href=\"/local\">站内</a>",
            "/with-icon", "<link rel=\"shortcut icon\" href=\"/icon.png\">",
            "/icon.png", "PNG");

    private static HttpServer server;

    private static String base;

    @BeforeAll
    static void serve() throws IOException {
        // The Chinaz checks go to its stand-in; its address must be set before LinksUtil loads.
        HaloStandIn.startOutsideServers();
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String page = PAGES.get(exchange.getRequestURI().getPath());
            // Unknown paths get 404 and no body: a length of -1 tells HttpServer to send none,
            // whereas 0 would start a chunked body.
            byte[] body = (page == null ? "" : page).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void linkPageChecksFindOnlyLinksToTheDomain() {
        assertThat(LinksUtil.hasLinkByHtml(base + "/friends", "my.site")).isTrue();
        assertThat(LinksUtil.hasLinkByHtml(base + "/strangers", "my.site")).isFalse();
        assertThat(LinksUtil.hasLinkByHtml(UNREACHABLE, "my.site")).isFalse();
        // An empty domain must not match, even though every text contains the empty string.
        assertThat(LinksUtil.hasLinkByHtml(base + "/friends", "")).isFalse();

        assertThat(LinksUtil.hasLinkByChinaz(base + "/friends", "my.site")).isTrue();
        assertThat(LinksUtil.hasLinkByChinaz(base + "/strangers", "my.site")).isFalse();
        assertThat(LinksUtil.hasLinkByChinaz(UNREACHABLE, "my.site")).isFalse();
    }

    @Test
    void siteChecksTellWhetherTheSiteAnswers() {
        assertThat(LinksUtil.urlChecker(base + "/friends")).isTrue();
        // A 404 counts as down, so reaching the server is not enough.
        assertThat(LinksUtil.urlChecker(base + "/gone")).isFalse();
        assertThat(LinksUtil.urlChecker(UNREACHABLE)).isFalse();

        assertThat(LinksUtil.urlCheckerByChinaz(base + "/friends")).isTrue();
        assertThat(LinksUtil.urlCheckerByChinaz(base + "/gone")).isFalse();
        assertThat(LinksUtil.urlCheckerByChinaz(UNREACHABLE)).isFalse();
    }

    @Test
    void urlRulesKeepOutMalformedAddressesAndTheOwnDomain() {
        assertThat(LinksUtil.isValidUrl("https://friend.example/blog")).isTrue();
        assertThat(LinksUtil.isValidUrl("ftp://friend.example")).isFalse();
        assertThat(LinksUtil.isValidUrl("friend.example")).isFalse();
        assertThat(LinksUtil.isValidUrl("https://bad host")).isFalse();
        // The port, path and query are dropped and the host is lower-cased.
        assertThat(LinksUtil.getDomain("https://Friend.Example:8443/a?b=c")).isEqualTo("friend.example");
        assertThat(LinksUtil.getDomain("https://bad host")).isNull();

        assertThat(LinksUtil.hasLinkByUrl("https://www.my.site/about", "my.site")).isTrue();
        assertThat(LinksUtil.hasLinkByUrl("https://my.site", "my.site")).isTrue();
        assertThat(LinksUtil.hasLinkByUrl("https://notmy.site", "my.site")).isFalse();
    }

    @Test
    void faviconIsTheDeclaredIconOrTheRootIconAndKeptOnlyIfItLoads() {
        assertThat(LinksUtil.getFavicon(base + "/with-icon")).isEqualTo(base + "/icon.png");
        // Without a declared icon the root /favicon.ico is assumed, and checkFavicon rejects it
        // because that path answers 404.
        assertThat(LinksUtil.getFavicon(base + "/friends")).isEqualTo(base + "/favicon.ico");
        assertThat(LinksUtil.checkFavicon(base + "/icon.png")).isTrue();
        assertThat(LinksUtil.checkFavicon(base + "/favicon.ico")).isFalse();
    }
}
