/*
 * Stand-in for the platform's form page cache (kd.bos.*), not the product: text values kept by key
 * for the life of one form view.
 */
package kd.bos.form;

public interface IPageCache {

    /** The text kept under the key, or null. */
    String get(String key);

    /** Keeps the text under the key, replacing an earlier one. */
    void put(String key, String value);
}
