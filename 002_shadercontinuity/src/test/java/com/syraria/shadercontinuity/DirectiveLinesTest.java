package com.syraria.shadercontinuity;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class DirectiveLinesTest {
    @Test
    void anotherPatternIsASplit() {
        assertArrayEquals(new String[] {"a", "b const", "c"}, DirectiveLines.candidates("a;b const;c", ";"));
    }

    @Test
    void lineBreakScanReturnsEachLineHoldingConstOnce() {
        assertArrayEquals(new String[0], DirectiveLines.candidates("int a;\nfloat b;", "\\R"));
        assertArrayEquals(new String[] {"a const b const"}, DirectiveLines.candidates("a const b const\nc", "\\R"));
        assertArrayEquals(new String[] {"const int x = 1;", "const float y = 2.0;"},
                DirectiveLines.candidates("#version 120\r\nconst int x = 1;\r\nvoid f();\r\nconst float y = 2.0;", "\\R"));
    }
}
