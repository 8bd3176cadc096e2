/*
 * Reads properties from and calls functions on JavaScript objects through LiveConnect's JSObject.
 * Each method logs its input, catches any exception from the JavaScript side and returns a
 * fallback instead of throwing. The methods work only on the JSObject passed to them.
 */
package com.zentera.test;

import java.util.logging.Level;
import java.util.logging.Logger;

import netscape.javascript.JSObject;

public class TestLiveConnect {

    /**
     * One logger is shared by all instances, and its {0} and {1} placeholders are filled from the
     * log arguments.
     */
    private static final Logger logger = Logger.getLogger(TestLiveConnect.class.getName());

    private final String name;
    private final JSObject jsObj;

    public TestLiveConnect(String name, JSObject jsObj) {
        this.name = name;
        this.jsObj = jsObj;
        logger.log(Level.INFO, "TestLiveConnect initialized with name: {0}", name);
    }

    /**
     * Returns 0 when the object is null, has no "age" member, or getMember throws; otherwise it
     * parses the member's string form.
     */
    public int getAgeFromJsObj(JSObject jsObj) {
        logger.log(Level.INFO, "getAgeFromJsObj called on JSObject: {0}", jsObj);
        if (jsObj == null) {
            logger.log(Level.INFO, "The param was null");
            return 0;
        }

        Object age = null;

        try {
            age = jsObj.getMember("age");
            logger.log(Level.INFO, "Retrieved age: {0}", age);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to retrieve age from JSObject", e);
        }

        if (age == null) {
            return 0;
        }

        // The text must be a plain decimal integer such as "42", or Integer.valueOf throws a
        // NumberFormatException that nothing here catches.
        return Integer.valueOf(age.toString());
    }

    /**
     * A null jsObj or a failed call both end up in the catch block, so the caller gets null.
     */
    public Object callJSFunc(String functionName, JSObject jsObj) {
        logger.log(Level.INFO, "callJSFunc called with function name: {0} on JSObject: {1}", new Object[]{functionName, jsObj});
        Object result = null;
        try {
            // null is passed as the whole argument array, so the function is called with no
            // arguments.
            result = jsObj.call(functionName, null);
            logger.log(Level.INFO, "callJSFunc result: {0}", result);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to call JS function", e);
        }
        return result;
    }

    /**
     * Works like callJSFunc but always passes the same two string arguments.
     */
    public Object callJSFuncWithParam(String functionName, JSObject jsObj) {
        logger.log(Level.INFO, "callJSFuncWithParam called with function name: {0} on JSObject: {1}", new Object[]{functionName, jsObj});
        Object result = null;
        try {
            result = jsObj.call(functionName, "test", "me");
            logger.log(Level.INFO, "callJSFuncWithParam result: {0}", result);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to call JS function with params", e);
        }
        return result;
    }

}
