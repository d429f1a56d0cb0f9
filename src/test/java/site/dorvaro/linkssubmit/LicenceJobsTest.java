/*
 * Drives routes that depend on outside servers. Submission and review must be refused with the
 * licence message and store nothing, and the licence routes must relay refusal messages. The
 * version badge must be an SVG showing the descriptor version, mail must reach GreenMail only for
 * well-formed addresses, and a scheduled clean-up must leave every Link in place.
 */
package site.dorvaro.linkssubmit;

import static org.assertj.core.api.Assertions.assertThat;
import static site.dorvaro.linkssubmit.StandInSupport.HALO;
import static site.dorvaro.linkssubmit.StandInSupport.WEB;
import static site.dorvaro.linkssubmit.StandInSupport.bean;
import static site.dorvaro.linkssubmit.StandInSupport.saveSettings;

import com.icegreen.greenmail.util.GreenMail;

import jakarta.mail.internet.MimeMessage;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.pf4j.PluginWrapper;
import org.springframework.http.MediaType;

import site.dorvaro.linkssubmit.entity.ResultsVO;
import site.dorvaro.linkssubmit.scheme.Link;
import site.dorvaro.linkssubmit.service.LinkStorageService;
import site.dorvaro.linkssubmit.service.LinksService;
import site.dorvaro.linkssubmit.service.LinksSubmitService;
import standin.HaloStandIn;

/**
 * The jobs that call outside servers: the licence centre (which always refuses), the badge and mail.
 */
class LicenceJobsTest {

    /**
     * Prefix of the plug-in's console routes; message and sendEmail append the route name to it.
     */
    private static final String API = "/apis/linkssubmit.lywq.site/v1alpha1/plugins/LinksSubmit/";

    @Test
    void submissionAndReviewAreRefusedWithoutLicenceAndStoreNothing() {
        Map<String, String> submission = Map.of("url", "https://newcomer.example", "displayName", "新朋友");
        // The public form route and the console check route get the same body, and each must
        // answer 400 with the licence message.
        for (String path : List.of("/linksSubmit/links", API + "check")) {
            WEB.post().uri(path).bodyValue(submission).exchange()
                    .expectStatus().isBadRequest()
                    .expectBody(ResultsVO.class)
                    .value(result -> assertThat(result.getMsg()).isEqualTo("友链自助提交插件暂未获取授权！"));
        }
        // blockOptional is empty when the lookup completes without a value, so neither a Link nor
        // a pending LinkStorage was written.
        assertThat(bean(LinksService.class).fetchByUrl("https://newcomer.example").blockOptional()).isEmpty();
        assertThat(bean(LinkStorageService.class).fetchByUrl("https://newcomer.example").blockOptional()).isEmpty();
    }

    @Test
    void licenceRoutesReportTheCentresRefusal() {
        // Licence routes answer 200 and carry the refusal only in msg.
        assertThat(message("hasAuth")).isEqualTo("未授权！");
        assertThat(message("authStatus")).isEqualTo("授权失败！");
        assertThat(message("reAuth")).isEqualTo("授权失败！");
        assertThat(message("getAuthUser")).isEqualTo("未查询到注册用户！");
        // Without authUser the empty-name message comes back, and with a name the reply says that
        // name does not exist.
        assertThat(message("doAuth")).isEqualTo("用户名不能为空！");
        assertThat(message("doAuth?authUser=visitor")).isEqualTo("用户名不存在！");
    }

    @Test
    void checkVersionShowsTheCurrentVersionBadge() {
        // Reading the version from the descriptor keeps the expected badge text in step with the
        // build.
        String version = bean(PluginWrapper.class).getDescriptor().getVersion();
        WEB.get().uri("/linksSubmit/checkVersion").exchange()
                .expectStatus().isOk()
                .expectHeader().contentTypeCompatibleWith(MediaType.valueOf("image/svg+xml"))
                .expectBody(String.class)
                .value(svg -> assertThat(svg).contains("当前版本", "V" + version));
    }

    @Test
    void sendEmailMailsTheDescriptionOnlyToAValidAddress() throws Exception {
        GreenMail greenMail = HaloStandIn.startOutsideServers();
        // Purging first clears mail from earlier tests, so index 0 is this test's message.
        greenMail.purgeEmailFromAllMailboxes();

        sendEmail("visitor@example.com");
        // The route's 200 does not prove delivery, so the test waits up to 10 seconds for the
        // total to reach one.
        assertThat(greenMail.waitForIncomingEmail(10_000, 1)).isTrue();
        MimeMessage mail = greenMail.getReceivedMessages()[0];
        assertThat(mail.getSubject()).isEqualTo("友链申请审核结果通知");
        assertThat(mail.getAllRecipients()[0]).hasToString("visitor@example.com");
        assertThat(mail.getContent().toString()).isEqualTo("您的友链已通过审核");

        sendEmail("first.last+links@example.com");
        assertThat(greenMail.waitForIncomingEmail(10_000, 2)).isTrue();
        assertThat(greenMail.getReceivedMessages()[1].getAllRecipients()[0]).hasToString("first.last+links@example.com");

        // This address still gets 200 but must bring no third mail. The short 1.5-second wait
        // keeps the test quick.
        sendEmail("visitor@example");
        assertThat(greenMail.waitForIncomingEmail(1_500, 3)).isFalse();
    }

    @Test
    void scheduledCleanUpStopsAtTheLicenceAndLeavesEveryLink() throws InterruptedException {
        saveSettings(Map.of("cleanLinks", "delete", "cleanNotFriendsLinks", "delete", "domain", "my.site"));
        List<Link> before = HALO.client().list(Link.class, null, null);

        // cleanLinks is called directly with both clean-up modes on and a domain set. After two
        // seconds the whole Link list must equal the earlier one.
        bean(LinksSubmitService.class).cleanLinks();
        Thread.sleep(2000);

        assertThat(HALO.client().list(Link.class, null, null)).isEqualTo(before);
        // All tests share the settings, so the defaults are restored at the end.
        saveSettings(Map.of());
    }

    private static void sendEmail(String email) {
        WEB.post().uri(API + "sendEmail").bodyValue(Map.of("email", email, "description", "您的友链已通过审核"))
                .exchange().expectStatus().isOk();
    }

    private static String message(String route) {
        return WEB.get().uri(API + route).exchange().expectStatus().isOk()
                .expectBody(ResultsVO.class).returnResult().getResponseBody().getMsg();
    }
}
