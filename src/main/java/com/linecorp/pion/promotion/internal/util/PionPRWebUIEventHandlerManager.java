/*
 * Holds one process-wide WebUIEventHandler behind a lazily created static instance, which later
 * createInstance or setHandler calls rewire.
 */
package com.linecorp.pion.promotion.internal.util;

import com.linecorp.pion.promotion.internal.channel.WebUIEventHandler;

public class PionPRWebUIEventHandlerManager {

    private WebUIEventHandler handler;

    private static volatile PionPRWebUIEventHandlerManager instance;
    public PionPRWebUIEventHandlerManager(WebUIEventHandler eventHandler) {
        this.handler = eventHandler;
    }

    /**
     * The first call creates the instance under the class lock, re-checking after locking so two
     * racing callers build only one. Any later call keeps that instance and replaces its handler
     * with the given one, which may be null.
     */
    public static PionPRWebUIEventHandlerManager createInstance(WebUIEventHandler eventHandler) {
        if (instance == null) {
            synchronized (PionPRWebUIEventHandlerManager.class) {
                if (instance == null) {
                    instance = new PionPRWebUIEventHandlerManager(eventHandler);
                } else {
                    setHandler(eventHandler);
                }
            }
        } else {
            synchronized (PionPRWebUIEventHandlerManager.class) {
                setHandler(eventHandler);
            }
        }

        return instance;
    }


    public static PionPRWebUIEventHandlerManager getInstance() {
        return instance;
    }

    /**
     * Returns null until createInstance has run; setHandler likewise does nothing before then.
     */
    public static WebUIEventHandler getHandler() {
        if(instance == null){
            return null;
        }

        return instance.handler;
    }

    public static void setHandler(WebUIEventHandler eventHandler) {
        if(instance != null){
            instance.handler = eventHandler;
        }
    }
}
