/*
 * Each call runs the matching method of the shared synchronous in-memory client only when the
 * result is subscribed, wrapped in Mono or Flux, so every subscription reads the store afresh.
 */
package standin;

import java.util.Comparator;
import java.util.NoSuchElementException;
import java.util.function.Predicate;

import org.springframework.data.domain.Sort;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.extension.Extension;
import run.halo.app.extension.GroupVersionKind;
import run.halo.app.extension.JsonExtension;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.PageRequest;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.Unstructured;
import run.halo.app.extension.Watcher;
import run.halo.app.extension.index.IndexedQueryEngine;

/**
 * Stand-in for Halo's ReactiveExtensionClient: the reactive face of the same in-memory store that
 * InMemoryExtensionClient holds.
 */
public class InMemoryReactiveExtensionClient implements ReactiveExtensionClient {

    private final InMemoryExtensionClient client;

    public InMemoryReactiveExtensionClient(InMemoryExtensionClient client) {
        this.client = client;
    }

    @Override
    public <E extends Extension> Flux<E> list(Class<E> type, Predicate<E> predicate, Comparator<E> comparator) {
        return Flux.defer(() -> Flux.fromIterable(client.list(type, predicate, comparator)));
    }

    @Override
    public <E extends Extension> Mono<ListResult<E>> list(Class<E> type, Predicate<E> predicate,
            Comparator<E> comparator, int page, int size) {
        return Mono.fromCallable(() -> client.list(type, predicate, comparator, page, size));
    }

    @Override
    public <E extends Extension> Flux<E> listAll(Class<E> type, ListOptions options, Sort sort) {
        return Flux.defer(() -> Flux.fromIterable(client.listAll(type, options, sort)));
    }

    @Override
    public <E extends Extension> Mono<ListResult<E>> listBy(Class<E> type, ListOptions options, PageRequest page) {
        return Mono.fromCallable(() -> client.listBy(type, options, page));
    }

    @Override
    public <E extends Extension> Mono<E> fetch(Class<E> type, String name) {
        return Mono.defer(() -> Mono.justOrEmpty(client.fetch(type, name)));
    }

    @Override
    public Mono<Unstructured> fetch(GroupVersionKind gvk, String name) {
        return Mono.defer(() -> Mono.justOrEmpty(client.fetch(gvk, name)));
    }

    /**
     * A missing extension ends with NoSuchElementException here, unlike Halo's client, which
     * signals ExtensionNotFoundException.
     */
    @Override
    public <E extends Extension> Mono<E> get(Class<E> type, String name) {
        return fetch(type, name).switchIfEmpty(Mono.error(() -> new NoSuchElementException(type.getSimpleName() + " " + name + " not found")));
    }

    /**
     * This always fails in this stub, unlike Halo's client, which looks up and returns the stored
     * extension.
     */
    @Override
    public Mono<JsonExtension> getJsonExtension(GroupVersionKind gvk, String name) {
        return Mono.error(new UnsupportedOperationException("JSON extensions are not served by the stand-in"));
    }

    @Override
    public <E extends Extension> Mono<E> create(E extension) {
        return Mono.fromCallable(() -> client.doCreate(extension));
    }

    @Override
    public <E extends Extension> Mono<E> update(E extension) {
        return Mono.fromCallable(() -> client.doUpdate(extension));
    }

    @Override
    public <E extends Extension> Mono<E> delete(E extension) {
        return Mono.fromCallable(() -> client.doDelete(extension));
    }

    @Override
    public IndexedQueryEngine indexedQueryEngine() {
        return client.indexedQueryEngine();
    }

    @Override
    public void watch(Watcher watcher) {
        client.watch(watcher);
    }
}
