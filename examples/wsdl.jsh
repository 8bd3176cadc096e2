// The WSDL reader on the small WSDL file beside this script: bindings and operations,
// the endpoint of a binding, and a sample SOAP request.
import com.zentera.soapws.WsdlProvider;

String url = new java.io.File("examples/tempconvert.wsdl").toURI().toString();
for (String s : WsdlProvider.getWsdlBindingsOperations(url)) System.out.println("binding/operation: " + s);
System.out.println("endpoint: " + WsdlProvider.getEndPoint(url, "TempConvertSoap"));
System.out.println(WsdlProvider.getSoap(url, "TempConvertSoap", "CelsiusToFahrenheit"));
/exit
