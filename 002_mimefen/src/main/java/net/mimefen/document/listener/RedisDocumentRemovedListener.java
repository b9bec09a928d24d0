package net.mimefen.document.listener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.mimefen.document.DocumentInfo;
import net.mimefen.document.DocumentKey;

import org.redisson.api.map.event.EntryEvent;
import org.redisson.api.map.event.EntryRemovedListener;

/**
 * Listener implementation to react on callbacks coming from a {@link org.redisson.api.RMapCache} instance.
 */
public class RedisDocumentRemovedListener implements EntryRemovedListener<DocumentKey, DocumentInfo> {

    /**
     * Keyed by document key, so repeated removals of the same key between two drains keep only the
     * latest info.
     */
    private final ConcurrentHashMap<DocumentKey, DocumentInfo> remoteDocuments = new ConcurrentHashMap<>();

    @Override
    public void onRemoved(EntryEvent<DocumentKey, DocumentInfo> entryEvent) {
        this.remoteDocuments.put(entryEvent.getKey(), entryEvent.getValue());
    }

    /**
     * Returns the removals collected since the previous call and empties the buffer for the next
     * batch. Each key is taken out with its value, so a removal arriving meanwhile is returned now
     * or by the next call.
     */
    public synchronized List<DocumentInfo> getRemoteDocuments() {
        List<DocumentInfo> expired = new ArrayList<>();
        this.remoteDocuments.keySet().forEach(key -> expired.add(this.remoteDocuments.remove(key)));
        return expired;
    }

}
