/*
 * Opens class-path resources through this class's own class loader, so the lookup follows that
 * loader's search path.
 */
package com.ixsadex.apollo.config;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens configuration resources, such as "default-configs/parsers.json", from the class path.
 */
public class ConfigResourceLoaderFactory {

    public InputStream open(String resourcePath) throws IOException {
        InputStream in = ConfigResourceLoaderFactory.class.getClassLoader().getResourceAsStream(resourcePath);
        // getResourceAsStream reports absence as null; callers get a FileNotFoundException naming
        // the path instead, and close the returned stream themselves.
        if (in == null) {
            throw new FileNotFoundException("No resource '" + resourcePath + "' on the class path");
        }
        return in;
    }
}
