/*
 * Handles public friend-link submissions and a scheduled cleanup of published links. The
 * createByAuto and check handlers first require checkAuth to pass, then decode a LinkStorage body
 * and send it through processLink or checkLink. Both look the URL up among published links, reject
 * a match, and otherwise create a published link or a pending application, or promote an existing
 * application. Settings come from PluginCacheManager at the start of each operation rather than
 * being held in fields. cleanLinks walks the published links and, for each one, deletes it, moves
 * it to a holding group or moves it back, depending on the two clean modes and on reachability
 * checks.
 */
package site.dorvaro.linkssubmit.service.impl;

import static site.dorvaro.linkssubmit.constant.CommonConstant.CLOSED;
import static site.dorvaro.linkssubmit.constant.CommonConstant.DELETE;
import static site.dorvaro.linkssubmit.constant.CommonConstant.MOVE;

import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.ObjectUtil;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.extension.MetadataUtil;

import site.dorvaro.linkssubmit.config.LinksSubmitConfig;
import site.dorvaro.linkssubmit.entity.ResultsVO;
import site.dorvaro.linkssubmit.enums.NotificationType;
import site.dorvaro.linkssubmit.scheme.Friend;
import site.dorvaro.linkssubmit.scheme.Link;
import site.dorvaro.linkssubmit.scheme.LinkStorage;
import site.dorvaro.linkssubmit.service.FriendService;
import site.dorvaro.linkssubmit.service.LinkStorageService;
import site.dorvaro.linkssubmit.service.LinksService;
import site.dorvaro.linkssubmit.service.LinksSubmitService;
import site.dorvaro.linkssubmit.utils.CommonUtil;
import site.dorvaro.linkssubmit.utils.LinksUtil;
import site.dorvaro.linkssubmit.utils.LywqPluginsUtil;
import site.dorvaro.linkssubmit.utils.PluginCacheManager;

/**
 * 友链服务实现类
 */
@Service
public class LinksSubmitServiceImpl implements LinksSubmitService {

    private static final Logger log = LoggerFactory.getLogger(LinksSubmitServiceImpl.class);

    /**
     * Store of pending applications; this class looks them up, creates them and deletes them by
     * site URL.
     */
    private final LinkStorageService linkStorageService;

    /**
     * Store of published links: group listing, lookup by URL, create, update and delete.
     */
    private final LinksService linksService;

    private final CommonUtil commonUtil;

    private final LywqPluginsUtil lywqPluginsUtil;

    /**
     * Source of the current LinksSubmitConfig, re-read per call so that setting changes apply from
     * the next request or scheduled run.
     */
    private final PluginCacheManager pluginCacheManager;

    /**
     * Used only when the compatible-Friend setting is true and the submission has a non-empty RSS
     * URL.
     */
    private final FriendService friendService;

    // 构造函数注入
    public LinksSubmitServiceImpl(LinkStorageService linkStorageService, LinksService linksService, CommonUtil commonUtil, LywqPluginsUtil lywqPluginsUtil, PluginCacheManager pluginCacheManager, FriendService friendService) {
        this.linkStorageService = linkStorageService;
        this.linksService = linksService;
        this.commonUtil = commonUtil;
        this.lywqPluginsUtil = lywqPluginsUtil;
        this.pluginCacheManager = pluginCacheManager;
        this.friendService = friendService;
    }

    /**
     * 自动创建保存友链
     */
    @Override
    public Mono<ServerResponse> createByAuto(ServerRequest serverRequest) {

        // 检查授权
        boolean checked = lywqPluginsUtil.checkAuth();
        // A failed check also calls deleteLicense, and the 400 response is returned before the
        // request body is read.
        if (!checked) {
            lywqPluginsUtil.deleteLicense();
            return ServerResponse.badRequest().bodyValue(ResultsVO.failure("友链自助提交插件暂未获取授权！"));
        }
        // If the body is empty, flatMap never calls processLink, so this chain emits no response
        // value.
        return serverRequest.bodyToMono(LinkStorage.class).flatMap(this::processLink);
    }

    @Override
    public Mono<ServerResponse> check(ServerRequest serverRequest) {
        // 检查授权
        boolean checked = lywqPluginsUtil.checkAuth();
        if (!checked) {
            lywqPluginsUtil.deleteLicense();
            return ServerResponse.badRequest().bodyValue(ResultsVO.failure("友链自助提交插件暂未获取授权！"));
        }
        // Unlike createByAuto, this path does no field validation, because it only needs the URL
        // to find an application that already exists.
        return serverRequest.bodyToMono(LinkStorage.class).flatMap(this::checkLink);
    }

    /**
     * 友链分组
     */
    @Override
    public Mono<ServerResponse> linkGroups(ServerRequest serverRequest) {
        // Marks the configured default group as selected and removes the groups that visitors must
        // not choose.
        LinksSubmitConfig config = pluginCacheManager.getConfig();
        String defaultGroupName = config.getGroupName();
        String forbidSelectedGroupName = config.getForbidSelectedGroupName();

        // 拆分字符串并过滤空值和仅空白字符的项
        List<String> forbidSelectedGroupIds = CharSequenceUtil.split(forbidSelectedGroupName, ",")
                .stream().map(String::trim)
                .filter(CharSequenceUtil::isNotBlank)
                .toList();

        return linksService.listGroup()
                .filter(linkGroupVO -> !forbidSelectedGroupIds.contains(linkGroupVO.getGroupId()))
                .map(linkGroupVO -> {
                    // The group id is compared with the configured group name, so selected is true
                    // only for an exact id match.
                    linkGroupVO.setSelected(linkGroupVO.getGroupId().equals(defaultGroupName));
                    return linkGroupVO;
                })
                .collectList()
                .flatMap(linkGroupVOList -> ServerResponse.ok().bodyValue(linkGroupVOList));
    }

    /**
     * 处理链接的逻辑
     */
    private Mono<ServerResponse> processLink(LinkStorage linkStorage) {
        // Required fields are checked first: URL, then name, then URL format. Logo, page URL and
        // email are format-checked only when they are non-empty.
        if (StringUtils.isEmpty(linkStorage.getUrl())) {
            return ServerResponse.badRequest().bodyValue(ResultsVO.failure("网站地址不能为空！"));
        }
        if (StringUtils.isEmpty(linkStorage.getDisplayName())) {
            return ServerResponse.badRequest().bodyValue(ResultsVO.failure("网站名称不能为空！"));
        }
        if (!LinksUtil.isValidUrl(linkStorage.getUrl())) {
            return ServerResponse.badRequest().bodyValue(ResultsVO.failure("网站地址格式有误！"));
        }
        if (!StringUtils.isEmpty(linkStorage.getLogo()) && !LinksUtil.isValidUrl(linkStorage.getLogo())) {
            return ServerResponse.badRequest().bodyValue(ResultsVO.failure("网站Logo地址格式有误！"));
        }
        if (!StringUtils.isEmpty(linkStorage.getLinkPageUrl()) && !LinksUtil.isValidUrl(linkStorage.getLinkPageUrl())) {
            return ServerResponse.badRequest().bodyValue(ResultsVO.failure("友情链接页面地址格式有误！"));
        }
        if (!StringUtils.isEmpty(linkStorage.getEmail()) && !commonUtil.isValidEmail(linkStorage.getEmail())) {
            return ServerResponse.badRequest().bodyValue(ResultsVO.failure("邮箱格式有误！"));
        }

        // A URL that is already published gives "link exists". Only when the lookup is empty is
        // the Mono built by createNewLink used, and any error becomes a 400 response.
        return linksService.fetchByUrl(linkStorage.getUrl())
                .flatMap(linkHas -> handleExistingLink())
                .switchIfEmpty(createNewLink(linkStorage))
                .onErrorResume(this::handleErrorResponse);
    }

    /**
     * 处理链接的逻辑
     */
    private Mono<ServerResponse> checkLink(LinkStorage linkStorage) {
        return linksService.fetchByUrl(linkStorage.getUrl())
                .flatMap(linkHas -> handleExistingLink())
                .switchIfEmpty(createNewLinkForCheck(linkStorage))
                .onErrorResume(this::handleErrorResponse);
    }

    /**
     * 处理已存在的链接
     */
    private Mono<ServerResponse> handleExistingLink() {
        // Shared by the submit path and the check path, so both reject a URL that is already
        // published.
        return ServerResponse.badRequest().bodyValue(ResultsVO.failure("链接已存在！"));
    }

    /**
     * 处理已存在的申请
     */
    private Mono<ServerResponse> handleExistingStorage() {
        // A repeat application for the same URL answers with the normal success text, so
        // resubmitting looks the same to the submitter.
        return ServerResponse.ok().bodyValue(ResultsVO.success("友链申请已提交，请等待审核！"));
    }

    /**
     * 处理错误响应
     */
    private Mono<ServerResponse> handleErrorResponse(Throwable throwable) {
        // The response text is the exception message itself, with no extra wrapping.
        return ServerResponse.badRequest().bodyValue(ResultsVO.failure(throwable.getMessage()));
    }

    /**
     * 创建新链接
     */
    private Mono<ServerResponse> createNewLink(LinkStorage linkStorage) {
        // Decides between publishing straight away and saving a pending application, after checks
        // against the configured site domain.
        LinksSubmitConfig config = pluginCacheManager.getConfig();
        String domain = config.getDomain();
        String linkPageUrl = linkStorage.getLinkPageUrl();
        // Starts from the auto-audit setting. Only the branches below may force it true or false,
        // and a successful page check leaves it unchanged.
        boolean checkFlag = config.isAutoAudit();

        // 禁止提交本站地址
        if (LinksUtil.hasLinkByUrl(linkStorage.getUrl(), domain)) {
            return ServerResponse.badRequest().bodyValue(ResultsVO.failure("请输入正确的友链地址！"));
        }

        // 获取网站logo地址
        if (StringUtils.isEmpty(linkStorage.getLogo())) {
            // A favicon is used only when none was submitted and checkFavicon accepts the fetched
            // address, so the logo may stay empty.
            String favicon = LinksUtil.getFavicon(linkStorage.getUrl());
            if (!StringUtils.isEmpty(favicon) && LinksUtil.checkFavicon(favicon)) {
                linkStorage.setLogo(favicon);
            }
        }

        // Cases: auto-audit on with page checking off publishes directly. Without a page URL the
        // submission always goes to manual review. Otherwise the page must contain this site's
        // link, and checkFlag keeps the auto-audit value, so with auto-audit off a verified
        // submission is still saved as pending but marked checked.
        if (config.isAutoAudit() && !config.isCheckLink()) {
            // 自动审核开启但未限制页面地址，直接保存友链
            checkFlag = true;
        } else if (ObjectUtil.isEmpty(linkPageUrl)) {
            // 未提交友链页面地址，转为人工审核
            checkFlag = false;
        } else {
            // 校验友链页面地址
            if (!linkPageUrl.startsWith(linkStorage.getUrl())) {
                return ServerResponse.badRequest().bodyValue(ResultsVO.failure("提交的友链页面地址与网站地址不匹配！"));
            }

            // Either the direct HTML check or the Chinaz-based check finding the domain is enough.
            if (LinksUtil.hasLinkByHtml(linkPageUrl, domain) || LinksUtil.hasLinkByChinaz(linkPageUrl, domain)) {
                linkStorage.setChecked(true);
            } else {
                return ServerResponse.badRequest().bodyValue(ResultsVO.failure("贵站暂未添加本站友情链接！请先添加本站友链后重新提交申请！"));
            }
        }

        // 自动审核通过，直接保存为友链；否则保存为待审核申请
        if (checkFlag) {
            // Publishes the link. With compatibility on and an RSS URL present, the response waits
            // until the Friend record has been created.
            return linksService.create(linkStorage)
                    .flatMap(linkNew -> {
                        if (config.isSendEmail()) {
                            // The mail is subscribed on its own, so the response does not wait for
                            // the send and a send failure does not change it.
                            commonUtil.sendMail(config.getAdminEmail(), NotificationType.CREATE, linkStorage, config).subscribe();
                        }
                        if (Boolean.TRUE.equals(config.getCompatibleFriend()) && ObjectUtil.isNotEmpty(linkStorage.getRssUrl())) {
                            // 兼容 Friend 插件
                            return friendService.createFriendByLinkStorage(linkStorage)
                                    .flatMap((Friend friend) -> ServerResponse.ok().bodyValue(ResultsVO.success("友链提交成功！")));
                        } else {
                            return ServerResponse.ok().bodyValue(ResultsVO.success("友链提交成功！"));
                        }
                    });
        } else {
            // An existing pending application for the URL short-circuits to the same success
            // message. Otherwise a new application is stored and the admin gets an AUDIT notice.
            return linkStorageService.fetchByUrl(linkStorage.getUrl())
                    .flatMap(linkStorageHas -> handleExistingStorage())
                    .switchIfEmpty(
                            linkStorageService.create(linkStorage)
                                    .flatMap(linkStorageNew -> {
                                        if (config.isSendEmail()) {
                                            commonUtil.sendMail(config.getAdminEmail(), NotificationType.AUDIT, linkStorage, config).subscribe();
                                        }
                                        if (Boolean.TRUE.equals(config.getCompatibleFriend()) && ObjectUtil.isNotEmpty(linkStorage.getRssUrl())) {
                                            // 兼容 Friend 插件
                                            return friendService.createFriendByLinkStorage(linkStorage)
                                                    .flatMap((Friend friend) -> ServerResponse.ok().bodyValue(ResultsVO.success("友链提交成功，请等待审核！")));
                                        } else {
                                            return ServerResponse.ok().bodyValue(ResultsVO.success("友链提交成功，请等待审核！"));
                                        }
                                    }))
                    .onErrorResume(this::handleErrorResponse);
        }
    }

    /**
     * 处理 check 接口创建新链接的逻辑
     */
    private Mono<ServerResponse> createNewLinkForCheck(LinkStorage linkStorage) {
        // Promotes a stored application: the published link is built from the stored data, not the
        // request body, and the application is then deleted by the request URL.
        return linkStorageService.fetchByUrl(linkStorage.getUrl())
                .flatMap(linkStorageData ->
                        linksService.create(linkStorageData)
                                .flatMap(linkNew -> linkStorageService.delete(linkStorage.getUrl()))
                                .then(Mono.defer(() -> ServerResponse.ok().bodyValue(ResultsVO.success("友链审核通过！"))))
                )
                .doOnNext(success -> {
                    // The approval mail goes to the email in the request body and is sent without
                    // delaying the response.
                    LinksSubmitConfig config = pluginCacheManager.getConfig();
                    // 发送邮件通知
                    if (config.isSendEmail()) {
                        commonUtil.sendMail(linkStorage.getEmail(), NotificationType.AUDITED, linkStorage, config).subscribe();
                    }
                })
                .doOnError(error -> {
                    // 记录错误日志
                    log.error("Error in link creation and email notification process", error);
                })
                .switchIfEmpty(Mono.defer(() -> ServerResponse.badRequest().bodyValue(ResultsVO.failure("友链申请不存在！"))));
    }

    /**
     * 执行定时任务，清理指定的友链
     */
    @Override
    @Async
    public void cleanLinks() {
        // 检查授权
        boolean checked = lywqPluginsUtil.checkAuth();
        if (!checked) {
            lywqPluginsUtil.deleteLicense();
            return;
        }

        // Reached only when the licence check passes. A failed check deletes the licence and
        // returns silently.
        log.info("Executing scheduled task to clean links");

        // 获取配置
        LinksSubmitConfig config = pluginCacheManager.getConfig();

        // 检查是否同时关闭 cleanLinks 和 cleanNotFriendsLinks
        boolean isCleanLinksClosed = isCleanLinksClosed(config);
        boolean isCleanNotFriendsLinksClosed = isCleanNotFriendsLinksClosed(config);

        // With both modes closed, the published links are not even listed.
        if (isCleanLinksClosed && isCleanNotFriendsLinksClosed) {
            return;
        }

        // subscribe starts the pipeline and returns at once, so the method ends before the
        // per-link updates and deletes finish. Links are processed concurrently by flatMap.
        linksService.list()
                .flatMapMany(Flux::fromIterable)
                .flatMap(link -> cleanLinkProcess(link, config))
                .subscribe();
    }

    @Override
    public Mono<ServerResponse> sendEmail(ServerRequest serverRequest) {
        // Sends a free-form notice: the body's email is the recipient and its description is the
        // mail text. The success response follows only after sending completes.
        return serverRequest.bodyToMono(LinkStorage.class)
                .flatMap(linkStorage ->
                        commonUtil.sendMail(linkStorage.getEmail(), "友链申请审核结果通知", linkStorage.getDescription())
                                .then(ServerResponse.ok().bodyValue(ResultsVO.success("邮件发送成功！")))
                );
    }

    private boolean isCleanLinksClosed(LinksSubmitConfig config) {
        // A plain string match against the CLOSED constant; any other value counts as enabled.
        return CharSequenceUtil.equals(config.getCleanLinks(), CLOSED);
    }

    private boolean isCleanNotFriendsLinksClosed(LinksSubmitConfig config) {
        return CharSequenceUtil.equals(config.getCleanNotFriendsLinks(), CLOSED);
    }

    private Mono<Void> cleanLinkProcess(Link link, LinksSubmitConfig config) {
        // The page URL is read from the link's annotations and is null when the link has none.
        String linkPageUrl = ObjectUtil.isNotEmpty(link.getMetadata().getAnnotations()) ?
                link.getMetadata().getAnnotations().get("linkPageUrl") : null;

        // 单项清理范围（cleanLinks）
        if (!CharSequenceUtil.equals(config.getCleanLinks(), CLOSED) &&
                !CharSequenceUtil.equals(config.getCleanLinksMoveGroupName(), link.getSpec().getGroupName()) &&
                !LinksUtil.urlChecker(link.getSpec().getUrl()) &&
                !LinksUtil.urlCheckerByChinaz(link.getSpec().getUrl())) {

            // These branches form one else-if chain. A link matched here is never tested by the
            // later branches, even when the mode is neither DELETE nor MOVE.
            if (CharSequenceUtil.equals(config.getCleanLinks(), DELETE)) {
                return linksService.delete(link).then();
            } else if (CharSequenceUtil.equals(config.getCleanLinks(), MOVE)) {
                // The current group is saved in the originalGroupName annotation so that the
                // restore branch can move the link back.
                MetadataUtil.nullSafeAnnotations(link).put("originalGroupName", link.getSpec().getGroupName());
                link.getSpec().setGroupName(config.getCleanLinksMoveGroupName());
                return linksService.update(link).then();
            }
        }

        // 单项清理范围（cleanNotFriendsLinks）
        else if (!CharSequenceUtil.equals(config.getCleanNotFriendsLinks(), CLOSED) &&
                CharSequenceUtil.isNotBlank(linkPageUrl) &&
                !CharSequenceUtil.equals(config.getCleanNotFriendsLinksMoveGroupName(), link.getSpec().getGroupName()) &&
                !LinksUtil.hasLinkByHtml(linkPageUrl, config.getDomain()) &&
                !LinksUtil.hasLinkByChinaz(linkPageUrl, config.getDomain())) {

            if (CharSequenceUtil.equals(config.getCleanNotFriendsLinks(), DELETE)) {
                return linksService.delete(link).then();
            } else if (CharSequenceUtil.equals(config.getCleanNotFriendsLinks(), MOVE)) {
                MetadataUtil.nullSafeAnnotations(link).put("originalGroupName", link.getSpec().getGroupName());
                link.getSpec().setGroupName(config.getCleanNotFriendsLinksMoveGroupName());
                return linksService.update(link).then();
            }
        }

        // 恢复逻辑（cleanLinks）
        // 如果 cleanLinks 的配置不是关闭状态，并且 link 已经被移动到 cleanLinksMoveGroupName 分组，并且该 link 可以访问
        else if (!CharSequenceUtil.equals(config.getCleanLinks(), CLOSED) &&
                CharSequenceUtil.equals(link.getSpec().getGroupName(), config.getCleanLinksMoveGroupName())) {
            if (LinksUtil.urlChecker(link.getSpec().getUrl()) || LinksUtil.urlCheckerByChinaz(link.getSpec().getUrl())) {
                Map<String, String> annotations = MetadataUtil.nullSafeAnnotations(link);
                String originalGroupName = annotations.get("originalGroupName");
                // Falls back to the configured default group when no original group was recorded.
                // If both are blank, the link stays in the holding group.
                originalGroupName = CharSequenceUtil.blankToDefault(originalGroupName, config.getGroupName());
                if (CharSequenceUtil.isNotBlank(originalGroupName)) {
                    link.getSpec().setGroupName(originalGroupName);
                    annotations.remove("originalGroupName");
                    link.getMetadata().setAnnotations(annotations);
                    return linksService.update(link).then();
                }
            }
        }

        // 恢复逻辑（cleanNotFriendsLinks）
        else if (!CharSequenceUtil.equals(config.getCleanNotFriendsLinks(), CLOSED) &&
                CharSequenceUtil.equals(link.getSpec().getGroupName(), config.getCleanNotFriendsLinksMoveGroupName())) {
            // Same restore steps, triggered when this site's link reappears on the partner page.
            if (LinksUtil.hasLinkByHtml(linkPageUrl, config.getDomain()) ||
                    LinksUtil.hasLinkByChinaz(linkPageUrl, config.getDomain())) {
                Map<String, String> annotations = MetadataUtil.nullSafeAnnotations(link);
                String originalGroupName = annotations.get("originalGroupName");
                originalGroupName = CharSequenceUtil.blankToDefault(originalGroupName, config.getGroupName());
                if (CharSequenceUtil.isNotBlank(originalGroupName)) {
                    link.getSpec().setGroupName(originalGroupName);
                    annotations.remove("originalGroupName");
                    link.getMetadata().setAnnotations(annotations);
                    return linksService.update(link).then();
                }
            }
        }

        // No change is needed for this link, or the mode matched no action.
        return Mono.empty();
    }
}
