/*
 * Base for cron-driven jobs: a subclass passes a job id and a task to the protected reconcile,
 * which loads the matching SchedulerEventTracker and runs the task once if a cron slot has passed
 * since the last recorded run. It then saves the new run times through the service and asks to be
 * queued again at the next slot. A missing, deleted or disabled tracker, an invalid zone or an
 * invalid cron each end with doNotRetry. setupWith makes the controller watch
 * SchedulerEventTracker resources.
 */
package site.dorvaro.linkssubmit.reconcile.schedule;

import cn.hutool.core.util.ObjectUtil;

import java.time.Clock;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.support.CronExpression;

import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;

/**
 * 定时任务调度的基类，按 SchedulerEventTracker 中的 cron 表达式执行任务
 *
 */
public abstract class SchedulerEventTrackerReconciler implements Reconciler<Reconciler.Request> {

    private static final Logger log = LoggerFactory.getLogger(SchedulerEventTrackerReconciler.class);

    private final SchedulerEventTrackerService schedulerEventTrackerService;

    /**
     * Used only to read the current instant, so its zone has no effect on the result.
     */
    private Clock clock;

    public SchedulerEventTrackerReconciler(SchedulerEventTrackerService schedulerEventTrackerService) {
        this.schedulerEventTrackerService = schedulerEventTrackerService;
        this.clock = Clock.systemDefaultZone();
    }

    /**
     * @param scheduleId  调度器 id ----》 资源的 name
     * @param runnable 执行任务
     * @return 下次调度时间
     */
    protected Result reconcile(String scheduleId,Runnable runnable) {
        // Null when no tracker carries this name; the final else branch then stops without
        // retrying.
        SchedulerEventTracker eventTracker = schedulerEventTrackerService.getByName(scheduleId);
        if (ObjectUtil.isNotNull(eventTracker)) {
            // 如果被删除了就不做处理了
            if (ExtensionUtil.isDeleted(eventTracker)) {
                return Result.doNotRetry();
            }
            // 如果不启用也不处理了
            if (!eventTracker.getRunEnabled()) {
                return Result.doNotRetry();
            }
            String cron = eventTracker.getCornExpression();
            // Cron slots are computed in TIME_ZONE; an unparsable ID logs an error and stops
            // instead of keeping the system zone.
            ZoneId zoneId = ZoneId.systemDefault();
            if (TIME_ZONE != null) {
                try {
                    zoneId = ZoneId.of(TIME_ZONE);
                } catch (DateTimeException e) {
                    log.error("Invalid zone ID {}", TIME_ZONE, e);
                    return Result.doNotRetry();
                }
            }
            Instant now = Instant.now(this.clock);
            // 校验表达式是否正确
            if (!CronExpression.isValidExpression(cron)) {
                log.error("Cron expression {} is invalid.", cron);
                return Result.doNotRetry();
            }
            CronExpression cronExp = CronExpression.parse(cron);
            // A tracker that has never run is measured from its creation time, so the first slot
            // after creation triggers a run.
            Instant lastScheduledTimestamp =  Objects.requireNonNullElseGet(eventTracker.getLastScheduledTimestamp(),()-> eventTracker.getMetadata().getCreationTimestamp());
            ZonedDateTime nextFromNow = cronExp.next(now.atZone(zoneId));
            ZonedDateTime nextFromLast = cronExp.next(lastScheduledTimestamp.atZone(zoneId));
            // Equal next slots mean no slot fell between the last run and now. With an hourly
            // cron, last 10:00 and now 12:30 give 11:00 versus 13:00, so the task runs; last 12:00
            // gives 13:00 for both, so it waits. A cron with no later slot also forces a run.
            if (nextFromNow == null || nextFromLast == null || !Objects.equals(nextFromNow, nextFromLast)) {
                runnable.run();

                ZonedDateTime zonedNow = now.atZone(zoneId);
                ZonedDateTime lastScheduledAgainst = now.atZone(zoneId);
                ZonedDateTime nextScheduledAgainst = lastScheduledTimestamp.atZone(zoneId);
                // Advances from the last run to the latest slot strictly before now. Continuing
                // the example: 10:00, 11:00, 12:00, then 13:00 stops the loop, storing last 12:00
                // and next 13:00. If the last run is not before now, the stored last run stays at
                // now.
                while (nextScheduledAgainst != null && nextScheduledAgainst.isBefore(zonedNow)) {
                    lastScheduledAgainst = nextScheduledAgainst;
                    nextScheduledAgainst = cronExp.next(nextScheduledAgainst);
                }

                // 修改 lastScheduledTimestamp
                eventTracker.setLastScheduledTimestamp(lastScheduledAgainst.toInstant());

                if (nextScheduledAgainst != null) {
                    eventTracker.setNextSchedulingTimestamp(nextScheduledAgainst.toInstant());
                }

                // addOrUpdate replaces this object's metadata with a fresh one before deciding
                // between update and create.
                schedulerEventTrackerService.addOrUpdate(eventTracker);

                // If the cron has no further slot, nextScheduledAgainst is null and there is
                // nothing left to schedule.
                if (nextScheduledAgainst == null) {
                    return Result.doNotRetry();
                }
                // Requeues after the gap to the next slot, 30 minutes in the example above.
                return new Result(true, Duration.between(now, nextScheduledAgainst));
            }
            // 还没到下次调度时间，等到下次调度时间再来
            return new Result(true, Duration.between(now, nextFromNow));
        } else {
            return Result.doNotRetry();
        }
    }

    // 默认时区
    public static final String TIME_ZONE = "Asia/Shanghai";

    /**
     * Binds the controller to SchedulerEventTracker, so changes to trackers also lead to reconcile
     * calls.
     */
    @Override
    public Controller setupWith(ControllerBuilder builder) {
        // 监听 SchedulerEventTracker
        return builder
                .extension(new SchedulerEventTracker())
                // 这是自定义资源，不是定时任务
                .build();
    }

}
