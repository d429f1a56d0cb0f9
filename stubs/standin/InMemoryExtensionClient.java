/*
 * Keeps each extension's JSON under its group-version-kind, then by name in a sorted map, so lists
 * without a comparator come back in name order. Each write runs under the instance lock and calls
 * every live watcher before the lock is released.
 */
package standin;

import static run.halo.app.extension.Unstructured.OBJECT_MAPPER;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Sort;

import run.halo.app.extension.Extension;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.GroupVersionKind;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.PageRequest;
import run.halo.app.extension.SchemeManager;
import run.halo.app.extension.Unstructured;
import run.halo.app.extension.Watcher;
import run.halo.app.extension.index.IndexedQueryEngine;
import run.halo.app.extension.index.query.All;
import run.halo.app.extension.index.query.EqualQuery;

/**
 * Stand-in for Halo's extension store (its database behind ExtensionClient): every extension is
 * kept as JSON in memory, per kind, and each change reaches the watchers. Only the members that
 * the plug-in and Halo's controller classes call are served; paged lists are not.
 */
public class InMemoryExtensionClient implements ExtensionClient {

    private final SchemeManager schemeManager;

    private final Map<GroupVersionKind, Map<String, byte[]>> store = new ConcurrentHashMap<>();

    private final List<Watcher> watchers = new CopyOnWriteArrayList<>();

    public InMemoryExtensionClient(SchemeManager schemeManager) {
        this.schemeManager = schemeManager;
    }

    @Override
    public <E extends Extension> List<E> list(Class<E> type, Predicate<E> predicate, Comparator<E> comparator) {
        Stream<E> extensions = stored(GroupVersionKind.fromExtension(type), null).map(json -> read(json, type));
        if (predicate != null) {
            extensions = extensions.filter(predicate);
        }
        return (comparator == null ? extensions : extensions.sorted(comparator)).toList();
    }

    @Override
    public <E extends Extension> ListResult<E> list(Class<E> type, Predicate<E> predicate, Comparator<E> comparator,
            int page, int size) {
        throw new UnsupportedOperationException("paged lists are not served by the stand-in");
    }

    @Override
    public <E extends Extension> List<E> listAll(Class<E> type, ListOptions options, Sort sort) {
        return stored(GroupVersionKind.fromExtension(type), options).map(json -> read(json, type)).toList();
    }

    @Override
    public <E extends Extension> ListResult<E> listBy(Class<E> type, ListOptions options, PageRequest page) {
        throw new UnsupportedOperationException("paged lists are not served by the stand-in");
    }

    @Override
    public <E extends Extension> Optional<E> fetch(Class<E> type, String name) {
        return Optional.ofNullable(bucket(GroupVersionKind.fromExtension(type)).get(name)).map(json -> read(json, type));
    }

    @Override
    public Optional<Unstructured> fetch(GroupVersionKind gvk, String name) {
        return Optional.ofNullable(bucket(gvk).get(name)).map(json -> read(json, Unstructured.class));
    }

    @Override
    public <E extends Extension> void create(E extension) {
        doCreate(extension);
    }

    @Override
    public <E extends Extension> void update(E extension) {
        doUpdate(extension);
    }

    @Override
    public <E extends Extension> void delete(E extension) {
        doDelete(extension);
    }

    @Override
    public IndexedQueryEngine indexedQueryEngine() {
        return new IndexedQueryEngine() {
            @Override
            public ListResult<String> retrieve(GroupVersionKind gvk, ListOptions options, PageRequest page) {
                throw new UnsupportedOperationException("paged queries are not served by the stand-in");
            }

            @Override
            public List<String> retrieveAll(GroupVersionKind gvk, ListOptions options, Sort sort) {
                return stored(gvk, options).map(json -> read(json, Unstructured.class).getMetadata().getName()).toList();
            }
        };
    }

    @Override
    public void watch(Watcher watcher) {
        watchers.add(watcher);
        watcher.registerDisposeHook(() -> watchers.remove(watcher));
    }

    /**
     * Creates the extension (a name from metadata.generateName when it has none) and returns it
     * as stored, in the caller's type.
     */
    public synchronized <E extends Extension> E doCreate(E extension) {
        Unstructured created = toUnstructured(extension);
        var metadata = created.getMetadata();
        if (StringUtils.isBlank(metadata.getName())) {
            if (StringUtils.isBlank(metadata.getGenerateName())) {
                throw new IllegalArgumentException("metadata.name or metadata.generateName is required");
            }
            metadata.setName(metadata.getGenerateName() + RandomStringUtils.randomAlphanumeric(5).toLowerCase());
        }
        Map<String, byte[]> bucket = bucket(created.groupVersionKind());
        if (bucket.containsKey(metadata.getName())) {
            throw new IllegalStateException(created.getKind() + " " + metadata.getName() + " already exists");
        }
        metadata.setCreationTimestamp(Instant.now());
        metadata.setVersion(0L);
        byte[] json = write(created);
        bucket.put(metadata.getName(), json);
        notifyWatchers(watcher -> watcher.onAdd(created));
        return readAs(json, extension);
    }

    public synchronized <E extends Extension> E doUpdate(E extension) {
        Unstructured updated = toUnstructured(extension);
        Unstructured old = fetch(updated.groupVersionKind(), updated.getMetadata().getName())
                .orElseThrow(() -> notFound(updated));
        updated.getMetadata().setCreationTimestamp(old.getMetadata().getCreationTimestamp());
        // The caller's metadata.version is replaced by the stored one, so a stale version never
        // conflicts. Halo rejects such an update as an optimistic-locking failure.
        updated.getMetadata().setVersion(old.getMetadata().getVersion());
        // As Halo does, an update that changes nothing is neither saved nor passed to the watchers.
        if (read(write(updated), Unstructured.class).getData().equals(old.getData())) {
            return readAs(bucket(updated.groupVersionKind()).get(updated.getMetadata().getName()), extension);
        }
        updated.getMetadata().setVersion(Objects.requireNonNullElse(old.getMetadata().getVersion(), 0L) + 1);
        byte[] json = write(updated);
        bucket(updated.groupVersionKind()).put(updated.getMetadata().getName(), json);
        notifyWatchers(watcher -> watcher.onUpdate(old, updated));
        return readAs(json, extension);
    }

    public synchronized <E extends Extension> E doDelete(E extension) {
        Unstructured deleted = toUnstructured(extension);
        // The entry is removed at once without waiting for finalizers. Halo first sets
        // metadata.deletionTimestamp and removes the extension only once its finalizers are gone.
        byte[] json = bucket(deleted.groupVersionKind()).remove(deleted.getMetadata().getName());
        if (json == null) {
            throw notFound(deleted);
        }
        Unstructured old = read(json, Unstructured.class);
        notifyWatchers(watcher -> watcher.onDelete(old));
        return readAs(json, extension);
    }

    private Unstructured toUnstructured(Extension extension) {
        Unstructured unstructured = new Unstructured(OBJECT_MAPPER.convertValue(extension, Map.class));
        // An extension of a kind that nobody registered is refused, as Halo does.
        schemeManager.get(unstructured.groupVersionKind());
        return unstructured;
    }

    private static RuntimeException notFound(Unstructured extension) {
        return new IllegalStateException(extension.getKind() + " " + extension.getMetadata().getName() + " not found");
    }

    private Map<String, byte[]> bucket(GroupVersionKind gvk) {
        return store.computeIfAbsent(gvk, key -> new ConcurrentSkipListMap<>());
    }

    private Stream<byte[]> stored(GroupVersionKind gvk, ListOptions options) {
        return bucket(gvk).values().stream().filter(json -> matches(json, options));
    }

    /**
     * Field selectors: an equality on a dotted path such as spec.rssUrl, or all.
     */
    private static boolean matches(byte[] json, ListOptions options) {
        if (options == null || options.getFieldSelector() == null || options.getFieldSelector().query() instanceof All) {
            return true;
        }
        if (!(options.getFieldSelector().query() instanceof EqualQuery query)) {
            throw new UnsupportedOperationException("only equality field selectors are served: " + options);
        }
        Map data = read(json, Unstructured.class).getData();
        // The field name is read as a dotted JSON path. Halo looks the name up among the kind's
        // index specs, whose values need not sit at that path.
        Object value = Unstructured.getNestedValue(data, query.getFieldName().split("\\.")).orElse(null);
        return value != null && query.getValue().equals(value.toString());
    }

    private void notifyWatchers(Consumer<Watcher> event) {
        watchers.stream().filter(watcher -> !watcher.isDisposed()).forEach(event);
    }

    @SuppressWarnings("unchecked")
    private static <E extends Extension> E readAs(byte[] json, E like) {
        return (E) read(json, like.getClass());
    }

    private static byte[] write(Unstructured extension) {
        try {
            return OBJECT_MAPPER.writeValueAsBytes(extension);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static <E> E read(byte[] json, Class<E> type) {
        try {
            return Unstructured.class.equals(type)
                    ? type.cast(new Unstructured(OBJECT_MAPPER.readValue(json, Map.class)))
                    : OBJECT_MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
