// 替身：Minecraft 的 ClientWorld（class_638）：按区块保存实体，只有加载的区块可取。
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * Entities are grouped per chunk under a key with x in the high 32 bits and z in the low. getChunk
 * ignores status and create and builds a fresh chunk for a loaded one, where Minecraft returns its
 * stored chunk. Height is fixed at 384.
 */
public class class_638 {
    private final Map<Long, List<class_1297>> chunks = new ConcurrentHashMap<>();

    private static long key(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) | (chunkZ & 0xffffffffL);
    }

    public void loadChunk(int chunkX, int chunkZ) {
        chunks.putIfAbsent(key(chunkX, chunkZ), new CopyOnWriteArrayList<>());
    }

    /** 实体放入其所在的区块（区块随之加载） */
    public void addEntity(class_1297 entity) {
        class_1923 pos = new class_1923(entity.method_24515());
        loadChunk(pos.field_9181, pos.field_9180);
        chunks.get(key(pos.field_9181, pos.field_9180)).add(entity);
    }

    public List<class_1297> getEntities() {
        List<class_1297> entities = new ArrayList<>();
        chunks.values().forEach(entities::addAll);
        return entities;
    }

    /** isChunkLoaded */
    public boolean method_8393(int chunkX, int chunkZ) {
        return chunks.containsKey(key(chunkX, chunkZ));
    }

    /** getChunk */
    public class_2791 method_8402(int chunkX, int chunkZ, class_2806 status, boolean create) {
        return method_8393(chunkX, chunkZ) ? new class_2791(new class_1923(chunkX, chunkZ)) : null;
    }

    /** getHeight */
    public int method_31605() {
        return 384;
    }

    /** getEntitiesByClass */
    public <T extends class_1297> List<T> method_8390(Class<T> type, class_238 box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (class_1297 entity : getEntities()) {
            if (type.isInstance(entity) && box.contains(entity.method_24515()) && predicate.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }
}
