/*
 * Stores, fetches and deletes LinkStorage extensions named by a 16-character hex MD5 of
 * LinksUtil.getDomain(url). create and fetchByUrl compute the name the same way, so a stored
 * record is found again by a URL with the same domain. delete fetches the record, deletes it, then
 * polls until it can no longer be fetched.
 */
package site.dorvaro.linkssubmit.service.impl;

import cn.hutool.crypto.digest.MD5;

import java.time.Duration;
import java.time.Instant;

import lombok.RequiredArgsConstructor;

import org.springframework.retry.RetryException;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;

import site.dorvaro.linkssubmit.scheme.LinkStorage;
import site.dorvaro.linkssubmit.service.LinkStorageService;
import site.dorvaro.linkssubmit.utils.LinksUtil;

@Service
@RequiredArgsConstructor
public class LinkStorageServiceImpl implements LinkStorageService {

    /**
     * Halo提供的扩展客户端
     */
    private final ReactiveExtensionClient client;

    @Override
    public Mono<LinkStorage> fetchByUrl(String url) {
        String name = MD5.create().digestHex16(LinksUtil.getDomain(url));
        return client.fetch(LinkStorage.class, name);
    }

    @Override
    public Mono<LinkStorage> create(LinkStorage linkStorage) {
        Metadata metadata = new Metadata();
        // The caller's metadata is replaced, so any name or annotations it carried are dropped.
        String name = MD5.create().digestHex16(LinksUtil.getDomain(linkStorage.getUrl()));
        metadata.setName(name);
        metadata.setCreationTimestamp(Instant.now());
        linkStorage.setMetadata(metadata);
        return client.create(linkStorage);
    }

    @Override
    public Mono<Void> delete(String url) {
        // If nothing is fetched for the URL, the chain completes empty and nothing is deleted.
        return fetchByUrl(url)
                .flatMap(linkStorage -> client.delete(linkStorage)
                        .flatMap(deleted -> fetchByUrl(url)
                                .flatMap(s -> Mono.error(() -> new RetryException("请检查是否已经删除，如果已经删除，请等待一段时间后重试")))
                                .retryWhen(Retry.fixedDelay(10, Duration.ofMillis(100))
                                        .filter(t -> t instanceof RetryException))
                        )
                )
                .then();
    }

}
