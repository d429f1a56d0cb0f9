/*
 * Calls the service beans directly to pin the rules the routes rely on. It covers how a Link is
 * named, grouped and annotated, and that Link and LinkStorage lookups match by host. It also
 * checks that deleting a LinkStorage removes it, that a Friend is created once per RSS URL, and
 * that settings are read back from the ConfigMap when the cache holds nothing.
 */
package site.dorvaro.linkssubmit;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.entry;
import static site.dorvaro.linkssubmit.StandInSupport.HALO;
import static site.dorvaro.linkssubmit.StandInSupport.bean;
import static site.dorvaro.linkssubmit.StandInSupport.saveSettings;

import cn.hutool.crypto.digest.MD5;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import run.halo.app.extension.ConfigMap;

import site.dorvaro.linkssubmit.config.LinksSubmitConfig;
import site.dorvaro.linkssubmit.scheme.Friend;
import site.dorvaro.linkssubmit.scheme.Link;
import site.dorvaro.linkssubmit.scheme.LinkStorage;
import site.dorvaro.linkssubmit.service.FriendService;
import site.dorvaro.linkssubmit.service.LinkStorageService;
import site.dorvaro.linkssubmit.service.LinksService;
import site.dorvaro.linkssubmit.utils.PluginCacheManager;

/**
 * Rules of the services the jobs rest on, through the beans the stand-in wires.
 */
class ServiceRulesTest {

    @Test
    void linkFromSubmissionIsNamedByDomainFallsBackToDefaultGroupAndMergesAnnotations() {
        // Settings annotations come as Key and Value pairs, and one of them is an email.
        saveSettings(Map.of("groupName", "friends", "annotationsList",
                List.of(Map.of("Key", "source", "Value", "settings"), Map.of("Key", "email", "Value", "owner@my.site"))));

        Link link = bean(LinksService.class).create(submission("https://Rules.example/blog", null)).block();
        // The name is the 16-character MD5 hex of the lowercased host alone, so letter case and
        // path do not change it.
        assertThat(link.getMetadata().getName()).isEqualTo(MD5.create().digestHex16("rules.example"));
        // A submission without a group falls back to the configured default.
        assertThat(link.getSpec().getGroupName()).isEqualTo("friends");
        // The submission's email replaces the settings value for the same key, source is kept, and
        // linkPageUrl is added.
        assertThat(link.getMetadata().getAnnotations()).containsOnly(entry("source", "settings"),
                entry("email", "visitor@rules.example"), entry("linkPageUrl", "https://rules.example/links"));
        // A different path on the same host finds the link, so the lookup goes by host.
        assertThat(bean(LinksService.class).fetchByUrl("https://rules.example/other").block()).isNotNull();

        Link grouped = bean(LinksService.class).create(submission("https://grouped.example", "tech")).block();
        assertThat(grouped.getSpec().getGroupName()).isEqualTo("tech");
        // Restores the defaults for the tests that follow.
        saveSettings(Map.of());
    }

    @Test
    void deletingASubmissionRemovesIt() {
        LinkStorageService service = bean(LinkStorageService.class);
        service.create(submission("https://waiting.example", null)).block();
        // The lookup again goes by host: another path on the same host finds the pending entry.
        assertThat(service.fetchByUrl("https://waiting.example/page").block()).isNotNull();

        service.delete("https://waiting.example").block();
        assertThat(service.fetchByUrl("https://waiting.example").blockOptional()).isEmpty();
    }

    @Test
    void friendIsCreatedOncePerRssUrl() {
        LinkStorage submission = submission("https://reader.example", null);
        submission.setRssUrl("https://reader.example/rss.xml");

        Friend created = bean(FriendService.class).createFriendByLinkStorage(submission).block();
        assertThat(created.getMetadata().getName()).startsWith("friend-");
        assertThat(created.getSpec().getSubmittedType()).isEqualTo(Friend.Spec.SubmittedType.SUBMITTED);
        assertThat(created.getStatus().getStatusType()).isEqualTo(Friend.Status.StatusType.OK);

        // A second call with the same RSS URL returns the existing Friend instead of making a new
        // one, and isFriend reports 1 for that feed.
        Friend again = bean(FriendService.class).createFriendByLinkStorage(submission).block();
        assertThat(again.getMetadata().getName()).isEqualTo(created.getMetadata().getName());
        assertThat(bean(FriendService.class).isFriend("https://reader.example/rss.xml").block()).isEqualTo(1);
    }

    @Test
    void settingsAreReadFromTheConfigMapWhenTheCacheIsEmpty() throws Exception {
        // Putting null under the cache key forces getConfig to read the ConfigMap.
        PluginCacheManager.put(LinksSubmitConfig.CACHE_KEY, null);

        // The expected value is the JSON stored under the settings group, read into
        // LinksSubmitConfig.
        String stored = HALO.client().fetch(ConfigMap.class, LinksSubmitConfig.CONFIG_MAP_NAME).orElseThrow()
                .getData().get(LinksSubmitConfig.GROUP);
        assertThat(bean(PluginCacheManager.class).getConfig())
                .isEqualTo(new ObjectMapper().readValue(stored, LinksSubmitConfig.class));
    }

    /**
     * Builds a fixed submission whose RSS URL stays empty unless a test sets one.
     */
    private static LinkStorage submission(String url, String groupName) {
        LinkStorage submission = new LinkStorage();
        submission.setUrl(url);
        submission.setDisplayName("规则测试");
        submission.setGroupName(groupName);
        submission.setEmail("visitor@rules.example");
        submission.setLinkPageUrl("https://rules.example/links");
        submission.setRssUrl("");
        return submission;
    }
}
