/*
 * Extension hooks for the shortage detail report query. Filters are built from the report
 * parameters, while select fields take no input, and both defaults return empty collections, so
 * overriding either hook is optional.
 */
package kd.mmc.mrp.business.custom.ext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;

/**
 * @Description: 缺料明细报表查询扩展类
 */
public interface IASSShortageDetailRptQueryExt {
    
    /**
     * @Description: 过滤条件
     */
    default List<QFilter> getExtFilter(ReportQueryParam param){
        return new ArrayList<>(0);
    }
    
    /**
     * @Description: 自定义查询字段
     */
    default Set<String> getExtSelectFields(){
        return new HashSet<>(0);
    }
}
