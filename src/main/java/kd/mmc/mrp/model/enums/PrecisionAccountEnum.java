/*
 * A unit's precision account: how a quantity in that unit is rounded to the unit's precision. The
 * unit's precisionaccount value is 1 (round half up), 2 (truncate) or 3 (carry); a unit without one
 * (0) or with any other value rounds half up.
 */
package kd.mmc.mrp.model.enums;

import java.math.RoundingMode;

public enum PrecisionAccountEnum {
    /** 四舍五入 */
    ROUND_HALF_UP(1, RoundingMode.HALF_UP),
    /** 舍位 */
    TRUNCATE(2, RoundingMode.DOWN),
    /** 进位 */
    CARRY(3, RoundingMode.UP);

    private final int value;
    private final RoundingMode roundingMode;

    PrecisionAccountEnum(int value, RoundingMode roundingMode) {
        this.value = value;
        this.roundingMode = roundingMode;
    }

    /**
     * The rounding of a unit's precisionaccount value, half up for an unknown one.
     */
    public static RoundingMode getEnumByVal(int value) {
        for (PrecisionAccountEnum account : values()) {
            if (account.value == value) {
                return account.roundingMode;
            }
        }
        return RoundingMode.HALF_UP;
    }
}
