/*
 * Builds a WebUIEventHandler at run time from a class name. The class is loaded, its public
 * handleEvent(String, String) is looked up, and an instance is made with its no-argument
 * constructor. Each later event is forwarded to that instance by reflection.
 */
package com.linecorp.pion.promotion.internal.channel;

import com.linecorp.pion.promotion.internal.exception.WebUIEventProxyCreationFailException;

import java.lang.reflect.Method;

/**
 * A WebUIEventHandler made from a class name given by the native side: each event is handed on
 * to an instance of that class through its handleEvent(String, String).
 */
public class WebUIEventHandlerProxy implements WebUIEventHandler {

    private final Object target;
    private final Method handleEvent;

    private WebUIEventHandlerProxy(Object target, Method handleEvent) {
        this.target = target;
        this.handleEvent = handleEvent;
    }

    /**
     * Any failure, such as an unknown class, a missing public method or a constructor that throws,
     * becomes WebUIEventProxyCreationFailException with the original as its cause.
     */
    public static WebUIEventHandlerProxy createWebUIEventHandlerProxy(String className) throws WebUIEventProxyCreationFailException {
        try {
            Class<?> clazz = Class.forName(className);
            Method handleEvent = clazz.getMethod("handleEvent", String.class, String.class);
            return new WebUIEventHandlerProxy(clazz.getDeclaredConstructor().newInstance(), handleEvent);
        } catch (Exception e) {
            throw new WebUIEventProxyCreationFailException("failed at making WebUIEventHandler of " + className, e);
        }
    }

    @Override
    public void handleEvent(String event, String data) {
        try {
            // An exception thrown by the target arrives wrapped in InvocationTargetException,
            // which is wrapped again in an unchecked RuntimeException.
            handleEvent.invoke(target, event, data);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
