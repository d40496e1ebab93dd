/*
 * The adjust-suggestion grid's filter on mrp_adjustsuggest, from the filter fields on the head of the
 * view's model: supplyorgfilter (supply organisations, against supplyorg), materialfilter (materials,
 * against materiel) and adjustsuggestfilter (adjust suggestions, against adjustsuggest). A field
 * holds one value or a collection of them; a record counts by its id and a text such as ",A,B," by
 * each of its comma-separated values. Each field that is set adds a condition, "=" for one value
 * and "in" for several; a registered IAdjustSuggestExtPlugin's filter for the view is added too.
 */
package kd.mmc.mrp.business.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.mmc.mrp.business.custom.ext.IAdjustSuggestExtPlugin;

public class AdjustFilterHelper {

    /**
     * The grid's filter; with nothing set it matches every suggestion. Never null.
     */
    public static QFilter getFilters(IFormView view) {
        IDataModel model = view.getModel();
        QFilter filter = new QFilter("id", "!=", 0L);
        addFilter(filter, "supplyorg", model.getValue("supplyorgfilter"));
        addFilter(filter, "materiel", model.getValue("materialfilter"));
        addFilter(filter, "adjustsuggest", model.getValue("adjustsuggestfilter"));
        IAdjustSuggestExtPlugin plugin = AdjustSuggestHelper.getAdjustSuggestProxyPlugin();
        if (plugin != null) {
            QFilter extFilter = plugin.getQFilterByQueryView(view);
            if (extFilter != null) {
                filter.and(extFilter);
            }
        }
        return filter;
    }

    private static void addFilter(QFilter filter, String property, Object value) {
        List<Object> keys = new ArrayList<>();
        Collection<?> values = value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value);
        for (Object one : values) {
            if (one instanceof DynamicObject) {
                keys.add(((DynamicObject) one).getPkValue());
            } else if (one instanceof String) {
                for (String part : ((String) one).split(",")) {
                    if (!part.isBlank()) {
                        keys.add(part.trim());
                    }
                }
            } else if (one != null) {
                keys.add(one);
            }
        }
        if (keys.size() == 1) {
            filter.and(property, "=", keys.get(0));
        } else if (keys.size() > 1) {
            filter.and(property, "in", keys);
        }
    }
}
