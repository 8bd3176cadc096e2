/*
 * Tests WsdlProvider's static lookups on examples/tempconvert.wsdl, read through a file URL
 * relative to the working folder. It also checks that a truncated WSDL makes each of the three
 * calls throw WsdlException.
 */
package com.zentera.soapws;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WsdlProviderTest {

    private final String url = new File("examples/tempconvert.wsdl").toURI().toString();

    @Test
    void readsBindingsEndpointAndRequest() {
        // The binding name comes first, followed by each of its operations prefixed with ';'.
        assertArrayEquals(new String[] {"TempConvertSoap", ";CelsiusToFahrenheit", ";FahrenheitToCelsius"},
                WsdlProvider.getWsdlBindingsOperations(url));
        assertEquals("http://localhost:8080/tempconvert", WsdlProvider.getEndPoint(url, "TempConvertSoap"));
        // An unknown binding yields the text "end point not found" rather than an exception.
        assertEquals("end point not found", WsdlProvider.getEndPoint(url, "NoSuchBinding"));

        String soap = WsdlProvider.getSoap(url, "TempConvertSoap", "FahrenheitToCelsius");
        // getSoap output starts with an endpoint line, a SoapAction line and a blank line,
        // followed by a request template whose parameter values are '?'.
        assertTrue(soap.startsWith("EndPoint: http://localhost:8080/tempconvert\n"
                + "SoapAction: http://example.org/tempconvert/FahrenheitToCelsius\n\n"), soap);
        assertTrue(soap.contains("<tem:Fahrenheit>?</tem:Fahrenheit>"), soap);
    }

    @Test
    void aBrokenWsdlThrowsWsdlException(@TempDir Path dir) throws Exception {
        Path broken = dir.resolve("broken.wsdl");
        Files.writeString(broken, "<definitions><binding name=\"x\"");
        String brokenUrl = broken.toUri().toString();
        assertThrows(WsdlException.class, () -> WsdlProvider.getWsdlBindingsOperations(brokenUrl));
        assertThrows(WsdlException.class, () -> WsdlProvider.getEndPoint(brokenUrl, "x"));
        assertThrows(WsdlException.class, () -> WsdlProvider.getSoap(brokenUrl, "x", "y"));
    }
}
