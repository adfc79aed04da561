// Stand-in for the maker's option parser library: parses -x and --long options and runs their handlers.
package org.xerial.util.cui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xerial.util.cui.OptionGroup.Option;

public class OptionParser<T extends Enum<T>>
{
    private final OptionGroup<T>       mainGroup = new OptionGroup<T>(null, false);
    private final List<OptionGroup<T>> groups    = new ArrayList<OptionGroup<T>>();
    private final Map<String, Option<T>> names   = new HashMap<String, Option<T>>();
    private final Map<T, String>       values    = new HashMap<T, String>();

    public OptionParser() {
        groups.add(mainGroup);
    }

    public void addOption(T id, String shortName, String longName, String description) {
        addOption(id, shortName, longName, description, null);
    }

    public void addOption(T id, String shortName, String longName, String description, OptionHandler<T> handler) {
        register(new Option<T>(id, shortName, longName, null, description, handler));
    }

    public void addOptionWithArgument(T id, String shortName, String longName, String argumentName, String description,
            OptionHandler<T> handler) {
        register(new Option<T>(id, shortName, longName, argumentName, description, handler));
    }

    public void addOptionGroup(OptionGroup<T> group) {
        groups.add(group);
        for (Option<T> o : group.options)
            addName(o);
    }

    private void register(Option<T> option) {
        mainGroup.options.add(option);
        addName(option);
    }

    private void addName(Option<T> option) {
        names.put("-" + option.shortName, option);
        names.put("--" + option.longName, option);
    }

    /**
     * Reads the arguments in order and runs the handler of each option as it is read.
     */
    public void parse(String[] args) throws OptionParserException {
        for (int i = 0; i < args.length; i++) {
            Option<T> o = names.get(args[i]);
            if (o == null)
                throw new OptionParserException((args[i].startsWith("-") ? "unknown option: " : "unexpected argument: ") + args[i]);
            if (o.argumentName != null) {
                if (++i == args.length)
                    throw new OptionParserException("option " + args[i - 1] + " needs an argument " + o.argumentName);
                values.put(o.id, args[i]);
            }
            else
                values.put(o.id, "true");
            if (o.handler != null)
                o.handler.handle(this);
        }
    }

    public String getValue(T id) {
        return values.get(id);
    }

    public int getIntValue(T id) throws OptionParserException {
        try {
            return Integer.parseInt(getValue(id));
        }
        catch (NumberFormatException e) {
            throw new OptionParserException("not a number for " + id + ": " + getValue(id));
        }
    }

    public String helpMessage() {
        StringBuilder help = new StringBuilder("options:\n");
        for (OptionGroup<T> group : groups) {
            if (group.name != null)
                help.append("[").append(group.name).append("]\n");
            for (Option<T> o : group.options) {
                String form = "-" + o.shortName + ", --" + o.longName + (o.argumentName == null ? "" : " " + o.argumentName);
                help.append(String.format(" %-28s %s%n", form, o.description));
            }
        }
        return help.toString();
    }
}
