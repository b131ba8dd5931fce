/*
 * Drives the RDT transfer API of Camera against a virtual camera: reading a face list into
 * per-face picture files, downloading into a file, uploading, and the exit and destroy calls.
 * setUp connects, registers a listener that turns each RDT callback into a "name:value" string in
 * events, and creates the RDT channel before any test runs. Downloaded face lists are also kept in
 * faces. Tests send data from the device side with sendRdt, call the Camera method, and then poll
 * events with await.
 */
package com.tutk.IOTC;

import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.rdt.FaceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.tutk.IOTC.SdkTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RdtTest {
    private final Camera camera = new Camera();
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Non-null face lists from onDownloadSuccess, one entry per successful read.
     */
    private final List<List<FaceInfo>> faces = new CopyOnWriteArrayList<>();
    private VirtualCamera device;

    @Before
    public void setUp() throws InterruptedException {
        SdkTestSupport.initSdk();
        device = VirtualCamera.add("UID-R", "pw");
        SdkTestSupport.connect(camera, "UID-R", "pw");
        camera.TK_registerRDTListener(new InterfaceCtrl.SimpleIRegisterRDTListener() {
            @Override
            public void onInitRDTResp(Camera c, int result) {
                events.add("init:" + result);
            }

            @Override
            public void onCreateRDTResp(Camera c, int id) {
                // Logs only whether the id is non-negative, so setUp can wait for "create:true".
                events.add("create:" + (id >= 0));
            }

            @Override
            public void onUploadResp(Camera c, int count) {
                events.add("upload:" + count);
            }

            @Override
            public void onCreateExitRDTResp(Camera c, int result) {
                events.add("createExit:" + result);
            }

            @Override
            public void onDestroyRDTResp(Camera c, int result) {
                events.add("destroy:" + result);
            }

            @Override
            public void onDownloadSuccess(List<FaceInfo> list) {
                events.add("downloaded");
                if (list != null) faces.add(list);
            }

            @Override
            public void onDownloadError() {
                events.add("downloadError");
            }
        });
        // Init must come before create; the init result is logged first, and a test relies on
        // that.
        camera.TK_initRDT();
        camera.TK_createRDT(0);
        await("created", () -> events.contains("create:true"));
    }

    @After
    public void tearDown() {
        camera.TK_disconnect();
    }

    /**
     * One face record: family, face and picture length as little-endian ints, then the name
     * zero-padded to 64 bytes, then the picture. record(7, 1, "alice", {1, 2, 3}) is 12 + 64 + 3 =
     * 79 bytes. A name longer than 64 bytes makes arraycopy throw.
     */
    private static byte[] record(int family, int face, String name, byte[] picture) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(Packet.intToByteArray_Little(family));
        out.writeBytes(Packet.intToByteArray_Little(face));
        out.writeBytes(Packet.intToByteArray_Little(picture.length));
        byte[] padded = new byte[64];
        System.arraycopy(name.getBytes(), 0, padded, 0, name.length());
        out.writeBytes(padded);
        out.writeBytes(picture);
        return out.toByteArray();
    }

    /** The face list as the camera sends it: "IOTC", the records' size, the records. */
    private static byte[] faceList(byte[]... records) {
        // The size field counts only the records, not the 8-byte header; two records of 79 and 78
        // bytes give a size of 157.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] record : records) body.writeBytes(record);
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        list.writeBytes("IOTC".getBytes());
        list.writeBytes(Packet.intToByteArray_Little(body.size()));
        list.writeBytes(body.toByteArray());
        return list.toByteArray();
    }

    @Test
    public void readsTheFaceListAndSavesEachPicture() throws Exception {
        // The device queues the list before the read is requested.
        device.sendRdt(faceList(record(7, 1, "alice", new byte[]{1, 2, 3}), record(7, 2, "bob", new byte[]{4, 5})));

        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        assertEquals("init:0", events.get(0));
        camera.TK_readRDT(dir.getPath());
        await("face list", () -> faces.size() == 1);
        assertEquals(2, faces.get(0).size());
        assertEquals("bob", faces.get(0).get(1).getFacePicName());
        // Each picture is saved as <dir>/<family>/<face>.png; bob's record is family 7 and face 2.
        assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(new File(dir, "7/2.png").toPath()));
    }

    /** Transfers that pause longer than a read waits: the app's 20 s wait is made 300 ms here. */
    @Test
    public void transfersGoOnAfterAReadTimesOut() throws Exception {
        // Reaches the camera's private RDT session and sets its read timeout to 300 through
        // reflection.
        Field session = Camera.class.getDeclaredField("rdtSession");
        session.setAccessible(true);
        Field timeout = RDTController.class.getDeclaredField("timeout");
        timeout.setAccessible(true);
        timeout.setInt(session.get(camera), 300);

        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "paused.bin");
        byte[] content = new byte[3000];
        // The content is the byte values 0..255 repeating, so a misplaced or dropped chunk changes
        // the file.
        for (int i = 0; i < content.length; i++) content[i] = (byte) i;
        device.sendRdt(Arrays.copyOf(content, 1000));
        camera.TK_downloadData(file.getPath(), content.length);
        // 700 ms of silence is more than twice the 300 ms timeout, so at least one read times out
        // before the remaining 2000 bytes arrive.
        Thread.sleep(700);
        device.sendRdt(Arrays.copyOfRange(content, 1000, content.length));
        await("downloaded", () -> events.contains("downloaded"));
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));

        byte[] sent = faceList(record(3, 9, "carol", new byte[]{6, 7, 8}));
        // The list here is 8 + 79 = 87 bytes. The first 38 bytes hold the 8-byte header and 30
        // bytes of the record, which cuts 18 bytes into the name field.
        device.sendRdt(Arrays.copyOf(sent, 38));
        camera.TK_readRDT(RuntimeEnvironment.getApplication().getFilesDir().getPath());
        Thread.sleep(700);
        device.sendRdt(Arrays.copyOfRange(sent, 38, sent.length));
        await("face list", () -> faces.size() == 1);
        assertEquals("carol", faces.get(0).get(0).getFacePicName());
    }

    @Test
    public void downloadsWritesAndEnds() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "download.bin");
        byte[] content = new byte[3000];
        for (int i = 0; i < content.length; i++) content[i] = (byte) i;
        // The whole content is queued on the device before the download is requested.
        device.sendRdt(content);
        camera.TK_downloadData(file.getPath(), content.length);
        await("downloaded", () -> events.contains("downloaded"));
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));

        camera.TK_writeRDT(new byte[]{9, 8, 7});
        await("uploaded", () -> events.contains("upload:3"));
        assertArrayEquals(new byte[]{9, 8, 7}, device.rdtReceived());

        // Exit is expected to report a destroy with result 0, and destroyRDT adds a second one, so
        // the check below counts two.
        camera.TK_exitRDT();
        await("exit destroys", () -> events.contains("destroy:0"));
        camera.TK_destroyRDT();
        await("destroyed", () -> events.stream().filter("destroy:0"::equals).count() == 2);
        camera.TK_createExitRDT();
        await("create exit", () -> events.contains("createExit:0"));
    }
}
