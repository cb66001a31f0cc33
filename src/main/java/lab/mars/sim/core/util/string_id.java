/*
 * Wraps a name so it can serve as both an object.id and a net.id. equals and hashCode go only
 * through the name, so two instances with the same name match as map keys.
 */
package lab.mars.sim.core.util;

import lab.mars.sim.core.net;
import lab.mars.sim.core.object;

/**
 * An object or net id that is equal by its name and prints as it.
 */
public class string_id implements object.id, net.id {

    public final String name;

    public string_id(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The classes are compared exactly, so a subclass instance never equals a plain string_id.
        // A null name makes equals and hashCode throw.
        if (o == null || getClass() != o.getClass()) return false;
        return name.equals(((string_id) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
