/*
 * Runs every submitted task on one dedicated background thread, one at a time in submission order,
 * so later steps see earlier ones finished.
 */
package com.linecorp.pion.promotion.internal.util;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Executor of one SDK call: its Promise steps run one after another on a background thread.
 */
public class AsyncExecutor implements Executor {

    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    @Override
    public void execute(Runnable command) {
        executorService.execute(command);
    }
}
