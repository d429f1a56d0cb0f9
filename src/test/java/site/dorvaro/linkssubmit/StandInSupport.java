/*
 * Starts HaloStandIn.shared once, when the class loads, and exposes its router through a
 * WebTestClient, along with its beans, the clean-up tracker and saveSettings. The plug-in's
 * settings cache is static, so all test classes share this one instance and put the settings back
 * themselves.
 */
package site.dorvaro.linkssubmit;

import static org.awaitility.Awaitility.await;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.test.web.reactive.server.WebTestClient;

import run.halo.app.extension.ConfigMap;

import site.dorvaro.linkssubmit.config.LinksSubmitConfig;
import site.dorvaro.linkssubmit.reconcile.CleanLinksScheduler;
import site.dorvaro.linkssubmit.reconcile.schedule.SchedulerEventTracker;
import site.dorvaro.linkssubmit.reconcile.schedule.SchedulerEventTrackerService;
import site.dorvaro.linkssubmit.utils.PluginCacheManager;
import standin.HaloStandIn;

/**
 * The plug-in as the Halo stand-in starts it, once for all tests: its settings cache is static.
 */
final class StandInSupport {

    /**
     * HALO is declared before WEB because static fields initialize in order and WEB needs HALO's
     * router.
     */
    static final HaloStandIn HALO = start();

    static final WebTestClient WEB = WebTestClient.bindToRouterFunction(HALO.router())
            .configureClient().responseTimeout(Duration.ofSeconds(20)).build();

    private static final ObjectMapper JSON = new ObjectMapper();

    private StandInSupport() {
    }

    private static HaloStandIn start() {
        try {
            return HaloStandIn.shared();
        } catch (IOException e) {
            // A static initializer cannot throw a checked exception, so the IOException is
            // wrapped.
            throw new UncheckedIOException(e);
        }
    }

    static <T> T bean(Class<T> type) {
        return HALO.context().getBean(type);
    }

    static SchedulerEventTracker cleanLinksTracker() {
        // The clean-up job's tracker is found by CleanLinksScheduler's schedule id.
        return bean(SchedulerEventTrackerService.class).getByName(CleanLinksScheduler.CLEAN_LINKS_SCHEDULE_ID);
    }

    /**
     * Saves the default settings with these changes through Halo's API, as the console does, and
     * waits until the plug-in has read them.
     */
    static LinksSubmitConfig saveSettings(Map<String, Object> changes) {
        // Each call starts from the setting defaults, so changes never pile up across calls, and
        // an empty map restores the defaults.
        Map<String, Object> basic = new LinkedHashMap<>(HALO.settingDefaults(LinksSubmitConfig.GROUP));
        basic.putAll(changes);
        // The stored ConfigMap is fetched so that the PUT sends it back with only the settings
        // group entry replaced.
        ConfigMap configMap = HALO.client().fetch(ConfigMap.class, LinksSubmitConfig.CONFIG_MAP_NAME).orElseThrow();
        try {
            configMap.putDataItem(LinksSubmitConfig.GROUP, JSON.writeValueAsString(basic));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        WEB.put().uri("/api/v1alpha1/configmaps/" + LinksSubmitConfig.CONFIG_MAP_NAME).bodyValue(configMap)
                .exchange().expectStatus().isOk();
        // The PUT's reply does not mean the plug-in has read the change, so the helper polls for
        // up to 10 seconds until the cache equals the config built from the same map.
        LinksSubmitConfig expected = JSON.convertValue(basic, LinksSubmitConfig.class);
        await().atMost(Duration.ofSeconds(10)).until(() -> expected.equals(bean(PluginCacheManager.class).getConfig()));
        return expected;
    }
}
