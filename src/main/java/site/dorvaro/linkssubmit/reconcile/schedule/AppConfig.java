package site.dorvaro.linkssubmit.reconcile.schedule;

import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;

/**
 * 开启异步执行的配置
 *
 */
@EnableAsync
@Configuration
public class AppConfig {
}
