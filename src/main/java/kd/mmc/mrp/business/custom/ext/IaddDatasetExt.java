/*
 * Extends the grouping of data by organization and material. An implementation adds select fields,
 * receiving an error message builder, lists the fields to read back for the plan rule, and may
 * rework the DataSet.
 */
package kd.mmc.mrp.business.custom.ext;

import java.util.List;

import kd.bos.algo.DataSet;

/**
 * @Description: 组织物料分组时数据的预置任务处理, 这里一般只是添加自己的业务字段，如果需要修改已有的字段，则不要修改前面范围内的字段。如果修改这个字段必须能保证自己处理的单据一直在字符串前面
 * @Package: kd.mmc.mrp.business.custom.ext
 */
public interface IaddDatasetExt {
    
    /**
     * @Description: 预置计划订单的Select字段处理, 添加场景使用
     */
    String getSelectField(StringBuilder errorMsg);
    
    /**
     * 与上方法配合使用,将处理后的销售数据和计划订单数据在从内存中读出
     * @param planRule,隐藏字段,未设置字段默认使用本销售订单业务字段
     */
    List<String> getDataSelectField(List<String> planRule);

    DataSet getDataSet(DataSet dataSet);
}
