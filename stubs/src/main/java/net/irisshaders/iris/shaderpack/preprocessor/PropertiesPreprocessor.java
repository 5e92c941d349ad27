/*
 * Stand-in for the shader add-on's properties preprocessor: each defined name, as a whole word, is
 * replaced by its value; the pack options count as further defines.
 */
package net.irisshaders.iris.shaderpack.preprocessor;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.irisshaders.iris.helpers.StringPair;
import net.irisshaders.iris.shaderpack.option.ShaderPackOptions;

public final class PropertiesPreprocessor {
    private PropertiesPreprocessor() {
    }

    public static String preprocessSource(String source, Iterable<StringPair> defines) {
        return substitute(source, defines);
    }

    public static String preprocessSource(String source, ShaderPackOptions options, Iterable<StringPair> defines) {
        List<StringPair> all = new ArrayList<>();
        defines.forEach(all::add);
        options.values().forEach((key, value) -> all.add(new StringPair(key, value)));
        return substitute(source, all);
    }

    private static String substitute(String source, Iterable<StringPair> defines) {
        for (StringPair define : defines) {
            source = source.replaceAll("\\b" + Pattern.quote(define.key()) + "\\b",
                    Matcher.quoteReplacement(define.value()));
        }
        return source;
    }
}
