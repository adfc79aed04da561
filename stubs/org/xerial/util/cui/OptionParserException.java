// Stand-in for the maker's option parser library: the error of a bad command line.
package org.xerial.util.cui;

public class OptionParserException extends Exception
{
    public OptionParserException(String message) {
        super(message);
    }
}
