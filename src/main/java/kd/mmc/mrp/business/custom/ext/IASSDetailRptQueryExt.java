/*
 * Hooks for the shortage detail report query. Implementations add extra query fields and extra
 * filters based on the report parameters, and both hooks default to empty collections.
 */
package kd.mmc.mrp.business.custom.ext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;

/**
 * @Description: 缺料明细表报表查询扩展接口
 */
public interface IASSDetailRptQueryExt {
    
    
    /**
     * @Description: 获取特有查询字段
     */
    default Set<String> getExtQueryFields(ReportQueryParam param){
        return new HashSet<>(0);
    }
    
    default List<QFilter> getExtFilters(ReportQueryParam param){
        return new ArrayList<>(0);
    }
}
