/*
 * Stand-in for the platform's bill status, not the product: C is audited.
 */
package kd.bos.entity.validate;

public enum BillStatus {
    C
}
