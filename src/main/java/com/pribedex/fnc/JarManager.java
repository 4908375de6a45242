/*
 * Caches one URLClassLoader per jar path, parented to this class's loader, so repeated calls reuse
 * loaded classes. After a jar is released, the next load reads the file again through a new
 * loader. The synchronized methods let one shared instance serve every server thread, and
 * releaseAll is called only from inside them.
 */
package com.pribedex.fnc;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

// One class loader a jar file.
class JarManager {
    private final Map<String, URLClassLoader> loaders = new HashMap<String, URLClassLoader>();

    synchronized Class<?> load(String jar, String className) throws IOException, ClassNotFoundException {
        // The flag is cleared before the reset, so only one load pays for it.
        if (JServer.anyClsPathChanged) {
            JServer.anyClsPathChanged = false;
            releaseAll();
        }
        URLClassLoader loader = loaders.get(jar);
        if (loader == null) {
            loader = new URLClassLoader(new URL[] {new File(jar).toURI().toURL()}, JarManager.class.getClassLoader());
            loaders.put(jar, loader);
        }
        return Class.forName(className, true, loader);
    }

    synchronized void release(String jar) {
        URLClassLoader loader = loaders.remove(jar);
        if (loader != null) {
            try {
                loader.close();
            } catch (IOException e) {
                Loader.log(e);
            }
        }
    }

    synchronized void outOfMemoryErrorClear(OutOfMemoryError e) {
        releaseAll();
    }

    private void releaseAll() {
        // Iterates over a copy of the keys because release removes entries from the map.
        for (String jar : new ArrayList<String>(loaders.keySet())) {
            release(jar);
        }
    }
}
