/*
 * Stand-in for the platform's data set, not the product: a closeable cursor over rows that can be
 * cached.
 */
package kd.bos.algo;

public interface DataSet extends AutoCloseable {

    boolean hasNext();

    Row next();

    CachedDataSet cache(CacheHint hint);

    @Override
    void close();
}
