/*
 * Stand-in for the platform's base data service, not the product: the stand-in keeps no base data
 * filter cache, so there is nothing to clear.
 */
package kd.bos.servicehelper.basedata;

public class BaseDataService {

    public void clearBaseDataFilterCache(String entity, Long orgId) {
    }
}
