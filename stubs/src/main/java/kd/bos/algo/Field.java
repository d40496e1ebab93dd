/*
 * Stand-in for the platform's data set field, not the product: only named by the extension
 * contracts.
 */
package kd.bos.algo;

public class Field {
}
