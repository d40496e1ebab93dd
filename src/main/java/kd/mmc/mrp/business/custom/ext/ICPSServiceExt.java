package kd.mmc.mrp.business.custom.ext;

import java.util.List;
import java.util.Map;

/**
* @Description: 移动生产工单MPS扩展类
*/
public interface ICPSServiceExt {
   
   /**
    * @Description: 批量工单扩展数据
    * @param entityIds <工单类型，工单id>
    */
	 default void processBillData(Map<String, List<Long[]>> entityIds){
	    }
}
