/*
 * Stand-in for the platform's metadata service, not the product.
 */
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String name) {
        return new MainEntityType(name);
    }
}
