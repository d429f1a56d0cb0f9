/*
 * Builds one submission and a config with domain my.site, then checks that every notification
 * type's HTML mail contains all five submission fields and the domain, and that no two types share
 * a subject.
 */
package site.dorvaro.linkssubmit.enums;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

import site.dorvaro.linkssubmit.config.LinksSubmitConfig;
import site.dorvaro.linkssubmit.scheme.LinkStorage;

class NotificationTypeTest {

    @Test
    void eachMailCarriesTheSubmissionAndTheSiteDomain() {
        LinkStorage submission = new LinkStorage();
        submission.setDisplayName("小明的博客");
        submission.setUrl("https://xiaoming.example");
        // Escaping is part of the check: the mail must carry &lt; and &gt; in place of the raw
        // brackets.
        submission.setDescription("记录 <生活> 与代码");
        submission.setEmail("xiaoming@example.com");
        submission.setLinkPageUrl("https://xiaoming.example/links");
        LinksSubmitConfig config = new LinksSubmitConfig().setDomain("my.site");

        for (NotificationType type : NotificationType.values()) {
            assertThat(type.getHtml(submission, config)).contains("小明的博客", "https://xiaoming.example",
                    "记录 &lt;生活&gt; 与代码", "xiaoming@example.com", "https://xiaoming.example/links", "my.site");
        }
        assertThat(NotificationType.values()).extracting(NotificationType::getSubject).doesNotHaveDuplicates();
    }
}
