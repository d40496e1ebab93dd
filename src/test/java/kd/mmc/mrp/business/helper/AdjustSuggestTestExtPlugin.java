package kd.mmc.mrp.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.algo.Row;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.mmc.mrp.business.custom.ext.IAdjustSuggestExtPlugin;

/**
 * Registered for the whole test run; neutral unless switched on. When on it selects remark, hides
 * suggestions remarked "hidden", shows remark in the grid column extremark and turns the rows
 * newest first.
 */
public class AdjustSuggestTestExtPlugin implements IAdjustSuggestExtPlugin {
    static boolean on;

    @Override
    public String queryExtFields() {
        return on ? "remark" : null;
    }

    @Override
    public QFilter getQFilterByQueryView(IFormView view) {
        return on ? new QFilter("remark", "!=", "hidden") : null;
    }

    @Override
    public Map<String, String> getReportField2QueryFieldMap() {
        return on ? Map.of("extremark", "remark") : null;
    }

    @Override
    public DataSet updateQueryDataSet(IFormView view, DataSet dataSet) {
        if (!on) {
            return dataSet;
        }
        List<Row> rows = new ArrayList<>();
        while (dataSet.hasNext()) {
            rows.add(0, dataSet.next());
        }
        return new ListDataSet(rows);
    }
}
