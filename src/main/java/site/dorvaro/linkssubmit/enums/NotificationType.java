/*
 * Each constant pairs a mail subject with an opening sentence. getHtml wraps that sentence with a
 * table of the submission's fields and a closing link to the site's configured domain, which gives
 * the HTML body of the notice.
 */
package site.dorvaro.linkssubmit.enums;

import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HtmlUtil;

import site.dorvaro.linkssubmit.config.LinksSubmitConfig;
import site.dorvaro.linkssubmit.scheme.LinkStorage;

/**
 * 邮件通知类型
 */
public enum NotificationType {

    /**
     * 友链申请通过自动审核并已保存为友链，通知管理员
     */
    CREATE("新的友链已自动添加", "有新的友链通过了自动审核，已添加到友链列表："),

    /**
     * 友链申请等待人工审核，通知管理员
     */
    AUDIT("新的友链申请待审核", "有新的友链申请等待您审核："),

    /**
     * 友链申请已审核通过，通知申请人
     */
    AUDITED("友链申请审核通过", "您提交的友链申请已审核通过，感谢您的支持！");

    private final String subject;

    private final String intro;

    NotificationType(String subject, String intro) {
        this.subject = subject;
        this.intro = intro;
    }

    public String getSubject() {
        return subject;
    }

    /**
     * 生成邮件正文（HTML），内容来自申请信息与本站域名
     */
    public String getHtml(LinkStorage linkStorage, LinksSubmitConfig config) {
        // A null domain becomes empty and is escaped, because it fills both the link target and
        // the link text.
        String domain = HtmlUtil.escape(StrUtil.nullToEmpty(config.getDomain()));
        return "<div>"
                + "<p>" + intro + "</p>"
                + "<table>"
                + row("网站名称", linkStorage.getDisplayName())
                + row("网站地址", linkStorage.getUrl())
                + row("网站LOGO", linkStorage.getLogo())
                + row("网站描述", linkStorage.getDescription())
                + row("友链分组", linkStorage.getGroupName())
                + row("邮箱", linkStorage.getEmail())
                + row("友链页面", linkStorage.getLinkPageUrl())
                + row("RSS 地址", linkStorage.getRssUrl())
                + "</table>"
                + "<p>来自 <a href=\"https://" + domain + "\">" + domain + "</a></p>"
                + "</div>";
    }

    /**
     * Only the value is escaped, and a null value becomes an empty cell. Labels are constants and
     * go in as written, so every row appears even when its field is missing.
     */
    private static String row(String label, String value) {
        return "<tr><td>" + label + "</td><td>" + HtmlUtil.escape(StrUtil.nullToEmpty(value)) + "</td></tr>";
    }
}
