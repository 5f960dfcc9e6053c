/*
 * Gives code the running MIDlet and a shared key-value attribute store.
 */
package com.cyrelor.midlet.util;

import javax.microedition.midlet.MIDlet;

public interface MIDletContext {
    public MIDlet getMIDlet();

    public Object getAttribute(Object key);

    public Object puAttribute(Object key, Object val);
}
