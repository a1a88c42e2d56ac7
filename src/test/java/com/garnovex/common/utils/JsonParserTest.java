/*
 * Runs JsonParser's main demo with standard output redirected into a buffer, then compares the
 * printed lines exactly.
 */
package com.garnovex.common.utils;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class JsonParserTest {
    @Test
    public void demoPrintsCountTotalAndTheFavourites() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            JsonParser.main(new String[0]);
        } finally {
            // Restored in finally so that a throwing main still leaves later tests printing
            // normally.
            System.setOut(out);
        }
        // %n gives the platform line separator, which is what println writes.
        assertEquals(String.format("count:2%ntotal:null%nid:200, name:my favorite%nid:300, name:recent played%n"),
                printed.toString());
    }
}
