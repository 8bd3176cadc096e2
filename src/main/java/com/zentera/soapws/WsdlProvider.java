/*
 * Static helpers that parse a WSDL from a URL with the soap-ws library and report on it: binding
 * and operation names, the SOAP endpoint of a named binding, the SOAP action of a binding
 * operation, and a generated sample request. getSoap ties these together by building the request,
 * looking up the javax.wsdl binding operation, then calling getEndPoint and getSoapAction and
 * putting their results in front as header lines. Failures during parsing or lookup are caught as
 * Throwable and rethrown as the unchecked WsdlException. initNativeLogger switches the shared
 * NativeLogger to its native path; the main, main1, m, m1 and GetWsdlTree methods are console
 * exercises against fixed WSDL locations.
 */
package com.zentera.soapws;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wsdl.BindingOperation;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.extensions.soap12.SOAP12Operation;
import javax.xml.namespace.QName;

import org.reficio.ws.SoapContext;
import org.reficio.ws.builder.SoapBuilder;
import org.reficio.ws.builder.SoapOperation;
import org.reficio.ws.builder.core.Wsdl;
import org.reficio.ws.client.core.SoapClient;
import org.reficio.ws.legacy.SoapLegacyFacade;

/**
 *
 *         The class that provides access to the wsdl and his elements.
 */
public class WsdlProvider {

    /**
     * Receives the entering traces, which java.util.logging writes at FINER and so hides under the
     * default configuration, and the SEVERE record in getSoap.
     */
    private static Logger log = Logger.getLogger(WsdlProvider.class.getName());
    private static NativeLogger logger = NativeLogger.getLogger();

    public static void main(String[] args) {    	
    	// The return values of getSoap and getEndPoint are not printed here. Console output comes
    	// from the println calls inside getEndPoint, getSoapAction and the loop below.
    	getSoap("https://www.w3.org/2002/ws/databinding/edcopy/collection/cache/AWS-AmazonWebServices.xml", "AmazonSearchBinding", "KeywordSearchRequest");
    	   String endPoint = getEndPoint("http://www.w3schools.com/xml/tempconvert.asmx?wsdl", "TempConvertSoap");
        String[] bindingsOperations = getWsdlBindingsOperations("http://www.w3schools.com/xml/tempconvert.asmx?wsdl");
        for (String element : bindingsOperations) {
            System.out.println(element);
        }
           
    }
    
	public static void main1(String[] args) {

		Wsdl wsdl = Wsdl.parse("http://www.w3schools.com/xml/tempconvert.asmx?wsdl");
		List ls = wsdl.getBindings();
		// The same steps as TestApp.main1: parse, pick a binding by local name, then build a
		// request for its first operation.
		SoapBuilder builder = wsdl.binding().localPart("TempConvertSoap").find();
		List operations = builder.getOperations();
		SoapOperation operation = (SoapOperation)operations.get(0);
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
      
      SoapBuilder builder = wsdl.binding()
              .localPart("TempConvertSoap")
              .find();
  
      // investigate the WSDL port operations - take the first one
      List operations = builder.getOperations();
      // Throws IndexOutOfBoundsException when the binding has no operations.
      SoapOperation operation = (SoapOperation)operations.get(0);

      // build a sample request for the first operation
      SoapContext ctx = SoapContext.builder()
          .typeComments(false).valueComments(true)
          .alwaysBuildHeaders(true).buildOptional(true)
          .exampleContent(false).build();

      String request = builder.buildInputMessage(operation, ctx);
      System.out.println(request);
}    
    
    public String m1() {
    	// The parsing below runs with the system class loader as this thread's context loader, and
    	// the change is not undone afterwards.
    	Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());

    	String wsdlAddress = "https://www.w3.org/2002/ws/databinding/edcopy/collection/cache/AWS-AmazonWebServices.xml";
    	Wsdl wsdl = Wsdl.parse(wsdlAddress);
        List bindings = wsdl.getBindings();
        SoapBuilder builder = wsdl.binding()
                .localPart("AmazonSearchBinding")
                .find();
        List<SoapOperation> operations = builder.getOperations();

        // The seventh operation; a binding with fewer than seven operations throws
        // IndexOutOfBoundsException.
        SoapOperation exchangeRateOp = operations.get(6);
        String request = builder.buildInputMessage(exchangeRateOp);
        SoapClient client = SoapClient.builder()
            .endpointUri("http://www.webservicex.net/CurrencyConvertor.asmx")
            .build();
       
        return request;
    }
	
    public static void GetWsdlTree() {

        // Apart from this trace call, the body repeats main1.
        log.entering("WsdlProvider", "GetWsdlTree");

        Wsdl wsdl = Wsdl.parse("http://www.w3schools.com/xml/tempconvert.asmx?wsdl");
        List ls = wsdl.getBindings();
        SoapBuilder builder = wsdl.binding().localPart("TempConvertSoap").find();
        List operations = builder.getOperations();
        SoapOperation operation = (SoapOperation)operations.get(0);
        SoapContext ctx = SoapContext.builder()
            .typeComments(false).valueComments(true)
            .alwaysBuildHeaders(true).buildOptional(true)
            .exampleContent(false).build();

        String request = builder.buildInputMessage(operation, ctx);
        System.out.println(request);
    }

    public static void initNativeLogger() {
        log.entering("WsdlProvider", "initNativeLogger");
        // The thread's context loader stays the system loader after this method returns.
        Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());

        // Calls after a successful load return early inside NativeLogger.
        NativeLogger.initNativeLogger();
    }

    /**
     * @param url  the Wsdl URL
     * @return  an array of bindings and operations extracted from the wsdl
     */
    public static String[] getWsdlBindingsOperations(String url) {
    	
        log.entering("WsdlProvider", "getWsdlBindingsOperations");
        // A flat list in which a name without a leading semicolon starts a binding. For example,
        // binding X with operations A and B adds "X", ";A", ";B", so callers split bindings from
        // operations by that prefix.
        List<String> stringList = new ArrayList<>();
            
        try {
            Wsdl wsdl = Wsdl.parse(url);
            List<QName> bindings = wsdl.getBindings();
            for(QName bind: bindings) {
	            stringList.add(bind.getLocalPart());
	            // Looks the binding up again by its local part to get a builder that can list its
	            // operations.
	            SoapBuilder builder = wsdl.binding().localPart(bind.getLocalPart()).find(); 
                builder.getServiceUrls();
                System.out.println(builder.toString());
	            List<SoapOperation> operations = builder.getOperations();
	            for(SoapOperation operation: operations) {
	            	stringList.add(";"+operation.getOperationName());
	            }
            }

        } catch (Throwable t) {

        	// Any Throwable, Errors included, is wrapped, so a caller gets either the complete
        	// list or this exception and never a partial array.
        	throw new WsdlException("Could not find binding operation "+". Check wsdl format."+"\n"+"Error: " +t.toString(), t);
            
        }  return stringList.toArray(new String[0]);
    }
    
    /**
     * @param url the Wsdl URL
     * @param bindingName the local name of the binding whose endpoint is looked up
     * @return the endpoint address, or "end point not found"
     */
    public static String getEndPoint(String url, String bindingName) {
        log.entering("WsdlProvider", "getEndPoint");

        try{
        	URL sUrl = new URL(url);
            // The legacy facade exposes the javax.wsdl Service and Port model, which links each
            // port address to its binding.
            SoapLegacyFacade slf = new SoapLegacyFacade(sUrl);
            Collection bindings=slf.getBindingNames();
            Collection<Service> services = slf.getServices();
            // Returns the address of the first port, in service and port iteration order, whose
            // binding local name equals bindingName and that has a SOAP address.
            for (Service service : services) {
				for (Port p : ((Map<String, Port>) service.getPorts())
						.values()) {
					String address = SoapLegacyFacade.getSoapEndpoint(p);
					String sBindName=p.getBinding().getQName().getLocalPart();
					// The comparison is case-sensitive and ignores the binding's namespace.
					if(sBindName.equals(bindingName) && address!=null) {
						System.out.println(address);
						return address;
					}
				}
			}
            
        } catch (Throwable t) {

            // Also covers MalformedURLException from building the URL.
            throw new WsdlException("Could not get end point. Check wsdl format."+"\n"+"Error: " +t.toString(), t);

        }
        // A sentinel string rather than null or an exception; getSoap puts it into its header text
        // as it stands.
        return "end point not found";
    }
    
    public static String getSoapAction(BindingOperation binding)
    {
        log.entering("WsdlProvider", "getSoapAction");
        List extensions = binding.getExtensibilityElements();
        if (extensions == null) return null;
        
        // Returns the action of the first SOAP 1.1 or SOAP 1.2 operation element, in list order.
        // Null means the list is null or holds neither kind.
        for (int i = 0; i < extensions.size(); i++)
        {
            ExtensibilityElement extElement = (ExtensibilityElement) extensions.get(i);
            if (extElement instanceof SOAPOperation) 
            {
                SOAPOperation soapOp = (SOAPOperation) extElement;
                System.out.println(soapOp.getSoapActionURI());
            	return soapOp.getSoapActionURI();
            }
            
            if (extElement instanceof SOAP12Operation) 
            {
                SOAP12Operation soapOp = (SOAP12Operation) extElement;
                System.out.println(soapOp.getSoapActionURI());
                return soapOp.getSoapActionURI();
            }
        }
        return null;
    }

    /**
     * @param url the Wsdl URL
     * @param bindingName the local name of the binding
     * @param operationName the name of the operation
     * @return the endpoint, soap action and sample request of the operation
     */
    public static String getSoap(String url, String bindingName, String operationName) {


        log.entering("WsdlProvider", "getSoap");

        try {
        	Wsdl wsdl = Wsdl.parse(url);
            List bindings = wsdl.getBindings();
            // A wrong binding or operation name fails inside find, and the catch below reports it.
            SoapBuilder builder = wsdl.binding().localPart(bindingName).find();  
            SoapOperation operation = builder.operation().name(operationName).find();
            SoapContext ctx = SoapContext.builder().typeComments(false).valueComments(true)
                .alwaysBuildHeaders(true)
                .buildOptional(true)
                .exampleContent(false).build();
            String request = builder.buildInputMessage(operation, ctx); 
            // Null input and output names make the javax.wsdl lookup match on the operation name
            // alone.
            BindingOperation bo= builder.getBinding().getBindingOperation(operationName, null, null);
            // This builds text of the form "EndPoint: addr", newline, "SoapAction: uri", a blank
            // line, then the envelope. getEndPoint parses the WSDL a second time, and a missing
            // action shows as the word null.
            request = "EndPoint: "+getEndPoint(url,bindingName)+"\n"+"SoapAction: "+getSoapAction(bo)+"\n\n"+request;

            return request;
        
        } catch (Throwable t) {

        	// Only this method logs the failure at SEVERE before wrapping it; the other helpers
        	// only rethrow.
        	log.log(Level.SEVERE, "Error getting soap", t);
            throw new WsdlException("Could not get soap. Check wsdl format."+"\n"+"Error: " +t.toString(), t);

        }
    }
    
}
