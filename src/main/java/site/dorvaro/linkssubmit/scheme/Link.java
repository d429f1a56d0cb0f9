/*
 * Maps the Links plug-in's Link resource, which this plug-in reads and writes. All site details
 * sit in LinkSpec, and groupName points to a LinkGroup by that group's metadata name.
 */
package site.dorvaro.linkssubmit.scheme;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * 友链插件（Links）的友链资源，本插件读写它
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(group = "core.halo.run", version = "v1alpha1", kind = "Link", plural = "links", singular = "link")
public class Link extends AbstractExtension {

    private LinkSpec spec;

    @Data
    public static class LinkSpec {
        private String url;
        private String displayName;
        private String logo;
        private String description;
        private String groupName;
        private Integer priority;
    }
}
