/*
 * Adds a link-submission form to single pages that carry the annotation linksSubmitPageFlag="true"
 * and, when custom styling is on, appends the configured CSS to that page's head. handle() sets
 * the instance flag isLinksSubmitView for the page being rendered. If the flag is set and
 * lywqPluginsUtil.hasAuth() passes, it fills the form template and places it before, after, or
 * inside the page content, as the configured mount location says. process() runs for head
 * rendering and reads the same flag, so the CSS is added only if handle() ran for that page first.
 * process() then clears the flag. Because this is a single Spring component, the flag is shared by
 * every caller.
 */
package site.dorvaro.linkssubmit.processor;

import cn.hutool.core.util.ObjectUtil;

import java.util.Properties;

import org.pf4j.PluginWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.PropertyPlaceholderHelper;
import org.thymeleaf.context.ITemplateContext;
import org.thymeleaf.model.IModel;
import org.thymeleaf.model.IModelFactory;
import org.thymeleaf.processor.element.IElementModelStructureHandler;

import reactor.core.publisher.Mono;

import run.halo.app.theme.ReactiveSinglePageContentHandler;
import run.halo.app.theme.dialect.TemplateHeadProcessor;

import site.dorvaro.linkssubmit.config.LinksSubmitConfig;
import site.dorvaro.linkssubmit.config.LinksSubmitConfig.MountLocationEnum;
import site.dorvaro.linkssubmit.utils.LywqPluginsUtil;
import site.dorvaro.linkssubmit.utils.PluginCacheManager;

@Component
public class LinksSubmitPageProcessor implements ReactiveSinglePageContentHandler, TemplateHeadProcessor {

    private static final Logger log = LoggerFactory.getLogger(LinksSubmitPageProcessor.class);
    private final PluginCacheManager pluginCacheManager;
    private final LywqPluginsUtil lywqPluginsUtil;
    /**
     * Fills ${name} placeholders in htmlScript. Values that themselves contain ${version} (the CSS
     * and JS tags) are resolved too, because the helper re-parses values it substitutes.
     */
    PropertyPlaceholderHelper placeholderHelper = new PropertyPlaceholderHelper("${", "}");
    private final PluginWrapper pluginWrapper;

    /**
     * Name of the template-context variable that holds the id of the template being rendered;
     * process() acts only when it is "page".
     */
    public static final String TEMPLATE_ID = "_templateId";

    /**
     * Written by handle() on every call and reset by process() after it injects CSS. A later page
     * without the annotation sets it back to false.
     */
    private Boolean isLinksSubmitView = false;

    /**
     * Default stylesheet tag. Its ${version} query value comes from the plugin descriptor, so the
     * URL changes with each plugin version.
     */
    private static final String LINKS_SUBMIT_CSS = """
            <link href="/plugins/LinksSubmit/assets/static/linkssubmit.css?version=${version}" rel="stylesheet" />""";

    private static final String LINKS_SUBMIT_JS = """
            <script src="/plugins/LinksSubmit/assets/static/linkssubmit.js?version=${version}"></script>""";

    /**
     * Form template with placeholders customCss, customJs and redirectPage. The inline script
     * posts the JSON to /linksSubmit/links and shows data.msg. Only when data.code is 200 does it
     * reset the form and send the browser to the redirect page after 2000 ms.
     */
    String htmlScript = """
             <!-- linksSubmit start -->
             ${customCss}
             <div class="linksSubmit-div">
                 <form id="linksSubmit_form" class="linksSubmit-form">
                    <label for="displayName">网站名称<span class="required">*</span><div id="displayNameError" class="error-message"></div></label>
                    <input type="text" id="displayName" name="displayName" required>
                    <label for="url">网站地址<span class="required">*</span><div id="urlError" class="error-message"></div></label>
                    <input type="url" id="url" name="url" required>
                    <label for="logo">网站LOGO</label>
                    <input type="text" id="logo" name="logo" required>
                    <label for="description">网站描述</label>
                    <textarea id="description" name="description" rows="2" required></textarea>
                    <label for="groupName">友链分组</label>
                    <select id="groupName" name="groupName">
             	    </select>
                    <label for="email">邮箱</label>
                    <input type="email" id="email" name="email" required>
                    <label for="linkPageUrl">友链页面<span class="tip">(贵站展示本站链接的页面地址，一般是友链页面，填写后将自动验证)</span></label>
                    <input type="url" id="linkPageUrl" name="linkPageUrl" required>
                    <label for="rssUrl">RSS 地址<span class="tip">(用于抓取文章)</span></label>
                    <input type="url" id="rssUrl" name="rssUrl" required>
                    <button type="button" onclick="linksSubmitAction()">提交</button>
                	</form>
             </div>
             ${customJs}
             <script>
                 function requestLinksSubmit(jsonData) {
                     // 处理链接提交请求
                     fetch('/linksSubmit/links', {
                         method: 'POST',
                         headers: {
                             'Content-Type': 'application/json'
                         },
                         body: jsonData
                     })
                     .then(response => response.json())
                     .then(data => {
                         // 处理后端返回的数据
                         linksSubmitToast(data.msg, 2000);
                         if (data.code === 200) {
                             resetForm();
                             setTimeout(function() {
                                 window.location.href = '${redirectPage}';
                             }, 2000);
                         }
                     })
                     .catch(error => {
                         // 处理错误情况
                         linksSubmitToast(error.message, 2000);
                     });
                 };
             </script>
            <!-- linksSubmit end -->
            """;

    @Override
    public Mono<SinglePageContentContext> handle(SinglePageContentContext singlePageContent) {
        LinksSubmitConfig config = pluginCacheManager.getConfig();
        // Annotations may be null or empty, so the map is read only when ObjectUtil reports it
        // non-empty. A missing key also yields null.
        String linksSubmitView = ObjectUtil.isNotEmpty(singlePageContent.getSinglePage().getMetadata().getAnnotations()) ? singlePageContent.getSinglePage().getMetadata().getAnnotations().get("linksSubmitPageFlag") : null;
        // Only the exact string "true" marks the page. For example, "TRUE" or a missing annotation
        // gives false.
        isLinksSubmitView = "true".equals(linksSubmitView);
        // The script is built on every call, even when it is not injected.
        String script = formatScript(config);
        boolean checked = lywqPluginsUtil.hasAuth();
        // 判断是本插件的页面
        if (isLinksSubmitView && checked) {
            // If the configured location matches none of BEFORE, AFTER or CUSTOM, the content is
            // left as it was.
            if (MountLocationEnum.BEFORE.compare(config.getMountLocation())) {
                singlePageContent.setContent(script + singlePageContent.getContent());
            } else if (MountLocationEnum.AFTER.compare(config.getMountLocation())) {
                singlePageContent.setContent(singlePageContent.getContent() + script);
            } else if (MountLocationEnum.CUSTOM.compare(config.getMountLocation())) {
                // Replaces the first <links-submit-html>…</links-submit-html> pair, tags included.
                // If either tag is missing, the content is unchanged and no form appears.
                String content = replaceString(singlePageContent.getContent(), "<links-submit-html>", "</links-submit-html>", script);
                singlePageContent.setContent(content);
            }
        }
        return Mono.just(singlePageContent);
    }

    private String formatScript(LinksSubmitConfig config) {
        String customCss = LINKS_SUBMIT_CSS;
        String customJs = LINKS_SUBMIT_JS;
        String redirectPage = config.getRedirectPage();
        // With custom style on, the default stylesheet link is dropped. process() adds the
        // configured CSS to the head instead. The JS tag is always kept.
        if (config.getUseCustomStyle()) {
            customCss = "";
        }
        Properties props = new Properties();
        props.put("version", pluginWrapper.getDescriptor().getVersion());
        props.put("customCss", customCss);
        props.put("customJs", customJs);
        // Properties.put rejects a null value, so a missing redirect page setting becomes empty.
        props.put("redirectPage", ObjectUtil.defaultIfNull(redirectPage, ""));
        // All four placeholders are supplied, so each ${…} in htmlScript is filled.
        return placeholderHelper.replacePlaceholders(htmlScript, props);
    }

    @Override
    public Mono<Void> process(ITemplateContext context, IModel model, IElementModelStructureHandler structureHandler) {
        IModelFactory modelFactory = context.getModelFactory();
        String templateId = (String) context.getVariable(TEMPLATE_ID);
        LinksSubmitConfig config = pluginCacheManager.getConfig();
        // Needs all three: the "page" template, a flagged page from the last handle() call, and
        // custom style enabled.
        if ("page".equals(templateId) && isLinksSubmitView && config.getUseCustomStyle()) {
            // Appends the configured CSS as a text node after the existing head content. The
            // trailing newline keeps it on its own line.
            model.add(modelFactory.createText(config.getCustomCss() + "\n"));
            // 防止重复覆盖其他页面
            isLinksSubmitView = false;
        }
        return Mono.empty();
    }

    /**
     * 替换字符串
     *
     * @param source  待替换的字符串
     * @param start   开始
     * @param end     结束
     * @param replace 替换的内容
     * @return 替换后的字符串
     */
    public static String replaceString(String source, String start, String end, String replace) {
        // Example: source "a<x>b</x>c", start "<x>", end "</x>", replace "R". startIndex is 1, the
        // end search begins at 4 and finds 5, and the tail starts at 9, so the result is "aRc".
        int startIndex = source.indexOf(start);
        if (startIndex != -1) {
            // Searching only after the start tag means an end tag that appears before it is not
            // matched.
            int endIndex = source.indexOf(end, startIndex + start.length());
            if (endIndex != -1) {
                String beforeStart = source.substring(0, startIndex);
                String afterEnd = source.substring(endIndex + end.length());
                return beforeStart + replace + afterEnd;
            }
        }
        return source;
    }


    public LinksSubmitPageProcessor(PluginCacheManager pluginCacheManager, LywqPluginsUtil lywqPluginsUtil, PluginWrapper pluginWrapper) {
        this.pluginCacheManager = pluginCacheManager;
        this.lywqPluginsUtil = lywqPluginsUtil;
        this.pluginWrapper = pluginWrapper;
    }
}
