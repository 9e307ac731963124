/*
 * Stand-in for the host platform's database types. Every route of the stand-in leads to H2.
 */
package kd.bos.db;

public enum DatabaseType {

    H2(100);

    private final int value;

    DatabaseType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static DatabaseType valueOf(int value) {
        for (DatabaseType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
