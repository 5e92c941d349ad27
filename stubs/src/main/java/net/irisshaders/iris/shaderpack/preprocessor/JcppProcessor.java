/*
 * Stand-in for the shader add-on's GLSL preprocessor: it writes each define after the #version line.
 */
package net.irisshaders.iris.shaderpack.preprocessor;

import net.irisshaders.iris.helpers.StringPair;

public final class JcppProcessor {
    private JcppProcessor() {
    }

    public static String glslPreprocessSource(String source, Iterable<StringPair> defines) {
        StringBuilder header = new StringBuilder();
        for (StringPair define : defines) {
            header.append("#define ").append(define.key()).append(' ').append(define.value()).append('\n');
        }
        int body = source.indexOf('\n') + 1;
        return source.substring(0, body) + header + source.substring(body);
    }
}
