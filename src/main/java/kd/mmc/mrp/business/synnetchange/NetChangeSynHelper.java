/*
 * Collects the resource ids that already have a net-change register into a set, then walks the
 * audited, enabled resource registrations and builds a new register for each id the set did not
 * hold yet. All new registers are saved in one call at the end. Adding an id both tests and
 * records it, so a resource that appears twice in the second query still gets only one register.
 */
package kd.mmc.mrp.business.synnetchange;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 净改变同步：让净改变登记（mrp_netchangeregister）与已登记的资源一致。每个已审核、已启用的资源登记
 * （mrp_resourceregister_cf）得到一条净改变登记，其 resource 指向该资源；已有登记的资源不再重复登记。
 */
public class NetChangeSynHelper {

    private static final String ALGO_KEY = "NetChangeSynHelper";

    private static final String NETCHANGE_REGISTER = "mrp_netchangeregister";

    public static void doNetChangeSynWork() {
        // 已登记净改变的资源
        Set<Long> registered = new HashSet<>();
        // try-with-resources closes each DataSet even when reading throws.
        try (DataSet dataSet =
            QueryServiceHelper.queryDataSet(ALGO_KEY, NETCHANGE_REGISTER, "resource", new QFilter[0], null)) {
            while (dataSet.hasNext()) {
                registered.add(dataSet.next().getLong("resource"));
            }
        }
        QFilter qFilter = new QFilter("status", "=", "C");
        qFilter.and(new QFilter("enable", "=", "1"));
        List<DynamicObject> news = new ArrayList<>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO_KEY, "mrp_resourceregister_cf", "id",
            new QFilter[] {qFilter}, null)) {
            while (dataSet.hasNext()) {
                Long resourceId = dataSet.next().getLong("id");
                // add returns false for an id already present, whether it was registered earlier
                // or seen earlier in this loop.
                if (registered.add(resourceId)) {
                    DynamicObject register = BusinessDataServiceHelper.newDynamicObject(NETCHANGE_REGISTER);
                    register.set("resource", resourceId);
                    register.set("createtime", new Date());
                    news.add(register);
                }
            }
        }
        // When nothing is new, the array is empty and nothing is written.
        SaveServiceHelper.save(news.toArray(new DynamicObject[0]));
    }
}
