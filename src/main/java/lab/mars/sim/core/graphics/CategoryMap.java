/*
 * String-keyed map that stores every entry in one HashMap and also files each value into per-class
 * views and runs per-class callbacks. On put and remove, the value's class and then each
 * superclass are looked up among the registered categories. Each matching category stores or drops
 * the entry, possibly routed by a classifier into a named sub-category, and runs its initializer
 * or finalizer. Walking up stops at the first matching category whose forwardParentType is false,
 * and only the superclass chain is walked, so a category keyed by an interface is never matched.
 * Categories should be registered before values are added, because existing entries are not
 * refiled.
 */
package lab.mars.sim.core.graphics;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

public class CategoryMap implements Map<String, Object> {

    private final Map<String, Object> all; //所有数据

    public CategoryMap() {
        this.all = new HashMap<>();
    }

    /**
     * One node of the classification tree. Without a classifier it keeps entries directly in its
     * own HashMap. With a classifier, store holds sub-category nodes keyed by name, and an entry
     * goes to the node named by the classifier's result, or nowhere if no node has that name. The
     * callbacks run either way, and the returned flag tells the caller whether to continue to the
     * superclass.
     */
    static class category {
        public final Map<String, Object> store; //该分类对应的数据集
        final Consumer initializer; //加入分类时调用
        final Consumer finalizer;//从分类中移除时调用
        final Function classifier;//用于分类
        final boolean forwardParentType;//子类事件向父类扩散

        category() {
            this(true);
        }

        category(boolean forwardParentType) {
            this(null, null, null, null, forwardParentType);
        }


        category(Consumer initializer, Consumer finalizer, Function classifier, Map sub_category) {
            this(initializer, finalizer, classifier, sub_category, true);
        }

        category(Consumer initializer, Consumer finalizer, Function classifier, Map sub_category, boolean forwardParentType) {
            // sub_category is used only together with a classifier; without one it is ignored and
            // a fresh map is created.
            this.store = classifier == null ? new HashMap<>() : sub_category;
            this.classifier = classifier;
            this.initializer = initializer;
            this.finalizer = finalizer;
            this.forwardParentType = forwardParentType;
        }

        boolean put(String key, Object value) {
            if (classifier != null) {
                category c = (category) store.get(classifier.apply(value));
                if (c != null)
                    c.put(key, value);
            } else
                store.put(key, value);

            if (initializer != null) initializer.accept(value);
            return forwardParentType;
        }

        /**
         * store.remove(key, value) drops the entry only while the key still maps to this same
         * value.
         */
        boolean remove(String key, Object value) {
            if (classifier != null) {
                category c = (category) store.get(classifier.apply(value));
                if (c != null)
                    c.remove(key, value);
            } else
                store.remove(key, value);

            if (finalizer != null) finalizer.accept(value);
            return forwardParentType;
        }
    }


    private final Map<Class, category> type_classifiers = new HashMap<>();

    //关联类所有对象，但不创建子分类
    void category(Class type, boolean forwardParentType) {
        type_classifiers.put(type, new category(forwardParentType));
    }

    //分类：用于根据对象内容分类
    //比如：对于Car可以分为：car, red_car, blue_car, green_car等
    <T> void category(Class<T> type, Function<T, String> classifier, Map<String, category> sub_category) {
        type_classifiers.put(type, new category(null, null, classifier, sub_category));
    }

    <T> void category(Class<T> type, Function<T, String> classifier, Object... sub_category) {
        Map<String, category> map = new HashMap<>();
        if (sub_category != null) {
            for (int i = 0; i < sub_category.length - 1; i += 2) {
                map.put((String) sub_category[i], (category) sub_category[i + 1]);
            }
        }
        type_classifiers.put(type, new category(null, null, classifier, map));
    }


    //回调：关联type，在对象加入与移除时进行回调
    <T> void category(Class<T> type, Consumer<T> initializer, Consumer<T> finalizer) {
        type_classifiers.put(type, new category(initializer, finalizer, null, null));
    }


    //根据类型和分类，查询对应的数据集
    <T> Map<String, T> retrieve(Class<T> type, String... sub_category) {
        category c = type_classifiers.get(type);
        if (c == null) return null;
        if (sub_category == null || sub_category.length == 0) {
            return (Map<String, T>) c.store;
        } else {
            for (String s : sub_category) {
                c = (category) c.store.get(s);
                if (c == null)
                    return null;
            }
            return (Map<String, T>) c.store;
        }
    }


    //////////////////////////////// Map接口 //////////////////////////////////////


    @Override
    public int size() {
        return all.size();
    }

    @Override
    public boolean isEmpty() {
        return all.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return all.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return all.containsValue(value);
    }

    @Override
    public Object get(Object key) {
        return all.get(key);
    }

    /**
     * Replacing a key first runs the removal events for the old value and then the put events for
     * the new one, so the category stores never hold both.
     */
    @Override
    public Object put(String key, Object value) {
        Object previous = all.put(key, value);
        if (previous != null) remove_event(key, previous);
        put_event(key, value);
        return previous;
    }


    @Override
    public Object remove(Object key) {
        // A missing key fires no event. The key is cast to String for the removal walk.
        Object previous = all.remove(key);
        if (previous != null) remove_event((String) key, previous);
        return previous;
    }

    @Override
    public void putAll(Map<? extends String, ?> m) {
        // Goes through put so that each entry fires its events.
        for (Entry<? extends String, ?> e : m.entrySet())
            put(e.getKey(), e.getValue());
    }

    @Override
    public void clear() {
        // Runs the removal events for every entry before emptying the map, so category stores and
        // finalizers see each value.
        all.forEach(this::remove_event);
        all.clear();
    }

    @Override
    public Set<String> keySet() {
        // keySet, values and entrySet are views of the map itself; removing through them skips the
        // category events.
        return all.keySet();
    }

    @Override
    public Collection<Object> values() {
        return all.values();
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        return all.entrySet();
    }


    /**
     * Starts at the value's runtime class and climbs the superclasses up to Object. For a
     * SportsCar extending Car, a SportsCar category runs first, and Car's runs only if SportsCar's
     * category forwards to parent types or none is registered.
     */
    private void put_event(String key, Object value) {
        for (
                Class type = value.getClass();
                type != null;
                type = type.getSuperclass()) {
            category c = type_classifiers.get(type);
            if (c != null && c.put(key, value) == false)
                break;
        }
    }

    /**
     * Mirrors put_event, with the same walk order and the same stopping rule.
     */
    private void remove_event(String key, Object value) {
        for (
                Class type = value.getClass();
                type != null;
                type = type.getSuperclass()) {
            category c = type_classifiers.get(type);
            if (c != null && c.remove(key, value) == false)
                break;
        }
    }
}
