/*
 * Reactive operations on saved Link records: lookup by URL, creation from a Link or a submitted
 * LinkStorage, grouped and full listing, update and delete.
 */
package site.dorvaro.linkssubmit.service;

import java.util.List;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import site.dorvaro.linkssubmit.entity.LinkGroupVO;
import site.dorvaro.linkssubmit.scheme.Link;
import site.dorvaro.linkssubmit.scheme.LinkStorage;

/**
 * 用来存放友链的表
 *
 */
public interface LinksService {

    Mono<Link> fetchByUrl(String url);

    Mono<Link> create(Link linkEntity);

    Mono<Link> create(LinkStorage linkEntity);

    Flux<LinkGroupVO> listGroup();

    Mono<List<Link>> list();

    Mono<Link> delete(Link entity);

    Mono<Link> update(Link link);
}
