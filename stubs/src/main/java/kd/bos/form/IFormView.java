/*
 * Stand-in for the platform's form view (kd.bos.*), not the product: a view's page cache, its
 * controls and its data model.
 */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    IPageCache getPageCache();

    /** The view's control with that key, or null when it has none. */
    Control getControl(String key);

    /** Shows the model's current values of the field or entry on the client. */
    void updateView(String key);

    IDataModel getModel();
}
