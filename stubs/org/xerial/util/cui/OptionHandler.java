// Stand-in for the maker's option parser library: code run as its option is parsed.
package org.xerial.util.cui;

public interface OptionHandler<T extends Enum<T>>
{
    public void handle(OptionParser<T> parser) throws OptionParserException;
}
