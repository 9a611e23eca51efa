/*
 * Tests the controller's request building and retry scheduling directly, with no running link.
 * setUp resets all push state and attaches a built NNIService so the controller has a context;
 * tearDown resets again so alarms and counters do not reach later tests. Alarms are told apart by
 * the request code of their PendingIntent, read through Robolectric's shadow. The first test reads
 * the JSON requests queued in pendingRequests, and the other two drive process and
 * handleRequestIntent and check which retry alarms remain.
 */
package com.nhn.nni.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.example.game.push.PushHost;
import com.nhn.PushTesting;
import com.nhn.nni.NNIConstant;
import com.nhn.nni.NNIIntent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * The rules under the link: which subscriptions a subscribe or unsubscribe request carries, how
 * failed links are retried, and where the lookup retries stop.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkRulesTest {

    private NNINetworkController controller;
    private NNIConnectedData data;

    @Before
    public void setUp() throws Exception {
        PushTesting.reset();
        PushTesting.attachController();
        controller = NNINetworkController.getInstance();
        data = NNIConnectedData.getInstance();
    }

    @After
    public void tearDown() throws Exception {
        PushTesting.reset();
    }

    /**
     * True while any alarm recorded by the host carries a PendingIntent with this request code. A
     * retry that is no longer scheduled shows up as this turning false.
     */
    private static boolean alarm(int requestCode) {
        return PushHost.alarms().stream().anyMatch(a -> shadowOf(a.operation).getRequestCode() == requestCode);
    }

    @Test
    public void subscribeCarriesOnlyUnsentSubscriptionsAndUnsubscribeOnlyTypeOne() throws Exception {
        data.addSubscribeInfo(new NNIConnectedData.SubscribeInfo("a", "com.example.game", "t-a", 0));
        NNIRequestApi.subscribeAllService();
        assertTrue(controller.pendingRequests.isEmpty()); // no connection id yet

        // Once a connection id is set, the request gets built. b is skipped because it was already
        // sent and c because it has type 1, so only a goes out.
        data.setConnectionId("conn-9");
        NNIConnectedData.SubscribeInfo sent = new NNIConnectedData.SubscribeInfo("b", "com.example.game", "t-b", 0);
        sent.setSuccess(true);
        data.addSubscribeInfo(sent);
        data.addSubscribeInfo(new NNIConnectedData.SubscribeInfo("c", "com.example.game", "t-c", 1));
        NNIRequestApi.subscribeAllService();
        JSONObject request = controller.pendingRequests.get(0);
        assertEquals(3587, request.getInt("command"));
        JSONArray parameter = request.getJSONArray("parameter");
        // Parameter 3 holds the connection id. Parameter 4 holds one [target id, service id, 0]
        // entry for each subscription carried.
        assertEquals("conn-9", parameter.getString(3));
        assertEquals("[[\"t-a\",\"a\",0]]", parameter.getJSONArray(4).toString());
        assertTrue(parameter.getString(6).endsWith(";com.example.game"));
        // Sending marks a as successful, and that is what keeps the next subscribeAllService from
        // sending it again.
        assertTrue(data.getSubscribeInfo("a").isSuccess());
        // Each carried subscription records the request's transid, so a reply can be matched back
        // to the subscriptions it answers.
        assertEquals(request.getInt("transid"), data.getSubscribeInfoListByTransId(request.getInt("transid")).get(0).getTransId());

        NNIRequestApi.subscribeAllService(); // nothing left unsent
        assertEquals(1, controller.pendingRequests.size());
        // Unsubscribe carries only c, the type-1 entry. Its list entry still ends in 0, even
        // though c was added with 1.
        NNIRequestApi.unsubscribeAllService();
        JSONObject unsubscribe = controller.pendingRequests.get(1);
        assertEquals(3588, unsubscribe.getInt("command"));
        assertEquals("[[\"t-c\",\"c\",0]]", unsubscribe.getJSONArray("parameter").getJSONArray(4).toString());
        assertEquals("c", data.getSubscribeInfoListByTransId(unsubscribe.getInt("transid")).get(0).getServiceId());
    }

    @Test
    public void lookupRetriesStopAtTheCountsInTheCode() {
        NNIVirtualConnectionLayer layer = NNIVirtualConnectionLayer.getInstance();
        // scheduleBackoff sets the request-code-0 alarm. Seven unanswered lookups leave it in
        // place, and the eighth removes it.
        controller.scheduleBackoff();
        for (int i = 0; i < 7; i++) {
            layer.process(8); // lookup connected but not answered
        }
        assertTrue(alarm(0));
        layer.process(8);
        assertFalse(alarm(0)); // the 8th: over

        controller.scheduleBackoff();
        // With refuseLookupRetryCount preset to 6, a refusal still leaves the alarm. Preset to 7,
        // a refusal removes it.
        controller.refuseLookupRetryCount.set(6);
        layer.process(-1);
        assertTrue(alarm(0));
        controller.refuseLookupRetryCount.set(7);
        layer.process(-1);
        assertFalse(alarm(0)); // refused 7 times: over
    }

    @Test
    public void pushServerIsStillTriedAfterManyFailedRetriesAtTheCappedDelay() throws Exception {
        // Binding port 0 takes a free loopback port, and closing it leaves that port with no
        // listener, so every connect attempt is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        NNIConstant.setServerHost("127.0.0.1", closed.getLocalPort());
        data.setLookup(true);
        data.addSubscribeInfo(new NNIConnectedData.SubscribeInfo("a", "com.example.game", "t-a", 0));
        Intent retry = new Intent(NNIIntent.ACTION_REGISTER).putExtra("serviceid", "nniclient_self")
                .putExtra("requestCode", 2);
        for (int i = 0; i < 8; i++) {
            controller.handleRequestIntent(retry);
            // tried and refused: the next retry waits twice as long, up to the cap
            long delay = Math.min(NNINetworkController.RETRY_CONNECT_MIN_MS << i, NNINetworkController.RETRY_CONNECT_MAX_MS);
            // The attempt finishes asynchronously, so status -1 and the new interval are polled
            // for up to 5 s rather than read once.
            assertTrue("retry " + i, PushHost.await(() -> controller.getCurrentNetworkStatus() == -1
                    && controller.retryConnectInterval == delay, 5000));
        }
        // After eight refusals a request-code-2 alarm is still set. Unlike the lookup counts
        // above, failures against the push server do not end the retries.
        assertTrue(alarm(2));
    }
}
