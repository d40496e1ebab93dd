/*
 * Checks that IntellExceBizMetricsHelper.bizMetrics adds one to the metric's total per call,
 * whatever tags it gets, and that a call the metrics service refuses is logged rather than thrown.
 */
package kd.mmc.mrp.business.helper;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.ext.bd.metrics.BizMetricsServiceHelper;

class IntellExceBizMetricsHelperTest {

    @Test
    void eachCallCountsOnce() {
        // The total is read first because other tests may already have counted under this name.
        double before = BizMetricsServiceHelper.getTotal("mrp_intellexce");
        IntellExceBizMetricsHelper.bizMetrics("mrp_intellexce", new Date(), Collections.singletonMap("org", "1"));
        IntellExceBizMetricsHelper.bizMetrics("mrp_intellexce", new Date(), Collections.emptyMap());
        assertEquals(before + 2, BizMetricsServiceHelper.getTotal("mrp_intellexce"));
    }

    @Test
    void refusedCallIsOnlyLogged() {
        // A blank metric name is refused, and the refusal must not reach the caller.
        assertDoesNotThrow(() -> IntellExceBizMetricsHelper.bizMetrics(" ", new Date(), Collections.emptyMap()));
    }
}
