/*
 * Keeps a registry that maps integer ids to TriggerCallback objects, so that a callback can be
 * passed around as a number and later looked up or dropped. put hands out ids from a shared
 * counter, get looks one up and remove deletes it, all on the one instance returned by
 * getInstance.
 */
package com.linecorp.pion.promotion.callback;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class TriggerCallbackManager {

    private Map<Integer, TriggerCallback> callbacks;
    private static TriggerCallbackManager instance = null;
    private AtomicInteger idCounter;

    private TriggerCallbackManager(){
        callbacks = new HashMap<>();
        // Starting at -1 means that the first id put returns is 0, then 1, 2 and so on.
        idCounter = new AtomicInteger(-1);
    }

    public static TriggerCallbackManager getInstance(){
        if(instance  == null){
            instance = new TriggerCallbackManager();
        }

        return instance;
    }

    public TriggerCallback get(int id){
        return callbacks.get(id);
    }

    public int put(TriggerCallback triggerCallback){
        // addAndGet increments and then returns, so no two puts on this instance get the same id.
        int id = idCounter.addAndGet(1);
        callbacks.put(id, triggerCallback);

        return id;
    }

    public void remove(int id){
        callbacks.remove(id);
    }
}
