// Stand-in for the maker's Tomcat library: an error of the embedded server.
package org.xerial.tomcat;

public class TomcatException extends Exception
{
    public TomcatException(Throwable cause) {
        super(cause);
    }
}
