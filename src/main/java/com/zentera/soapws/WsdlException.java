package com.zentera.soapws;

/**
 * 
 * Exception that is thrown by {@link WsdlProvider} if something went wrong
 * while parsing the wsdl document.
 *
 */
public class WsdlException extends RuntimeException {

	/**
	 * The class is serializable through Throwable, so a fixed version id keeps serialized forms
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	public WsdlException() {
		super();
	}

	public WsdlException(String message, Throwable cause) {
		super(message, cause);
	}

	public WsdlException(String message) {
		super(message);
	}

	public WsdlException(Throwable cause) {
		super(cause);
	}

}
