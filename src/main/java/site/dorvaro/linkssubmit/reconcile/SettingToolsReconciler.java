/*
 * Reacts to ConfigMap changes. When the plugin's own config map appears or changes, it stores the
 * new settings through PluginCacheManager and writes a SchedulerEventTracker for the cleanup job.
 * The tracker carries the cleanup id, an enabled flag and the configured schedule expression.
 * Other config maps, and a config map that cannot be fetched, cause no change. Every request ends
 * with doNotRetry.
 */
package site.dorvaro.linkssubmit.reconcile;

import static site.dorvaro.linkssubmit.constant.CommonConstant.CLOSED;

import cn.hutool.core.util.StrUtil;

import org.springframework.stereotype.Component;

import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;

import site.dorvaro.linkssubmit.config.LinksSubmitConfig;
import site.dorvaro.linkssubmit.reconcile.schedule.SchedulerEventTracker;
import site.dorvaro.linkssubmit.reconcile.schedule.SchedulerEventTrackerService;
import site.dorvaro.linkssubmit.utils.PluginCacheManager;

@Component
public class SettingToolsReconciler implements Reconciler<Reconciler.Request> {

    private final ExtensionClient client;
    private final PluginCacheManager pluginCacheManager;
    private final SchedulerEventTrackerService schedulerEventTrackerService;

    @Override
    public Result reconcile(Request request) {
        final String name = request.name();
        // The controller watches every ConfigMap, so only the plugin's named config map is handled
        // here.
        if (StrUtil.equals(name, LinksSubmitConfig.CONFIG_MAP_NAME)) {
            // If the config map is absent, nothing is updated and the last cached settings stay in
            // place.
            client.fetch(ConfigMap.class, name).ifPresent(configMap -> {
                LinksSubmitConfig linksSubmitConfig = pluginCacheManager.putConfig(configMap.getData());
                // 清理定时任务
                SchedulerEventTracker schedulerEventTracker = new SchedulerEventTracker();
                // This name is what CleanLinksScheduler checks before running cleanup.
                schedulerEventTracker.setName(CleanLinksScheduler.CLEAN_LINKS_SCHEDULE_ID);
                String cleanLinks = linksSubmitConfig.getCleanLinks();
                String cleanNotFriendsLinks = linksSubmitConfig.getCleanNotFriendsLinks();
                // The job runs if either cleanup setting is not "closed". For example, cleanLinks
                // "closed" and cleanNotFriendsLinks anything else gives true, and both "closed"
                // gives false. A null setting is not equal to "closed", so it also enables the
                // job.
                boolean runEnabled = !StrUtil.equals(cleanLinks, CLOSED) || !StrUtil.equals(cleanNotFriendsLinks, CLOSED);
                schedulerEventTracker.setRunEnabled(runEnabled);
                schedulerEventTracker.setCornExpression(linksSubmitConfig.getCleanLinksCornExpression());
                // Passes the tracker to the service, which adds it or updates the existing one of
                // the same name.
                schedulerEventTrackerService.addOrUpdate(schedulerEventTracker);

            });

        }
        return Result.doNotRetry();
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        // Registers this reconciler for ConfigMap extensions.
        return builder.extension(new ConfigMap()).build();
    }

    public SettingToolsReconciler(ExtensionClient client, PluginCacheManager pluginCacheManager, SchedulerEventTrackerService schedulerEventTrackerService) {
        this.client = client;
        this.pluginCacheManager = pluginCacheManager;
        this.schedulerEventTrackerService = schedulerEventTrackerService;
    }
}
