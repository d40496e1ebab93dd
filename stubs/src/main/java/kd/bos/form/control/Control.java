/*
 * Stand-in for the platform's form control (kd.bos.*), not the product: a control known by its key.
 */
package kd.bos.form.control;

public class Control {
    private final String key;

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
