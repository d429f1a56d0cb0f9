/*
 * Runs the link cleanup when a reconcile request names the cleanup schedule. It hands the name and
 * a cleanup action to the inherited reconcile overload from SchedulerEventTrackerReconciler.
 * Requests with any other name are dropped without retry. SettingToolsReconciler registers the
 * tracker under this same id.
 */
package site.dorvaro.linkssubmit.reconcile;

import org.springframework.stereotype.Component;

import run.halo.app.extension.controller.Reconciler;

import site.dorvaro.linkssubmit.reconcile.schedule.SchedulerEventTrackerReconciler;
import site.dorvaro.linkssubmit.reconcile.schedule.SchedulerEventTrackerService;
import site.dorvaro.linkssubmit.service.LinksSubmitService;

@Component
public class CleanLinksScheduler extends SchedulerEventTrackerReconciler implements Reconciler<Reconciler.Request> {

    /**
     * 清理友链定时任务的 ID
     */
    public static final String CLEAN_LINKS_SCHEDULE_ID = "cleanLinksSchedule";

    private final LinksSubmitService linksSubmitService;

    public CleanLinksScheduler(SchedulerEventTrackerService schedulerEventTrackerService, LinksSubmitService linksSubmitService) {
        super(schedulerEventTrackerService);
        this.linksSubmitService = linksSubmitService;
    }

    @Override
    public Result reconcile(Request request) {
        final String name = request.name();
        if (CLEAN_LINKS_SCHEDULE_ID.equals(name)) {
            // The base-class overload receives the cleanup as a deferred action and decides
            // whether and when to run it.
            return reconcile(name, () -> linksSubmitService.cleanLinks());
        }
        return Result.doNotRetry();
    }

}
