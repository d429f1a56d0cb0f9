/*
 * Starts, retunes or stops one cron job that periodically calls LinksSubmitService.cleanLinks,
 * based on the config passed to run. The job id is kept in a static field shared by all instances,
 * and null means no job is scheduled. A shutdown hook that stops the cron scheduler is added when
 * the job starts and removed when it stops.
 */
package site.dorvaro.linkssubmit.task;

import static site.dorvaro.linkssubmit.constant.CommonConstant.CLOSED;

import cn.hutool.core.lang.Console;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.cron.CronUtil;
import cn.hutool.cron.pattern.CronPattern;
import cn.hutool.cron.task.Task;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import site.dorvaro.linkssubmit.config.LinksSubmitConfig;
import site.dorvaro.linkssubmit.service.LinksSubmitService;

@Component
@RequiredArgsConstructor
public class CleanLinksTask {

    private final LinksSubmitService linksSubmitService;
    public static String CLEAN_LINKS_SCHEDULE_ID = null;

    /**
     * Stops the cron scheduler at shutdown; added when the job starts and removed when it closes.
     */
    private static final Thread CRON_STOP_HOOK = new Thread(CronUtil::stop);

    public void run(LinksSubmitConfig linksSubmitConfig) {
        // The job is turned off only when both clean options equal CLOSED; if either is open, the
        // job is kept or started.
        if (StrUtil.equals(linksSubmitConfig.getCleanLinks(), CLOSED) && StrUtil.equals(linksSubmitConfig.getCleanNotFriendsLinks(), CLOSED)) {
            if (ObjectUtil.isNotNull(CLEAN_LINKS_SCHEDULE_ID)) {
                boolean isClosedSuccess = CronUtil.remove(CLEAN_LINKS_SCHEDULE_ID);
                // If removal fails, the id stays set, so a later call with both options closed
                // tries again.
                if (isClosedSuccess) {
                    CLEAN_LINKS_SCHEDULE_ID = null;
                    Runtime.getRuntime().removeShutdownHook(CRON_STOP_HOOK);
                    Console.log("定时清理友链任务关闭成功");
                } else {
                    Console.log("定时清理友链任务关闭失败");
                }
            }
        } else {
            // With no job yet, a new one is scheduled from the config's cron expression; otherwise
            // the existing job keeps its id and only its pattern is replaced.
            if (ObjectUtil.isNull(CLEAN_LINKS_SCHEDULE_ID)) {
                // 任务id是空的，启动一个新的任务
                String scheduleId = CronUtil.schedule(linksSubmitConfig.getCleanLinksCornExpression(), new Task() {
                    @Override
                    public void execute() {
                        Console.log("执行定时清理友链任务");
                        // cleanLinks subscribes its own clean-up, so calling it runs the cleanup.
                        linksSubmitService.cleanLinks();
                    }
                });
                CLEAN_LINKS_SCHEDULE_ID = scheduleId;
                Runtime.getRuntime().addShutdownHook(CRON_STOP_HOOK);
                Console.log("定时清理友链任务启动成功，任务id：{}", CLEAN_LINKS_SCHEDULE_ID);
            } else {
                //更新CRON表达式
                CronUtil.updatePattern(CLEAN_LINKS_SCHEDULE_ID, new CronPattern(linksSubmitConfig.getCleanLinksCornExpression()));
                Console.log("定时清理友链任务更新");
            }
        }
    }

}
