/*
 * The adjust-suggestion grid, run on the platform stand-in in stubs/. This program plays the
 * platform's part only: it stores an organisation, a user and 45 adjust suggestions, creates a form
 * view and model, and asks AdjustEntryGridHelper to fill the grid and page through it, 20 rows a
 * page, printing each page's rows and its label.
 */
import java.math.BigDecimal;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.form.FormView;
import kd.bos.form.control.Label;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.business.helper.AdjustEntryGridHelper;

/**
 * Stores an organisation, a user and 45 suggestions, then shows page 1, steps forward one page and
 * jumps to the last page, printing after each move.
 */
public class AdjustSuggestGridExample {

    public static void main(String[] args) {
        DynamicObject org = save(BusinessDataServiceHelper.newDynamicObject("bos_org"));
        DynamicObject user = save(BusinessDataServiceHelper.newDynamicObject("bos_user"));
        // save hands back the record it was given, so the user's id is read from the saved object
        // and set as the request context's current user.
        RequestContext.get().setCurrUserId(user.getLong("id"));
        for (int i = 1; i <= 45; i++) {
            DynamicObject suggestion = BusinessDataServiceHelper.newDynamicObject("mrp_adjustsuggest");
            // Bill numbers are zero-padded to three digits, PO-001 to PO-045, so they sort in save
            // order as text.
            suggestion.set("billno", String.format("PO-%03d", i));
            suggestion.set("supplyorg", org.getPkValue());
            suggestion.set("creator", user.getPkValue());
            // Every third index (3, 6, ..., 45) gets "B", so 15 suggestions are B and 30 are A.
            suggestion.set("adjustsuggest", i % 3 == 0 ? "B" : "A");
            // Quantities run from 10 to 450 in steps of ten, which makes each row easy to spot in
            // the printout.
            suggestion.set("qty", BigDecimal.valueOf(i * 10L));
            save(suggestion);
        }

        FormDataModel model = new FormDataModel();
        // Page size is stored as text; with 45 suggestions, pages of 20 give 20, 20 and 5 rows,
        // three pages in all.
        model.setValue("pagesize", "20");
        // The label is registered under the key sumlabelap, which is where print reads the page
        // label back from.
        FormView view = new FormView(model, new Label("sumlabelap"));
        AdjustEntryGridHelper.fillDatas(view, model);
        print(view, model);
        // The total row count is taken from the page cache under count_cache; toBack and toLast
        // need it to know where the last page is.
        int count = Integer.parseInt(view.getPageCache().get("count_cache"));
        // toBack only moves pageindex, from 1 to 2 here, so toPageIndex must follow to load that
        // page's rows.
        AdjustEntryGridHelper.toBack(model, count);
        AdjustEntryGridHelper.toPageIndex(view, model, (Integer) model.getValue("pageindex"));
        print(view, model);
        // With 45 rows of 20 per page, the last page is 3, which holds the 5 rows PO-041 to
        // PO-045.
        AdjustEntryGridHelper.toLast(model, count);
        AdjustEntryGridHelper.toPageIndex(view, model, (Integer) model.getValue("pageindex"));
        print(view, model);
    }

    /**
     * Wraps a single record in the array that save takes, and returns that record so a call can be
     * nested, as at the top of main.
     */
    private static DynamicObject save(DynamicObject record) {
        SaveServiceHelper.save(new DynamicObject[] {record});
        return record;
    }

    private static void print(FormView view, FormDataModel model) {
        System.out.println("Page " + model.getValue("pageindex") + " " + ((Label) view.getControl("sumlabelap")).getText());
        // The row count is read from the model, so only the rows of the current page are printed.
        for (int row = 0; row < model.getEntryRowCount("entryentitys"); row++) {
            System.out.println("  " + model.getValue("billno", row) + "  suggestion " + model.getValue("adjustsuggest", row)
                    + "  qty " + model.getValue("qty", row) + "  supply org " + model.getValue("supplyorg", row)
                    + "  creator " + model.getValue("creator", row));
        }
    }
}
