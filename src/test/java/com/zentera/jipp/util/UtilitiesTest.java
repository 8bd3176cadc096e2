/*
 * Round-trips MIME messages through Utilities.getMimeMessage and Utilities.decodeMessage for each
 * of the five encoding indexes, using one body and two attachments: a file on disk and an inline
 * text. Each message is decoded twice, once with the multipart Content-Type passed as a parsed
 * header and once with MIME_HEADER prepended as raw text. Both decodings must give the same body
 * and attachments.
 */
package com.zentera.jipp.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilitiesTest {

    /**
     * The text mixes non-ASCII characters, a line starting with a dot, 120 characters of "x=" on
     * one line and a last line without CRLF, and every encoding must carry all of it unchanged.
     */
    static final String TEXT = "Caf\u00e9 = 3\u20ac \r\n.dot line\r\n" + "x=".repeat(60) + "\r\nend";

    @Test
    void mimeMessageDecodesBackForEachEncoding(@TempDir Path dir) throws Exception {
        // The file gets a trailing CRLF, so the first attachment is compared against TEXT +
        // "\r\n".
        Path file = Files.writeString(dir.resolve("notes.txt"), TEXT + "\r\n");
        PopHeadersContainer type = new PopHeadersContainer();
        type.key = "Content-Type";
        // The header names the boundary the generator uses, so decodeMessage can split the parts.
        type.values = new Object[]{"multipart/mixed;", "boundary=\"" + Utilities.BOUNDARY + "\""};
        // names[i] is the contentEncoding string expected for encoding index i.
        String[] names = {"7 Bit", "Quoted-Printable", "Base64", "8 Bit", "Binary"};
        for (int encoding = 0; encoding < 5; encoding++) {
            // The three parallel arrays describe the parts: a file path flagged true, a null
            // entry, and inline text. Only two attachments come back, so the null entry yields
            // none.
            String message = Utilities.getMimeMessage(TEXT, new String[]{file.toString(), null, "second " + TEXT},
                    new boolean[]{true, false, false}, new int[]{encoding, 0, encoding});
            for (Utilities.MessageInfo info : new Utilities.MessageInfo[]{
                    Utilities.decodeMessage(new PopHeadersContainer[]{type}, message),
                    Utilities.decodeMessage(null, Utilities.MIME_HEADER + "\r\n\r\n" + message)}) {
                assertEquals(TEXT, info.messageText);
                assertEquals(2, info.attachments.length);
                Utilities.Attachment first = (Utilities.Attachment) info.attachments[0];
                assertEquals("notes.txt", first.fileName);
                // Both names are the file's base name, not the full path.
                assertEquals("notes.txt", first.partName);
                assertEquals(names[encoding], first.contentEncoding);
                assertEquals(TEXT + "\r\n", first.messageText);
                Utilities.Attachment second = (Utilities.Attachment) info.attachments[1];
                assertEquals("second " + TEXT, second.messageText);
                // size counts the bytes of the text in the default charset, not its characters.
                assertEquals(second.messageText.getBytes().length, second.size);
            }
        }
    }
}
