/*
 * Filters bills or plans offered for selection. A filter is built from the form show parameters,
 * and the fetched DataSet may be reworked, passing through unchanged by default.
 */
package kd.mmc.mrp.business.custom.ext;

import kd.bos.algo.DataSet;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

/** 这里是可以对于选择的单据或者计划进行过滤，比如选择单据的时候
*/
public interface ISelectBillPlanExt {

    /**
     * @Description: 获取扩展业务类型的过滤条件
     */
    QFilter getQFilter(FormShowParameter showParameter);
    
    /**
     * @param dataSet  获取的DataSet
     * @return 处理后的DataSet
     */
    default DataSet getRequireDataSet(DataSet dataSet){
        return dataSet;
    }
}
