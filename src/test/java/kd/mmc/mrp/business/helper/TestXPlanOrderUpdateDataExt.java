package kd.mmc.mrp.business.helper;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mrp.business.custom.ext.IXPlanOrderUpdateDataExt;

/** A customisation that sets the order quantity to the bill's quantity; neutral when off. */
public class TestXPlanOrderUpdateDataExt implements IXPlanOrderUpdateDataExt {

    static boolean on;

    public void updatePlanorders(Map<Long, DynamicObject> xplanOrders) {
    }

    public boolean isCheckQty(String checktype) {
        return true;
    }

    public BigDecimal updateChangeQty(BigDecimal changeQty, BigDecimal qty, String checktype) {
        return on ? qty : null;
    }
}
