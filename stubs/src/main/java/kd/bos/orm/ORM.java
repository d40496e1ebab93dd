/*
 * Stand-in for the platform's ORM entry point, not the product.
 */
package kd.bos.orm;

import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public MainEntityType getDataEntityType(String name) {
        return new MainEntityType(name);
    }

    public long genLongId(MainEntityType type) {
        return DB.genLongId(type.getAlias());
    }
}
