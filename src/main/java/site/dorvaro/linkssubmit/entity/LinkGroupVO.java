/*
 * Turns a LinkGroup into an option for the submission form: the id is the group's metadata name,
 * and the display name is copied only when a spec exists.
 */
package site.dorvaro.linkssubmit.entity;

import lombok.Data;

import site.dorvaro.linkssubmit.scheme.LinkGroup;

/**
 * 提交表单中可选的友链分组
 */
@Data
public class LinkGroupVO {

    /**
     * 分组的 metadata.name
     */
    private String groupId;

    private String displayName;

    private boolean selected;

    /**
     * from never sets selected, so here it keeps its default of false.
     */
    public static LinkGroupVO from(LinkGroup linkGroup) {
        LinkGroupVO linkGroupVO = new LinkGroupVO();
        linkGroupVO.setGroupId(linkGroup.getMetadata().getName());
        if (linkGroup.getSpec() != null) {
            linkGroupVO.setDisplayName(linkGroup.getSpec().getDisplayName());
        }
        return linkGroupVO;
    }
}
