package kd.mmc.mrp.business.custom.ext;

import java.util.Set;

/**
 * @Description: 汇总表报表扩展来源单据关键列显示控制
 * @Package: kd.mmc.mrp.business.custom.ext
 */
public interface ISummaryListRptShowkeycolExt {
    
    /** 
    * @Description: 这里是可以对于需要扩字段或者必录字段进行过滤，比如是用户扩展的字段需要一直显示就可以放集合中过滤
    */
    Set<String> isNotCheckShowkeycolAll(Set<String> showkeycol);
}
