/*
 * Tests MessageHandler's lookup of "id = text" lines in .frm files under a configured folder,
 * including the exact texts returned for an unknown id and for a missing file.
 */
package com.zentera.util.frm;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MessageHandlerTest {

    @Test
    void looksUpMessagesInTheMessageFolder(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("events.frm"), "10 = Script started\n20 = Script ended\n");
        // The separator is appended here, because the folder and file name appear to be joined as
        // given.
        MessageHandler.setFrmPath(dir.toString() + "/");
        assertEquals("Script ended", MessageHandler.getMessage("events.frm", "20"));
        assertEquals("Message not found, file name = events.frm id = 30", MessageHandler.getMessage("events.frm", "30"));
        assertEquals("missing.frm not found", MessageHandler.getMessage("missing.frm", "10"));
    }
}
