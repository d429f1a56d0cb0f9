/*
 * Registers the plug-in's own LinkStorage and SchedulerEventTracker kinds with Halo's
 * SchemeManager when the plug-in starts, and unregisters them when it stops, so Halo can store
 * them only while the plug-in runs.
 */
package site.dorvaro.linkssubmit;

import org.springframework.stereotype.Component;

import run.halo.app.extension.SchemeManager;
import run.halo.app.plugin.BasePlugin;
import run.halo.app.plugin.PluginContext;

import site.dorvaro.linkssubmit.reconcile.schedule.SchedulerEventTracker;
import site.dorvaro.linkssubmit.scheme.LinkStorage;

/**
 * 插件启动类：注册本插件自有的自定义资源
 */
@Component
public class LinksSubmitPlugin extends BasePlugin {

    private final SchemeManager schemeManager;

    public LinksSubmitPlugin(PluginContext pluginContext, SchemeManager schemeManager) {
        super(pluginContext);
        this.schemeManager = schemeManager;
    }

    @Override
    public void start() {
        schemeManager.register(LinkStorage.class);
        schemeManager.register(SchedulerEventTracker.class);
    }

    @Override
    public void stop() {
        // Unregistering takes a registered Scheme, so each kind is looked up by class before it is
        // removed.
        schemeManager.unregister(schemeManager.get(LinkStorage.class));
        schemeManager.unregister(schemeManager.get(SchedulerEventTracker.class));
    }
}
