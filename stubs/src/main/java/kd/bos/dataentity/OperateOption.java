/*
 * Stand-in for the platform's operation options, not the product: it carries no settings.
 */
package kd.bos.dataentity;

public class OperateOption {

    public static OperateOption create() {
        return new OperateOption();
    }
}
