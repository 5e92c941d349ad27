/*
 * Stand-in for the shader add-on's const directive search: it splits the source into lines and
 * reads every "const type name = value;" line.
 */
package net.irisshaders.iris.shaderpack.parsing;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ConstDirectiveParser {
    private static final Pattern DIRECTIVE = Pattern.compile("^\\s*const\\s+(\\w+)\\s+(\\w+)\\s*=\\s*([^;]+);");

    private ConstDirectiveParser() {
    }

    public static List<ConstDirective> findDirectives(String source) {
        List<ConstDirective> directives = new ArrayList<>();
        for (String line : source.split("\\R")) {
            Matcher matcher = DIRECTIVE.matcher(line);
            if (matcher.find()) {
                directives.add(new ConstDirective(matcher.group(1), matcher.group(2), matcher.group(3).trim()));
            }
        }
        return directives;
    }

    public record ConstDirective(String type, String key, String value) {
    }
}
