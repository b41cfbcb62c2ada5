package com.pingan.frame.util;

import java.util.HashMap;

/**
 * Map of a parsed XML element: child elements by tag name (repeats get a count suffix, e.g.
 * "item1"), "textPA" for the text and "attributesPA" for the attributes.
 */
public class PAHashMap<K, V> extends HashMap<K, V> {
    private static final long serialVersionUID = 1L;
}
