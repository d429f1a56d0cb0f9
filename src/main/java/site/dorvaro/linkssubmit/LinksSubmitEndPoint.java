/*
 * Exposes the plugin's HTTP API in two route sets: a separate router bean that sends link
 * submission, link-group listing and version checks straight to LinksSubmitService and
 * LywqPluginsUtil, and the CustomEndpoint routes, which carry springdoc metadata. The endpoint
 * routes handle licensing through the private handlers and hand review and email requests to the
 * service. Each private handler asks LywqPluginsUtil for a yes/no answer and wraps it in a
 * ResultsVO success or failure body, always with HTTP 200, so callers must read the body to learn
 * the outcome.
 */
package site.dorvaro.linkssubmit;

import cn.hutool.core.util.StrUtil;

import org.apache.commons.lang3.StringUtils;
import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;

import site.dorvaro.linkssubmit.entity.ResultsVO;
import site.dorvaro.linkssubmit.service.LinksSubmitService;
import site.dorvaro.linkssubmit.utils.LywqPluginsUtil;

@Component
public class LinksSubmitEndPoint implements CustomEndpoint {

    private final LinksSubmitService linksSubmitService;

    private final LywqPluginsUtil lywqPluginsUtil;
    /**
     * Registered as its own bean rather than through endpoint(), so these three routes are not
     * given springdoc operation metadata or the groupVersion below; each handler reference must
     * match the RouterFunction handler signature.
     */
    @Bean
    RouterFunction<ServerResponse> linksSubmitRouterFunction() {
        return RouterFunctions.route(RequestPredicates.POST("/linksSubmit/links"), linksSubmitService::createByAuto)
                .andRoute(RequestPredicates.GET("/linksSubmit/linkGroups"), linksSubmitService::linkGroups)
                .andRoute(RequestPredicates.GET("/linksSubmit/checkVersion"), lywqPluginsUtil::checkVersion);

    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // One shared tag groups every endpoint() operation under the same heading in the generated
        // API docs.
        final var tag = "linkssubmit.lywq.site/v1alpha1/LinksSubmit";
        return SpringdocRouteBuilder.route()
                .GET("plugins/LinksSubmit/hasAuth", this::hasAuth,
                        builder -> builder.operationId("hasAuthLinksSubmit")
                                .description("友链提交授权操作")
                                .tag(tag)
                )
                .GET("plugins/LinksSubmit/getAuthUser", this::getAuthUser,
                        builder -> builder.operationId("getAuthUserLinksSubmit")
                                .description("友链提交授权操作")
                                .tag(tag)
                )
                .GET("plugins/LinksSubmit/authStatus", this::authStatus,
                        builder -> builder.operationId("authStatusLinksSubmit")
                                .description("友链提交授权操作")
                                .tag(tag)
                )
                .GET("plugins/LinksSubmit/reAuth", this::reAuth,
                        builder -> builder.operationId("reAuthLinksSubmit")
                                .description("友链提交授权操作")
                                .tag(tag)
                )
                .GET("plugins/LinksSubmit/doAuth", this::doAuth,
                        builder -> builder.operationId("doAuthLinksSubmit")
                                .description("友链提交授权操作")
                                .tag(tag)
                )
                .POST("plugins/LinksSubmit/check", linksSubmitService::check,
                        builder -> builder.operationId("checkLinksSubmit")
                                .description("友链提交审核操作")
                                .tag(tag)
                )
                .POST("plugins/LinksSubmit/sendEmail", linksSubmitService::sendEmail,
                        builder -> builder.operationId("sendEmail")
                                .description("发送邮件通知")
                                .tag(tag)
                )
                .build();
    }

    @Override
    public GroupVersion groupVersion() {
        // The API group and version that the endpoint() routes belong to; changing it moves them
        // under a different API version.
        return GroupVersion.parseAPIVersion("linkssubmit.lywq.site/v1alpha1");
    }

    /**
     * Same check as reAuth, but a failed check only reports and leaves any stored license in
     * place.
     */
    private Mono<ServerResponse> authStatus(ServerRequest request) {
        boolean checked = lywqPluginsUtil.checkAuth();
        if (checked) {
            return ServerResponse.ok().bodyValue(ResultsVO.success("授权成功！"));
        }
        return ServerResponse.ok().bodyValue(ResultsVO.failure("授权失败！"));
    }

    /**
     * A missing authUser parameter becomes "", so the blank check rejects both absent and
     * whitespace-only names (for example ?authUser=%20). The name must also exist before doAuth is
     * attempted, so unknown names never reach it.
     */
    private Mono<ServerResponse> doAuth(ServerRequest request) {
        String authUser = request.queryParam("authUser").orElse("");
        if (StringUtils.isBlank(authUser)) {
            return ServerResponse.ok().bodyValue(ResultsVO.failure("用户名不能为空！"));
        }
        boolean hasUser = lywqPluginsUtil.hasUser(authUser);
        if (!hasUser) {
            return ServerResponse.ok().bodyValue(ResultsVO.failure("用户名不存在！"));
        }
        boolean checked = lywqPluginsUtil.doAuth(authUser);
        if (checked){
            return ServerResponse.ok().bodyValue(ResultsVO.success("提交成功！"));
        }

        return ServerResponse.ok().bodyValue(ResultsVO.failure("提交失败！"));
    }

    private Mono<ServerResponse> reAuth(ServerRequest request) {
        boolean checked = lywqPluginsUtil.checkAuth();
        if (checked) {
            return ServerResponse.ok().bodyValue(ResultsVO.success("授权成功！"));
        }
        // The license is deleted only when the check fails; a passing check leaves it in place.
        lywqPluginsUtil.deleteLicense();
        return ServerResponse.ok().bodyValue(ResultsVO.failure("授权失败！"));
    }

    private Mono<ServerResponse> hasAuth(ServerRequest request) {
        boolean hasAuth = lywqPluginsUtil.hasAuth();
        if (!hasAuth) {
            return ServerResponse.ok().bodyValue(ResultsVO.failure("未授权！"));
        }
        return ServerResponse.ok().bodyValue(ResultsVO.success("已授权！"));
    }

    /**
     * StrUtil.isBlank counts null as blank, so a null from getAuthUser also yields the failure
     * body rather than an exception.
     */
    private Mono<ServerResponse> getAuthUser(ServerRequest request) {
        String userName = lywqPluginsUtil.getAuthUser();
        if (StrUtil.isBlank(userName)) {
            return ServerResponse.ok().bodyValue(ResultsVO.failure("未查询到注册用户！"));
        }
        return ServerResponse.ok().bodyValue(ResultsVO.success("查询到注册用户！", userName));
    }

    /**
     * Constructor injection; both collaborators are needed before any route can run, because the
     * route methods use them as handler references.
     */
    public LinksSubmitEndPoint(LinksSubmitService linksSubmitService, LywqPluginsUtil lywqPluginsUtil) {
        this.linksSubmitService = linksSubmitService;
        this.lywqPluginsUtil = lywqPluginsUtil;
    }
}
