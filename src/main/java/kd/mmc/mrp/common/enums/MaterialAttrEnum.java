/*
 * Material attributes (materialattr) of a material's plan information.
 */
package kd.mmc.mrp.common.enums;

/**
 * 物料属性
 */
public enum MaterialAttrEnum {

    /** 采购件 */
    PURCHASEDPART("P");

    private final String value;

    MaterialAttrEnum(String value) {
        this.value = value;
    }

    /**
     * @return the value stored in materialattr
     */
    public String getValue() {
        return value;
    }
}
