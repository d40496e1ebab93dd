/*
 * Stand-in for the platform's business metrics service, not the product: it adds each value to
 * the metric's total. A blank metric number is refused.
 */
package kd.bos.ext.bd.metrics;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BizMetricsServiceHelper {

    private static final Map<String, Double> TOTALS = new ConcurrentHashMap<>();

    public static void bizMetrics(String number, Date startDate, Map<String, String> labels, double value) {
        if (number == null || number.trim().isEmpty()) {
            throw new IllegalArgumentException("Metric number is blank");
        }
        TOTALS.merge(number, value, Double::sum);
    }

    public static double getTotal(String number) {
        return TOTALS.getOrDefault(number, 0D);
    }
}
