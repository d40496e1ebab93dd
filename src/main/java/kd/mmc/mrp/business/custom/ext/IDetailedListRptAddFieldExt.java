/*
 * Lets the detailed list report add custom fields. An implementation supplies a select expression,
 * the values read from each result row, and matching field metadata for the dataset.
 */
package kd.mmc.mrp.business.custom.ext;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.Row;

public interface IDetailedListRptAddFieldExt {

    /**
     * @Description 自定的字段，需要sql进行数据取值查询
     * @param sql
     */
    String getSelectField(StringBuilder sql);

    /**
     * @Description 查询的行数据
     * @param row
     */
    Map<String,Object> getExtFields(Row row);

    /**
     * @Description 数据集添加字段
     * @param fields
     */
    void addRowMetaFields(ArrayList<Field> fields);
}
