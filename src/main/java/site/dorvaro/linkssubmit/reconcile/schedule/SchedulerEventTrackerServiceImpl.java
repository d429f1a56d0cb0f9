/*
 * Stores trackers through Halo's ExtensionClient. getByName lists trackers and returns the first
 * whose name field matches, or null; addOrUpdate uses that lookup to update the existing record or
 * create a new one. Both writes go through Unstructured maps built with
 * Unstructured.OBJECT_MAPPER.
 */
package site.dorvaro.linkssubmit.reconcile.schedule;

import cn.hutool.core.util.ObjectUtil;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.springframework.stereotype.Service;

import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.Unstructured;

/**
 * 核心处理：就是借助  ExtensionClient 操作自定义资源 SchedulerEventTracker
 *
 */
@Service
public class SchedulerEventTrackerServiceImpl implements SchedulerEventTrackerService {


    private final ExtensionClient client;

    private final ObjectMapper objectMapper = Unstructured.OBJECT_MAPPER;

    public SchedulerEventTrackerServiceImpl(ExtensionClient client) {
        this.client = client;
    }

    @Override
    public SchedulerEventTracker getByName(String name) {
        // Matches the name field rather than the metadata name, though addOrUpdate sets both to
        // the same value on create.
        Predicate<SchedulerEventTracker> predicate = schedulerEventTracker -> schedulerEventTracker.getName().equals(name); // 调度器的id就是资源的name
        // Lists every tracker and filters in memory; with a null comparator the client's order
        // decides which of several matches is returned.
        List<SchedulerEventTracker> schedulerEventTrackers = client.list(SchedulerEventTracker.class,predicate,null);
        if (ObjectUtil.isNotEmpty(schedulerEventTrackers)) {
            return schedulerEventTrackers.get(0);
        }
        return null;
    }

    @Override
    public void addOrUpdate(SchedulerEventTracker schedulerEventTracker) {
        // Overwrites the caller's metadata with a new one named after the name field and stamped
        // with the current time; only the create branch sends it.
        Metadata metadata = new Metadata();
        metadata.setName(schedulerEventTracker.getName());
        metadata.setCreationTimestamp(Instant.now());
        schedulerEventTracker.setMetadata(metadata);
        SchedulerEventTracker schedulerEventTrackerOld = this.getByName(schedulerEventTracker.getName());
        // The stored record keeps its own metadata, so only these four copied fields change on
        // update.
        if (ObjectUtil.isNotNull(schedulerEventTrackerOld)) { // 已经存在的话就修改
            schedulerEventTrackerOld.setRunEnabled(schedulerEventTracker.getRunEnabled());
            schedulerEventTrackerOld.setCornExpression(schedulerEventTracker.getCornExpression());
            schedulerEventTrackerOld.setNextSchedulingTimestamp(schedulerEventTracker.getNextSchedulingTimestamp());
            schedulerEventTrackerOld.setLastScheduledTimestamp(schedulerEventTracker.getLastScheduledTimestamp());
            Map extensionMap = objectMapper.convertValue(schedulerEventTrackerOld, Map.class);
            Unstructured extension = new Unstructured(extensionMap);
            client.update(extension);
        } else { // 不存在的话就新建
            Map extensionMap = objectMapper.convertValue(schedulerEventTracker, Map.class);
            Unstructured extension = new Unstructured(extensionMap);
            client.create(extension);
        }
    }
}
