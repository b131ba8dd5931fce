// Stand-in for the SDK's native RDT (reliable data transfer) calls, over the sessions of
// IOTCAPIs to the in-memory cameras of VirtualCamera.
package com.tutk.IOTC;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class RDTAPIs {
    public static final int RDT_ER_NOT_INITIALIZED = -10000;
    public static final int RDT_ER_RDT_DESTROYED = -10006;
    public static final int RDT_ER_TIMEOUT = -10007;
    public static final int RDT_ER_INVALID_RDT_ID = -10008;
    public static final int RDT_ER_REMOTE_EXIT = -10011;

    private static volatile boolean initialized;
    private static final AtomicInteger nextId = new AtomicInteger();
    private static final Map<Integer, Transfer> transfers = new ConcurrentHashMap<>();

    private static final class Transfer {
        final VirtualCamera.Session session;
        volatile boolean destroyed;
        byte[] pending = new byte[0];

        Transfer(VirtualCamera.Session session) {
            this.session = session;
        }
    }

    public static int RDT_Initialize() {
        initialized = true;
        return 0;
    }

    /**
     * In this stub the channel and timeout are ignored and the transfer opens at once on the
     * session, unlike the SDK, which waits up to the timeout for the device to create an RDT on
     * the same IOTC channel.
     */
    public static int RDT_Create(int sid, int timeoutMs, int channel) {
        if (!initialized) return RDT_ER_NOT_INITIALIZED;
        VirtualCamera.Session session = VirtualCamera.session(sid);
        if (session == null || session.camera == null) return IOTCAPIs.IOTC_ER_INVALID_SID;
        if (!session.open) return IOTCAPIs.IOTC_ER_SESSION_CLOSE_BY_REMOTE;
        int id = nextId.getAndIncrement();
        transfers.put(id, new Transfer(session));
        return id;
    }

    public static int RDT_Read(int rdtId, byte[] buf, int size, int timeoutMs) {
        Transfer transfer = transfers.get(rdtId);
        if (transfer == null) return RDT_ER_INVALID_RDT_ID;
        if (transfer.destroyed) return RDT_ER_RDT_DESTROYED;
        if (!transfer.session.open) return RDT_ER_REMOTE_EXIT;
        synchronized (transfer) {
            if (transfer.pending.length == 0) {
                try {
                    byte[] next = transfer.session.camera.rdtToApp.poll(timeoutMs, TimeUnit.MILLISECONDS);
                    if (next == null) return RDT_ER_TIMEOUT;
                    transfer.pending = next;
                } catch (InterruptedException e) {
                    return RDT_ER_TIMEOUT;
                }
            }
            int count = Math.min(size, transfer.pending.length);
            System.arraycopy(transfer.pending, 0, buf, 0, count);
            byte[] rest = new byte[transfer.pending.length - count];
            System.arraycopy(transfer.pending, count, rest, 0, rest.length);
            transfer.pending = rest;
            return count;
        }
    }

    public static int RDT_Write(int rdtId, byte[] buf, int length) {
        Transfer transfer = transfers.get(rdtId);
        if (transfer == null) return RDT_ER_INVALID_RDT_ID;
        if (transfer.destroyed) return RDT_ER_RDT_DESTROYED;
        if (!transfer.session.open) return RDT_ER_REMOTE_EXIT;
        transfer.session.camera.receiveRdt(buf, length);
        return length;
    }

    public static int RDT_Create_Exit(int sid, int channel) {
        return VirtualCamera.session(sid) == null ? IOTCAPIs.IOTC_ER_INVALID_SID : 0;
    }

    public static int RDT_Destroy(int rdtId) {
        Transfer transfer = transfers.get(rdtId);
        if (transfer == null) return RDT_ER_INVALID_RDT_ID;
        transfer.destroyed = true;
        return 0;
    }
}
