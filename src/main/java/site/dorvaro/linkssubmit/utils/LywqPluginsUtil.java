/*
 * Decides whether the plugin is authorized for the current site by querying a remote authorization
 * service, and keeps the license it returns in a file under the user's home directory. checkAuth
 * tries four things in order: a cached offline flag, a cached 30-second result, a match between
 * the site domain and the service host, and finally a blocking GET whose outcome is written back
 * to the cache and, on first success, to the license file. Every GET goes through sendGet, which
 * records in the shared timed cache whether the service answered. After a failure, checkAuth
 * returns true without network calls until that entry expires. checkVersion fetches the published
 * plugin version off the event loop and answers with a badge image proxied from the shields
 * service.
 */
package site.dorvaro.linkssubmit.utils;

import cn.hutool.cache.CacheUtil;
import cn.hutool.cache.impl.TimedCache;
import cn.hutool.core.date.DateUnit;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONUtil;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.Optional;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.pf4j.PluginWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;
import reactor.util.retry.Retry;

import run.halo.app.infra.ExternalUrlSupplier;

import site.dorvaro.linkssubmit.entity.LywqPluginVo;
import site.dorvaro.linkssubmit.entity.ResultsVO;

@Component
public class LywqPluginsUtil {
    private static final Logger log = LoggerFactory.getLogger(LywqPluginsUtil.class);
    private static final String ROOT_PATH = "/.halo2/plugins/lywqPlugins/";
    private static final String LICENSE_PATH = "/license.key";
    /**
     * Read once at class load from a JVM system property, so changing it needs a restart. Every
     * endpoint URL below and the domain comparison in checkCenter derive from it.
     */
    public static final String CENTER_URL = System.getProperty("linkssubmit.center-url", "https://plugin-center.example");
    private static final String SHIELDS_URL = System.getProperty("linkssubmit.shields-url", "https://img.shields.io");

    private static final String referer = "https://www.baidu.com";
    private static final String AUTH_URL = CENTER_URL + "/lywqPluginAuth/public/auth";
    private static final String AUTH_USER_URL = CENTER_URL + "/lywqPluginAuth/public/authUser";
    private static final String CHECK_USER_URL = CENTER_URL + "/lywqPluginAuth/public/checkUser";
    private static final String CHECK_AUTH_URL = CENTER_URL + "/lywqPluginAuth/public/checkAuth";
    private static final String PLUGIN_INFO_URL = CENTER_URL + "/lywqPluginAuth/public/pluginInfo";
    private static final String PLUGIN_KEY = "linksSubmit";
    /**
     * Filled with PLUGIN_KEY and the site authority, e.g.
     * pluginKey=linksSubmit&authDomain=blog.example.com:8090. Values are inserted as they are.
     */
    private static final String PARAM_FORMAT = "pluginKey=%s&authDomain=%s";
    
    // 使用WebClient进行HTTP请求
    private static final WebClient WEB_CLIENT = WebClient.builder()
        .defaultHeader("Referer", referer)
        .build();
    /**
     * Resolves to <user.home>/.halo2/plugins/lywqPlugins/linksSubmit/license.key. hasAuth and
     * doAuth look only at whether this file exists, not at its content.
     */
    private static Path path = Paths.get(System.getProperty("user.home"), ROOT_PATH).resolve(PLUGIN_KEY + LICENSE_PATH);
    private final ExternalUrlSupplier externalUrl;
    private final PluginWrapper pluginWrapper;

    /**
     * Shared by the offline and auth-result checks. Entries default to one hour, but both writers
     * pass their own shorter timeouts.
     */
    TimedCache<String, String> timedCache = CacheUtil.newTimedCache(1 * DateUnit.HOUR.getMillis());

    public LywqPluginsUtil(ExternalUrlSupplier externalUrl, PluginWrapper pluginWrapper) {
        this.externalUrl = externalUrl;
        this.pluginWrapper = pluginWrapper;
    }

    /**
     * 检查授权
     **/
    public boolean checkAuth() {
        // Within 30 minutes of a failed request, authorization is granted without contacting the
        // service.
        if (isOffline()) {
            return true;
        }

        // 检查缓存中的授权标志
        if (checkAuthFlag(null)) {
            return true;
        }

        if (checkCenter()) {
            return true;
        }

        boolean fileExists = Files.exists(path);
        try {
            // Without a license file the request carries no license, and on a 200 reply
            // handleAuthResponse saves the returned data as the new license.
            if (!fileExists) {
                String params = String.format(PARAM_FORMAT, PLUGIN_KEY, getCurrentDomain());
                ResultsVO resultsVO = sendGet(CHECK_AUTH_URL, params);
                return handleAuthResponse(resultsVO);
            }

            // With a file present, its whole content is sent as the license parameter for the
            // service to validate.
            String licenseContent = new String(Files.readAllBytes(path));
            String params = String.format("pluginKey=%s&authDomain=%s&license=%s", PLUGIN_KEY, getCurrentDomain(), licenseContent);
            ResultsVO resultsVO = sendGet(CHECK_AUTH_URL, params);
            return handleAuthResponse(resultsVO);
        } catch (Exception e) {
            log.error("Error during authorization check: " + e.getMessage());
            // sendGet has already set the offline flag, so later checkAuth calls return true at
            // once. This call falls back to the local view: a center-domain match or an existing
            // license file.
            return hasAuth();
        }
    }

    /**
     * Turns the service reply into a boolean and caches it for 30 seconds through checkAuthFlag.
     * On code 200 with no license file yet, data is taken as the license text and written, and the
     * result is true only if that write succeeded. Any other code caches false.
     */
    private boolean handleAuthResponse(ResultsVO resultsVO) throws IOException {
        if (ObjectUtils.isEmpty(resultsVO)) {
            log.error("请求失败！");
            return false;
        }
        if (resultsVO.getCode() == 200) {
            if (!Files.exists(path)) {
                boolean createLicenseFlag = createLicense(resultsVO.getData().toString());
                checkAuthFlag(createLicenseFlag);
                return createLicenseFlag;
            }
            checkAuthFlag(true);
            return true;
        }
        log.error("请求失败，状态码：{}，错误信息：{}", resultsVO.getCode(), resultsVO.getMsg());
        checkAuthFlag(false);
        return false;
    }

    /**
     * Returns false if the file already exists or on any I/O error, so true means this call wrote
     * the file.
     */
    private boolean createLicense(String license) {
        try {
            // Ensure all directories exist
            Path parentDir = path.getParent();
            // createDirectories does nothing for directories that already exist, so it can run on
            // every call.
            Files.createDirectories(parentDir);

            if (Files.exists(path)) {
                return false;
            }
            // Use Files.writeString for creating the file
            // CREATE: create the file if it doesn't exist
            // WRITE: open for write access
            Files.writeString(path, license, StandardOpenOption.CREATE, StandardOpenOption.WRITE);

            return true;

        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Gives true when no file remains afterwards, including when none existed. Only an I/O error
     * gives false.
     */
    public boolean deleteLicense() {
        try {
            if (Files.exists(path)) {
                Files.delete(path);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 获取当前域名
     * @return 当前域名
     */
    private String getCurrentDomain() {
        URL externalUrlRaw = externalUrl.getRaw();
        return externalUrlRaw.getAuthority();
    }

    /**
     * 是否授权
     */
    public boolean hasAuth() {
        // Makes no network call: it checks only the center-domain match or the presence of the
        // license file.
        if (checkCenter()) {
            return true;
        }
        return Files.exists(path);
    }

    /**
     * 申请授权
     *
     * @param authUser 授权用户
     */
    public boolean doAuth(String authUser) {
        // Requests authorization only when no license file exists; with a file present it returns
        // false. A 200 reply gives true but stores nothing here, because the license is written
        // later when checkAuth gets a 200 without a file.
        if (checkCenter()) {
            return true;
        }
        boolean fileExists = Files.exists(path);
        if (!fileExists) {
            try {
                String params = String.format("pluginKey=%s&authDomain=%s&authUser=%s", PLUGIN_KEY, getCurrentDomain(), authUser);
                ResultsVO resultsVO = sendGet(AUTH_URL, params);
                if (!ObjectUtils.isNotEmpty(resultsVO)) {
                    return false;
                }
                if (resultsVO.getCode() != 200) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Asks the service whether authUser is known. An empty reply, a non-200 code or any exception
     * gives false.
     */
    public boolean hasUser(String authUser) {
        try {
            String params = String.format("authUser=%s", authUser);
            ResultsVO resultsVO = sendGet(CHECK_USER_URL, params);
            if (!ObjectUtils.isNotEmpty(resultsVO)) {
                return false;
            }
            if (resultsVO.getCode() != 200) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Blocking GET with 3-second connect and read timeouts that also keeps the offline flag
     * current. A non-2xx status or any exception stores true, and a 2xx response stores false.
     */
    private ResultsVO sendGet(String url, String param) throws Exception {
        try {
            String reqUrl = url + "?" + param;
            HttpRequest request = HttpUtil.createGet(reqUrl);
            request.setConnectionTimeout(3000);
            request.setReadTimeout(3000);
            HttpResponse response = request.execute();
            if (!response.isOk()) {
                offlineProcessing(true);
                throw new Exception("请求失败！");
            }
            offlineProcessing(false);
            // The flag is cleared before parsing. If parsing throws, the catch below sets it back
            // to true.
            return JSONUtil.toBean(response.body(), ResultsVO.class);
        } catch (Exception e) {
            offlineProcessing(true);
            throw e;
        }
    }

    /**
     * 获取插件信息
     */
    private LywqPluginVo getPluginInfo() {
        try {
            ResultsVO resultsVO = sendGet(PLUGIN_INFO_URL, "pluginKey=" + PLUGIN_KEY);
            if (!ObjectUtils.isNotEmpty(resultsVO)) {
                return null;
            }
            if (resultsVO.getCode() != 200) {
                return null;
            }
            // 把data转为LywqPluginVo
            LywqPluginVo lywqPluginVo = JSONUtil.toBean(resultsVO.getData().toString(), LywqPluginVo.class);
            return lywqPluginVo;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 检查版本更新
     **/
    public Mono<ServerResponse> checkVersion(ServerRequest serverRequest) {
        // 插件信息的请求是阻塞的，放到 boundedElastic 线程上执行，不占用事件循环线程
        return Mono.fromCallable(() -> Optional.ofNullable(getPluginInfo()))
            .subscribeOn(Schedulers.boundedElastic())
            .flatMap(pluginInfo -> {
                // getPluginInfo can return null, so it is wrapped in an Optional. fromCallable
                // would complete empty on null, skipping this flatMap and sending no response.
                LywqPluginVo lywqPluginVo = pluginInfo.orElse(null);
                String localVersion = pluginWrapper.getDescriptor().getVersion();
                // When plugin info is unavailable, the local version counts as latest, so the
                // badge shows the current version in green with an empty link.
                String lastVersion = ObjectUtil.isNotEmpty(lywqPluginVo) ? lywqPluginVo.getVersion() : localVersion;
                String url = ObjectUtil.isNotEmpty(lywqPluginVo) ? lywqPluginVo.getUrl() : "";
                String tipContent = "当前版本";
                String tipVersion = localVersion;
                String tipColor = "green";
                String shieldsIcon = SHIELDS_URL + "/badge/%s-V%s-%s?link=%s";
                // 对比版本号
                if (!localVersion.equals(lastVersion)) {
                    tipContent = "最新版本";
                    tipVersion = lastVersion;
                    tipColor = "blue";
                }
                // Example: local 1.0.0 and remote 1.1.0 give /badge/最新版本-V1.1.0-blue?link=<url>.
                String shieldsIconUrl = String.format(shieldsIcon, tipContent, tipVersion, tipColor, url);
                return getImageBytes(shieldsIconUrl);
            });
    }

    // 获取图片并以原内容类型返回
    private Mono<ServerResponse> getImageBytes(String url) {
        // Retries up to 3 times with backoff starting at 300 ms. The 5-second timeout is applied
        // after retryWhen, so it limits the whole sequence including the retries.
        return WEB_CLIENT.get()
            .uri(url)
            .exchange()
            .flatMap(response -> {
                HttpHeaders headers = response.headers().asHttpHeaders();
                // 缺少 content-type 时按二进制内容返回
                String contentType = Optional.ofNullable(headers.getContentType())
                    .orElse(MediaType.APPLICATION_OCTET_STREAM).toString();
                return response.bodyToMono(byte[].class)
                    .flatMap(imageBytes -> 
                        ServerResponse.ok()
                            .header("content-type", contentType)
                            .bodyValue(imageBytes)
                    );
            })
            .retryWhen(Retry.backoff(3, Duration.ofMillis(300)))
            .timeout(Duration.ofSeconds(5));
    }


    /**
     * Strips only the scheme from CENTER_URL and compares what remains with the site authority.
     * When the site itself hosts the service, it always counts as authorized.
     */
    private boolean checkCenter() {
        String domain = StrUtil.removeAny(CENTER_URL, "http://", "https://");
        if (StringUtils.equals(domain, getCurrentDomain())) {
            return true;
        }
        return false;
    }

    private void offlineProcessing(boolean offlineFlag) {
        // Written on every sendGet. The 30-minute timeout overrides the cache's one-hour default.
        timedCache.put("offline", String.valueOf(offlineFlag), 30 * DateUnit.MINUTE.getMillis());
    }

    private boolean isOffline() {
        // Passing false keeps the read from refreshing the entry's last-access time, so reading
        // does not push back its expiry.
        String offline = timedCache.get("offline", false);
        if (StringUtils.isEmpty(offline)) {
            return false;
        }
        return Boolean.parseBoolean(offline);
    }

    /**
     * Has two uses. With null it reads the cached result, and a missing or expired entry reads as
     * false. With a value it caches that value for 30 seconds and returns it unchanged.
     */
    private boolean checkAuthFlag(Boolean checkAuthFlag) {
        if (ObjectUtil.isNull(checkAuthFlag)) {
            String checkAuthFlagStr = timedCache.get("checkAuthFlag", false);
            if (StringUtils.isEmpty(checkAuthFlagStr)) {
                return false;
            }
            return Boolean.parseBoolean(checkAuthFlagStr);
        }
        timedCache.put("checkAuthFlag", String.valueOf(checkAuthFlag), 30 * DateUnit.SECOND.getMillis());
        return checkAuthFlag;
    }

    /**
     * Returns the user the service has bound to this domain. Any exception or a non-200 reply
     * gives null.
     */
    public String getAuthUser() {
        try {
            String params = String.format("authDomain=%s", getCurrentDomain());
            ResultsVO resultsVO = sendGet(AUTH_USER_URL, params);
            if (!ObjectUtils.isNotEmpty(resultsVO)) {
                return null;
            }
            if (resultsVO.getCode() != 200) {
                return null;
            }
            return resultsVO.getData().toString();
        } catch (Exception e) {
            return null;
        }
    }
}
