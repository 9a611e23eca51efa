/*
 * Runs a chain of callbacks one after another on a given Executor, passing each step's result to
 * the next. Every then call appends its callback to one queue shared by the whole chain and
 * returns a new view over that queue, so steps run in the order then was called, and calling then
 * twice on one promise still gives a linear chain. executeAsync starts a FlowController that polls
 * the queue. A PromiseFunction's return value goes forward, and a PromiseConsumer passes null. A
 * PromiseHandler moves on only when it calls resolve or error on its controller, possibly later
 * from another thread. An exception skips ahead to the next PromiseHandler.
 */
package com.linecorp.pion.promotion.internal.util;

import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public final class Promise<T> {

    private final Executor executor;

    /**
     * Shared by every Promise derived from the same getPromise call. Polling removes steps, so
     * once a chain has run to its end, a second executeAsync has nothing left to run.
     */
    private final Queue<PromiseMethod> methodQueue;

    private Promise(Executor executor) {
        if (executor == null) throw new NullPointerException("executor can not be null");
        this.executor = executor;
        this.methodQueue = new LinkedBlockingQueue<>();
    }

    private Promise(Promise<?> copy, PromiseMethod method) {
        this.executor = copy.executor;
        this.methodQueue = copy.methodQueue;
        this.methodQueue.add(method);
    }

    public static Promise<Void> getPromise(Executor executor) {
        return new Promise<>(executor);
    }

    public void executeAsync() {
        // The first step receives null, matching the Void type of getPromise. For example,
        // getPromise(ex).then(f).then(c).executeAsync() calls f with null, and if f returns 5, c
        // receives 5.
        new FlowController(executor, methodQueue).executeNext(null);
    }

    public Promise<Void> then(PromiseConsumer<T> consumer) {
        return new Promise<>(this, consumer);
    }

    public <R> Promise<R> then(PromiseFunction<T, R> function) {
        return new Promise<>(this, function);
    }

    public <R> Promise<R> then(PromiseHandler<T, R> handler) {
        return new Promise<>(this, handler);
    }

    public interface PromiseMethod {
    }

    public interface PromiseFunction<T, R> extends PromiseMethod {
        R apply(T parameter);
    }

    public interface PromiseConsumer<T> extends PromiseMethod {
        void apply(T parameter);
    }

    /**
     * A handler is the only step that sees errors. When it is reached through an exception,
     * prevError is non-null and getPrevReturnValue is null. It must call resolve or error itself,
     * or the chain stops there.
     */
    public interface PromiseHandler<T, R> extends PromiseMethod {
        void apply(PromiseController<T, R> controller, Exception prevError) throws Exception;
    }

    public interface PromiseController<T, R> {
        /**
         * Get value returned by previous {@link Promise.PromiseHandler} or {@link Promise.PromiseFunction}.
         *
         * @return the value returned by previous {@link Promise.PromiseHandler} or {@link Promise.PromiseFunction}
         */
        T getPrevReturnValue();

        /**
         * Resolve this {@link PromiseHandler} with given value.
         * The value will presented to the next {@link PromiseFunction} or {@link PromiseHandler}
         * If the next chain is a {@link PromiseHandler}, the parameter error will be null
         *
         * @param value the value to presented to the next {@link PromiseFunction} or {@link PromiseHandler}.
         */
        void resolve(R value);

        /**
         * Resolve this {@link PromiseHandler} without a value.
         */
        void resolve();

        /**
         * Set errorParameter and drop method without evaluate.
         * <p>
         * If next chain is any {@link Promise.PromiseHandler}, it will receive the error with its null parameter and process it.
         *
         * @param errorParameter the error passed to the next {@link Promise.PromiseHandler}
         */
        void error(Exception errorParameter);
    }

    private static class FlowController {
        private final Executor executor;

        private final Queue<PromiseMethod> methodQueue;

        FlowController(Executor executor, Queue<PromiseMethod> methodQueue) {
            this.executor = executor;
            this.methodQueue = methodQueue;
        }

        private PromiseMethod nextMethod() {
            return methodQueue.poll();
        }

        /**
         * Used on the error path. It polls and discards functions and consumers until a
         * PromiseHandler appears, so the skipped steps are gone from the queue. It returns null
         * when the queue runs out.
         */
        private PromiseMethod nextHandler() {
            PromiseMethod method;
            do {
                method = methodQueue.poll();
                if (method == null) {
                    return null;
                }
            } while (!(method instanceof PromiseHandler));

            return method;
        }

        /**
         * Each step is handed to the executor as its own task, so a step's successor is queued
         * only after that step finishes. An empty queue ends the chain without notice.
         */
        public void executeNext(Object parameter) {
            PromiseMethod promiseMethod = nextMethod();
            if (promiseMethod == null) {
                return;
            }
            executor.execute(new PromiseFunctionWrapper(this, promiseMethod, parameter, null));
        }

        /**
         * If no handler remains, the error is dropped, and nextHandler has already drained the
         * rest of the queue.
         */
        public void executeError(Exception parameter) {
            PromiseMethod promiseMethod = nextHandler();
            if (promiseMethod == null) {
                return;
            }
            executor.execute(new PromiseFunctionWrapper(this, promiseMethod, null, parameter));
        }
    }

    private static class PromiseFunctionWrapper implements Runnable {
        private final FlowController flowController;
        private final PromiseMethod method;
        private final Object value;
        private final Exception error;

        PromiseFunctionWrapper(FlowController flowController, PromiseMethod method, Object value, Exception error) {
            this.flowController = flowController;
            this.method = method;
            this.value = value;
            this.error = error;
        }

        /**
         * The resolved flag lets only the first of resolve(value), resolve() or error take effect,
         * so one handler can advance the chain at most once.
         */
        private PromiseController createController(final Object prevValue) {
            return new PromiseController() {
                private final AtomicBoolean resolved = new AtomicBoolean(false);

                @Override
                public Object getPrevReturnValue() {
                    return prevValue;
                }

                @Override
                public void resolve(Object value) {
                    if (resolved.compareAndSet(false, true)) {
                        flowController.executeNext(value);
                    }
                }

                @Override
                public void resolve() {
                    if (resolved.compareAndSet(false, true)) {
                        flowController.executeNext(null);
                    }
                }

                @Override
                public void error(Exception error) {
                    if (resolved.compareAndSet(false, true)) {
                        flowController.executeError(error);
                    }
                }
            };
        }

        /**
         * A consumer carries nothing forward, so the next step gets null. If it throws, execution
         * jumps to the next handler with that exception.
         */
        private void applyConsumer(PromiseConsumer consumer, Object value) {
            try {
                consumer.apply(value);
                flowController.executeNext(null);

            } catch (Exception e) {
                flowController.executeError(e);
            }
        }

        /**
         * Any Exception from apply, including a RuntimeException, is routed to executeError. An
         * Error is not caught and escapes run to the executor.
         */
        private void applyFunction(PromiseFunction function, Object value) {
            try {
                Object applied = function.apply(value);
                flowController.executeNext(applied);

            } catch (Exception e) {
                flowController.executeError(e);
            }
        }

        /**
         * An exception thrown by the handler goes through its controller's error(), so it is
         * ignored once the handler has resolved.
         */
        private void applyHandler(PromiseHandler handler, Object prevValue, Exception error) {
            PromiseController controller = createController(prevValue);
            try {
                handler.apply(controller, error);
            } catch (Exception e) {
                controller.error(e);
            }
        }

        @Override
        public void run() {
            if (method == null) {
                flowController.executeNext(null);
                return;
            }

            if (method instanceof PromiseFunction) {
                applyFunction((PromiseFunction) method, value);

            } else if (method instanceof PromiseConsumer) {
                applyConsumer((PromiseConsumer) method, value);

            } else if (method instanceof PromiseHandler) {
                applyHandler((PromiseHandler) method, value, error);
            }
        }
    }
}
