package by.evmetia.purchase;

import java.io.Serializable;

/**
 * A (name, code) pair; spinners and the searchable list show it by its name. Serializable, since
 * lists of choices travel in a Bundle.
 */
public class Choice implements Serializable {
    private final String name;
    private final String code;

    public Choice(String name, String code) {
        this.name = name;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    /**
     * The code under which the choice is stored.
     */
    public String getKey() {
        return code;
    }

    @Override
    public String toString() {
        return name;
    }
}
