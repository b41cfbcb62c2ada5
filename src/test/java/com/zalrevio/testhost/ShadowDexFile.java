package com.zalrevio.testhost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

import dalvik.system.DexFile;

/**
 * The host has no dex file: Sugar ORM lists the app's classes through DexFile to find its entities, so the host
 * lists the classes of the entity package from the class path instead.
 */
@Implements(DexFile.class)
public class ShadowDexFile {

    static final String ENTITY_PACKAGE = "com.zalrevio.db.entity";

    @Implementation
    protected void __constructor__(String fileName) {
    }

    @Implementation
    protected Enumeration<String> entries() throws Exception {
        Set<String> names = new LinkedHashSet<>();
        Enumeration<URL> dirs = getClass().getClassLoader().getResources(ENTITY_PACKAGE.replace('.', '/'));
        while (dirs.hasMoreElements()) {
            URL url = dirs.nextElement();
            File[] files = "file".equals(url.getProtocol()) ? new File(url.toURI()).listFiles() : null;
            for (File f : files == null ? new File[0] : files) {
                String n = f.getName();
                if (n.endsWith(".class") && !n.contains("$")) {
                    names.add(ENTITY_PACKAGE + "." + n.substring(0, n.length() - 6));
                }
            }
        }
        return Collections.enumeration(names);
    }
}
