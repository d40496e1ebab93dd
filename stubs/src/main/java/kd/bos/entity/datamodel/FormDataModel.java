/*
 * Stand-in for the platform's form data model (kd.bos.*), not the product: the bare model that a
 * host creates for a view.
 */
package kd.bos.entity.datamodel;

public class FormDataModel extends AbstractFormDataModel {
}
