// Stand-in for the maker's template library: fills ${name} variables from properties.
package org.xerial.util.template;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Template
{
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]*)\\}");
    private final String       text;

    public Template(InputStream input) throws IOException {
        try {
            text = new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
        finally {
            input.close();
        }
    }

    /**
     * Replaces each ${name} by the value of that property; a variable with no property stays.
     */
    public String apply(Properties properties) {
        Matcher m = VARIABLE.matcher(text);
        StringBuffer result = new StringBuffer();
        while (m.find()) {
            String value = properties.getProperty(m.group(1), m.group());
            m.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        m.appendTail(result);
        return result.toString();
    }
}
