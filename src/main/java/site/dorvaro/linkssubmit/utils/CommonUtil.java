/*
 * Merges key/value entry maps into one map, and only passes mail on to EmailService when the
 * recipient address passes a format check. When the address is blank or rejected, it returns an
 * empty Mono so callers can chain it without special cases.
 */
package site.dorvaro.linkssubmit.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import site.dorvaro.linkssubmit.config.LinksSubmitConfig;
import site.dorvaro.linkssubmit.enums.NotificationType;
import site.dorvaro.linkssubmit.scheme.LinkStorage;

@Component
@RequiredArgsConstructor
public class CommonUtil {

    private final EmailService emailService;

    /**
     * 合并Map
     *
     * @param listOfMaps Map的集合
     * @return 合并后的Map
     */
    public Map<String, String> combineMaps(List<Map<String, String>> listOfMaps) {
        Map<String, String> combinedMap = new HashMap<>();
        // Each entry map supplies its "Key" and "Value" entries. A later entry with the same key
        // overwrites an earlier one.
        for (Map<String, String> map : listOfMaps) {
            String key = map.get("Key");
            String value = map.get("Value");
            combinedMap.put(key, value);
        }
        return combinedMap;
    }

    /**
     * 发送邮件（带防空判断）
     */
    public Mono<Void> sendMail(String email, String subject, String content) {
        // The emptiness check comes first because isValidEmail calls matches directly on the
        // string.
        if (!StringUtils.isEmpty(email) && isValidEmail(email)) {
            return emailService.sendEmail(email, subject, content);
        }
        return Mono.empty();
    }

    public Mono<Void> sendMail(String email, NotificationType notificationType, LinkStorage linkStorage, LinksSubmitConfig linksSubmitConfig) {
        if (!StringUtils.isEmpty(email) && isValidEmail(email)) {
            return emailService.sendEmail(email, notificationType.getSubject(), notificationType.getHtml(linkStorage, linksSubmitConfig));
        }
        return Mono.empty();
    }

    public boolean isValidEmail(String email) {
        // 使用正则表达式验证邮箱地址的合法性
        String regex = "^[a-zA-Z0-9_.+-]+@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)+$";
        return email.matches(regex);
    }
}
