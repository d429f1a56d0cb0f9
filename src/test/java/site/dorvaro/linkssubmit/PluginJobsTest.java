/*
 * Checks what the plug-in does once the host has started it: registered kinds, the group list for
 * the form, page rendering with custom CSS, and how saved settings drive the clean-up schedule.
 * Schedule checks read the clean-up SchedulerEventTracker and poll with Awaitility, because the
 * tracker changes only after a save is taken in.
 */
package site.dorvaro.linkssubmit;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static site.dorvaro.linkssubmit.StandInSupport.WEB;
import static site.dorvaro.linkssubmit.StandInSupport.bean;
import static site.dorvaro.linkssubmit.StandInSupport.cleanLinksTracker;
import static site.dorvaro.linkssubmit.StandInSupport.saveSettings;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import run.halo.app.extension.Scheme;
import run.halo.app.extension.SchemeManager;

import site.dorvaro.linkssubmit.entity.LinkGroupVO;
import site.dorvaro.linkssubmit.reconcile.schedule.SchedulerEventTracker;
import site.dorvaro.linkssubmit.scheme.LinkStorage;

/**
 * The jobs the Halo stand-in runs: start, groups, the page, saving settings and the schedule.
 */
class PluginJobsTest {

    /**
     * The settings cache is static and shared, so each test ends on the defaults.
     */
    @AfterEach
    void restoreSettings() {
        saveSettings(Map.of());
    }

    @Test
    void startRegistersThePluginsOwnKinds() {
        // The host runs start, so both kinds must already be among the registered schemes.
        assertThat(bean(SchemeManager.class).schemes()).extracting(Scheme::type)
                .contains(LinkStorage.class, SchedulerEventTracker.class);
    }

    @Test
    void linkGroupsLeaveOutForbiddenGroupsAndSelectTheDefault() {
        // The forbid list mixes names with a blank entry and spaces, and the reply must hold
        // exactly the two groups not named in it.
        saveSettings(Map.of("groupName", "tech", "forbidSelectedGroupName", "lost, ,other"));

        WEB.get().uri("/linksSubmit/linkGroups").exchange()
                .expectStatus().isOk()
                .expectBodyList(LinkGroupVO.class)
                .value(groups -> {
                    assertThat(groups).extracting(LinkGroupVO::getGroupId).containsExactlyInAnyOrder("friends", "tech");
                    // Only the configured default group is marked selected.
                    assertThat(groups).filteredOn(LinkGroupVO::isSelected).extracting(LinkGroupVO::getGroupId)
                            .containsExactly("tech");
                    assertThat(groups).extracting(LinkGroupVO::getDisplayName).contains("技术博客");
                });
    }

    @Test
    void flaggedPageShowsContentWithoutFormAndCustomCssOnlyInItsHead() {
        String css = "<style>.links-custom{color:red}</style>";
        saveSettings(Map.of("useCustomStyle", true, "customCss", css));

        String flagged = page("/links");
        assertThat(flagged).contains("欢迎与本站交换友链").doesNotContain("linksSubmit_form");
        // The CSS must sit before the closing head tag, and a page other than the flagged one must
        // not receive it.
        assertThat(flagged.substring(0, flagged.indexOf("</head>"))).contains(css);
        assertThat(page("/about")).contains("关于本站").doesNotContain(css);

        // Map.of rejects null values, so a HashMap carries the null redirectPage. Both pages must
        // still render.
        Map<String, Object> noRedirectPage = new HashMap<>();
        noRedirectPage.put("redirectPage", null);
        saveSettings(noRedirectPage);
        assertThat(page("/links")).contains("欢迎与本站交换友链");
        assertThat(page("/about")).contains("关于本站");
    }

    @Test
    void savingSettingsUpdatesTheCacheAndTheCleanUpSchedule() {
        assertThat(saveSettings(Map.of("cleanNotFriendsLinks", "move", "cleanLinksCornExpression", "0 0 3 * * *"))
                .getCleanNotFriendsLinks()).isEqualTo("move");
        // The tracker changes after the save, so it is polled. Enabling the move mode sets
        // runEnabled to true.
        awaitTracker("0 0 3 * * *", true);

        // Each save starts from the defaults, so dropping the move mode turns runEnabled back off
        // while the new cron is kept.
        saveSettings(Map.of("cleanLinksCornExpression", "0 0 4 * * *"));
        awaitTracker("0 0 4 * * *", false);
    }

    @Test
    void cleanUpRunsOnlyWhenEnabledWithAValidCronAndItsSlotHasCome() throws InterruptedException {
        // A valid every-second cron with clean-up off: after 1.5 seconds no run may be recorded.
        saveSettings(Map.of("cleanLinksCornExpression", "* * * * * *"));
        awaitTracker("* * * * * *", false);
        Thread.sleep(1500);
        assertThat(cleanLinksTracker().getLastScheduledTimestamp()).isNull();

        // Clean-up on but with an unparseable cron: the tracker stores the text as given, yet no
        // run may be recorded.
        saveSettings(Map.of("cleanLinks", "delete", "cleanLinksCornExpression", "every second"));
        awaitTracker("every second", true);
        Thread.sleep(1500);
        assertThat(cleanLinksTracker().getLastScheduledTimestamp()).isNull();

        // Clean-up on with a valid cron: within 10 seconds a run is recorded, and the next slot
        // lies after it.
        saveSettings(Map.of("cleanLinks", "delete", "cleanLinksCornExpression", "* * * * * *"));
        await().atMost(Duration.ofSeconds(10)).untilAsserted(() -> {
            SchedulerEventTracker tracker = cleanLinksTracker();
            assertThat(tracker.getLastScheduledTimestamp()).isNotNull();
            assertThat(tracker.getNextSchedulingTimestamp()).isAfter(tracker.getLastScheduledTimestamp());
        });
    }

    /**
     * Polls for up to 10 seconds until the tracker shows this cron and this enable flag.
     */
    private static void awaitTracker(String cron, boolean runEnabled) {
        await().atMost(Duration.ofSeconds(10)).untilAsserted(() -> {
            SchedulerEventTracker tracker = cleanLinksTracker();
            assertThat(tracker.getCornExpression()).isEqualTo(cron);
            assertThat(tracker.getRunEnabled()).isEqualTo(runEnabled);
        });
    }

    private static String page(String path) {
        return WEB.get().uri(path).exchange().expectStatus().isOk()
                .expectBody(String.class).returnResult().getResponseBody();
    }
}
