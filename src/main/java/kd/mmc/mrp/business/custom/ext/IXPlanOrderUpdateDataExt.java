/*
 * Smoothing extension for plan orders. Implementations update plan orders keyed by id, decide for
 * each check type whether quantities must match, and may adjust a change quantity for that check
 * type.
 */
package kd.mmc.mrp.business.custom.ext;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
* @Description: 计算平滑处理
* <p>平滑对外接口</p>
*/
public interface IXPlanOrderUpdateDataExt {
    
    void updatePlanorders(Map<Long,DynamicObject> xplanOrders);
    
    /**<p>判断数量是否需要检查,比如日期必须保证数量一致，按组织，则日期内组织不需要保证数量一致</p>
     * @param checktype 检查的类型比如 checktype=checktypeDate  checktype=checktypeorg
     */
    boolean isCheckQty(String checktype);
    
    /**
     * 	比如多个组织分组检查的时候，可能需要把组织一样的数据改成一样的，所以需要重写修改
     */
    BigDecimal updateChangeQty(BigDecimal changeQty,BigDecimal qty,String checktype);
}
