/*
 * Listener registry used both for plain iteration and for reflective calls. lockDepth counts
 * nested lock calls so that removals made during an iteration keep the list size unchanged, and
 * dirty records that a compaction is still owed.
 */
package com.cmcm.dmc.sdk.base;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Holds listeners and calls a method on each of them by name. Removals made
 * while locked only null out the slot; the list is compacted on the last unlock.
 */
public class CallbackDispatcher
{
    private ArrayList listeners;
    /**
     * Number of lock calls not yet matched by unlock; zero means structural changes can be made
     * directly.
     */
    private int lockDepth;
    private final Class targetClass;
    /**
     * Set when a removal or clear nulled slots while locked.
     */
    private boolean dirty;

    public CallbackDispatcher()
    {
        this(null);
    }

    public CallbackDispatcher(Class targetClass)
    {
        this.listeners = new ArrayList();
        this.targetClass = targetClass;
    }

    /**
     * Builds a new list holding only the non-null entries in their original order, e.g. [a, null,
     * b] becomes [a, b], and clears the dirty flag.
     */
    private void compact() {
        this.dirty = false;
        int size = this.listeners.size();

        ArrayList arr = new ArrayList(size);

        for (int i = 0; i < size; ++i) {
            if (this.listeners.get(i) != null) {
                arr.add(this.listeners.get(i));
            }
        }

        this.listeners = arr;
    }

    public void addListener(Object listener) {
        this.listeners.add(listener);
    }

    public boolean isEmpty() {
        return this.listeners.isEmpty();
    }

    public boolean invokeAll(String methodName, Object...args) {
        // An empty list counts as success before targetClass is checked, so a dispatcher without a
        // target class only fails once it has listeners.
        if (isEmpty()) return true;
        if (this.targetClass == null) {
            throw new AssertionError();
        }

        lock();       
        try {
            // the method is looked up by the runtime classes of the arguments
            Class[] argTypes = new Class[args.length];
            // A null argument throws NullPointerException here, which the catch turns into a false
            // result.
            for (int i = 0; i < args.length; i++) {
                argTypes[i] = args[i].getClass();
            }
            // getMethod needs a public method whose parameter types equal these runtime classes,
            // so a String argument finds m(String) but not m(Object); no match throws and returns
            // false.
            Method method = this.targetClass.getMethod(methodName, argTypes);

            // An exception from any listener stops the loop, so later listeners are not called and
            // the result is false.
            for (Object listener : this.listeners) {
                if (listener != null) {
                    method.invoke(listener, args);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            unlock();
        }

        return true;
    }

    public void clear() {
        if (this.lockDepth == 0) {
            this.listeners.clear();
            return;
        }

        this.dirty = true;
        // While locked the list keeps its size, with every slot set to null, so open iterators
        // keep working and the slots are dropped on the last unlock.
        Collections.fill(this.listeners, null);
    }

    public void removeListener(Object paramObject) {
        // indexOf finds only the first equal entry, so a listener added twice needs two calls to
        // be fully removed.
        int index = this.listeners.indexOf(paramObject);
        if (index == -1) {
            return;
        }

        if (this.lockDepth == 0) {
            this.listeners.remove(index);
            return;
        }
        this.dirty = true;
        // Replacing with null instead of removing keeps indexes stable for iterations under way.
        this.listeners.set(index, null);
    }

    /**
     * Callers should hold the lock while iterating so removals do not shift elements under the
     * iterator.
     */
    public Iterator getIterator() {
        return this.listeners.iterator();
    }

    public void lock() {
        ++this.lockDepth;
    }

    public void unlock() {
        --this.lockDepth;

        // Compaction waits for the outermost unlock, so nested lock pairs inside an iteration
        // never rebuild the list early.
        if ((this.lockDepth == 0) && (this.dirty))
            compact();
    }
}
