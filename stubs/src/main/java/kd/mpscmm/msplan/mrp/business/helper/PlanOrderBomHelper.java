/*
 * Replacement for the planning application's PlanOrderBomHelper, not the product: only the member
 * that the project calls. A BOM record holds batchqty (the parent quantity its entries are given
 * for) and an entry "entryentity" of material, qty (quantity for the batch) and leadtime.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class PlanOrderBomHelper {

    /**
     * Rebuilds the plan order's entries (entryentity: entrymaterial, entryrequireqty, entryleadtime)
     * from the BOM for the order quantity: orderqty x qty / batchqty (a batch of 0 counts as 1).
     * Nothing is done when the BOM is null.
     */
    public static void getBOMAndBOMExpansion(DynamicObject planOrder, DynamicObject bom) {
        if (bom == null) {
            return;
        }
        BigDecimal orderQty = planOrder.getBigDecimal("orderqty");
        BigDecimal batchQty = bom.getBigDecimal("batchqty");
        if (batchQty.signum() == 0) {
            batchQty = BigDecimal.ONE;
        }
        DynamicObjectCollection entries = planOrder.getDynamicObjectCollection("entryentity");
        entries.clear();
        for (DynamicObject bomEntry : bom.getDynamicObjectCollection("entryentity")) {
            DynamicObject entry = entries.addNew();
            entry.set("entrymaterial", bomEntry.get("material"));
            entry.set("entryrequireqty", orderQty.multiply(bomEntry.getBigDecimal("qty"))
                    .divide(batchQty, 10, RoundingMode.HALF_UP).stripTrailingZeros());
            entry.set("entryleadtime", bomEntry.getInt("leadtime"));
        }
    }
}
