/*
 * Stand-in for the platform's operation service, not the product: the stand-in has no validation
 * rules, so "save" stores the records and reports each as a success. Other operations are refused.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] records,
        OperateOption option) {
        if (!"save".equals(operationKey)) {
            throw new UnsupportedOperationException("Operation not supported by the stand-in: " + operationKey);
        }
        OperationResult result = new OperationResult();
        for (Object saved : SaveServiceHelper.save(records)) {
            result.getSuccessPkIds().add(((DynamicObject) saved).getPkValue());
        }
        return result;
    }
}
