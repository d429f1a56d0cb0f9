/*
 * Static helpers that parse submitted addresses and probe them over HTTP. getDomain lowercases a
 * host, and isOnDomain matches that host against the site domain or its subdomains. The checks
 * either fetch a page and scan its anchors or read a status, directly or through the Chinaz tools.
 * Every probe shares one 5-second GET helper that follows redirects and turns any failure into a
 * fallback value.
 */
package site.dorvaro.linkssubmit.utils;

import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.URLUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.json.JSONUtil;

import java.net.URI;
import java.util.Locale;
import java.util.function.Function;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 友链地址的解析与检测
 */
public class LinksUtil {

    private static final Logger log = LoggerFactory.getLogger(LinksUtil.class);

    /**
     * Chinaz 站长工具地址，可由系统属性 linkssubmit.chinaz-url 覆盖
     */
    public static final String CHINAZ_URL = System.getProperty("linkssubmit.chinaz-url", "https://tool.chinaz.com");

    private static final int TIMEOUT = 5000;

    private LinksUtil() {
    }

    /**
     * 获取地址的域名，地址格式有误时返回 null
     */
    public static String getDomain(String url) {
        try {
            // Any parse error, including a null url, yields null. An address without a host, such
            // as a relative path, also gives null.
            String host = new URI(url.trim()).getHost();
            return host == null ? null : host.toLowerCase(Locale.ROOT);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 是否为带域名的 http 或 https 地址
     */
    public static boolean isValidUrl(String url) {
        if (StrUtil.isBlank(url)) {
            return false;
        }
        try {
            URI uri = new URI(url.trim());
            return StrUtil.equalsAnyIgnoreCase(uri.getScheme(), "http", "https") && StrUtil.isNotBlank(uri.getHost());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 地址是否属于本站域名
     */
    public static boolean hasLinkByUrl(String url, String domain) {
        return isOnDomain(getDomain(url), domain);
    }

    /**
     * 获取网站图标地址：页面声明的图标，否则为站点根目录下的 favicon.ico
     */
    public static String getFavicon(String url) {
        Document document = fetchDocument(url);
        // The selector matches any link whose rel contains icon in any letter case, so shortcut
        // icon and apple-touch-icon both count. attr reads the first match as an absolute address
        // resolved against the page.
        String icon = document == null ? "" : document.select("link[rel~=(?i)icon][href]").attr("abs:href");
        if (StrUtil.isNotBlank(icon)) {
            return icon;
        }
        try {
            URI uri = new URI(url.trim());
            // Keeps the port and any user info from the raw authority and drops the path.
            return uri.getScheme() + "://" + uri.getRawAuthority() + "/favicon.ico";
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 图标能否正常加载
     */
    public static boolean checkFavicon(String favicon) {
        // An OK status with an empty body still counts as a failure.
        return request(favicon, response -> response.isOk() && response.bodyBytes().length > 0, false);
    }

    /**
     * 页面中是否有指向本站域名的链接
     */
    public static boolean hasLinkByHtml(String pageUrl, String domain) {
        return linksToDomain(fetchDocument(pageUrl), domain);
    }

    /**
     * 网站能否访问
     */
    public static boolean urlChecker(String url) {
        // After redirects, statuses from 200 to 399 count as reachable, so 404 or 500 do not.
        return request(url, response -> isAnswered(response.getStatus()), false);
    }

    /**
     * 通过 Chinaz 友情链接检测：返回页面列出被检测页面中的全部链接
     */
    public static boolean hasLinkByChinaz(String pageUrl, String domain) {
        return linksToDomain(fetchDocument(CHINAZ_URL + "/link?url=" + URLUtil.encodeAll(pageUrl)), domain);
    }

    /**
     * 通过 Chinaz HTTP 状态查询：返回 JSON，status 为被检测网站的状态码
     */
    public static boolean urlCheckerByChinaz(String url) {
        return request(CHINAZ_URL + "/pagestatus?url=" + URLUtil.encodeAll(url),
                response -> response.isOk() && isAnswered(JSONUtil.parseObj(response.body()).getInt("status", 0)), false);
    }

    private static boolean isAnswered(int status) {
        return status >= 200 && status < 400;
    }

    private static boolean linksToDomain(Document document, String domain) {
        return document != null && document.select("a[href]").stream()
                .anyMatch(anchor -> isOnDomain(getDomain(anchor.attr("abs:href")), domain));
    }

    private static boolean isOnDomain(String host, String domain) {
        if (host == null || StrUtil.isBlank(domain)) {
            return false;
        }
        String siteDomain = domain.trim().toLowerCase(Locale.ROOT);
        // Because of the dot prefix, with domain d the host d or any sub.d matches, while a host
        // that merely ends in the same letters does not.
        return host.equals(siteDomain) || host.endsWith("." + siteDomain);
    }

    private static Document fetchDocument(String url) {
        // The page address serves as the base URI, so relative hrefs resolve under abs:href. A
        // non-OK reply gives null.
        return request(url, response -> response.isOk() ? Jsoup.parse(response.body(), url) : null, null);
    }

    private static <T> T request(String url, Function<HttpResponse, T> reader, T fallback) {
        // The reader runs inside the try, so its own exceptions also yield the fallback, and the
        // response is closed afterwards.
        try (HttpResponse response = HttpRequest.get(url).setFollowRedirects(true).timeout(TIMEOUT).execute()) {
            return reader.apply(response);
        } catch (Exception e) {
            log.debug("请求 {} 失败：{}", url, e.getMessage());
            return fallback;
        }
    }
}
