/*
 * Keeps one non-blocking TCP connection to either a lookup server or an NPush server, held in
 * static fields, and moves AES-encrypted JSON packets over it. connectNPushServer opens the
 * selector and channel, starts the connect and only queues the first packet in AesBufferPool. run
 * then drives peekChannelEventLoop, which finishes the connect, writes the queued bytes and
 * reports status 8 for lookup or 2 for NPush. On each readable event, readChannel fills the pool
 * and dispatchReceivedPackets hands each parsed JSONObject to the packet listener. Failures in
 * connect and in the loop end in closeNPushSocket, which nulls the channel and selector, and
 * report status -1 (4 when they escape to run).
 */
package com.nhn.nni.network;

import com.nhn.nni.Logger;
import com.nhn.nni.NNIConstant;
import com.nhn.nni.library.AesBufferPool;
import com.nhn.nni.library.AesPacket;
import com.nhn.nni.library.JsonTranslator;
import com.nhn.nni.library.PermissionManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class NNISocketChannel implements Runnable {

    /**
     * Created on the first getInstance call; the channel and selector below are static, so every
     * caller works on the same connection.
     */
    private static NNISocketChannel instance = null;

    /**
     * Null means there is no open connection, and most methods return early on it; writeToChannel
     * and closeNPushSocket set it back to null.
     */
    private static SocketChannel socketChannel = null;
    /**
     * Opened on each call to connectNPushServer and closed only in closeNPushSocket; the event
     * loop exits once it is null.
     */
    private static Selector selector = null;

    /**
     * Last value passed to fireNetworkStatusChanged, or 0 after a reset; getCurrentNetworkStatus
     * reads it back.
     */
    private static int networkStatus;
    /**
     * 0 selects the lookup server and 1 the NPush server; once the connect completes it decides
     * whether status 8 or 2 is fired.
     */
    private static int serverType;
    /**
     * Cleared by readChannel when the peer closes or the channel is not connected; the event loop
     * turns that into a close and sets it back to true for the next connection.
     */
    private static boolean connected = true;

    private NetworkStatusChanged networkStatusListener;
    private ReceivedPacket receivedPacketListener;

    private PermissionManager.WakeLockWrapper wakeLock = null;

    public interface NetworkStatusChanged {
        void onNetworkStatusChanged(int networkStatus);
    }

    public interface ReceivedPacket {
        void onReceivedPacket(JSONObject packet);
    }

    private NNISocketChannel() {
    }

    /**
     * NNISocketChannel Singleton
     *
     * @return
     */
    public static NNISocketChannel getInstance() {
        if (instance == null) {
            instance = new NNISocketChannel();
            // No listener can be set yet, so status 0 is only stored and logged here.
            instance.fireNetworkStatusChanged(0);
            // The wake lock comes from the controller's service context and is taken by the event
            // loop on each readable event.
            instance.wakeLock = PermissionManager.WakeLockWrapper.getInstance(NNINetworkController.getInstance()
                    .getServiceContext());
        }

        return instance;
    }

    /**
     * 패킷 수신 처리
     * 
     * @throws IOException
     */
    synchronized void dispatchReceivedPackets() throws IOException {
        // Runs only when readChannel read at least one chunk; on 0 bytes, end of stream or no
        // channel, nothing is dispatched.
        if (readChannel()) {
            AesBufferPool bufferPool = AesBufferPool.getInstance();

            List<JSONObject> list = bufferPool.getJsonPacketLists();

            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    JSONObject message = list.get(i);

                    // The packet listener is called without a null check, so setReceivedPacket
                    // must run before any data can arrive.
                    receivedPacketListener.onReceivedPacket(message);
                }
            }

            // Clearing the pool's list after delivery keeps the same packets from being delivered
            // again on the next readable event.
            bufferPool.removeAllPacketLists();
        }
    }

    void fireNetworkStatusChanged(int networkStatus) {
        this.networkStatus = networkStatus;
        Logger.d("fireNetworkStatusChanged = " + networkStatus);
        if (networkStatusListener != null) {
            networkStatusListener.onNetworkStatusChanged(this.networkStatus);
        }
    }

    /**
     * 패킷 전송<br>
     * 패킷을 json으로 부터 byte[] 로 바꾸고 암호화 하여 전송한다.
     * 
     * @param packet
     * @return
     * @throws IOException
     */
    synchronized boolean sendJsonPacket(JSONObject packet) throws IOException {
        boolean ret = false;

        // Returns false before encrypting when there is no channel, so nothing is queued while
        // disconnected.
        if (socketChannel == null || packet == null) {
            return false;
        }

        byte[] data = JsonTranslator.toBytes(packet);

        if (data != null) {

            // Only queues the encrypted bytes; they are written later by sendRequestPacket or by
            // the connect handler in the event loop.
            ret = enqueueEncryptedPacket(data);
        }

        return ret;
    }

    /**
     * 패킷 전송<br>
     * 패킷을 채널에 쓴다.<br>
     * AES 암호화가 되어 있는 패킷을 전송한다.<br>
     * 내부적으로 예외가 발생하면 채널을 close한다.
     * 
     * @param data
     * @return
     * @throws IOException
     */
    synchronized boolean writeToChannel(byte[] data) throws IOException {
        boolean ret = true;
        if (data == null || socketChannel == null) {
            return false;
        } else {
            ByteBuffer buffer = ByteBuffer.wrap(data);

            try {
                // On a non-blocking channel write can return 0 when the socket buffer is full, so
                // this loop keeps retrying until every byte has gone out.
                while (buffer.hasRemaining()) {
                    Logger.d(String.format("write size = %d",
                            socketChannel.write(buffer)));
                }
            } catch (IOException ie) {
                Logger.e(ie);

                // A write failure closes and nulls the channel, but not the selector, and returns
                // false instead of throwing.
                if (socketChannel != null) {
                    socketChannel.close();
                    socketChannel = null;
                }
                ret = false;
            } catch (Exception e) {
                if (socketChannel != null) {
                    socketChannel.close();
                    socketChannel = null;
                }
                Logger.e(e);
                ret = false;
            }
        }

        return ret;
    }

    /**
     * 패킷 수신<br>
     * 채널에서 읽기 작업 수행한다.
     * 
     * @return
     * @throws IOException
     */
    synchronized boolean readChannel() throws IOException {
        boolean ret = false;

        if (socketChannel == null) {
            return false;
        }

        AesBufferPool bufferPool = AesBufferPool.getInstance();
        byte[] recvData = null;

        // A fresh 4096-byte buffer on each call; larger arrivals are split into several chunks by
        // the loop below.
        ByteBuffer recvBuf = ByteBuffer.allocate(4096);
        int nr = 0;

        if (socketChannel.isConnected() == false) {
            Logger.d("NniSocketChannel.readChannel(): npushSocketChannel.isConnected() = false");
            connected = false;
            return false;
        }

        // A read of -1 means the peer closed the stream and 0 means nothing was waiting; both make
        // the method return false.
        nr = socketChannel.read(recvBuf);

        switch (nr) {
            case -1:
                Logger.i(String.format(
                        "NniSocketChannel.readChannel(): reason %d disconnected.", nr));
                connected = false;
                break;
            case 0:
                break;
            default:
                // With 6000 bytes waiting, the first read gives 4096 and that chunk is queued, the
                // next read gives 1904 and is queued, and a read of 0 ends the loop with true.
                do {

                    // Copies exactly the bytes read so far. flip and clear prepare the buffer for
                    // the next read.
                    recvData = new byte[recvBuf.position()];
                    ((Buffer) recvBuf).flip();
                    recvBuf.get(recvData);
                    ((Buffer) recvBuf).clear();
                    bufferPool.addRecvBuffer(recvData);

                    try {
                        // A failure on a follow-up read is logged and ends the loop, but the
                        // chunks already queued stay in the pool and the method still returns
                        // true.
                        nr = socketChannel.read(recvBuf);
                    } catch (Exception e) {
                        Logger.e("NniSocketChannel.readChannel(): readchannel failed!!", e);
                        break;
                    }
                } while (nr > 0);

                ret = true;
                break;
        }

        return ret;
    }

    /**
     * 패킷 전송<br>
     * 데이터를 암호화 하고 buffer 에 담아서 전송한다.
     * 
     * @param data
     * @return
     * @throws IOException
     */
    synchronized boolean enqueueEncryptedPacket(byte[] data)
            throws IOException {
        AesPacket aes = AesPacket.getInstance();

        // createPacket must run before getPacketBytes, which returns the bytes of the packet just
        // built in the AesPacket singleton.
        aes.createPacket(data);
        byte[] packet = aes.getPacketBytes();

        AesBufferPool.getInstance().addSendBuffer(packet);

        // Always true; failures surface only as exceptions.
        return true;
    }

    /**
     * 소켓 닫기 <br />
     * AES 정보 삭제 <br/>
     * 네트워크 선택자 및 네트워크 채널 Close
     * 
     * @throws IOException
     */
    public synchronized void closeNPushSocket() throws IOException {
        AesPacket.getInstance().setAesSecretKey(false);

        NNIConstant.nPushServerAddress = null;
        NNIConstant.lookupServerAddress = null;

        if (socketChannel != null) {
            Logger.d(NNISocketChannel.class.getSimpleName() + ".closeNPushSocket()");

            socketChannel.close();
            socketChannel = null;
        }

        // A failed write nulls the channel but leaves the selector, so it is closed either way.
        if (selector != null) {
            // wakeup lets a thread blocked in select return before the selector is closed, so the
            // event loop can leave its loop.
            selector.wakeup();
            selector.close();
        }
        selector = null;
    }

    /**
     * 네트워크 연결 및 패킷 전송
     * 
     * @param connectServerType - NPush 혹은 Lookup 서버 대상
     * @param packet - 전송할 패킷
     * @return 연결 성공 여부
     * @throws IOException
     */
    public synchronized int connectNPushServer(int connectServerType, JSONObject packet)
            throws IOException {
        // -1 means failure (unknown type, no NPush address or an exception); 0 means the channel
        // is connecting and the first packet is queued.
        int result = -1;

        try {
            fireNetworkStatusChanged(5);

            serverType = connectServerType;
            System.setProperty("java.net.preferIPv6Addresses", "false");
            // Drops bytes left over from an earlier connection so they are neither sent nor parsed
            // on this one.
            AesBufferPool.getInstance().clearBufferPool();

            InetSocketAddress inetSockAddr = null;
            switch (connectServerType) {
                case 0: // lookup 서버
                    inetSockAddr = NNIConstant.getLookupServerHost();
                    Logger.d(String.format("REQ_LOOKUP_CONNECT ip:%s, port:%d",
                            inetSockAddr.getHostName(),
                            inetSockAddr.getPort()));
                    break;
                case 1: // NPush 서버
                    inetSockAddr = NNIConstant.getServerHost();
                    if (inetSockAddr == null)
                        return result;

                    Logger.d(String.format("REQ_NPUSH_CONNECT ip:%s, port:%d",
                            inetSockAddr.getHostName(),
                            inetSockAddr.getPort()));
                    break;
                default:
                    return result;
            }

            // Both static references are replaced here; the reset methods call closeNPushSocket
            // before reconnecting.
            selector = Selector.open();

            socketChannel = SocketChannel.open();
            socketChannel.socket().setKeepAlive(true);
            socketChannel.configureBlocking(false);
            // Registered for connect and read at once; the event loop removes OP_CONNECT after the
            // connect completes.
            socketChannel.register(selector, SelectionKey.OP_CONNECT | SelectionKey.OP_READ);

            // On a non-blocking channel, connect can return before the handshake ends. The packet
            // below is therefore only queued, and the event loop writes it once OP_CONNECT fires.
            socketChannel.connect(inetSockAddr);
            if (sendJsonPacket(packet))
                result = 0;
        } catch (UnresolvedAddressException e) {
            Logger.e(e);
            closeNPushSocket();
            NNIConstant.nPushServerAddress = null;
            NNIConstant.lookupServerAddress = null;
            fireNetworkStatusChanged(-1);
        } catch (Exception e) {
            closeNPushSocket();
            Logger.e("connectNPushServer exception!!", e);
            fireNetworkStatusChanged(-1);
        }

        return result;
    }

    public void disconnectNPushServer() throws IOException {
        Logger.d(NNISocketChannel.class.getSimpleName()
                + ".disconnectNPushServer()"
                + " ConnectServerType : "
                + serverType);

        // Status 3 is fired before the socket is closed.
        fireNetworkStatusChanged(3);
        closeNPushSocket();
    }

    public void refuseNPushServer() {

    }

    public int getCurrentNetworkStatus() {
        return networkStatus;
    }

    /**
     * 서버 소켓 연결 및 데이터 이벤트 처리
     * 
     * @throws IOException
     */
    public void peekChannelEventLoop() throws IOException {
        Logger.d("peekChannelEventLoop thread start "
                + !NNINetworkController.getInstance().isShutdown());

        // Stops on controller shutdown, a missing channel or selector, a select that returns 0 (as
        // after closeNPushSocket wakes it), or any exception.
        while (!NNINetworkController.getInstance().isShutdown()) {
            int selectCount = 0;
            try {
                if (selector == null || socketChannel == null) {
                    Logger.d("peekChannelEventLoop thread end");
                    break;
                }

                selectCount = selector.select();

                if (selectCount != 0) {
                    Set<SelectionKey> selectedKeys = selector
                            .selectedKeys();
                    Iterator<SelectionKey> iterator = selectedKeys
                            .iterator();

                    while (iterator.hasNext()) {
                        SelectionKey key = iterator.next();

                        // Selected keys stay in the set until removed, so each one is removed to
                        // avoid handling it again on the next select.
                        iterator.remove();

                        if (key.isConnectable() && key.isValid()) {

                            if (socketChannel != null
                                    && socketChannel.isConnectionPending()) {
                                socketChannel.finishConnect();
                            }

                            // Dropping OP_CONNECT keeps the key from being reported as connectable
                            // again.
                            key.interestOps(key.interestOps() & ~SelectionKey.OP_CONNECT);
                            // Writes the packet queued by connectNPushServer; a failed write is
                            // logged and nulls the channel, which the loop notices on its next
                            // pass.
                            writeToChannel(AesBufferPool.getInstance().getSendBuffer());
                            switch (serverType) {
                                case 0:
                                    fireNetworkStatusChanged(8);
                                    Logger.d("peekChannelEventLoop NETWORK_STATUS_CONNECTED_LOOKUP, REQ_LOOKUP_CONNECT");
                                    break;
                                case 1:
                                    fireNetworkStatusChanged(2);
                                    Logger.d("peekChannelEventLoop NETWORK_STATUS_CONNECTED_NPUSH, REQ_NPUSH_CONNECT");
                                    break;
                            }
                        }

                        if (key.isReadable() && key.isValid()) {
                            // The count is raised before acquire and lowered again when acquire
                            // fails, so it only counts wake locks actually taken.
                            NNIConstant.wakeLockRefCount.incrementAndGet();

                            if (wakeLock.acquire(1500L) == false) {
                                NNIConstant.wakeLockRefCount
                                        .decrementAndGet();
                            }

                            dispatchReceivedPackets();

                            // End of stream or a lost connection becomes an exception, so the
                            // catch below closes the socket and reports -1. The flag is reset
                            // first for the next connection.
                            if (connected == false) {
                                Logger.d("npushSocketChennel.isConnected() : false, peekChannelEventLoop end");
                                connected = true;
                                throw new Exception();
                            }
                        }
                    }

                } else {
                    Logger.d("peekChannelEventLoop thread end by selectCount == 0");
                    break;
                }

            } catch (Exception e) {
                closeNPushSocket();
                Logger.e("peekChannelEventLoop exception", e);
                fireNetworkStatusChanged(-1);
                break;
            }
        } // while

        return;
    }

    public void resetConnectLookupServer() throws IOException {
        Logger.d(NNISocketChannel.class.getSimpleName()
                + ".resetConnectLookupServer()");
        closeNPushSocket();
        // Set directly, so unlike setCurrentNetworkStatus no listener is told about status 0.
        networkStatus = 0;

        try {
            // A JSONException here is logged and swallowed, leaving the socket closed.
            NNIRequestApi.connectLookupServer();
        } catch (JSONException e) {
            Logger.e(e);
        }
    }

    public void resetConnectNPushServer() throws IOException {
        Logger.d(NNISocketChannel.class.getSimpleName()
                + ".resetConnectNPushServer()");
        closeNPushSocket();
        networkStatus = 0;

        try {
            NNIRequestApi.connectNPushServer();
        } catch (JSONException e) {
            Logger.e(e);
        }
    }

    public void setCurrentNetworkStatus(int value) {
        fireNetworkStatusChanged(value);
    }

    public void setNetworkStatusChanged(NetworkStatusChanged listener) {
        networkStatusListener = listener;
    }

    public void setReceivedPacket(ReceivedPacket receivedPacket) {
        receivedPacketListener = receivedPacket;
    }

    @Override
    public void run() {
        try {
            // The loop starts 500 ms after the thread runs; an interrupt during this wait ends run
            // without closing the socket or firing a status.
            Thread.sleep(500L);
            peekChannelEventLoop();
        } catch (InterruptedException e) {
        } catch (Exception e) {
            Logger.e(e);
            try {
                closeNPushSocket();
            } catch (IOException ioe) {
                Logger.e(ioe);
            } catch (Exception e1) {
                Logger.e(e1);
            }
            // Errors that escape the loop report status 4 rather than the -1 used inside it.
            fireNetworkStatusChanged(4);
        }
    }

    /**
     * 패킷 전송<br>
     * 패킷을 암호화하여 전송 버퍼에 담고 채널에 쓴다.
     */
    public synchronized int sendRequestPacket(JSONObject packet)
            throws IOException {
        int result = -2;

        // sendJsonPacket runs first, so the packet is encrypted and added to the send buffer pool
        // even when the channel turns out not to be connected. In that case -2 is returned and
        // nothing is written.
        if (sendJsonPacket(packet) && socketChannel != null && socketChannel.isConnected()) {
            Logger.i(NNISocketChannel.class.getSimpleName()
                    + "[Send] sendRequestPacket() "
                    + packet);
            // 0 only when the whole send buffer was written; a write failure closes the channel
            // and leaves -2.
            if (writeToChannel(AesBufferPool.getInstance().getSendBuffer())) {
                result = 0;
            }
        }
        return result;
    }
}
