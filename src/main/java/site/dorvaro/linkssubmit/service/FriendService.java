/*
 * Operations that tie submitted links to Friend records, looked up by RSS URL.
 */
package site.dorvaro.linkssubmit.service;

import reactor.core.publisher.Mono;

import site.dorvaro.linkssubmit.scheme.Friend;
import site.dorvaro.linkssubmit.scheme.LinkStorage;

/**
 *  友链（Friend）相关操作
 */
public interface FriendService {

    /**
     * 根据 RSS 地址判定是不是友链
     */
    Mono<Integer> isFriend(String rssUrl);

    Mono<Friend> getFriendByRssUrl(String rssUrl);

    Mono<Friend> createFriendByLinkStorage(LinkStorage linkStorage);


}
