/*
 * Stand-in for the platform's data lock service, not the product: in-memory locks keyed by entity
 * and object id.
 */
package kd.bos.mutex;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataMutex {

    private static final Map<String, Map<String, String>> LOCKS = new ConcurrentHashMap<>();

    public boolean require(String dataObjId, String groupId, String entityKey, String operationKey, boolean isStrict) {
        Map<String, String> info = new HashMap<>();
        info.put("groupid", groupId);
        info.put("operationkey", operationKey);
        return LOCKS.putIfAbsent(entityKey + "/" + dataObjId, info) == null;
    }

    /**
     * The lock's info, or null when the object holds no lock of that group.
     */
    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
        Map<String, String> info = LOCKS.get(entityKey + "/" + dataObjId);
        return info != null && groupId.equals(info.get("groupid")) ? info : null;
    }

    public boolean release(String dataObjId, String entityKey, String operationKey) {
        Map<String, String> info = LOCKS.get(entityKey + "/" + dataObjId);
        return info != null && operationKey.equals(info.get("operationkey"))
            && LOCKS.remove(entityKey + "/" + dataObjId, info);
    }
}
