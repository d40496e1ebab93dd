/*
 * Stand-in for the platform's cached data set, not the product: rows kept under a cache id until
 * closed.
 */
package kd.bos.algo;

import java.util.List;

public class CachedDataSet {

    private final String cacheId;
    private final List<Row> rows;

    CachedDataSet(String cacheId, List<Row> rows) {
        this.cacheId = cacheId;
        this.rows = rows;
    }

    public String getCacheId() {
        return cacheId;
    }

    public int getRowCount() {
        return rows.size();
    }

    public List<Row> getList(int fromIndex, int count) {
        int from = Math.min(fromIndex, rows.size());
        return rows.subList(from, Math.min(from + count, rows.size()));
    }

    public void close() {
        Algo.remove(cacheId);
    }
}
