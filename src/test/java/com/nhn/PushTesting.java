/*
 * Resets push state between Robolectric tests through reflection, and gives the network controller
 * a built service context. reset first stops the host's services, then closes any live socket
 * channel while its singleton can still be reached. After that it nulls each singleton's instance
 * field, puts static flags, addresses and counters back to their starting values, and empties the
 * calls the game's intent service has recorded. attachController sets fields on whatever instance
 * NNINetworkController.getInstance returns, so the tests call it after reset.
 */
package com.nhn;

import com.example.game.NPushIntentService;
import com.example.game.push.PushHost;
import com.nhn.nni.NNIConstant;
import com.nhn.nni.NNIService;
import com.nhn.nni.library.AesBufferPool;
import com.nhn.nni.library.AesPacket;
import com.nhn.nni.library.PermissionManager;
import com.nhn.nni.library.RsaCrypto;
import com.nhn.nni.network.NNIConnectedData;
import com.nhn.nni.network.NNINetworkController;
import com.nhn.nni.network.NNISocketChannel;
import com.nhn.nni.network.NNIVirtualConnectionLayer;
import com.nhn.npush.BaseIntentService;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Test support: push keeps its state in singletons and statics, which outlive a Robolectric test
 * within one sandbox. Each push test ends the running services and starts from none of that state.
 */
public final class PushTesting {

    private PushTesting() {
    }

    /** Ends the host's services (the push link with them) and forgets every push singleton. */
    public static void reset() throws Exception {
        PushHost.reset();
        // Reads the private instance field directly instead of calling getInstance, so a missing
        // channel is only checked here.
        Field channel = NNISocketChannel.class.getDeclaredField("instance");
        channel.setAccessible(true);
        // The channel must be closed before the loop below nulls its instance field, because after
        // that nothing could reach its socket.
        if (channel.get(null) != null) {
            ((NNISocketChannel) channel.get(null)).closeNPushSocket();
        }
        // Every listed class keeps its singleton in a static field named instance. set throws
        // NoSuchFieldException for a class without one, so a class added here needs that field.
        for (Class<?> type : new Class<?>[] {NNINetworkController.class, NNIConnectedData.class,
                NNISocketChannel.class, NNIVirtualConnectionLayer.class, AesBufferPool.class, AesPacket.class,
                RsaCrypto.class, PermissionManager.WakeLockWrapper.class, PermissionManager.OperatorWrapper.class}) {
            set(type, "instance", null);
        }
        set(NNISocketChannel.class, "connected", true);
        set(NNISocketChannel.class, "networkStatus", 0);
        set(BaseIntentService.class, "wakeLock", null);
        set(BaseIntentService.class, "powerManager", null);
        set(BaseIntentService.class, "senderId", null);
        // The server address and host are statics, so a test that points them at a local port
        // would otherwise carry that port into the next test.
        NNIConstant.lookupServerAddress = null;
        NNIConstant.setServerHost(null, 0);
        // The counter is zeroed in place with set(0) rather than replaced.
        NNIConstant.wakeLockRefCount.set(0);
        // Tests count callbacks through NPushIntentService.count, so calls left from an earlier
        // test would throw their numbers off.
        NPushIntentService.calls.clear();
    }

    /**
     * Gives the controller a service context without starting its link, for tests of the rules
     * under it; the service is built, not created.
     */
    public static NNIService attachController() throws Exception {
        // buildService only constructs the service without running onCreate, so nothing the
        // service starts when created is running.
        NNIService service = Robolectric.buildService(NNIService.class).get();
        Field context = NNINetworkController.class.getDeclaredField("serviceContext");
        context.setAccessible(true);
        context.set(NNINetworkController.getInstance(), service);
        // The controller is marked not shut down. After an unsubscribe NNIPushJobsTest finds it
        // shut down, so this setting lets the tests drive it as a live controller.
        Field shutdown = NNINetworkController.class.getDeclaredField("shutdown");
        shutdown.setAccessible(true);
        shutdown.set(NNINetworkController.getInstance(), false);
        return service;
    }

    /**
     * Writes only static fields. A non-static field with the name is left untouched without error,
     * and a missing name throws NoSuchFieldException.
     */
    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        if (Modifier.isStatic(field.getModifiers())) {
            field.set(null, value);
        }
    }
}
