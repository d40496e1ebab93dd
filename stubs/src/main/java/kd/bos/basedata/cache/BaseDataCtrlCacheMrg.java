/*
 * Stand-in for the platform's base data control cache, not the product: the stand-in keeps no
 * such cache, so there is nothing to clear.
 */
package kd.bos.basedata.cache;

public class BaseDataCtrlCacheMrg {

    public static String getType4BaseDataFilter() {
        return "basedatafilter";
    }

    public static void clearCache(String type, String key) {
    }
}
