/*
 * Stand-in for the platform's data set, not the product: rows held in a list.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class ListDataSet implements DataSet {

    private final List<Row> rows;
    private int position;
    private boolean closed;

    public ListDataSet(List<Row> rows) {
        this.rows = rows;
    }

    @Override
    public boolean hasNext() {
        checkOpen();
        return position < rows.size();
    }

    @Override
    public Row next() {
        checkOpen();
        return rows.get(position++);
    }

    /**
     * The cache holds its own copy of the rows not yet read.
     */
    @Override
    public CachedDataSet cache(CacheHint hint) {
        checkOpen();
        return Algo.register(new ArrayList<>(rows.subList(position, rows.size())));
    }

    @Override
    public void close() {
        closed = true;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("DataSet is closed");
        }
    }
}
