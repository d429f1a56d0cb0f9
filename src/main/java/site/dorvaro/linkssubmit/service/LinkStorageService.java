/*
 * Reactive store of link submissions from other sites, keyed by URL.
 */
package site.dorvaro.linkssubmit.service;

import reactor.core.publisher.Mono;

import site.dorvaro.linkssubmit.scheme.LinkStorage;

/**
 * 用来存放第三方网站友链申请的提交
 *
 */
public interface LinkStorageService {

    Mono<LinkStorage> fetchByUrl(String url);

    Mono<LinkStorage> create(LinkStorage linkEntity);

    Mono<Void> delete(String url);
}
