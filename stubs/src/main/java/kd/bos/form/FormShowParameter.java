/*
 * Stand-in for the platform's form show parameter, not the product: only named by the extension
 * contracts.
 */
package kd.bos.form;

public class FormShowParameter {
}
