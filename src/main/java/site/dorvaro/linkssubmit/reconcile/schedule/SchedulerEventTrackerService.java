/*
 * Lookup and save operations for SchedulerEventTracker records, used by the reconciler.
 */
package site.dorvaro.linkssubmit.reconcile.schedule;

/**
 * 对 SchedulerEventTracker 的操作
 *
 */
public interface SchedulerEventTrackerService {

    SchedulerEventTracker getByName(String name);

    void addOrUpdate(SchedulerEventTracker schedulerEventTracker);

}
