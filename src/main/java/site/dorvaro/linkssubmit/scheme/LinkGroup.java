/*
 * Maps the Links plug-in's LinkGroup resource. Its metadata name is the group id that links and
 * form options refer to, and its spec may be absent.
 */
package site.dorvaro.linkssubmit.scheme;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * 友链插件（Links）的友链分组资源
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(group = "core.halo.run", version = "v1alpha1", kind = "LinkGroup", plural = "linkgroups", singular = "linkgroup")
public class LinkGroup extends AbstractExtension {

    private LinkGroupSpec spec;

    @Data
    public static class LinkGroupSpec {
        private String displayName;
        private Integer priority;
    }
}
