/*
 * Tests AssociativeArrayC's round trip through its string form and its rejection of a malformed
 * string. It also checks that SynchronizedQueue hands one item to each of two blocked consumers.
 */
package com.zentera.util.datastructures;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import org.junit.jupiter.api.Test;

class AssociativeArrayCTest {

    @Test
    void roundTripsThroughItsStringForm() throws Exception {
        AssociativeArrayC a = new AssociativeArrayC();
        a.AddCouple("NAME", "two words");
        // An empty value must survive the round trip and still count as a pair, which makes size
        // 2.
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

    @Test
    void twoWaitingConsumersGetTwoItemsPutTogether() {
        SynchronizedQueue queue = new SynchronizedQueue();
        Object[] got = new Object[2];
        Thread[] consumers = new Thread[2];
        for (int i = 0; i < 2; i++) {
            int n = i;
            // GetAndWait blocks while the queue is empty; daemon threads keep a consumer that
            // never wakes from holding the JVM open.
            consumers[i] = new Thread(() -> got[n] = queue.GetAndWait());
            consumers[i].setDaemon(true);
            consumers[i].start();
        }
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
            for (Thread c : consumers)
                while (c.getState() != Thread.State.WAITING) Thread.sleep(10);
            synchronized (queue) { queue.Put("a"); queue.Put("b"); }
            for (Thread c : consumers) c.join();
        });
        assertNotNull(got[0]);
        assertNotNull(got[1]);
    }
}
