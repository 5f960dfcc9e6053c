/*
 * Implements MIDletContext over a Hashtable, keeping the MIDlet passed at construction.
 */
package com.cyrelor.midlet.util;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class MIDletContextImpl implements MIDletContext {
    private final MIDlet midlet;
    private Hashtable map = new Hashtable();

    public MIDletContextImpl(MIDlet midlet) {
        this.midlet = midlet;
    }

    public MIDlet getMIDlet() {
        return midlet;
    }

    public Object getAttribute(Object key) {
        return map.get(key);
    }

    /**
     * Returns the previous value under key, or null; a null key or value makes Hashtable throw
     * NullPointerException.
     */
    public Object puAttribute(Object key, Object val) {
        return map.put(key, val);
    }
}
