/*
 * Handlers behind the link-submission endpoints, each turning a ServerRequest into a reactive
 * ServerResponse, plus cleanLinks, a scheduled cleanup that returns nothing.
 */
package site.dorvaro.linkssubmit.service;

import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

public interface LinksSubmitService {

    /**
     * 自动提交
     */
    Mono<ServerResponse> createByAuto(ServerRequest request);

    /**
     * 检查链接
     *
     */
    Mono<ServerResponse> check(ServerRequest request);

    /**
     * 分组列表
     */
    Mono<ServerResponse> linkGroups(ServerRequest request);

    /**
     * 定时任务：清理失联的友链
     *
     */
    void cleanLinks();

    /**
     * 给管理员 发送 邮件
     */
    Mono<ServerResponse> sendEmail(ServerRequest request);

}
