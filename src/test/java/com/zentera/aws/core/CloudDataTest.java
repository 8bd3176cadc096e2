package com.zentera.aws.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXException;

class CloudDataTest {

    @TempDir
    Path dir;

    @Test
    void readsTheSampleFile() throws Exception {
        CloudData cl = new CloudData("src/main/resources/clouds-data.xml");
        assertTrue(cl.isCloudDefined("ec2"));
        assertFalse(cl.isCloudDefined("nowhere"));
        assertEquals("t3.micro", cl.getInstanceType("ec2"));
    }

    @Test
    void alternativeNameIsReadWhenTheFirstIsMissingOrEmpty() throws IOException {
        Path file = dir.resolve("clouds.xml");
        Files.writeString(file, "<clouds><cloud type='a'><instance ami='ami-1'/></cloud>"
                + "<cloud type='b'><instance image='' ami='ami-2'/></cloud>"
                + "<cloud type='c'><instance image='img-3' ami='ami-3'/></cloud></clouds>");
        CloudData cl = new CloudData(file.toString());
        assertEquals("ami-1", cl.getAttribute("a", "instance", "image", "ami"));
        assertEquals("ami-2", cl.getAttribute("b", "instance", "image", "ami"));
        assertEquals("img-3", cl.getAttribute("c", "instance", "image", "ami"));
    }

    @Test
    void unreadableFilesGiveTheExceptionsCloudFactoryCatches() throws IOException {
        Path file = dir.resolve("broken.xml");
        Files.writeString(file, "<clouds><cloud type='a'>");
        CloudData broken = new CloudData(file.toString());
        assertThrows(SAXException.class, () -> broken.isCloudDefined("a"));
        assertThrows(CloudException.class, () -> broken.getImplementation("a"));
        assertThrows(IOException.class, () -> new CloudData(dir.resolve("none.xml").toString()).isCloudDefined("a"));
    }
}
