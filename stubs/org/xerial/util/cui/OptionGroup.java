// Stand-in for the maker's option parser library: a named group of options in the help message.
package org.xerial.util.cui;

import java.util.ArrayList;
import java.util.List;

public class OptionGroup<T extends Enum<T>>
{
    /**
     * One option: its argument name is null when it takes no argument.
     */
    static class Option<T extends Enum<T>>
    {
        final T                id;
        final String           shortName, longName, argumentName, description;
        final OptionHandler<T> handler;

        Option(T id, String shortName, String longName, String argumentName, String description, OptionHandler<T> handler) {
            this.id = id;
            this.shortName = shortName;
            this.longName = longName;
            this.argumentName = argumentName;
            this.description = description;
            this.handler = handler;
        }
    }

    final String          name;
    final List<Option<T>> options = new ArrayList<Option<T>>();

    /**
     * The flag is kept by the caller's code but not used by this stand-in.
     */
    public OptionGroup(String name, boolean flag) {
        this.name = name;
    }

    public void addOption(T id, String shortName, String longName, String description, OptionHandler<T> handler) {
        options.add(new Option<T>(id, shortName, longName, null, description, handler));
    }
}
