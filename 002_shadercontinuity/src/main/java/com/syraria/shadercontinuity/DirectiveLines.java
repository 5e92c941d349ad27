/*
 * Picks candidate lines out of shader source. Any pattern other than the exact string "\\R" is
 * passed straight to String.split; for "\\R" the source is not split at all, and instead each
 * "const" occurrence is widened backwards and forwards to the nearest line break and that line is
 * collected.
 */
package com.syraria.shadercontinuity;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits source by the given pattern, except for the line-break pattern, where only the physical
 * lines containing "const" are returned.
 */
public final class DirectiveLines {
    private static final String[] EMPTY = new String[0];

    private DirectiveLines() {
    }

    public static String[] candidates(String source, String regex) {
        // Only this exact pattern string takes the scanning path; an equivalent regex written
        // differently still goes to split.
        if (!"\\R".equals(regex)) {
            return source.split(regex);
        }
        int first = source.indexOf("const");
        if (first < 0) {
            return EMPTY;
        }
        List<String> lines = new ArrayList<>();
        int end;
        // The next search starts at the end of the line just added, so a line holding two "const"
        // occurrences is added once: "a const b const\nc" gives only "a const b const".
        for (int from = first; from >= 0; from = source.indexOf("const", end)) {
            int start = from;
            end = from + "const".length();
            while (start > 0 && !isLineBreak(source.charAt(start - 1))) {
                start--;
            }
            while (end < source.length() && !isLineBreak(source.charAt(end))) {
                end++;
            }
            lines.add(source.substring(start, end));
        }
        return lines.toArray(EMPTY);
    }

    private static boolean isLineBreak(char character) {
        // This range covers newline, vertical tab, form feed and carriage return, so with CRLF
        // endings the returned line stops before the carriage return.
        return character >= '\n' && character <= '\r'
                || character == '\u0085'
                || character == '\u2028'
                || character == '\u2029';
    }
}
