/*
 * Stand-in for the platform's delete service, not the product: it removes the matching records.
 */
package kd.bos.servicehelper.operation;

import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        return Store.delete(entity, filters);
    }

    public static int delete(String entity, QFilter[] filters, int batchSize) {
        return Store.delete(entity, filters);
    }
}
