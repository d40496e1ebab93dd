/*
 * Checks what the custom extension contracts do when nothing is overridden. Empty anonymous
 * implementations of the two report-query interfaces add no fields or filters. A lambda
 * ISelectBillPlanExt, which compiles only because the interface has one abstract method, returns
 * from getRequireDataSet the very DataSet it is given.
 */
package kd.mmc.mrp.business.custom.ext;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.entity.report.ReportQueryParam;

class ASSShortageImportExtImpTest {

    @Test
    void importKeepsEveryAlias() {
        assertTrue(new ASSShortageImportExtImp().getExtFieldAliasMap().isEmpty());
    }

    @Test
    void contractDefaultsAddNothingAndPassDataThrough() {
        ReportQueryParam param = new ReportQueryParam();
        IASSDetailRptQueryExt detail = new IASSDetailRptQueryExt() { };
        assertTrue(detail.getExtQueryFields(param).isEmpty() && detail.getExtFilters(param).isEmpty());
        IASSShortageDetailRptQueryExt shortage = new IASSShortageDetailRptQueryExt() { };
        assertTrue(shortage.getExtFilter(param).isEmpty() && shortage.getExtSelectFields().isEmpty());

        DataSet dataSet = new ListDataSet(Collections.emptyList());
        ISelectBillPlanExt select = showParameter -> null;
        // assertSame checks identity, so a copy of the DataSet would fail this test.
        assertSame(dataSet, select.getRequireDataSet(dataSet));
    }
}
