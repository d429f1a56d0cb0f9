/*
 * Looks up and creates Friend extensions through the reactive extension client, matching them on
 * the spec.rssUrl field. isFriend and getFriendByRssUrl run the same equality query on that field.
 * createFriendByLinkStorage reuses the first match, or builds a new Friend from the LinkStorage
 * submission when there is none. Saving goes through a raw Map wrapped in Unstructured, and the
 * shared Unstructured object mapper converts in both directions.
 */
package site.dorvaro.linkssubmit.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.extension.ListOptions;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.Unstructured;
import run.halo.app.extension.index.query.Query;
import run.halo.app.extension.index.query.QueryFactory;
import run.halo.app.extension.router.selector.FieldSelector;

import site.dorvaro.linkssubmit.scheme.Friend;
import site.dorvaro.linkssubmit.scheme.LinkStorage;
import site.dorvaro.linkssubmit.service.FriendService;

@Service
@RequiredArgsConstructor
public class FriendServiceImpl implements FriendService {

    /**
     * Halo提供的扩展客户端
     */
    private final ReactiveExtensionClient client;

    /**
     * Jackson对象映射器
     */
    private final ObjectMapper objectMapper = Unstructured.OBJECT_MAPPER;

    /**
     * The result is the number of friends whose spec.rssUrl equals the argument, not a boolean, so
     * 0 means no match; the Long count is narrowed to Integer.
     */
    @Override
    public Mono<Integer> isFriend(String rssUrl) {
        // 创建 ListOptions 对象
        ListOptions listOptions = new ListOptions();
        // 创建查询条件：spec.rssUrl 字段等于 rssUrl
        Query query = QueryFactory.equal("spec.rssUrl",rssUrl);
        // 设置 ListOptions 的字段选择器为该查询条件
        listOptions.setFieldSelector(FieldSelector.of(query));
        // 调用 client 对象的 listAll 方法，传入实体类的类型和 ListOptions 对象作为参数
        return client.listAll(Friend.class, listOptions, null)
        // 统计数量
                .count()
        // 将 Long 转换为 Integer
                .map(Long::intValue);
    }

    @Override
    public Mono<Friend> getFriendByRssUrl(String rssUrl) {
        // Same field query as isFriend, with no paging and a null sort.
        ListOptions listOptions = new ListOptions();
        Query query = QueryFactory.equal("spec.rssUrl",rssUrl);
        listOptions.setFieldSelector(FieldSelector.of(query));
        // 调用 client 对象的 listAll 方法，传入实体类的类型和 ListOptions 对象作为参数
        Flux<Friend> friendFlux = client.listAll(Friend.class, listOptions, null);
        // next() emits the first friend listed and completes empty when nothing matches, which
        // lets callers chain switchIfEmpty.
        return friendFlux.next();
    }

    @Override
    public Mono<Friend> createFriendByLinkStorage(LinkStorage linkStorage) {
        // createFriend(linkStorage) is an argument to switchIfEmpty, so Java evaluates it while
        // the chain is assembled; the Friend and its map are built even when a match exists, and
        // only subscribing to its Mono depends on the lookup coming back empty.
        return this.getFriendByRssUrl(linkStorage.getRssUrl())
                // 存在，直接返回已有的
                .flatMap(friendHas -> Mono.just(friendHas))
                // 不存在，创建新的
                .switchIfEmpty(createFriend(linkStorage));
    }

    private Mono<Friend> createFriend(LinkStorage linkStorage){
        Friend friend = new Friend();
        Metadata metadata = new Metadata();
        // Only a name prefix is set, so the stored name comes from the client's generation rather
        // than from this object.
        metadata.setGenerateName("friend-");
        Friend.Spec spec = getSpec(linkStorage);
        // A new friend starts with status code 200 and type OK.
        Friend.Status status = new Friend.Status();
        status.setCode(200);
        status.setStatusType(Friend.Status.StatusType.OK);
        friend.setMetadata(metadata);
        friend.setSpec(spec);
        friend.setStatus(status);
        return createByUnstructured(friend);
    }

    /**
     * Copies the submission onto the friend spec: email becomes adminEmail and url becomes link.
     * It marks the entry as self-submitted with type SUBMITTED and sets the reason to "awaiting
     * review".
     */
    private static Friend.Spec getSpec(LinkStorage linkStorage) {
        Friend.Spec spec = new Friend.Spec();
        spec.setLogo(linkStorage.getLogo());
        spec.setAdminEmail(linkStorage.getEmail());
        spec.setDisplayName(linkStorage.getDisplayName());
        spec.setDescription(linkStorage.getDescription());
        spec.setLink(linkStorage.getUrl());
        spec.setRssUrl(linkStorage.getRssUrl());
        spec.setSelfSubmitted(true);
        spec.setSubmittedType(Friend.Spec.SubmittedType.SUBMITTED);
        spec.setReason("等待审核");
        return spec;
    }

    /**
     * The result is converted from what client.create returns, not from the argument, so it
     * carries whatever the client filled in on creation.
     */
    private Mono<Friend> createByUnstructured(Friend friend) {
        // 将实体类转换为 map 对象
        Map extensionMap = objectMapper.convertValue(friend, Map.class);
        // 创建 Unstructured 对象，传入 map 对象作为参数
        Unstructured extension = new Unstructured(extensionMap);
        // 调用 client 对象的 create 方法，传入 Unstructured 对象作为参数
        return client.create(extension)
        // 将 Mono<Unstructured> 对象转换为 Mono<Friend> 对象
                .flatMap(unstructured -> {
                    // 将 Unstructured 对象转换为实体类
                    Friend friendNew = objectMapper.convertValue(unstructured, Friend.class);
                    // 将实体类包装为 Mono 对象并返回
                    return Mono.just(friendNew);
                });
    }

}
