/*
 * Manages Link extensions and lists LinkGroup extensions through the reactive extension client. A
 * Link built from a LinkStorage is named by the 16-character hex MD5 of its URL's domain, the same
 * name fetchByUrl computes. Its group and annotations come from the submission and from the plugin
 * configuration. Create, delete and update all turn the typed Link into a raw Map wrapped in
 * Unstructured, call the client, and convert the client's result back to Link with the shared
 * Unstructured object mapper.
 */
package site.dorvaro.linkssubmit.service.impl;

import cn.hutool.core.util.ObjectUtil;
import cn.hutool.crypto.digest.MD5;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.Unstructured;

import site.dorvaro.linkssubmit.config.LinksSubmitConfig;
import site.dorvaro.linkssubmit.entity.LinkGroupVO;
import site.dorvaro.linkssubmit.scheme.Link;
import site.dorvaro.linkssubmit.scheme.LinkGroup;
import site.dorvaro.linkssubmit.scheme.LinkStorage;
import site.dorvaro.linkssubmit.service.LinksService;
import site.dorvaro.linkssubmit.utils.CommonUtil;
import site.dorvaro.linkssubmit.utils.LinksUtil;
import site.dorvaro.linkssubmit.utils.PluginCacheManager;

@Service
@RequiredArgsConstructor
public class LinksServiceImpl implements LinksService {

    /**
     * Halo提供的扩展客户端
     */
    private final ReactiveExtensionClient client;

    /**
     * Merges the configured list of annotation maps into the single map that new links start from.
     */
    private final CommonUtil commonUtil;

    /**
     * Jackson对象映射器
     */
    private final ObjectMapper objectMapper = Unstructured.OBJECT_MAPPER;

    /**
     * Supplies the LinksSubmitConfig that create(LinkStorage) reads on every call, for the default
     * group and the annotations.
     */
    private final PluginCacheManager pluginCacheManager;

    @Override
    public Mono<Link> fetchByUrl(String url) {
        // Uses the same domain-hash naming as create(LinkStorage), so a link created from a
        // submission can be found by its URL.
        String name = MD5.create().digestHex16(LinksUtil.getDomain(url));
        return client.fetch(Link.class, name);
    }

    @Override
    public Mono<Link> create(Link link) {
        // Stores the Link as given; no name, timestamp or annotations are added here.
        return createByUnstructured(link);
    }

    @Override
    public Mono<Link> create(LinkStorage linkStorage) {
        LinksSubmitConfig config = pluginCacheManager.getConfig();
        Link link = new Link();
        Link.LinkSpec spec = new Link.LinkSpec();
        spec.setUrl(linkStorage.getUrl());
        spec.setDisplayName(linkStorage.getDisplayName());
        spec.setDescription(linkStorage.getDescription());
        spec.setLogo(linkStorage.getLogo());

        // A null or empty group name from hutool's isEmpty falls back to the configured default
        // group.
        if (ObjectUtil.isEmpty(linkStorage.getGroupName())){
            spec.setGroupName(config.getGroupName());
        }else {
            spec.setGroupName(linkStorage.getGroupName());
        }

        Metadata metadata = new Metadata();
        // The name depends only on the domain, so two submissions with the same domain get the
        // same name.
        String name = MD5.create().digestHex16(LinksUtil.getDomain(linkStorage.getUrl()));
        metadata.setName(name);
        metadata.setCreationTimestamp(Instant.now());
        List<Map<String, String>> annotationsList = config.getAnnotationsList();
        // The submission's entries below are put into the merged configuration map, so they
        // override any configured annotation with the same key.
        Map<String,String> annotations = commonUtil.combineMaps(annotationsList);
        // Each optional value is added only when it is not empty, so a missing email or RSS URL
        // leaves no key.
        if (ObjectUtil.isNotEmpty(linkStorage.getLinkPageUrl())){
            annotations.put("linkPageUrl", linkStorage.getLinkPageUrl());
        }
        if (ObjectUtil.isNotEmpty(linkStorage.getEmail())){
            annotations.put("email", linkStorage.getEmail());
        }
        if (ObjectUtil.isNotEmpty(linkStorage.getRssUrl())){
            annotations.put("rssUrl", linkStorage.getRssUrl());
        }
        metadata.setAnnotations(annotations);
        link.setMetadata(metadata);
        link.setSpec(spec);
        return createByUnstructured(link);
    }

    @Override
    public Flux<LinkGroupVO> listGroup() {
        // Lists every LinkGroup with no filter or sort and maps each one to a LinkGroupVO.
        return client.list(LinkGroup.class, null, null)
                .map(LinkGroupVO::from);
    }

    private Mono<Link> createByUnstructured(Link link) {
        // 将实体类转换为 map 对象
        Map extensionMap = objectMapper.convertValue(link, Map.class);
        // 创建 Unstructured 对象，传入 map 对象作为参数
        Unstructured extension = new Unstructured(extensionMap);
        // 调用 client 对象的 create 方法，传入 Unstructured 对象作为参数
        return client.create(extension)
        // 将 Mono<Unstructured> 对象转换为 Mono<Link> 对象
                .flatMap(unstructured -> {
                    // 将 Unstructured 对象转换为实体类
                    Link linkNew = objectMapper.convertValue(unstructured, Link.class);
                    // 将实体类包装为 Mono 对象并返回
                    return Mono.just(linkNew);
                });
    }

    @Override
    public Mono<List<Link>> list() {
        // Collects every Link into one in-memory list, emitted only after the whole listing
        // completes.
        return client.list(Link.class, null, null)
                .collectList();
    }

    @Override
    public Mono<Link> delete(Link link) {
        return deleteByUnstructured(link);
    }

    /**
     * The returned Link is converted from what client.delete returns, not from the argument.
     */
    private Mono<Link> deleteByUnstructured(Link link) {
        // 将实体类转换为 map 对象
        Map extensionMap = objectMapper.convertValue(link, Map.class);
        // 创建 Unstructured 对象，传入 map 对象作为参数
        Unstructured extension = new Unstructured(extensionMap);
        // 调用 client 对象的 delete 方法，传入 Unstructured 对象作为参数
        return client.delete(extension)
                // 将 Mono<Unstructured> 对象转换为 Mono<Link> 对象
                .flatMap(unstructured -> {
                    // 将 Unstructured 对象转换为实体类
                    Link linkDel = objectMapper.convertValue(unstructured, Link.class);
                    // 将实体类包装为 Mono 对象并返回
                    return Mono.just(linkDel);
                });
    }

    @Override
    public Mono<Link> update(Link link) {
        // Same Map-to-Unstructured round trip as the create path, sending the Link with its
        // metadata through client.update; the returned Link is converted from the client's answer.
        Map extensionMap = objectMapper.convertValue(link, Map.class);
        // 创建 Unstructured 对象，传入 map 对象作为参数
        Unstructured extension = new Unstructured(extensionMap);
        // 调用 client 对象的 update 方法，传入 Unstructured 对象作为参数
        return client.update(extension)
                // 将 Mono<Unstructured> 对象转换为 Mono<Link> 对象
                .flatMap(unstructured -> {
                    // 将 Unstructured 对象转换为实体类
                    Link linkNew = objectMapper.convertValue(unstructured, Link.class);
                    // 将实体类包装为 Mono 对象并返回
                    return Mono.just(linkNew);
                });
    }

}
