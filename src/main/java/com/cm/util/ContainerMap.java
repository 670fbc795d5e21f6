package com.cm.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Provides a implementation of Map from a two dimensional container.  The
 * class needs to be subclassed to be implemented.
 *
 */
abstract class ContainerMap<K, V> {

    // Containing Collection views
    ContainerMap<K, V>.EntrySetView entrySet;
    ContainerMap<K, V>.KeySetView keySet;
    ContainerMap<K, V>.ValuesView values;

    /**
     * Produces a copy of the contents of the given column within the Map.
     * @param column The column to copy
     * @return An array containing a copy of the elements within the column
     */
    public final Object[] copyColumn(int column) {
        // The array length is the row count at the time of the call. An empty container gives a
        // zero-length array.
        int sz = size2();
        Object[] result = new Object[sz];
        for (int i = 0; i < sz; i++) {
            result[i] = get(i, column);
        }
        return result;
    }

    /**
     * Produces a copy of the contents of the given column within the Map.
     * @param column The column to copy
     * @return An array containing a copy of the elements within the column
     */
    public final <T> T[] copyColumnInto(T[] array, int column) {
        int sz = size2();
        // This follows the Collection.toArray(T[]) contract. A too-small array is replaced by a
        // new one of the same runtime component type, so a String[] argument still yields a
        // String[].
        if (array.length < sz) {
            array = (T[])
                Array.newInstance(array.getClass().getComponentType(), sz);
        }
        for (int i = 0; i < sz; i++) {
            // The cast to T is unchecked, so a value that does not fit the component type fails
            // here with ArrayStoreException.
            array[i] = (T)get(i, column);
        }
        // A longer array gets null in the slot right after the last element, so callers can find
        // the end; later slots are left untouched. Example: 3 rows into a length-5 array sets
        // index 3 to null and leaves index 4 as it was.
        if (array.length > sz) {
            array[sz] = null;
        }
        return array;
    }

    /**
       A convenience method for implementing the {@link Set#equals(Object)} method.
     */
    public static <T> boolean setEquals(Set<T> src, Object obj) {
        // Equal sets need the same size and mutual containment. With equal sizes, one containsAll
        // check is enough.
        if (src == obj) {
            return true;
        }
        if (!(obj instanceof Set)) {
            return false;
        }
        Set<T> that = (Set<T>)obj;
        // containsAll may throw NullPointerException or ClassCastException for elements it cannot
        // look up. Set.equals must answer false instead of throwing, so both exceptions map to
        // false.
        try {
            return (src.size() == that.size()
                    && src.containsAll(that));
        } catch (NullPointerException npe) {
            return false;
        } catch (ClassCastException cce) {
            return false;
        }
    }

    /**
     * Returns a Set view of the keys in this Map.
     *
     * @return a Set view of the keys of the Map
     * @see java.util.Set
     * @see java.util.Map
     * @see java.util.Map#keySet()
     */
    public final Set<K> getKeySet() {
        // Created on first call and reused, so every call returns the same view object. The view
        // holds no copy; each of its methods reads the container live through size2 and get.
        if (keySet == null) {
            keySet = new KeySetView();
        }
        return keySet;
    }

    /**
     * Returns the number of elements in this Map.
     *
     * @return the number of elements in the Map
     * @see java.util.Map
     */
    protected abstract int size2();

    /**
     * The views rely on this layout: rows are numbered 0 to size2()-1, column 0 holds the key and
     * column 1 the value. Both indexOf methods return a negative number when nothing matches.
     */
    protected abstract int indexOfKey(Object key);

    protected abstract Object get(int index, int column);

    /**
     * Used by EntryIterator.setValue, whose result is returned as Map.Entry.setValue's previous
     * value.
     */
    protected abstract V setValue2(int index, V value);

    /**
     * The bulk-removal loops and both iterators assume that removeAt shifts every later row down
     * by one, so the row after the removed one takes over its index.
     */
    protected abstract void removeAt(int index);

    protected abstract void put(K key, V value);

    protected abstract int indexOfValue(Object value);

    protected abstract Map<K, V> toMap();

    protected abstract void clear2();

    /**
     * Live view of column 1. add and addAll throw UnsupportedOperationException; remove, the bulk
     * removals and clear change the container itself.
     */
    final class ValuesView implements Collection<V> {

        /**
         * Not supported
         */
        @Override
        public final boolean add(V object) {
            throw new UnsupportedOperationException();
        }

        /**
         * Not supported
         */
        @Override
        public final boolean addAll(Collection<? extends V> c) {
            throw new UnsupportedOperationException();
        }

        /**
         * Removes all elements in this Collection.  This is equivalent to
         * removing all object mappings within this Map.
         *
         * @see Collection#isEmpty()
         */
        @Override
        public final void clear() {
            clear2();
        }

        /**
         * Returns true is this Collection contains the specified object.
         *
         * @param object the Object to search for
         * @return {@code true} if the object is in this Collection,
         *         {@code false} otherwise.
         */
        @Override
        public final boolean contains(Object object) {
            return indexOfValue(object) >= 0;
        }

        /**
         * Returns a boolean indicating whether this Collection contains all
         * of the elements in the specified Collection.
         *
         * @param collection the Collection to check for
         * @return {@code true} if this Collection contains all elements in
         *         the specified Collection, {@code false} otherwise.
         * @see Collection#contains(Object)
         */
        @Override
        public final boolean containsAll(Collection<?> collection) {
            Iterator<?> it = collection.iterator();
            while (it.hasNext()) {
                if (!contains(it.next())) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Returns a boolean indicating whether this Collection contains any
         * elements.  This is equivalent to determining if <code>size()</code>
         * is zero.
         *
         * @return {@code true} if this Collection has no elements,
         *         {@code false} otherwise.
         * @see #size()
         */
        @Override
        public final boolean isEmpty() {
            return size2() == 0;
        }

        /**
         * Returns an Iterator on the elements of this Collection.
         *
         * @return an Iterator on the elements of this Collection
         * @see Iterator
         */
        @Override
        public final Iterator<V> iterator() {
            return new ArrayIterator<V>(1);
        }

        /**
         * Removes one element that is equal to the specified object from this Collection.
         *
         * @param object the Object to remove
         * @return {@code true} if this Collection was modified, {@code false} otherwise.
         */
        @Override
        public final boolean remove(Object object) {
            // Values may repeat, so only the row found by indexOfValue is removed, not every equal
            // value.
            int index = indexOfValue(object);
            if (index >= 0) {
                removeAt(index);
                return true;
            }
            return false;
        }

        /**
         * Removes all occurrences in this Collection of each object in the specified Collection.
         *
         * @param collection the Collection of objects to remove
         * @return {@code true} if this Collection is modified, {@code false} otherwise.
         * @see #remove(Object)
         */
        @Override
        public final boolean removeAll(Collection<?> collection) {
            boolean result = false;
            int size = size2();
            for (int i = 0; i < size; i++) {
                if (collection.contains(get(i, 1))) {
                    // After removeAt(i) the next row sits in slot i, so i steps back to test it
                    // again and size shrinks with the container. Example: values [a, b, b, c]
                    // minus {b}: i=1 removes b, i returns to 1, removes the second b, and the loop
                    // ends after c with 2 rows.
                    removeAt(i);
                    i--;
                    size--;
                    result = true;
                }
            }
            return result;
        }

        /**
         * Removes all occurrences in this Collection of each object NOT in the specified Collection.
         *
         * @param collection the Collection of objects to retain
         * @return {@code true} if this Collection is modified, {@code false} otherwise.
         * @see #remove(Object)
         */
        @Override
        public final boolean retainAll(Collection<?> collection) {
            boolean result = false;
            int size = size2();
            for (int i = 0; i < size; i++) {
                // Same index adjustment as removeAll with the test inverted. An empty collection
                // removes every row.
                if (!collection.contains(get(i, 1))) {
                    removeAt(i);
                    i--;
                    size--;
                    result = true;
                }
            }
            return result;
        }

        /**
         * Returns the number of elements in this Collection.
         *
         * @return the number of elements in this Collection
         */
        @Override
        public final int size() {
            return size2();
        }

        /**
         * Returns an array containing all elements contained in this Collection.
         *
         * @return an array of the elements from this Collection
         */
        @Override
        public final Object[] toArray() {
            return copyColumn(1);
        }

        /**
         * Returns an array containing all elements contained in this Collection.  If
         * the specified array is large enough to hold the elements, the specified
         * array is used, otherwise an array of the same type is created.  If the
         * specified array is used and is larger than this Collection, the array
         * element following the collection elements is set to null.
         *
         * @param array the array
         * @return an array of the elements from this Collection
         */
        @Override
        public final <T> T[] toArray(T[] array) {
            return copyColumnInto(array, 1);
        }
    }

    /**
     * Live view of column 0. As in the values view, add and addAll throw
     * UnsupportedOperationException.
     */
    final class KeySetView implements Set<K> {
        /**
         * Not supported
         */
        @Override
        public final boolean add(K object) {
            throw new UnsupportedOperationException();
        }

        /**
         * Not supported
         */
        @Override
        public final boolean addAll(Collection<? extends K> c) {
            throw new UnsupportedOperationException();
        }

        /**
         * Removes all elements in this Collection.  This is equivalent to
         * removing all object mappings within this Map.
         *
         * @see Collection#isEmpty()
         */
        @Override
        public final void clear() {
            clear2();
        }

        /**
         * Returns true is this Collection contains the specified object.
         *
         * @param object the Object to search for
         * @return {@code true} if the Object is in this Collection,
         *         {@code false} otherwise.
         */
        @Override
        public final boolean contains(Object object) {
            return indexOfKey(object) >= 0;
        }

        /**
         * Returns a boolean indicating whether this Collection contains all
         * of the elements in the specified Collection.
         *
         * @param collection the Collection to check for
         * @return {@code true} if this Collection contains all elements in
         *         the specified Collection, {@code false} otherwise.
         * @see Collection#contains(Object)
         */
        @Override
        public final boolean containsAll(Collection<?> collection) {
            // Membership here is answered by the Map from toMap, not by indexOfKey, so the result
            // follows that map's containsKey.
            Map<K, V> backingMap = toMap();
            Iterator<?> it = collection.iterator();
            while (it.hasNext()) {
                if (!(backingMap.containsKey(it.next()))) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Returns a boolean indicating whether this Collection contains any
         * elements.  This is equivalent to determining if <code>size()</code>
         * is zero.
         *
         * @return {@code true} if this Collection has no elements,
         *         {@code false} otherwise.
         * @see #size()
         */
        @Override
        public final boolean isEmpty() {
            return size2() == 0;
        }

        /**
         * Returns an Iterator on the elements of this Collection.
         *
         * @return an Iterator on the elements of this Collection
         * @see Iterator
         */
        @Override
        public final Iterator<K> iterator() {
            return new ArrayIterator<K>(0);
        }

        /**
         * Removes one instance of the specified object from this Collection, if
         * it is present.
         *
         * @param object to Object to remove
         * @return {@code true} if this Collection was modified, {@code false} otherwise.
         */
        @Override
        public final boolean remove(Object object) {
            int index = indexOfKey(object);
            if (index >= 0) {
                removeAt(index);
                return true;
            }
            return false;
        }

        /**
         * Removes all occurrences in this Collection of each object in the specified Collection.
         *
         * @param collection the Collection of Objects to remove
         * @return {@code true} if this Collection is modified, {@code false} otherwise.
         * @see #remove(Object)
         */
        @Override
        public final boolean removeAll(Collection<?> collection) {
            // This works on the Map returned by toMap. Each key is removed there, and true means
            // that map shrank.
            Map<K, V> backingMap = toMap();
            int size = backingMap.size();
            Iterator<?> it = collection.iterator();
            while (it.hasNext()) {
                backingMap.remove(it.next());
            }
            return (size != backingMap.size());
        }

        /**
         * Removes all occurrences in this Collection of each object NOT in the specified Collection.
         *
         * @param collection the Collection of objects to retain
         * @return {@code true} if this Collection is modified, {@code false} otherwise.
         * @see #remove(Object)
         */
        @Override
        public final boolean retainAll(Collection<?> collection) {
            Map<K, V> backingMap = toMap();
            int size = backingMap.size();
            // Keys are dropped through the iterator's remove. For standard Map types, removing
            // through the map while walking its key set breaks the iteration.
            Iterator it = backingMap.keySet().iterator();
            while (it.hasNext()) {
                if (!collection.contains(it.next())) {
                    it.remove();
                }
            }
            return (size != backingMap.size());
        }

        /**
         * Returns the number of elements in this Collection.
         *
         * @return the number of elements in this Collection
         */
        @Override
        public final int size() {
            return size2();
        }

        /**
         * Returns an array containing all elements contained in this Collection.
         *
         * @return an array of the elements from this Collection
         */
        @Override
        public final Object[] toArray() {
            return copyColumn(0);
        }

        /**
         * Returns an array containing all elements contained in this Collection.  If
         * the specified array is large enough to hold the elements, the specified
         * array is used, otherwise an array of the same type is created.  If the
         * specified array is used and is larger than this Collection, the array
         * element following the collection elements is set to null.
         *
         * @param array the array
         * @return an array of the elements from this Collection
         */
        @Override
        public final <T> T[] toArray(T[] array) {
            return copyColumnInto(array, 0);
        }

        /**
         * Compares the specified object to the items in this collection and
         * returns {@code true} if all items are equal.
         *
         * @param obj a collection to be compared to this collection
         * @return {@code true} if the set contains the same items
         */
        @Override
        public final boolean equals(Object obj) {
            return setEquals(this, obj);
        }

        /**
         * Gets the hash code of the collection to give an indication of the set of elements.
         *
         * @return the aggregate of the hashcodes of all elements
         */
        @Override
        public final int hashCode() {
            // Sum of the key hash codes with null counted as 0, as Set.hashCode requires. Addition
            // makes row order irrelevant, and int overflow simply wraps. Example: key hashes 5 and
            // 7 give 12.
            int hash = 0;
            for (int i = size2() -  1; i >= 0; i--) {
                Object o = get(i, 0);
                hash += o == null ? 0 : o.hashCode();
            }
            return hash;
        }
    }

    /**
     * Rows seen as Map.Entry objects. Only addAll, contains, iteration, size, clear, equals and
     * hashCode work; the other operations throw UnsupportedOperationException.
     */
    final class EntrySetView implements Set {

        /**
         * Not supported
         */
        @Override
        public final boolean add(Object object) {
            throw new UnsupportedOperationException();
        }

        /**
         * Puts every mapping of the given Map.Entry collection into this Map.
         */
        @Override
        public final boolean addAll(Collection collection) {
            // Each element must be a Map.Entry or the cast throws ClassCastException, possibly
            // after earlier entries were already put. True means the row count changed, so entries
            // that leave the count unchanged give false even when values were written.
            int size = size2();
            Iterator it = collection.iterator();
            while (it.hasNext()) {
                Map.Entry<K, V> me = (Map.Entry<K, V>)it.next();
                put(me.getKey(), me.getValue());
            }
            return size != size2();
        }

        /**
         * Removes all elements in this Collection.  This is equivalent to
         * removing all object mappings within this Map.
         *
         * @see Collection#isEmpty()
         */
        @Override
        public final void clear() {
            clear2();
        }

        /**
         * Returns a Boolean indicating whether this Collection contains an element
         * with the specified key and values equal to those in the specified Entry.
         *
         * @param object the object to look for as a Map.Entry
         * @return {@code true} if object is a Map.Entry and is in this Collection,
         *         {@code false} otherwise.
         */
        @Override
        public final boolean contains(Object object) {
            // A match needs a present key and, at that row, a value equal by Objects.equal.
            // Objects that are not Map.Entry never match.
            if (!(object instanceof Map.Entry)) {
                return false;
            }
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>)object;
            int index = indexOfKey(entry.getKey());
            if (index < 0) {
                return false;
            }
            return Objects.equal(get(index, 1), entry.getValue());
        }

        /**
         * Returns a boolean indicating whether this Collection contains all
         * of the elements in the specified Collection.
         *
         * @param collection the Collection to check for
         * @return {@code true} if this Collection contains all elements in
         *         the specified Collection, {@code false} otherwise.
         * @see Collection#contains(Object)
         */
        @Override
        public final boolean containsAll(Collection collection) {
            Iterator it = collection.iterator();
            while (it.hasNext()) {
                if (!contains(it.next())) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Returns a boolean indicating whether this Collection contains any
         * elements.  This is equivalent to determining if <code>size()</code>
         * is zero.
         *
         * @return {@code true} if this Collection has no elements,
         *         {@code false} otherwise.
         * @see #size()
         */
        @Override
        public final boolean isEmpty() {
            return size2() == 0;
        }

        /**
         * Returns an Iterator on the elements of this Collection.
         *
         * @return an Iterator on the elements of this Collection
         * @see Iterator
         */
        @Override
        public final Iterator<Map.Entry<K, V>> iterator() {
            return new EntryIterator();
        }

        /**
           Not supported.
         */
        @Override
        public final boolean remove(Object object) {
            throw new UnsupportedOperationException();
        }

        /**
           Not supported.
         */
        @Override
        public final boolean removeAll(Collection collection) {
            throw new UnsupportedOperationException();
        }

        /**
           Not supported.
         */
        @Override
        public final boolean retainAll(Collection collection) {
            throw new UnsupportedOperationException();
        }

        /**
         * Returns the number of elements in this Collection.
         *
         * @return the number of elements in this Collection
         */
        @Override
        public final int size() {
            return size2();
        }

        /**
           Not supported.
         */
        @Override
        public final Object[] toArray() {
            throw new UnsupportedOperationException();
        }

        /**
           Not supported.
         */
        @Override
        public final Object[] toArray(Object[] array) {
            throw new UnsupportedOperationException();
        }

        /**
         * Compares the specified object to the items in this collection and
         * returns {@code true} if all items are equal.
         *
         * @param obj a collection to be compared to this collection
         * @return {@code true} if the set contains the same items
         */
        @Override
        public final boolean equals(Object obj) {
            return setEquals(this, obj);
        }

        /**
         * Gets the hash code of the collection to give an indication of the set of elements.
         *
         * @return the aggregate of the hashcodes of all elements
         */
        @Override
        public final int hashCode() {
            int hash = 0;
            // Sum over rows of key hash XOR value hash with null counted as 0, matching
            // Map.Entry.hashCode summed as in Set.hashCode. Example: key hash 6 and value hash 3
            // contribute 5 for that row.
            for (int i = size2() -  1; i >= 0; i--) {
                Object key = get(i, 0);
                Object value = get(i, 1);
                hash += (key == null ? 0 : key.hashCode()) ^
                    (value == null ? 0 : value.hashCode());
            }
            return hash;
        }
    }

    /**
     * One object serves as both the iterator and the current entry. Because next returns this, an
     * entry kept from earlier reflects whatever row the iterator has since moved to. The entry
     * methods throw IllegalStateException before the first next and after remove.
     */
    final class EntryIterator
        implements Iterator, Map.Entry<K, V> {

        boolean hasCurrent = false;
        int index;
        int lastIndex;

        EntryIterator() {
            // The end is fixed from the row count at construction. Only removals through this
            // iterator adjust it; other changes to the container during iteration are not tracked.
            lastIndex = size2() - 1;
            index = -1;
        }

        /**
         * Returns if elements are available to iterate.
         *
         * @return {@code true} if there are more elements, {@code false} otherwise
         */
        @Override
        public final boolean hasNext() {
            // index starts at -1, so an empty container (lastIndex -1) yields nothing.
            return index < lastIndex;
        }

        @Override
        public final void remove() {
            if (!hasCurrent) {
                throw new IllegalStateException();
            }
            // Stepping back makes the next call land on the row that shifted into the removed
            // slot. Example: with 5 rows, removing at index 2 sets index to 1 and lastIndex to 3,
            // so next reads index 2, formerly row 3.
            removeAt(index);
            index--;
            lastIndex--;
            hasCurrent = false;
        }

        // Map.Entry, use current index to access entries
        @Override
        public final K getKey() {
            if (!hasCurrent) {
                throw new IllegalStateException(
                              "This container does not " +
                              "support retaining Map.Entry objects");
            }
            return (K)get(index, 0);
        }

        @Override
        public final V getValue() {
            if (!hasCurrent) {
                throw new IllegalStateException(
                              "This container does not " +
                              "support retaining Map.Entry objects");
            }
            return (V)get(index, 1);
        }

        @Override
        public final V setValue(V object) {
            if (!hasCurrent) {
                throw new IllegalStateException(
                              "This container does not " +
                              "support retaining Map.Entry objects");
            }
            return setValue2(index, object);
        }

        @Override
        public final boolean equals(Object object) {
            // Unlike most equals methods, this one throws rather than returning false when there
            // is no current entry.
            if (!hasCurrent) {
                throw new IllegalStateException(
                              "This container does not " +
                              "support retaining Map.Entry objects");
            }
            if (object instanceof Map.Entry) {
                Map.Entry entry = (Map.Entry) object;
                return (Objects.equal(entry.getKey(), get(index, 0)) &&
                        Objects.equal(entry.getValue(), get(index, 1)));
            }
            return false;
        }

        @Override
        public final int hashCode() {
            if (!hasCurrent) {
                throw new IllegalStateException(
                              "This container does not " +
                              "support retaining Map.Entry objects");
            }
            Object key = get(index, 0);
            Object value = get(index, 1);
            return (key == null ? 0 : key.hashCode()) ^
                (value == null ? 0 : value.hashCode());
        }

        @Override
        public final String toString() {
            // This goes through getKey, so it also throws when there is no current entry.
            return getKey() + "=" + getValue();
        }

        /**
         * Moves to the next entry and returns this iterator as that entry.
         *
         * @return the next object
         * @see #hasNext
         */
        @Override
        public final Object next() {
            // There is no bounds check here; callers must check hasNext first, because next only
            // advances.
            index++;
            hasCurrent = true;
            return this;
        }
    }

    /**
     * Iterates one column by row index: column 0 yields keys, column 1 values.
     */
    final class ArrayIterator<T> implements Iterator<T> {

        int cursor;
        int limit;
        boolean canRemove = false;
        final int column;

        ArrayIterator(int column) {
            this.column = column;
            // As in EntryIterator, the end is taken from the row count at construction and changed
            // only by this iterator's remove.
            limit = size2();
        }

        /**
         * Indicates if the Iterator has more elements
         *
         * @return {@code true} if there are more elements, {@code false} otherwise
         */
        @Override
        public final boolean hasNext() {
            return cursor < limit;
        }

        /**
         * Returns the next object in the iteration.
         *
         * @return the next object
         * @see #hasNext
         */
        @Override
        public final T next() {
            T result = (T)get(cursor, column);
            cursor++;
            canRemove = true;
            return result;
        }

        /**
         * Removes the element last returned by {@link #next()}.
         *
         * @throws IllegalStateException if there is no element to remove
         */
        @Override
        public final void remove() {
            // Allowed once per call to next.
            if (!canRemove) {
                throw new IllegalStateException();
            }
            // cursor already points past the returned row, so it steps back onto that row before
            // removing it, and limit drops by one. Example: after reading row 2 of 5, cursor 3
            // becomes 2, row 2 is removed, and next reads the old row 3 at index 2.
            cursor--;
            limit--;
            canRemove = false;
            removeAt(cursor);
        }
    }
}
