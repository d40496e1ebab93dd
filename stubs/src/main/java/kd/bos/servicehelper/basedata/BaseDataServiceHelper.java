/*
 * Stand-in for the platform's base data control, not the product: the records an organisation
 * may use are those it created; the stand-in keeps no base data cache to refresh.
 */
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("createorg", "=", orgId);
    }

    public static void refreshBaseDataUseRange(String entity, List<Long> orgIds) {
    }
}
