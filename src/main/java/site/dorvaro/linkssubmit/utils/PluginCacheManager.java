/*
 * Holds the plugin settings as a JSON string in a static 24-hour timed cache and parses them into
 * LinksSubmitConfig on demand. putConfig stores the group entry from new config-map data and
 * returns the parsed result. getConfig reads the cache first; on a miss it fetches the ConfigMap
 * through ExtensionClient and parses it without writing it back, so every later miss fetches
 * again.
 */
package site.dorvaro.linkssubmit.utils;

import cn.hutool.cache.Cache;
import cn.hutool.cache.CacheUtil;
import cn.hutool.core.date.DateUnit;
import cn.hutool.core.util.ObjectUtil;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.ExtensionClient;

import site.dorvaro.linkssubmit.config.LinksSubmitConfig;

@Component
@AllArgsConstructor
public class PluginCacheManager {
    private final ExtensionClient client;

    /**
     * Static, so every instance and the static put and get methods share the same entries.
     */
    private static final Cache<String, String> configCache = CacheUtil.newTimedCache(24 * DateUnit.HOUR.getMillis());

    public static void put(String key, String value) {
        configCache.put(key, value);
    }

    public static String get(String key) {
        return configCache.get(key);
    }

    public <T> T getObject(String key, Class<T> clazz) {
        String value = configCache.get(key);
        return toObject(value, clazz);
    }

    public LinksSubmitConfig putConfig(Map<String, String> configMapData) {
        String config = configMapData.get(LinksSubmitConfig.GROUP);
        configCache.put(LinksSubmitConfig.CACHE_KEY, config);
        return getConfig();
    }

    public LinksSubmitConfig getConfig() {
        LinksSubmitConfig linksSubmitConfig = getObject(LinksSubmitConfig.CACHE_KEY, LinksSubmitConfig.class);
        if (ObjectUtil.isNull(linksSubmitConfig)) {
            // Only runs when the cache holds no parseable value, for example after the 24-hour
            // expiry.
            Optional<ConfigMap> configMapOptional = client.fetch(ConfigMap.class, LinksSubmitConfig.CONFIG_MAP_NAME);
            if (configMapOptional.isPresent()) {
                ConfigMap configMap = configMapOptional.get();
                String configStr = configMap.getData().get(LinksSubmitConfig.GROUP);
                linksSubmitConfig = toObject(configStr, LinksSubmitConfig.class);
            }
        }
        // Null when neither the cache nor the ConfigMap provides the config.
        return linksSubmitConfig;
    }

    public <T> T toObject(String value, Class<T> clazz) {
        // A null string yields null rather than an error. Malformed JSON is rethrown as a
        // RuntimeException, so it reaches callers of getConfig and putConfig.
        if (ObjectUtil.isNotNull(value)) {
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                return objectMapper.readValue(value, clazz);
            } catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }
}
