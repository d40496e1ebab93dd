/*
 * Stand-in for the platform's form view (kd.bos.*), not the product: a bare view that a host
 * creates over a model, with the controls it names. There is no client, so updateView has nothing
 * to do.
 */
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public class FormView implements IFormView {
    private final IDataModel model;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private final IPageCache pageCache = new IPageCache() {
        @Override
        public String get(String key) {
            return cache.get(key);
        }

        @Override
        public void put(String key, String value) {
            cache.put(key, value);
        }
    };

    public FormView(IDataModel model, Control... controls) {
        this.model = model;
        for (Control control : controls) {
            this.controls.put(control.getKey(), control);
        }
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public Control getControl(String key) {
        return controls.get(key);
    }

    @Override
    public void updateView(String key) {
        // Nothing to send: the stand-in has no client.
    }

    @Override
    public IDataModel getModel() {
        return model;
    }
}
