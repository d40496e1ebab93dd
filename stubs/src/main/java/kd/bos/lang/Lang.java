/*
 * Stand-in for the platform's language enumeration, not the product.
 */
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US
}
