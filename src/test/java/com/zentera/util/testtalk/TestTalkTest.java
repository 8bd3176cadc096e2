/*
 * Tests TestTalk messaging over loopback between an asynchronous handler, which passes each
 * incoming message to a callback, and a synchronous one, which is read with getMessage; they
 * exchange associative arrays addressed by whoAmI names. Further tests check the exceptions raised
 * for unknown and empty addresses and that a control message to an unknown client times out. The
 * last test has four clients share one TestTalkC and send concurrently without any send failing.
 */
package com.zentera.util.testtalk;

import static org.junit.jupiter.api.Assertions.*;

import com.zentera.util.datastructures.AssociativeArrayC;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

class TestTalkTest {

    @Test
    void messagesTravelBetweenTwoTestTalksOnLoopback() throws Exception {
        // Capacity is 1, so add throws IllegalStateException if a second message arrives before
        // the test polls.
        BlockingQueue<String> received = new ArrayBlockingQueue<>(1);
        NetKernelMessageHandlerEx async = new NetKernelMessageHandlerEx("async",
                m -> received.add(m.ToString()));
        async.init();
        SyncNetKernelMessageHandler sync = new SyncNetKernelMessageHandler("sync");
        sync.init();

        AssociativeArrayC message = new AssociativeArrayC();
        message.AddCouple("COMMAND", "start");
        async.sendMessage(message, sync.whoAmI(), 0);
        AssociativeArrayC got = sync.getMessage();
        assertEquals("start", got.GetValueOfParameter("COMMAND"));
        // Sending fills FROM with the sender's whoAmI address, and the reply below is addressed
        // back to it.
        assertEquals(async.whoAmI(), got.GetValueOfParameter("FROM"));

        // a message that is no associative array is skipped and the reader goes on
        sync.testtalkClient.NetSendMessage("hello", async.whoAmI(), 0);
        AssociativeArrayC reply = new AssociativeArrayC();
        reply.AddCouple("COMMAND", "done");
        sync.sendMessage(reply, got.GetValueOfParameter("FROM"), 0);
        AssociativeArrayC back = new AssociativeArrayC();
        // poll gives null if no message arrives within 10 seconds.
        back.FromString(received.poll(10, TimeUnit.SECONDS));
        assertEquals("done", back.GetValueOfParameter("COMMAND"));
    }

    @Test
    void sendingToAnUnknownClientFails() throws Exception {
        SyncNetKernelMessageHandler sender = new SyncNetKernelMessageHandler("sender");
        sender.init();
        SyncNetKernelMessageHandler other = new SyncNetKernelMessageHandler("other");
        other.init();
        // Keeps the "@host" part of a real address, so "nobody" + otherHost names a host that
        // answers but has no such client.
        String otherHost = other.whoAmI().substring(other.whoAmI().indexOf('@'));

        AssociativeArrayC message = new AssociativeArrayC();
        message.AddCouple("COMMAND", "x");
        assertThrows(ErrorSendingMessageException.class,
                () -> sender.sendMessage(message, "nobody" + otherHost, 0));
        // Without a host part the send fails with ErrorSendingMessageException, while an empty
        // address is rejected with WrongAddressException.
        assertThrows(ErrorSendingMessageException.class, () -> sender.sendMessage(message, "nobody", 0));
        assertThrows(WrongAddressException.class, () -> sender.sendMessage(message, "", 0));

        // a control message for an unknown client gets no answer, or two hosts could bounce them
        TestTalkConstants.TIMEOUT_IN_MILISECONDS = 1000;
        ErrorSendingMessageException unanswered = assertThrows(ErrorSendingMessageException.class,
                () -> sender.testTalk.NetSendMessageInternal("sender", TestTalkConstants.CONTROLQ, "x", "nobody" + otherHost));
        assertEquals("Timeout Expired", unanswered.getMessage());
    }

    @Test
    void concurrentSendersEachGetTheirAcknowledgement() throws Exception {
        SyncNetKernelMessageHandler receiver = new SyncNetKernelMessageHandler("receiver");
        receiver.init();
        // Four senders each send 150 messages through this one shared TestTalkC, 600 sends in all.
        // Any exception counts as a failure, so every send must complete.
        TestTalkC testTalk = new TestTalkC(0, true, false, 3000);
        AtomicInteger failed = new AtomicInteger();
        Thread[] senders = new Thread[4];
        for (int i = 0; i < senders.length; i++) {
            TestTalkClientC client = new TestTalkClientC(testTalk);
            client.NetInit("sender" + i);
            senders[i] = new Thread(() -> {
                for (int k = 0; k < 150; k++)
                    try { client.NetSendMessage("0", receiver.whoAmI(), 0); } catch (Exception e) { failed.incrementAndGet(); }
            });
            senders[i].start();
        }
        for (Thread s : senders) s.join();
        assertEquals(0, failed.get());
    }
}
