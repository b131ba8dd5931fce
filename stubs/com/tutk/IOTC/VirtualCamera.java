// Stand-in for the camera device behind the SDK's native libraries: an in-memory registry of
// cameras that the native-call stand-ins (IOTCAPIs, AVAPIs, RDTAPIs) consult. Tests drive it as
// the camera: it keeps what the app sends and sends only what it is given.
package com.tutk.IOTC;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class VirtualCamera {
    /** One message on the wire: an IOCtrl (type, data) or a media frame (frame info, data, number). */
    public static final class Message {
        public final int type;
        public final byte[] data;
        public final byte[] info;
        final int frameNo;

        Message(int type, byte[] data, byte[] info, int frameNo) {
            this.type = type;
            this.data = data;
            this.info = info;
            this.frameNo = frameNo;
        }
    }

    static final int LOST = -1;
    private static final Map<String, VirtualCamera> cameras = new ConcurrentHashMap<>();
    private static final Map<Integer, Session> sessions = new ConcurrentHashMap<>();
    private static final Map<Integer, Connection> connections = new ConcurrentHashMap<>();
    private static final AtomicInteger nextSid = new AtomicInteger();
    private static final AtomicInteger nextIndex = new AtomicInteger();
    static volatile boolean iotcInitialized;
    static volatile boolean avInitialized;

    public final String uid;
    volatile String password;
    /** The key the camera's session asks for; null when it uses none. */
    public volatile String authKey;
    /** The AV service type the camera reports at channel start. */
    public volatile long serviceType;
    volatile boolean online = true;
    private final Map<Integer, Channel> channels = new ConcurrentHashMap<>();
    private final List<Message> received = new CopyOnWriteArrayList<>();
    private final List<Message> talkAudio = new CopyOnWriteArrayList<>();
    private final List<String> jsonRequests = new CopyOnWriteArrayList<>();
    private final BlockingQueue<String> jsonReplies = new LinkedBlockingQueue<>();
    private final ByteArrayOutputStream rdtReceived = new ByteArrayOutputStream();
    final BlockingQueue<byte[]> rdtToApp = new LinkedBlockingQueue<>();

    private VirtualCamera(String uid, String password) {
        this.uid = uid;
        this.password = password;
    }

    /** Adds an online camera with its account password. */
    public static VirtualCamera add(String uid, String password) {
        VirtualCamera camera = new VirtualCamera(uid, password);
        cameras.put(uid, camera);
        return camera;
    }

    /** Removes every camera and closes every session, as a power-off of all devices. */
    public static void removeAll() {
        cameras.clear();
        sessions.clear();
        connections.clear();
    }

    public void setOnline(boolean online) {
        this.online = online;
        if (!online) dropSessions();
    }

    /** Drops every open session to this camera. */
    public void dropSessions() {
        for (Session session : sessions.values()) {
            if (session.camera == this) session.open = false;
        }
    }

    public void sendIOCtrl(int channel, int type, byte[] data) {
        channel(channel).ioctrl.add(new Message(type, data.clone(), null, 0));
    }

    public void sendVideoFrame(int channel, byte[] frameInfo, byte[] data) {
        Channel ch = channel(channel);
        ch.video.add(new Message(0, data.clone(), frameInfo.clone(), ch.videoFrameNo.getAndIncrement()));
    }

    /** A video frame that the network loses: it takes a frame number and never arrives. */
    public void loseVideoFrame(int channel) {
        Channel ch = channel(channel);
        ch.video.add(new Message(LOST, null, null, ch.videoFrameNo.getAndIncrement()));
    }

    public void sendAudioFrame(int channel, byte[] frameInfo, byte[] data) {
        Channel ch = channel(channel);
        ch.audio.add(new Message(0, data.clone(), frameInfo.clone(), ch.audioFrameNo.getAndIncrement()));
    }

    public void sendJsonReply(String json) {
        jsonReplies.add(json);
    }

    public void sendRdt(byte[] data) {
        rdtToApp.add(data.clone());
    }

    /** The IOCtrl messages the app sent, in order. */
    public List<Message> receivedIOCtrl() {
        return new ArrayList<>(received);
    }

    /** Waits for the next IOCtrl of this type from the app, beyond the first skip of them. */
    public Message awaitIOCtrl(int type, int skip, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            int seen = 0;
            for (Message message : received) {
                if (message.type == type && seen++ == skip) return message;
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** The talk audio frames the app sent, each with its frame info. */
    public List<Message> talkAudio() {
        return new ArrayList<>(talkAudio);
    }

    public List<String> jsonRequests() {
        return new ArrayList<>(jsonRequests);
    }

    public synchronized byte[] rdtReceived() {
        return rdtReceived.toByteArray();
    }

    synchronized void receiveRdt(byte[] data, int length) {
        rdtReceived.write(data, 0, length);
    }

    Channel channel(int channel) {
        return channels.computeIfAbsent(channel, c -> new Channel());
    }

    static final class Channel {
        final BlockingQueue<Message> ioctrl = new LinkedBlockingQueue<>();
        final BlockingQueue<Message> video = new LinkedBlockingQueue<>();
        final BlockingQueue<Message> audio = new LinkedBlockingQueue<>();
        final AtomicInteger videoFrameNo = new AtomicInteger(1);
        final AtomicInteger audioFrameNo = new AtomicInteger(1);
    }

    static final class Session {
        final int sid;
        volatile VirtualCamera camera;
        volatile boolean open;
        boolean stopped;
        final AtomicInteger nextChannel = new AtomicInteger(1);

        Session(int sid) {
            this.sid = sid;
        }
    }

    /** An AV connection over one IOTC channel of a session, as client or as server. */
    static final class Connection {
        final Session session;
        final int channel;
        volatile boolean closed;
        volatile boolean ioctrlExited;

        Connection(Session session, int channel) {
            this.session = session;
            this.channel = channel;
        }

        boolean alive() {
            return !closed && session.open;
        }

        Channel queues() {
            return session.camera.channel(channel);
        }
    }

    // ---- what the native-call stand-ins use ----

    public static VirtualCamera find(String uid) {
        return cameras.get(uid);
    }

    static List<VirtualCamera> all() {
        return new ArrayList<>(cameras.values());
    }

    static int newSession() {
        int sid = nextSid.getAndIncrement();
        sessions.put(sid, new Session(sid));
        return sid;
    }

    static Session session(int sid) {
        return sessions.get(sid);
    }

    static void closeSession(int sid) {
        Session session = sessions.remove(sid);
        if (session != null) session.open = false;
    }

    static int open(Session session, int channel) {
        int index = nextIndex.getAndIncrement();
        connections.put(index, new Connection(session, channel));
        return index;
    }

    static Connection connection(int index) {
        return connections.get(index);
    }

    static void close(int index) {
        Connection connection = connections.remove(index);
        if (connection != null) connection.closed = true;
    }

    void record(int type, byte[] data, int length) {
        received.add(new Message(type, data == null ? new byte[0] : Arrays.copyOf(data, length), null, 0));
    }

    void recordTalk(byte[] info, int infoLength, byte[] data, int length) {
        talkAudio.add(new Message(0, Arrays.copyOf(data, length), Arrays.copyOf(info, infoLength), 0));
    }

    String answerJson(String request, long timeoutMs) throws InterruptedException {
        jsonRequests.add(request);
        return jsonReplies.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }
}
