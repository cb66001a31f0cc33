/*
 * Builds a CategoryMap with category rules keyed by class and checks how values are filed up the
 * class hierarchy, sorted by a classifier, retrieved and dropped. Number has enter and leave
 * callbacks. Long is registered with false, which stops the walk for Long values. Integer sorts
 * values into "even" and "odd" subcategories.
 */
package lab.mars.sim.core.graphics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CategoryMapTest {

    @Test
    void values_are_filed_up_their_class_hierarchy_until_a_category_stops_it() {
        List<String> events = new ArrayList<>();
        CategoryMap map = new CategoryMap();
        // The two callbacks fire when a value enters or leaves the Number category.
        map.category(Number.class, n -> events.add("in " + n), n -> events.add("out " + n));
        map.category(Long.class, false);
        // The function returns the name of the subcategory, and each name is paired with its own
        // category object.
        map.category(Integer.class, (Integer i) -> i % 2 == 0 ? "even" : "odd",
                "even", new CategoryMap.category(), "odd", new CategoryMap.category());

        map.put("two", 2);
        map.put("three", 3);
        map.put("long", 5L);
        assertEquals(Map.of("two", 2), map.retrieve(Integer.class, "even"));
        assertEquals(Map.of("three", 3), map.retrieve(Integer.class, "odd"));
        // Long stops the walk, so Number never sees it
        assertEquals(Map.of("two", 2, "three", 3), map.retrieve(Number.class));
        assertEquals(Map.of("long", 5L), map.retrieve(Long.class));
        // An unknown subcategory name gives null, not an empty map.
        assertNull(map.retrieve(Integer.class, "none"));
        // Short has no registered category.
        assertNull(map.retrieve(Short.class));

        // a replaced value leaves its categories before the new one enters
        map.put("two", 4);
        // The events so far are in 2, in 3, out 2, in 4; removing "three" adds out 3.
        map.remove("three");
        assertEquals(Map.of("two", 4), map.retrieve(Number.class));
        assertEquals(Map.of(), map.retrieve(Integer.class, "odd"));
        // Clearing the map makes every value leave, so out 4 is the last event.
        map.clear();
        assertEquals(Map.of(), map.retrieve(Integer.class, "even"));
        // 5L never appears in the events because Long stops the walk before Number.
        assertEquals(List.of("in 2", "in 3", "out 2", "in 4", "out 3", "out 4"), events);
    }
}
