/*
 * A pending submission, stored as this plug-in's own resource and also bound as the submission
 * request body, so its fields sit flat rather than inside a spec. checked is boxed and may be
 * null.
 */
package site.dorvaro.linkssubmit.scheme;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * 等待审核的友链申请，也是提交表单的请求体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(group = "linkssubmit.lywq.site", version = "v1alpha1", kind = "LinkStorage", plural = "linkstorages", singular = "linkstorage")
public class LinkStorage extends AbstractExtension {

    private String url;

    private String displayName;

    private String logo;

    private String description;

    private String groupName;

    private String email;

    /**
     * 对方展示本站链接的页面
     */
    private String linkPageUrl;

    private String rssUrl;

    /**
     * 友链页面已验证包含本站链接
     */
    private Boolean checked;
}
