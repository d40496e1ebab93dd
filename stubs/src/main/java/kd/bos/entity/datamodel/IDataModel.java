/*
 * Stand-in for the platform's form data model (kd.bos.*), not the product: head values, and entries
 * whose rows hold field values.
 */
package kd.bos.entity.datamodel;

public interface IDataModel {

    /** The head field's value, or null. */
    Object getValue(String field);

    void setValue(String field, Object value);

    /** The value in that row of the entry whose rows hold the field. */
    Object getValue(String field, int row);

    void setValue(String field, Object value, int row);

    /** Removes every row of the entry. */
    void deleteEntryData(String entry);

    /** Appends one row to the entry for each row of the setter. */
    void batchCreateNewEntryRow(String entry, TableValueSetter vs);

    int getEntryRowCount(String entry);

    /** Starts a load during which no change events are raised. */
    void beginInit();

    void endInit();
}
