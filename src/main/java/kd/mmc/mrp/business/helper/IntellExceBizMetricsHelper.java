/*
 * Reports one count of the given metric, with its start date and labels, to the business-metrics
 * service.
 */
package kd.mmc.mrp.business.helper;

import java.util.Date;
import java.util.Map;

import kd.bos.ext.bd.metrics.BizMetricsServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class IntellExceBizMetricsHelper {
    private static final Log logger = LogFactory.getLog(IntellExceBizMetricsHelper.class);

    public static void bizMetrics(String number, Date execstartdate, Map<String, String> labels) {
        try {
            //累计的次数
            BizMetricsServiceHelper.bizMetrics(number, execstartdate, labels, 1.0D);
        } catch (Exception e) {
            // Failures are only logged, so metric errors never reach the caller.
            logger.error("MRPBizMetrics Error", e);
        }

    }
}
