/*
 * Environment enum with one constant, PROD, whose getName returns "prod".
 */
package app.update;

public enum EnvType {
    PROD("prod");

    private final String name;

    EnvType(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
}
