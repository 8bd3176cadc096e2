/*
 * Checks the messages CloudFactory.getCloud gives when it cannot build a cloud, each carried in a
 * CloudException. The cases are a type that is not in the file, an implementation the factory does
 * not support, an async cloud whose wrapped implementation is unsupported, and a file that is not
 * well-formed XML.
 */
package com.zentera.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentera.aws.core.CloudException;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CloudFactoryTest {

    @Test
    void errors(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("clouds.xml");
        // One plain definition and one async definition share the file for the first three cases.
        Files.writeString(file, "<clouds><cloud type='azure' implementation='azure'/>"
                + "<cloud type='odd_async' implementation='odd' async='true'/></clouds>");
        String clouds = file.toString();

        CloudException e = assertThrows(CloudException.class, () -> CloudFactory.getCloud(clouds, "nowhere"));
        assertEquals("Could not find cloud definitions for 'nowhere'. Check your cloud account definitions",
                e.getMessage());
        // AzureLoad has no route through the factory
        e = assertThrows(CloudException.class, () -> CloudFactory.getCloud(clouds, "azure"));
        assertEquals("Unsupported cloud implementation 'azure'", e.getMessage());
        // async is checked first; the wrapped cloud's implementation fails as the async cloud is made
        e = assertThrows(CloudException.class, () -> CloudFactory.getCloud(clouds, "odd_async"));
        assertEquals("Unsupported cloud implementation 'odd'", e.getMessage());

        // The file is overwritten with truncated XML, so parsing fails before any type can be
        // looked up.
        Files.writeString(file, "<clouds><cloud type='azure'");
        e = assertThrows(CloudException.class, () -> CloudFactory.getCloud(clouds, "azure"));
        // Only the start of the message is compared, because the parser's own error text follows
        // the "SAXException:" prefix.
        assertTrue(e.getMessage().startsWith("Could not parse cloud definitions for 'azure'."
                + " Check your cloud account definitions. SAXException:"), e.getMessage());
    }
}
