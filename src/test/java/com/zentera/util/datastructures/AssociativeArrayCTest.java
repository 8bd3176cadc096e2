package com.zentera.util.datastructures;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AssociativeArrayCTest {

    @Test
    void roundTripsThroughItsStringForm() throws Exception {
        AssociativeArrayC a = new AssociativeArrayC();
        a.AddCouple("NAME", "two words");
        a.AddCouple("EMPTY", "");
        AssociativeArrayC b = new AssociativeArrayC();
        b.FromString(a.ToString());
        assertEquals("two words", b.GetValueOfParameter("NAME"));
        assertEquals("", b.GetValueOfParameter("EMPTY"));
        assertEquals(2, b.size());
    }

    @Test
    void rejectsAMalformedString() {
        assertThrows(IllegalAssoSyntaxException.class, () -> new AssociativeArrayC().FromString("2 '7 COMMAND"));
    }
}
