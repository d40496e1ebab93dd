/*
 * Unit conversion of a material's quantities. A material's conversion from a unit to its base unit
 * is a bd_unitconv record: material, unit, baseunit, numerator and denominator, meaning that one of
 * the unit is numerator / denominator of the base unit (a box of 12 pieces: 12 / 1).
 */
package kd.mmc.mrp.business.helper;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BillUnitAndQtytHelper {
    private static final String UNITCONV = "bd_unitconv";

    /**
     * The rate r of the unit to the material's base unit, so that a quantity in the unit is the
     * base quantity / r: 1 for the base unit itself, else numerator / denominator of the material's
     * conversion record, null when it has none. A rate found is kept in cacheMap as text under
     * "material_unit_baseunit" and read from there next time.
     */
    public static BigDecimal getUnitRateConv(Long materialId, Long unitId, Long baseUnitId, Map<String, String> cacheMap) {
        if (unitId.equals(baseUnitId)) {
            return BigDecimal.ONE;
        }
        String key = materialId + "_" + unitId + "_" + baseUnitId;
        String cached = cacheMap.get(key);
        if (cached != null) {
            return new BigDecimal(cached);
        }
        QFilter filter = new QFilter("material", "=", materialId);
        filter.and("unit", "=", unitId);
        filter.and("baseunit", "=", baseUnitId);
        DynamicObjectCollection convs = QueryServiceHelper.query(UNITCONV, "numerator, denominator", new QFilter[] {filter}, null, 1);
        if (convs.isEmpty()) {
            return null;
        }
        DynamicObject conv = convs.get(0);
        BigDecimal rate = conv.getBigDecimal("numerator").divide(conv.getBigDecimal("denominator"), MathContext.DECIMAL64);
        cacheMap.put(key, rate.toPlainString());
        return rate;
    }
}
