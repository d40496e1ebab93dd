/*
 * Maps old-table extension field aliases to new-table aliases for the shortage import. The default
 * returns an empty map, so nothing is renamed unless it is overridden.
 */
package kd.mmc.mrp.business.custom.ext;

import java.util.HashMap;
import java.util.Map;

/**
 * @Description: 获取表k3扩展字段和新表不一致的转换
 */
public interface IASSShortageImportExt {
    
    
    /**
     * @Description: 获取表k3扩展字段和新表不一致的转换
     * map的key原表字段别名；map的值新表字段别名；
     * 列举如下：map.put("ass_billno_old","ass_billno_new");
     * map.put("ass_changetype_old","ass_changetype_new");
     */
    default Map<String,String> getExtFieldAliasMap(){
        return new HashMap<>(2);
    }
}
