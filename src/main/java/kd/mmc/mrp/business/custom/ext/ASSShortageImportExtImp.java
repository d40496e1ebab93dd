/*
 * Returns the interface's default alias map unchanged, so no old-to-new field alias pairs are
 * added.
 */
package kd.mmc.mrp.business.custom.ext;

import java.util.Map;

public class ASSShortageImportExtImp implements IASSShortageImportExt {

    @Override
    public Map<String, String> getExtFieldAliasMap() {
        //获取表k3扩展字段和新表不一致的转换
        return IASSShortageImportExt.super.getExtFieldAliasMap();
    }
}
