/*
 * Console entry points that exercise the WSDL helpers and the soap-ws library against fixed remote
 * WSDL locations. main prints the binding and operation list from
 * WsdlProvider.getWsdlBindingsOperations. main1 and m each pick a binding by local name, take its
 * first operation and print a generated sample request. m1 parses a second WSDL and returns the
 * request for the seventh operation of a named binding. No state is shared, and each call parses
 * its WSDL again.
 */
package com.zentera.soapws;

import java.util.List;

import org.reficio.ws.SoapContext;
import org.reficio.ws.builder.SoapBuilder;
import org.reficio.ws.builder.SoapOperation;
import org.reficio.ws.builder.core.Wsdl;
import org.reficio.ws.client.core.SoapClient;

public class TestApp {
    public static void main(String[] args) {
        // Entries come out flat: each binding name is followed by its operation names, and each
        // operation name has a leading semicolon.
        String[] bindingsOperations = WsdlProvider.getWsdlBindingsOperations("http://www.w3schools.com/xml/tempconvert.asmx?wsdl");
        for (String element : bindingsOperations) {
            System.out.println(element);
        }
    }

    public static void main1(String[] args) {
        Wsdl wsdl = Wsdl.parse("http://www.w3schools.com/xml/tempconvert.asmx?wsdl");
        List ls = wsdl.getBindings();
        // find looks up the binding by local name only.
        SoapBuilder builder = wsdl.binding().localPart("TempConvertSoap").find();
        List operations = builder.getOperations();
        // Throws IndexOutOfBoundsException if the binding has no operations.
        SoapOperation operation = (SoapOperation) operations.get(0);
        // Uses the same context flags as WsdlProvider.getSoap, so the printed envelope matches the
        // body that getSoap puts after its header lines.
        SoapContext ctx = SoapContext.builder()
                .typeComments(false).valueComments(true)
                .alwaysBuildHeaders(true).buildOptional(true)
                .exampleContent(false).build();

        String request = builder.buildInputMessage(operation, ctx);
        System.out.println(request);
    }

    public static void m() {

        // create the wsdl object
        Wsdl wsdl = Wsdl.parse("http://www.w3schools.com/xml/tempconvert.asmx?wsdl");

        // with wsdl object we can iterate over the bindings in the document
        List bindingsQNames = wsdl.getBindings();

        // create the convenience object for manipulating the binding
        SoapBuilder builder = wsdl.binding()
                .localPart("TempConvertSoap").find();

        // investigate the WSDL port operations - take the first one
        List operations = builder.getOperations();
        // The first operation in the order the builder lists them.
        SoapOperation operation = (SoapOperation) operations.get(0);

        // build a sample request for the first operation
        SoapContext ctx = SoapContext.builder()
                .typeComments(false).valueComments(true)
                .alwaysBuildHeaders(true).buildOptional(true)
                .exampleContent(false).build();

        String request = builder.buildInputMessage(operation, ctx);
        System.out.println(request);
    }

    public String m1() {
        String wsdlAddress = "https://www.w3.org/2002/ws/databinding/edcopy/collection/cache/AWS-AmazonWebServices.xml";
        Wsdl wsdl = Wsdl.parse(wsdlAddress);
        List bindings = wsdl.getBindings();
        SoapBuilder builder = wsdl.binding()
                .localPart("AmazonSearchBinding")
                .find();
        List<SoapOperation> operations = builder.getOperations();

        // Index 6 is the seventh operation, and the call throws IndexOutOfBoundsException when the
        // binding has fewer.
        SoapOperation exchangeRateOp = operations.get(6);
        // The one-argument overload uses the library's default context rather than the flags set
        // in main1 and m.
        String request = builder.buildInputMessage(exchangeRateOp);
        SoapClient client = SoapClient.builder()
                .endpointUri("http://www.webservicex.net/CurrencyConvertor.asmx")
                .build();

        // Only the generated request text is returned; nothing is sent.
        return request;
    }

}
