package standin;

import static run.halo.app.extension.Unstructured.OBJECT_MAPPER;

import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import org.pf4j.DefaultPluginDescriptor;
import org.pf4j.DefaultPluginManager;
import org.pf4j.PluginWrapper;
import org.pf4j.RuntimeMode;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.HttpRequest;
import org.springframework.http.MediaType;
import org.springframework.http.server.reactive.ReactorHttpHandlerAdapter;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.thymeleaf.spring6.SpringTemplateEngine;
import org.thymeleaf.context.Context;
import org.thymeleaf.context.ITemplateContext;
import org.thymeleaf.dialect.AbstractProcessorDialect;
import org.thymeleaf.model.IModel;
import org.thymeleaf.processor.IProcessor;
import org.thymeleaf.processor.element.AbstractElementModelProcessor;
import org.thymeleaf.processor.element.IElementModelStructureHandler;
import org.thymeleaf.templatemode.TemplateMode;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;
import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;

import run.halo.app.core.extension.content.SinglePage;
import run.halo.app.core.extension.content.Snapshot;
import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.Scheme;
import run.halo.app.extension.SchemeManager;
import run.halo.app.extension.Secret;
import run.halo.app.extension.Unstructured;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;
import run.halo.app.extension.index.IndexSpecs;
import run.halo.app.infra.ExternalUrlSupplier;
import run.halo.app.plugin.BasePlugin;
import run.halo.app.plugin.PluginContext;
import run.halo.app.theme.ReactiveSinglePageContentHandler;
import run.halo.app.theme.ReactiveSinglePageContentHandler.SinglePageContentContext;
import run.halo.app.theme.dialect.TemplateHeadProcessor;

import site.dorvaro.linkssubmit.scheme.Friend;
import site.dorvaro.linkssubmit.scheme.Link;
import site.dorvaro.linkssubmit.scheme.LinkGroup;

/**
 * Stand-in for Halo, the host that loads this plug-in, doing Halo's part for it and no more: it
 * reads the manifest, saves the settings' defaults as Halo does on install, loads stubs/seed.yaml,
 * builds the plug-in's Spring context beside an in-memory extension store, starts the plug-in and
 * a controller for each reconciler, and serves the plug-in's routes, its static files, single
 * pages through a tiny Thymeleaf "page" template, and Halo's extension API.
 */
public class HaloStandIn {

    public static final int PORT = 8090;

    public static final String EXTERNAL_URL = "http://localhost:" + PORT;

    public static final int LICENCE_CENTRE_PORT = 8091;

    public static final int BADGE_PORT = 8092;

    public static final int CHINAZ_PORT = 8093;

    public static final int SMTP_PORT = 3025;

    public static final int IMAP_PORT = 3143;

    private static final YAMLMapper YAML = new YAMLMapper();

    private static final String PAGE_TEMPLATE = """
            <!DOCTYPE html>
            <html><head><meta charset="UTF-8"><title th:text="${title}"></title></head>
            <body><h1 th:text="${title}"></h1><article th:utext="${content}"></article></body></html>
            """;

    private static HaloStandIn shared;

    private static GreenMail greenMail;

    private final SchemeManager schemeManager = new ListSchemeManager();

    private final InMemoryExtensionClient client = new InMemoryExtensionClient(schemeManager);

    private final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();

    private final SpringTemplateEngine templateEngine = new SpringTemplateEngine();

    private final Map<String, Map<String, Object>> settingDefaults = new LinkedHashMap<>();

    private final RouterFunction<ServerResponse> router;

    public static void main(String[] args) throws IOException {
        HaloStandIn halo = shared();
        DisposableServer server = HttpServer.create().host("localhost").port(PORT)
                .handle(new ReactorHttpHandlerAdapter(RouterFunctions.toHttpHandler(halo.router))).bindNow();
        System.out.println("Halo stand-in: " + EXTERNAL_URL + " (form page: " + EXTERNAL_URL + "/links)");
        System.out.println("licence centre: " + System.getProperty("linkssubmit.center-url")
                + ", badges: " + System.getProperty("linkssubmit.shields-url")
                + ", Chinaz: " + System.getProperty("linkssubmit.chinaz-url"));
        System.out.println("GreenMail: SMTP localhost:" + SMTP_PORT + ", IMAP localhost:" + IMAP_PORT
                + " (log in with the recipient's address as user and password)");
        server.onDispose().block();
    }

    /**
     * The one stand-in of this JVM, with the outside servers started first.
     */
    public static synchronized HaloStandIn shared() throws IOException {
        if (shared == null) {
            startOutsideServers();
            shared = new HaloStandIn();
        }
        return shared;
    }

    /**
     * Starts the stand-ins of the servers the plug-in calls and points the plug-in at them. This
     * must run before the plug-in's classes load: they read these properties once.
     */
    public static synchronized GreenMail startOutsideServers() throws IOException {
        if (greenMail == null) {
            System.setProperty("linkssubmit.center-url", "http://127.0.0.1:" + LICENCE_CENTRE_PORT);
            System.setProperty("linkssubmit.shields-url", "http://127.0.0.1:" + BADGE_PORT);
            System.setProperty("linkssubmit.chinaz-url", "http://127.0.0.1:" + CHINAZ_PORT);
            LicenceCentreStandIn.start(LICENCE_CENTRE_PORT);
            BadgeStandIn.start(BADGE_PORT);
            ChinazStandIn.start(CHINAZ_PORT);
            greenMail = new GreenMail(new ServerSetup[] {
                    new ServerSetup(SMTP_PORT, "localhost", ServerSetup.PROTOCOL_SMTP),
                    new ServerSetup(IMAP_PORT, "localhost", ServerSetup.PROTOCOL_IMAP)});
            greenMail.start();
            greenMail.setUser("halo@localhost", "halo@localhost", "halo");
        }
        return greenMail;
    }

    HaloStandIn() throws IOException {
        Map<?, ?> manifest = YAML.readValue(Path.of("src/main/resources/plugin.yaml").toFile(), Map.class);
        Map<?, ?> metadata = (Map<?, ?>) manifest.get("metadata");
        Map<?, ?> spec = (Map<?, ?>) manifest.get("spec");
        String name = (String) metadata.get("name");
        String version = String.valueOf(spec.get("version"));
        PluginWrapper pluginWrapper = new PluginWrapper(new DefaultPluginManager(Path.of("target")),
                new DefaultPluginDescriptor(name, (String) spec.get("description"), null, version,
                        (String) spec.get("requires"), null, null),
                Path.of("target/classes"), getClass().getClassLoader());
        PluginContext pluginContext = PluginContext.builder().name(name).version(version)
                .configMapName((String) spec.get("configMapName")).runtimeMode(RuntimeMode.DEVELOPMENT).build();

        // Kinds that Halo serves, and those of the Links and Friends plug-ins this one depends on.
        List.of(ConfigMap.class, Secret.class, SinglePage.class, Snapshot.class, Link.class, LinkGroup.class,
                Friend.class).forEach(schemeManager::register);
        saveSettingDefaults((String) spec.get("configMapName"));
        for (Object seed : YAML.readerFor(Map.class).readValues(Path.of("stubs/seed.yaml").toFile()).readAll()) {
            client.create(new Unstructured((Map) seed));
        }

        InMemoryReactiveExtensionClient reactiveClient = new InMemoryReactiveExtensionClient(client);
        ExternalUrlSupplier externalUrl = new FixedExternalUrl();
        context.registerBean(ExtensionClient.class, () -> client);
        context.registerBean(ReactiveExtensionClient.class, () -> reactiveClient);
        context.registerBean(SchemeManager.class, () -> schemeManager);
        context.registerBean(ExternalUrlSupplier.class, () -> externalUrl);
        context.registerBean(PluginWrapper.class, () -> pluginWrapper);
        context.registerBean(PluginContext.class, () -> pluginContext);
        context.scan("site.dorvaro.linkssubmit");
        context.refresh();
        context.getBean(BasePlugin.class).start();
        for (Reconciler<Reconciler.Request> reconciler : context.getBeansOfType(Reconciler.class).values()) {
            reconciler.setupWith(new ControllerBuilder(reconciler, client)).start();
        }
        templateEngine.addDialect(new HeadDialect());
        router = buildRouter(name);
    }

    public AnnotationConfigApplicationContext context() {
        return context;
    }

    public InMemoryExtensionClient client() {
        return client;
    }

    public RouterFunction<ServerResponse> router() {
        return router;
    }

    /**
     * The defaults that settings.yaml gives the fields of one group.
     */
    public Map<String, Object> settingDefaults(String group) {
        return settingDefaults.get(group);
    }

    /**
     * As Halo does when a plug-in is installed: the ConfigMap holds each settings group's field
     * defaults as one JSON string.
     */
    private void saveSettingDefaults(String configMapName) throws IOException {
        Map<?, ?> setting = YAML.readValue(Path.of("src/main/resources/extensions/settings.yaml").toFile(), Map.class);
        ConfigMap configMap = new ConfigMap();
        configMap.setMetadata(new Metadata());
        configMap.getMetadata().setName(configMapName);
        for (Object form : (List<?>) ((Map<?, ?>) setting.get("spec")).get("forms")) {
            Map<String, Object> defaults = new LinkedHashMap<>();
            for (Object field : (List<?>) ((Map<?, ?>) form).get("formSchema")) {
                Map<?, ?> formField = (Map<?, ?>) field;
                if (formField.containsKey("value")) {
                    defaults.put((String) formField.get("name"), formField.get("value"));
                }
            }
            String group = (String) ((Map<?, ?>) form).get("group");
            settingDefaults.put(group, defaults);
            configMap.putDataItem(group, OBJECT_MAPPER.writeValueAsString(defaults));
        }
        client.create(configMap);
    }

    private RouterFunction<ServerResponse> buildRouter(String pluginName) {
        RouterFunctions.Builder routes = RouterFunctions.route();
        for (RouterFunction<ServerResponse> routerFunction : context.getBeansOfType(RouterFunction.class).values()) {
            routes.add(routerFunction);
        }
        for (CustomEndpoint endpoint : context.getBeansOfType(CustomEndpoint.class).values()) {
            var groupVersion = endpoint.groupVersion();
            routes.add(RouterFunctions.nest(
                    RequestPredicates.path("/apis/" + groupVersion.group() + "/" + groupVersion.version()),
                    endpoint.endpoint()));
        }
        routes.add(RouterFunctions.resources("/plugins/" + pluginName + "/assets/static/**", new ClassPathResource("static/")));
        // Halo's extension API: the core group under /api, the others under /apis/{group}.
        for (String prefix : List.of("/api/{version}/{plural}", "/apis/{group}/{version}/{plural}")) {
            routes.GET(prefix, this::listExtensions)
                    .GET(prefix + "/{name}", this::getExtension)
                    .POST(prefix, request -> saveExtension(request, client::doCreate))
                    .PUT(prefix + "/{name}", request -> saveExtension(request, client::doUpdate));
        }
        return routes.GET("/{slug}", this::renderPage).build();
    }

    private Optional<Scheme> scheme(ServerRequest request) {
        String group = request.pathVariables().getOrDefault("group", "");
        return schemeManager.schemes().stream()
                .filter(scheme -> scheme.groupVersionKind().group().equals(group)
                        && scheme.groupVersionKind().version().equals(request.pathVariable("version"))
                        && scheme.plural().equals(request.pathVariable("plural")))
                .findFirst();
    }

    private Mono<ServerResponse> listExtensions(ServerRequest request) {
        return scheme(request)
                .map(scheme -> ServerResponse.ok().bodyValue(new ListResult<>(client.list(scheme.type(), null, null))))
                .orElseGet(() -> ServerResponse.notFound().build());
    }

    private Mono<ServerResponse> getExtension(ServerRequest request) {
        return scheme(request).flatMap(scheme -> client.fetch(scheme.type(), request.pathVariable("name")))
                .map(extension -> ServerResponse.ok().bodyValue(extension))
                .orElseGet(() -> ServerResponse.notFound().build());
    }

    private Mono<ServerResponse> saveExtension(ServerRequest request, UnaryOperator<Unstructured> save) {
        Optional<Scheme> scheme = scheme(request);
        if (scheme.isEmpty()) {
            return ServerResponse.notFound().build();
        }
        return request.bodyToMono(Map.class).map(body -> {
            Unstructured extension = new Unstructured(body);
            extension.groupVersionKind(scheme.get().groupVersionKind());
            if (request.pathVariables().containsKey("name")) {
                extension.getMetadata().setName(request.pathVariable("name"));
            }
            return save.apply(extension);
        }).flatMap(saved -> ServerResponse.ok()
                .bodyValue(client.fetch(scheme.get().type(), saved.getMetadata().getName()).orElseThrow()));
    }

    /**
     * A published single page at /{slug}: its released content goes through every content handler,
     * then the "page" template renders it.
     */
    private Mono<ServerResponse> renderPage(ServerRequest request) {
        String slug = request.pathVariable("slug");
        // Any page with the slug is taken, published or not. Halo answers 404 for a single page
        // that is not published.
        Optional<SinglePage> page = client.list(SinglePage.class, p -> slug.equals(p.getSpec().getSlug()), null)
                .stream().findFirst();
        if (page.isEmpty()) {
            return ServerResponse.notFound().build();
        }
        String content = client.fetch(Snapshot.class, page.get().getSpec().getReleaseSnapshot())
                .map(snapshot -> snapshot.getSpec().getContentPatch()).orElse("");
        Mono<SinglePageContentContext> handled = Mono.just(SinglePageContentContext.builder()
                .singlePage(page.get()).content(content).raw(content).rawType("html").build());
        for (ReactiveSinglePageContentHandler handler : context.getBeansOfType(ReactiveSinglePageContentHandler.class).values()) {
            handled = handled.flatMap(handler::handle);
        }
        return handled.publishOn(Schedulers.boundedElastic()).map(pageContent -> {
            Context variables = new Context();
            variables.setVariable("_templateId", "page");
            variables.setVariable("title", page.get().getSpec().getTitle());
            variables.setVariable("content", pageContent.getContent());
            return templateEngine.process(PAGE_TEMPLATE, variables);
        }).flatMap(html -> ServerResponse.ok().contentType(MediaType.TEXT_HTML).bodyValue(html));
    }

    /**
     * Halo's theme dialect, the part that fills a page's head from every TemplateHeadProcessor.
     */
    private class HeadDialect extends AbstractProcessorDialect {

        HeadDialect() {
            super("halo-head", "halo", 1000);
        }

        @Override
        public Set<IProcessor> getProcessors(String dialectPrefix) {
            return Set.of(new AbstractElementModelProcessor(TemplateMode.HTML, dialectPrefix, "head", false, null, false, 1000) {
                @Override
                protected void doProcess(ITemplateContext templateContext, IModel model, IElementModelStructureHandler handler) {
                    IModel head = templateContext.getModelFactory().createModel();
                    for (TemplateHeadProcessor processor : context.getBeansOfType(TemplateHeadProcessor.class).values()) {
                        processor.process(templateContext, head, handler).block();
                    }
                    model.insertModel(model.size() - 1, head);
                }
            });
        }
    }

    /**
     * Halo's SchemeManager, kept in a list.
     */
    static class ListSchemeManager implements SchemeManager {

        private final List<Scheme> schemes = new CopyOnWriteArrayList<>();

        @Override
        public void register(Scheme scheme) {
            if (!schemes.contains(scheme)) {
                schemes.add(scheme);
            }
        }

        @Override
        public void register(Scheme scheme, Consumer<IndexSpecs> specsConsumer) {
            register(scheme);
        }

        @Override
        public void unregister(Scheme scheme) {
            schemes.remove(scheme);
        }

        @Override
        public List<Scheme> schemes() {
            return List.copyOf(schemes);
        }
    }

    /**
     * The site's external URL, as Halo's settings give it.
     */
    private static class FixedExternalUrl implements ExternalUrlSupplier {

        @Override
        public URI get() {
            return URI.create(EXTERNAL_URL);
        }

        @Override
        public URL getURL(HttpRequest request) {
            return getRaw();
        }

        @Override
        public URL getRaw() {
            try {
                return get().toURL();
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
