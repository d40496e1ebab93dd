/*
 * Stand-in for the platform's label control (kd.bos.*), not the product: a control holding a text.
 */
package kd.bos.form.control;

public class Label extends Control {
    private String text;

    public Label(String key) {
        super(key);
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
