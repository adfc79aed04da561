// Stand-in for the maker's utility library: finds resources beside a class.
package org.xerial.util;

import java.net.URL;

public class FileResource
{
    /**
     * The URL of the named resource in the package of the class, or null when it is missing.
     */
    public static URL find(Class<?> referenceClass, String resourceName) {
        return referenceClass.getResource(resourceName);
    }
}
