package com.landetia.vsoweb.client.model;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

/**
 * Base of the persistent model objects. Two objects are equal by their ids when both have one,
 * else by their business keys.
 */
public abstract class PersistentObject implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * @return the id of this object, null while it is not stored
     */
    protected abstract Object getFundamentalId();

    /**
     * @return true when the business key of this object equals that of the given object
     */
    protected abstract boolean businessKeyEquality(PersistentObject persistentObject);

    protected abstract int getBusinessKeyHashCode();

    protected static boolean areEquals(Object object1, Object object2) {
        return object1 == null ? object2 == null : object1.equals(object2);
    }

    protected int getIdHashCode() {
        return getFundamentalId() == null ? 0 : getFundamentalId().hashCode();
    }

    /**
     * @return true when both lists hold equal objects, in any order
     */
    protected boolean businessKeyEquality(List<? extends PersistentObject> list1, List<? extends PersistentObject> list2) {
        return list1.size() == list2.size() && list1.containsAll(list2) && list2.containsAll(list1);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof PersistentObject)) {
            return false;
        }
        PersistentObject other = (PersistentObject) object;
        if (getFundamentalId() != null && other.getFundamentalId() != null) {
            return getFundamentalId().equals(other.getFundamentalId());
        }
        return businessKeyEquality(other);
    }

    @Override
    public int hashCode() {
        return getBusinessKeyHashCode();
    }

    /**
     * Applies the client children to the stored children they match: a match is changed, a client
     * child with no match is added, and a stored child with no match is put into deletedEntities and
     * taken out of the stored list.
     */
    protected static <T> void applyChildChanges(List<T> stored, List<T> client, BiPredicate<T, T> same,
            BiConsumer<T, T> change, Consumer<T> add, List<Object> deletedEntities) {
        for (T child : client) {
            T match = find(stored, child, same);
            if (match != null) {
                change.accept(match, child);
            } else {
                add.accept(child);
            }
        }
        Iterator<T> iterator = stored.iterator();
        while (iterator.hasNext()) {
            T child = iterator.next();
            if (find(client, child, same) == null) {
                deletedEntities.add(child);
                iterator.remove();
            }
        }
    }

    /**
     * Updates the ids of the own children from the stored children they match.
     */
    protected static <T> void updateChildIds(List<T> own, List<T> stored, BiPredicate<T, T> same, BiConsumer<T, T> update) {
        for (T child : stored) {
            T match = find(own, child, same);
            if (match != null) {
                update.accept(match, child);
            }
        }
    }

    private static <T> T find(List<T> list, T object, BiPredicate<T, T> same) {
        for (T element : list) {
            if (same.test(element, object)) {
                return element;
            }
        }
        return null;
    }
}
