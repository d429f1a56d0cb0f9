/*
 * Maps the Friends plug-in's Friend resource so this plug-in can read and create subscriptions.
 * Spec holds the submitted site and feed details along with a SubmittedType state, and Status
 * holds a code and a StatusType.
 */
package site.dorvaro.linkssubmit.scheme;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * 朋友圈插件（Friends）的订阅资源，开启 compatibleFriend 时使用
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(group = "friend.moony.la", version = "v1alpha1", kind = "Friend", plural = "friends", singular = "friend")
public class Friend extends AbstractExtension {

    private Spec spec;

    private Status status;

    @Data
    public static class Spec {
        private String displayName;
        private String link;
        private String logo;
        private String description;
        private String rssUrl;
        private String adminEmail;
        /**
         * Boxed types let each flag and state stay null when it is unset.
         */
        private Boolean selfSubmitted;
        private String reason;
        private SubmittedType submittedType;

        public enum SubmittedType {
            SUBMITTED, SYSTEM_CHECK_VALID, SYSTEM_CHECK_INVALID, APPROVED, REJECTED
        }
    }

    @Data
    public static class Status {
        private Integer code;
        private StatusType statusType;

        public enum StatusType {
            OK, TIMEOUT, CAN_NOT_BE_ACCESSED
        }
    }
}
