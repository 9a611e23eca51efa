package com.linecorp.pion.promotion.cpp;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.linecorp.pion.promotion.internal.channel.WebUIEventHandlerProxy;
import com.linecorp.pion.promotion.internal.exception.WebUIEventProxyCreationFailException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The failure paths of making a page-event handler from a class name given by the native side.
 */
@RunWith(RobolectricTestRunner.class)
public class WebUIEventHandlerProxyTest {

    /** Has handleEvent but can't be made without arguments. */
    public static class NoDefaultConstructor {
        public NoDefaultConstructor(String unused) {
        }

        public void handleEvent(String event, String data) {
        }
    }

    private static Throwable failure(String className) {
        try {
            WebUIEventHandlerProxy.createWebUIEventHandlerProxy(className);
        } catch (WebUIEventProxyCreationFailException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(className));
            return e.getCause();
        }
        fail("made a handler of " + className);
        return null;
    }

    @Test
    public void classThatCannotBeMadeFails() {
        assertTrue(failure(NoDefaultConstructor.class.getName()) instanceof NoSuchMethodException);
    }
}
