/*
 * Stand-in for the platform's entity metadata, not the product: any entity name has a type whose
 * table is "t_" + name and whose main organisation is "org".
 */
package kd.bos.entity;

public class MainEntityType {

    private final String name;

    public MainEntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return "t_" + name;
    }

    public String getMainOrg() {
        return "org";
    }

    public String getDBRouteKey() {
        return "scm";
    }
}
