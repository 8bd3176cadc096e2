/*
 * Tests TestLiveConnect against a hand-made JSObject. PageObject answers getMember("age") with
 * "42" and echoes the method name and arguments of call, so each result shows what TestLiveConnect
 * passed in. A null object must give 0 and nulls.
 */
package com.zentera.test;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import netscape.javascript.JSObject;
import org.junit.jupiter.api.Test;

class TestLiveConnectTest {

    /** The host's part: a page object with an age member and functions that echo their arguments. */
    static class PageObject extends JSObject {
        public Object call(String methodName, Object... args) {
            // Arrays.toString turns a null argument array into "null" and {"test", "me"} into
            // "[test, me]", which is what the assertions compare against.
            return methodName + Arrays.toString(args);
        }
        public Object eval(String s) { return null; }
        public Object getMember(String name) { return "age".equals(name) ? "42" : null; }
        public void setMember(String name, Object value) { }
        public void removeMember(String name) { }
        public Object getSlot(int index) { return null; }
        public void setSlot(int index, Object value) { }
    }

    @Test
    void readsMembersAndCallsFunctionsOfTheHostsObject() {
        TestLiveConnect live = new TestLiveConnect("page", new PageObject());
        // The member comes back as the string "42", so getAgeFromJsObj must turn it into the int
        // 42.
        assertEquals(42, live.getAgeFromJsObj(new PageObject()));
        assertEquals("fnull", live.callJSFunc("f", new PageObject()));
        assertEquals("g[test, me]", live.callJSFuncWithParam("g", new PageObject()));
    }

    @Test
    void aNullObjectGivesZeroAndNull() {
        TestLiveConnect live = new TestLiveConnect("page", null);
        assertEquals(0, live.getAgeFromJsObj(null));
        assertNull(live.callJSFunc("f", null));
        assertNull(live.callJSFuncWithParam("g", null));
    }
}
