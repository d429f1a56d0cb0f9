/*
 * Holds the plugin's settings from the "basic" group of its config map, with Lombok generating
 * getters, setters and equals/hashCode. Setters return this because of chained accessors.
 * CACHE_KEY joins the map name and group, giving "plugin-links-submit-config:basic".
 */
package site.dorvaro.linkssubmit.config;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class LinksSubmitConfig {

    public static final String CONFIG_MAP_NAME = "plugin-links-submit-config";

    public static final String GROUP = "basic";

    public static final String CACHE_KEY = CONFIG_MAP_NAME + ":" + GROUP;

    /* ************************* 插槽配置 START *************************** */
    /* 用于存储插槽相关配置，可按照实际情况新增多个配置项 */
    private Map slots;
    @Deprecated(since = "v1.0.0", forRemoval = true)
    private String pageSlug;

    private String mountLocation;

    private String customLocation;

    /**
     * Primitive booleans default to false even without the initializer; unlike the Boolean fields
     * below, they can never be null.
     */
    private boolean autoAudit = Boolean.FALSE;

    private boolean checkLink = Boolean.FALSE;
    private boolean sendEmail = Boolean.FALSE;
    private String adminEmail;

    private String domain;

    private String groupName;

    private List<Map<String, String>> annotationsList;

    private Boolean useCustomStyle = Boolean.FALSE;

    private String customCss;

    private String customJs;

    private String redirectPage;

    private String cleanLinksCornExpression;
    private String cleanLinks;
    private String cleanLinksMoveGroupName;
    private String cleanNotFriendsLinks;
    private String cleanNotFriendsLinksMoveGroupName;
    private String forbidSelectedGroupName;
    private Boolean compatibleFriend = Boolean.FALSE;

    /**
     * Maps the stored mount location strings to constants.
     */
    public enum MountLocationEnum {
        AFTER("after"),

        BEFORE("before"),

        CUSTOM("custom");

        String value;

        MountLocationEnum(String value) {
            this.value = value;
        }

        /**
         * Case-sensitive, and called on the constant, so a null argument returns false instead of
         * throwing; for example, "AFTER" does not match AFTER.
         */
        public boolean compare(String value) {
            return getValue().equals(value);
        }

        public String getValue() {
            return value;
        }
    }

}
