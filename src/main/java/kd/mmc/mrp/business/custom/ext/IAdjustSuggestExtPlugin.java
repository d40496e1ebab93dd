/*
 * Extension contract for the adjustment suggestion report. Implementations supply extra query
 * fields, a filter built from the view, and a report-to-query field mapping, and they may
 * transform the queried DataSet, which passes through unchanged by default.
 */
package kd.mmc.mrp.business.custom.ext;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

/**
 * 获取调整建议表的扩展字段，新增字段
 */
public interface IAdjustSuggestExtPlugin {
	
	
	/**
	 * 放置调整建议表所需的扩展字段
	 */
	 String queryExtFields();
	 
	 /**
	  * 重写调整建议查询过滤条件
	  * @param view
	  */
	 QFilter getQFilterByQueryView(IFormView view);
	 
	 /**
	   * 放置调整建议表所需字段与报表字段的映射关系
	   * @return Map<String,String>
	   */
	 Map<String,String> getReportField2QueryFieldMap() ;
	 
	 /**
	         * 更新调整建议报表dataset数据源，如需更新字段数据，可重写此方法
	  * @param dataSet
	  */
	 default DataSet updateQueryDataSet(IFormView view,DataSet dataSet){
		 return dataSet;
	 }

}
