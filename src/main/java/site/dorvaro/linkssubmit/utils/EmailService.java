/*
 * Sends an HTML mail through the SMTP sender stored in Halo's email notifier settings. sendEmail
 * reads the notifier Secret, parses its JSON entry and takes the sender node. It then builds a
 * fresh JavaMailSenderImpl on a bounded elastic thread for each message, so changed settings apply
 * to the next mail. Failures are logged and still reach the subscriber.
 */
package site.dorvaro.linkssubmit.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.Secret;

/**
 * 发送 HTML 邮件，SMTP 服务器使用 Halo 自身的邮件通知设置
 */
@Component
@RequiredArgsConstructor
public class EmailService {

    private static final Logger log = LoggerFactory.getLogger(EmailService.class);

    /**
     * Halo 保存邮件通知设置的 Secret
     */
    public static final String NOTIFIER_SECRET_NAME = "notifier-setting-secret";

    public static final String EMAIL_NOTIFIER_KEY = "default-email-notifier.json";

    private final ReactiveExtensionClient client;

    private final ObjectMapper objectMapper = new ObjectMapper();

    public Mono<Void> sendEmail(String to, String subject, String content) {
        // A Secret without stringData or without the notifier entry empties the stream, and
        // switchIfEmpty turns any empty result into an error.
        return client.fetch(Secret.class, NOTIFIER_SECRET_NAME)
                .mapNotNull(secret -> secret.getStringData() == null ? null : secret.getStringData().get(EMAIL_NOTIFIER_KEY))
                .switchIfEmpty(Mono.error(() -> new IllegalStateException("未配置 Halo 邮件通知服务！")))
                .map(this::readSender)
                .flatMap(sender -> Mono.fromCallable(() -> send(sender, to, subject, content))
                        .subscribeOn(Schedulers.boundedElastic()))
                .doOnError(e -> log.error("邮件发送失败：{}", e.getMessage()))
                .then();
    }

    /**
     * path returns a missing node rather than null when sender is absent, so every later lookup
     * falls back to empty text or the default port. Only malformed JSON throws here.
     */
    private JsonNode readSender(String setting) {
        try {
            return objectMapper.readTree(setting).path("sender");
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Halo 邮件通知设置格式有误！", e);
        }
    }

    /**
     * Runs on boundedElastic because JavaMail blocks. Returning true gives fromCallable a value to
     * emit.
     */
    private boolean send(JsonNode sender, String to, String subject, String content)
            throws MessagingException, UnsupportedEncodingException {
        String username = sender.path("username").asText();
        JavaMailSenderImpl mailSender = new JavaMailSenderImpl();
        mailSender.setHost(sender.path("host").asText());
        // The port defaults to 25 when it is missing or not numeric.
        mailSender.setPort(sender.path("port").asInt(25));
        mailSender.setUsername(username);
        mailSender.setPassword(sender.path("password").asText());
        mailSender.setDefaultEncoding("UTF-8");
        Properties properties = mailSender.getJavaMailProperties();
        // SMTP authentication is switched on only when a username is set.
        properties.put("mail.smtp.auth", String.valueOf(StringUtils.isNotEmpty(username)));
        String encryption = sender.path("encryption").asText();
        // SSL turns on TLS from the start of the connection and TLS turns on STARTTLS. Any other
        // value leaves the connection plain.
        if ("SSL".equalsIgnoreCase(encryption)) {
            properties.put("mail.smtp.ssl.enable", "true");
        } else if ("TLS".equalsIgnoreCase(encryption)) {
            properties.put("mail.smtp.starttls.enable", "true");
        }
        MimeMessage message = mailSender.createMimeMessage();
        MimeMessageHelper helper = new MimeMessageHelper(message, "UTF-8");
        // The username doubles as the sender address, with displayName as the personal name.
        helper.setFrom(username, sender.path("displayName").asText());
        helper.setTo(to);
        helper.setSubject(subject);
        helper.setText(content, true);
        mailSender.send(message);
        return true;
    }
}
