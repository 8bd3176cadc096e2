/*
 * Stand-in for the ini4j exception of that name, which only ini4j versions that
 * no registry serves have; the served 0.5.4 reports a bad INI file as an IOException
 * (InvalidFileFormatException), so this one is an IOException too.
 */
package org.ini4j;

import java.io.IOException;

public class InvalidIniFormatException extends IOException {
}
