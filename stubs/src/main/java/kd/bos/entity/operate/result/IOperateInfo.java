/*
 * Stand-in for the platform's operation message, not the product.
 */
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    Object getPkValue();

    String getMessage();
}
