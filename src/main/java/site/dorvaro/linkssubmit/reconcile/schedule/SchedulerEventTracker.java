/*
 * Persisted record of one scheduled job, stored as a custom resource of the declared group,
 * version and kind; the reconciler reads it to decide whether the job is due and writes the run
 * times back.
 */
package site.dorvaro.linkssubmit.reconcile.schedule;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * 自定义资源，记录定时任务的调度状态
 *
 */
@EqualsAndHashCode(callSuper = true)
@GVK(kind = "SchedulerEventTracker",
        group = "tools.lywq.site",
        version = "v1alpha1",
        singular = "schedulerEventTracker",
        plural = "schedulerEventTrackers")
@Data
@ToString
public class SchedulerEventTracker extends AbstractExtension {

    @Schema(required = true)
    private String name;

    @Schema(required = true)
    private Boolean runEnabled;

    @Schema(required = true)
    private String cornExpression;

    /**
     * Unset until the first run, in which case the reconciler measures from the resource's
     * creation time instead.
     */
    private Instant lastScheduledTimestamp;

    private Instant nextSchedulingTimestamp;

}
