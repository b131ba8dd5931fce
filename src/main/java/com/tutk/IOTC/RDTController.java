/*
 * Drives one RDT channel over a camera session: connectRDT or createRDT opens a channel whose id
 * is kept in channelId, downloadData pulls a file of known size and writes it to disk,
 * startReadThread pulls a headed batch of face records and saves each picture, and writeData sends
 * one buffer. Each operation runs off the caller's thread, either on a two-thread pool shared by
 * connect and download or on its own Thread subclass. Results go back only through the camera's
 * SimpleIRegisterRDTListener list, which every notify loop locks while it walks it. Reads and
 * writes need a channel id of zero or more, so a connect or create must finish first. exitRDT
 * stops reading, then destroys the open channel, or with none open calls the create-exit routine.
 */
package com.tutk.IOTC;

import android.util.Log;

import com.tutk.IOTC.camera.InterfaceCtrl.SimpleIRegisterRDTListener;
import com.tutk.rdt.FaceInfo;
import com.tutk.utils.LogUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Holds per-transfer state in plain fields that the worker threads read and write, so only one
 * download and one read should be in flight at a time.
 */
public class RDTController {
    private final String TAG = "RDTCtrl";
    private final String HEAD = "IOTC";
    private String filePath;
    private String saveDir;
    /**
     * fileSize is set by downloadData for the plain download; headFileSize is filled by ReadThread
     * from the 8-byte header it reads first.
     */
    private int fileSize, headFileSize = 0;
    private byte[] downloadBuffer, readBuffer;

    /**
     * Largest single RDT_Read request, 102400 bytes; a 250000-byte transfer is read as 102400,
     * 102400 and then 45200 bytes.
     */
    private int maxChunkSize = 100 * 1024;
    /**
     * timeout is passed to RDT_Create and to every RDT_Read; channel is the last value handed to
     * connectRDT, read later on a pool thread by connectRunnable.
     */
    private int remainingSize, downloadResult, readResult, timeout = 20000, channel;
    private byte[] tempBuffer;

    private int remainingDownload;
    private byte[] chunkBuffer;
    /**
     * readingFlag gates the ReadThread chunk loop and downloadingFlag gates the download loop;
     * clearing either ends its loop after the current read returns.
     */
    private boolean readingFlag = false;
    private boolean downloadingFlag = false;
    private ReadThread readThread;
    private WriteThread writeThread;
    private CreateThread createThread;
    private DestroyThread destroyThread;
    private ExitThread exitThread;
    /**
     * Written by the create, connect and exit threads and read by the read, write and download
     * threads, hence volatile; -1 means no channel is open.
     */
    private volatile int channelId = -1;
    /**
     * Created lazily by whichever of connectRDT or downloadData runs first, so pool threads take
     * that factory's name; exitRDT shuts it down and nulls it so the next call builds a fresh
     * pool.
     */
    private ExecutorService executor = null;
    private final int poolSize = 2;
    private final int poolMaxSize = 2;
    private final int keepAliveSeconds = 60;
    private Camera camera = null;

    protected RDTController(Camera camera) {
        this.camera = camera;
    }

    /**
     * 初始化RDT
     */
    public void initRDT() {
        // The raw initialize result is passed unchanged to each listener's onInitRDTResp.
        int result = RDTAPIs.RDT_Initialize();
        LogUtils.I(TAG, "[initRDT]-result = " + result);
        // Listener loops lock the list so it is not changed mid-walk; the index is re-checked
        // against size before get, and null entries are skipped.
        synchronized (camera.getSimpleRdtListeners()) {
            for (int i = 0; i < camera.getSimpleRdtListeners().size(); i++) {
                if (i >= camera.getSimpleRdtListeners().size()) {
                    break;
                }
                SimpleIRegisterRDTListener listener = camera
                        .getSimpleRdtListeners().get(i);
                LogUtils.I(TAG, "[initRDT]-listener = " + listener);
                if (listener != null) {
                    listener.onInitRDTResp(camera, result);
                }
            }
        }
    }

    /**
     * 退出RDT
     */
    protected void exitRDT() {
        LogUtils.I(TAG, "exitRDT---  mRDTChannelID：" + channelId);
        if (executor != null) {
            // shutdown lets already-queued tasks finish but accepts no new ones, which is why the
            // field is nulled right after.
            executor.shutdown();
            executor = null;
        }
        if (readThread != null) {
            LogUtils.I(TAG, "[exitRDT]-mThreadRDTRead.stopThread()");
            // stopThread clears readingFlag so the chunk loop ends; interrupt cuts short its 100
            // ms sleep, and join waits at most 300 ms before exit goes on regardless.
            readThread.stopThread();
            try {
                readThread.interrupt();
                readThread.join(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            readThread = null;
        }
        // An open channel is destroyed; with no channel id the create-exit path runs instead, so
        // exactly one of the two threads is started per call.
        if (channelId >= 0) {
            startDestroyThread();
        } else {
            // 退出RDT
            startExitThread();
        }
    }

    /**
     * 创建RDT连接
     */
    protected void createRDT(int channel) {
        LogUtils.I(TAG, "[createRDT]-channel = " + channel
                + ", mThreadRDTCreate = " + createThread);
        // A call made while a CreateThread is held starts nothing.
        if (createThread == null) {
            createThread = new CreateThread(channel);
            createThread.start();
            LogUtils.I(TAG, "[ThreadRDTCreate]-Start");
        }
    }

    protected void connectRDT(int channel) {
        // Kept in a field because connectRunnable reads it later on a pool thread; if connectRDT
        // is called again before that task runs, the task uses the newer value.
        this.channel = channel;
        LogUtils.I(TAG, "connectRDT :" + this.channel);
        if (executor == null) {
            // Core and max size are both 2 and the queue is unbounded, so tasks beyond two wait in
            // the queue instead of being rejected.
            executor = new ThreadPoolExecutor(poolSize, poolMaxSize,
                    keepAliveSeconds, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(),
                    new ConnectThreadFactory(),
                    new ThreadPoolExecutor.AbortPolicy());
        }
        executor.execute(connectRunnable);
    }

    private Runnable connectRunnable = new Runnable() {
        @Override
        public void run() {
            // With a negative session id no channel is created and listeners get
            // onConnectIOTCError with that id.
            if (camera.getSessionId() >= 0) {
                // The RDT_Create result is stored even when negative, and listeners receive the
                // same raw value in onCreateRDTResp.
                channelId = RDTAPIs.RDT_Create(camera.getSessionId(),
                        timeout, channel);
                LogUtils.I(TAG, "ConnectRDTRun --run--mChannelID:"
                        + channelId);
                synchronized (camera.getSimpleRdtListeners()) {
                    for (int i = 0; i < camera.getSimpleRdtListeners()
                            .size(); i++) {
                        if (i >= camera.getSimpleRdtListeners()
                                .size()) {
                            break;
                        }
                        SimpleIRegisterRDTListener listener = camera
                                .getSimpleRdtListeners().get(i);
                        LogUtils.I(TAG, "[ThreadRDTCreate]-listener = "
                                + listener);
                        if (listener != null) {
                            listener.onCreateRDTResp(camera,
                                    channelId);
                        }
                    }
                }
            } else {
                LogUtils.E(TAG, "[ThreadRDTCreate]-" + "mSID = "
                        + camera.getSessionId());
                synchronized (camera.getSimpleRdtListeners()) {
                    for (int i = 0; i < camera.getSimpleRdtListeners()
                            .size(); i++) {
                        if (i >= camera.getSimpleRdtListeners()
                                .size()) {
                            break;
                        }
                        SimpleIRegisterRDTListener listener = camera
                                .getSimpleRdtListeners().get(i);
                        LogUtils.I(TAG, "[ThreadRDTCreate]-listener = "
                                + listener);
                        if (listener != null) {
                            listener.onConnectIOTCError(camera,
                                    camera.getSessionId());
                        }
                    }
                }
            }
        }
    };

    /**
     * 销毁RDT连接
     */
    protected void startDestroyThread() {
        LogUtils.I(TAG, "destroyRDT---");
        if (destroyThread == null) {
            destroyThread = new DestroyThread();
            destroyThread.start();
        }
    }

    /**
     * 退出RDT
     */
    protected void startExitThread() {
        if (exitThread == null) {
            exitThread = new ExitThread();
            exitThread.start();
        }
    }

    protected void startReadThread(String saveDir){
        this.saveDir = saveDir;
        if (readThread == null) {
            readThread = new ReadThread();
            readThread.start();
        }
    }

    protected void downloadData(String filePath, int fileSize) {
        // A size of zero or less returns before any pool or buffer is made, and no listener is
        // told.
        if (fileSize <= 0) {
            LogUtils.E(TAG, "[downloadData]-fileSize Error");
            return;
        }

        if (executor == null) {
            executor = new ThreadPoolExecutor(poolSize, poolMaxSize,
                    keepAliveSeconds, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(),
                    new DownloadThreadFactory(),
                    new ThreadPoolExecutor.AbortPolicy());
        }
        this.filePath = filePath;
        this.fileSize = fileSize;
        // The whole file is held in memory, in a new array on every call.
        downloadBuffer = new byte[fileSize];
        // filePath, fileSize and downloadBuffer are fields the runnable reads, so a second
        // downloadData before the first finishes replaces them under the running task.
        executor.execute(downloadRunnable);
    }

    private Runnable downloadRunnable = new Runnable() {

        @Override
        public void run() {
            // Set before the size check, so the flag is true even on the early return.
            downloadingFlag = true;
            if (fileSize <= 0) {
                return;
            }
            int downloadCount = 0;
            try {
                while (downloadingFlag && downloadCount < fileSize) {
                    // Remaining bytes decide the chunk: with fileSize 250000 and 204800 already
                    // read, 45200 remain and that is the size asked for.
                    remainingDownload = fileSize - downloadCount;
                    int readSize;
                    if (remainingDownload >= maxChunkSize) {
                        readSize = maxChunkSize;
                    } else {
                        readSize = remainingDownload;
                    }
                    readBuffer = new byte[readSize];
                    readResult = RDTAPIs.RDT_Read(channelId, readBuffer, readSize, timeout);
                    LogUtils.I(TAG, "DownloadRun mDownloadResult：" + readResult);
                    // Only positive counts advance; zero or any negative result other than
                    // RDT_ER_RDT_DESTROYED loops and reads again from the same offset.
                    if (readResult > 0) {
                        System.arraycopy(readBuffer, 0, downloadBuffer, downloadCount, readResult);
                        downloadCount += readResult;
                        try {
                            // 等待下载
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Percentage truncated to int: after 102400 of 250000 bytes, 40.96 becomes
                        // 40; the final chunk gives 100.
                        int progress = Double.valueOf(downloadCount * 1.00 / fileSize * 100).intValue();
                        LogUtils.I(TAG, "DownloadRun progress：" + progress);
                        synchronized (camera.getSimpleRdtListeners()) {
                            for (int x = 0; x < camera.getSimpleRdtListeners().size(); x++) {
                                if (x >= camera.getSimpleRdtListeners().size())
                                    break;
                                SimpleIRegisterRDTListener listener = camera.getSimpleRdtListeners().get(x);
                                if (listener != null) {
                                    listener.onDownloadProgress(progress);
                                }
                            }
                        }
                    } else if (readResult == RDTAPIs.RDT_ER_RDT_DESTROYED) {
                        LogUtils.E(TAG, "DownloadRun 下载出错，退出RDT");
                        break;
                    }
                }
            } catch (Exception e) {
                // An exception ends the loop, but the finally block below still reports error or
                // success.
                LogUtils.E(TAG, "DownloadRun Exception msg = " + e.getMessage() + ", str = " + e.toString());
            } finally {
                // A short count, whether from destruction, a cleared flag or an exception, reports
                // onDownloadError and writes no file.
                if (downloadCount < fileSize) {
                    synchronized (camera.getSimpleRdtListeners()) {
                        for (int z = 0; z < camera.getSimpleRdtListeners().size(); z++) {
                            if (z >= camera.getSimpleRdtListeners().size())
                                break;
                            SimpleIRegisterRDTListener listener = camera.getSimpleRdtListeners().get(z);
                            LogUtils.I(TAG, "DownloadRun Error listener：" + listener);
                            if (listener != null) {
                                downloadingFlag = false;
                                listener.onDownloadError();
                            }
                        }
                    }
                } else {
                    // Writes downloadCount bytes, which equals fileSize on this path; a write
                    // failure is only printed, and listeners are still told of success.
                    try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath))) {
                        bos.write(downloadBuffer, 0, downloadCount);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    synchronized (camera.getSimpleRdtListeners()) {
                        for (int i = 0; i < camera.getSimpleRdtListeners().size(); i++) {
                            if (i >= camera.getSimpleRdtListeners().size())
                                break;
                            SimpleIRegisterRDTListener listener = camera.getSimpleRdtListeners().get(i);
                            LogUtils.I(TAG, "[ThreadRDTRead]-listener = " + listener);
                            if (listener != null) {
                                downloadingFlag = false;
                                // A plain download carries no face list, so success is reported
                                // with null.
                                listener.onDownloadSuccess(null);
                            }
                        }
                    }
                }
            }
        }
    };

    protected void writeData(byte[] data) {
        // While a WriteThread is held, further data passed here is not sent; the thread clears the
        // field when its run ends.
        if (writeThread == null) {
            writeThread = new WriteThread(data);
            writeThread.start();
        }
    }

    /**
     * RDT创建线程
     */

    private class CreateThread extends Thread {
        /**
         * Channel number handed to RDT_Create, distinct from the outer channelId, which receives
         * the created id.
         */
        int channelID = 0;

        CreateThread(int ch) {
            channelID = ch;
        }

        @Override
        public void run() {
            // The same create-and-notify sequence as connectRunnable, but run on a dedicated
            // thread instead of the pool.
            if (camera != null && camera.getSessionId() >= 0) {
                channelId = RDTAPIs.RDT_Create(camera.getSessionId(),
                        timeout, channelID);
                LogUtils.I(TAG,
                        "[ThreadRDTCreate]-mRDTChannelID = " + channelId
                                + ", mSID = " + camera.getSessionId()
                                + ", mChannel = " + channelID);
                synchronized (camera.getSimpleRdtListeners()) {
                    for (int i = 0; i < camera.getSimpleRdtListeners()
                            .size(); i++) {
                        if (i >= camera.getSimpleRdtListeners()
                                .size()) {
                            break;
                        }
                        SimpleIRegisterRDTListener listener = camera
                                .getSimpleRdtListeners().get(i);
                        LogUtils.I(TAG, "[ThreadRDTCreate]-listener = "
                                + listener);
                        if (listener != null) {
                            listener.onCreateRDTResp(camera,
                                    channelId);
                        }
                    }
                }
            } else {
                LogUtils.E(TAG, "[ThreadRDTCreate]-" + "mSID = "
                        + camera.getSessionId());
                synchronized (camera.getSimpleRdtListeners()) {
                    for (int i = 0; i < camera.getSimpleRdtListeners()
                            .size(); i++) {
                        if (i >= camera.getSimpleRdtListeners()
                                .size()) {
                            break;
                        }
                        SimpleIRegisterRDTListener listener = camera
                                .getSimpleRdtListeners().get(i);
                        Log.i(TAG, "[ThreadRDTCreate]-listener = "
                                + listener);
                        if (listener != null) {
                            listener.onConnectIOTCError(camera,
                                    camera.getSessionId());
                        }
                    }
                }
            }
        }
    }

    /**
     * RDT读线程
     * 接收数据
     */

    private class ReadThread extends Thread {
        /**
         * Only clears the flag; the thread leaves its loop once the current blocking RDT_Read
         * returns.
         */
        public void stopThread() {
            readingFlag = false;
        }

        @Override
        public void run() {
            // With no open channel nothing is read and no listener is notified; only readThread is
            // cleared.
            if (channelId >= 0) {
                int readSize = 8;
                // 头部：4字节标识 + 4字节数据大小（小端）
                byte headBuff[] = new byte[readSize];
                // The header read's return value is not checked; the marker comparison below is
                // the only guard on what arrived.
                RDTAPIs.RDT_Read(channelId, headBuff, readSize, timeout);
                byte head[] = new byte[4];
                byte size[] = new byte[4];
                System.arraycopy(headBuff, 0, head, 0, head.length);
                System.arraycopy(headBuff, head.length, size, 0, size.length);
                // Decoded with the platform default charset and compared against HEAD, "IOTC".
                String headStr = new String(head);
                headFileSize = Packet.byteArrayToInt_Little(size, 0);
                LogUtils.I(TAG, "[ThreadRDTRead]-headStr：" + headStr + ", mFileSize = "
                        + headFileSize);
                // Needs both the marker and a non-negative size; anything else goes to the
                // onDownloadError branch at the end.
                if (HEAD.equals(headStr) && headFileSize >= 0) {
                    readingFlag = true;
                    int sum_count = 0;
                    int i = 0;
                    // The whole payload is buffered before any record is parsed.
                    tempBuffer = new byte[headFileSize];
                    try {
                        // Same chunking as the plain download: at most maxChunkSize per read, and
                        // only positive results advance sum_count.
                        while (readingFlag && sum_count < headFileSize) {
                            remainingSize = headFileSize - sum_count;
                            int offset;
                            if (remainingSize >= maxChunkSize) {
                                offset = maxChunkSize;
                            } else {
                                offset = remainingSize;
                            }
                            chunkBuffer = new byte[offset];
                            downloadResult = RDTAPIs.RDT_Read(
                                    channelId, chunkBuffer, offset, timeout);
                            LogUtils.I(TAG, "[ThreadRDTRead]-download_result："
                                    + downloadResult + ", mRDTChannelID = "
                                    + channelId);
                            if (downloadResult > 0) {
                                System.arraycopy(chunkBuffer, 0, tempBuffer,
                                        sum_count, downloadResult);
                                sum_count += downloadResult;
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                LogUtils.I(
                                        TAG,
                                        "[ThreadRDTRead]-downloadProgress"
                                                + Double.valueOf(sum_count * 1.0 / headFileSize * 100).intValue());
                                // Progress is recomputed for each listener with the same
                                // truncation, e.g. 51200 of 204800 bytes gives 25.
                                synchronized (camera.getSimpleRdtListeners()) {
                                    for (int j = 0; j < camera.getSimpleRdtListeners().size(); j++) {
                                        if (j >= camera.getSimpleRdtListeners().size())
                                            break;
                                        SimpleIRegisterRDTListener listener = camera.getSimpleRdtListeners().get(j);
                                        LogUtils.I(TAG, "[ThreadRDTRead]-listener = " + listener);
                                        if (listener != null) {
                                            listener.onDownloadProgress(Double.valueOf(sum_count * 1.0 / headFileSize * 100).intValue());
                                        }
                                    }
                                }
                            } else if (downloadResult == RDTAPIs.RDT_ER_RDT_DESTROYED) {
                                LogUtils.E(TAG, "ThreadRDTRead 下载出错，退出RDT");
                                break;
                            }
                        }
                    } catch (Exception e) {
                    } finally {
                        LogUtils.I(TAG, "sum_count = " + sum_count
                                + ", mFileSize = " + headFileSize
                                + ", arrTempBuff = " + tempBuffer);
                        // Fewer bytes than the header promised, including a stop through
                        // stopThread, reports onDownloadError and parses nothing.
                        if (sum_count < headFileSize) {
                            synchronized (camera.getSimpleRdtListeners()) {
                                for (int j = 0; j < camera.getSimpleRdtListeners().size(); j++) {
                                    if (j >= camera.getSimpleRdtListeners().size())
                                        break;
                                    SimpleIRegisterRDTListener listener = camera.getSimpleRdtListeners().get(j);
                                    LogUtils.I(TAG, "[ThreadRDTRead]-listener = " + listener);
                                    if (listener != null) {
                                        readingFlag = false;
                                        listener.onDownloadError();
                                    }
                                }
                            }
                        } else if (tempBuffer != null) {
                            int fileIndex = 0;
                            List<FaceInfo> faceInfoList = new ArrayList<>();
                            faceInfoList.clear();
                            FaceInfo faceData;
                            // 每条记录：familarID(4) + faceID(4) + 图片大小(4) + 图片名(64) + 图片数据
                            while (fileIndex < headFileSize) {
                                // 76 is the fixed prefix, 4+4+4+64 bytes; when fewer bytes remain,
                                // parsing stops and records already parsed are still reported.
                                if (tempBuffer.length - fileIndex < 76) {
                                    LogUtils.E(TAG, "record size error！");
                                    break;
                                }
                                // The three ints sit at offsets 0, 4 and 8 of the record and are
                                // read little-endian through Packet.
                                int familarID = Packet.byteArrayToInt_Little(tempBuffer, fileIndex);
                                int faceID = Packet.byteArrayToInt_Little(tempBuffer, fileIndex + 4);
                                int filePicSize = Packet.byteArrayToInt_Little(tempBuffer, fileIndex + 8);
                                byte[] picName = new byte[64];
                                System.arraycopy(tempBuffer, fileIndex + 12, picName, 0, 64);
                                // The 64-byte name field is turned into text by
                                // Packet.byteArrayToString over its full length.
                                String facePicName = Packet.byteArrayToString(picName, 0, picName.length);
                                LogUtils.I(TAG, "familarID = " + familarID + ", faceID = "
                                        + faceID + ", filePicSize = " + filePicSize
                                        + ", facePicName = " + facePicName);
                                // The picture must fit in what follows the prefix: at fileIndex 0
                                // with a 1076-byte buffer, sizes 0 to 1000 pass and 1001 stops
                                // parsing.
                                if (filePicSize < 0 || filePicSize > tempBuffer.length - fileIndex - 76) {
                                    LogUtils.E(TAG, "filePicSize error！");
                                    break;
                                }
                                // Advances past prefix and picture, so in that example the next
                                // record starts at 1076.
                                fileIndex += 76;
                                fileIndex += filePicSize;
                                // A zero-size record is skipped: nothing is saved or listed, and
                                // parsing goes on at the next 76-byte boundary.
                                if (filePicSize > 0) {
                                    byte[] fileBuff = new byte[filePicSize];
                                    LogUtils.I(TAG, "fileIndex = " + fileIndex
                                            + ", filePicSize = " + filePicSize
                                            + ", arrTempBuffSize = "
                                            + tempBuffer.length);
                                    // fileIndex has already moved past the picture, so subtracting
                                    // filePicSize gives its start, 76 in the example.
                                    System.arraycopy(tempBuffer, fileIndex
                                            - filePicSize, fileBuff, 0, filePicSize);
                                    // One directory per familarID under saveDir; mkdir creates
                                    // only this last level, so saveDir itself must already exist.
                                    File file = new File(saveDir + File.separator + familarID);
                                    if (!file.exists()) {
                                        try {
                                            file.mkdir();
                                        } catch (SecurityException e) {
                                        }
                                    }
                                    // Files are named by faceID, so a repeated faceID in the same
                                    // directory overwrites the earlier picture.
                                    String picPath = file.getAbsoluteFile() + File.separator + faceID + ".png";

                                    // A failed save is only printed, and the record is still added
                                    // to the list below.
                                    try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(picPath))) {
                                        bos.write(fileBuff, 0, filePicSize);
                                        LogUtils.I(TAG, "[ThreadRDTRead]-savePath：" + picPath);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // setChecked(false) starts every returned entry unselected.
                                    faceData = new FaceInfo();
                                    faceData.setFamilarId(familarID);
                                    faceData.setFaceId(faceID);
                                    faceData.setFilePicSize(filePicSize);
                                    faceData.setFacePicName(facePicName);
                                    faceData.setChecked(false);
                                    faceInfoList.add(faceData);

                                    LogUtils.I(TAG, "[ThreadRDTRead]-familarID = "
                                            + familarID + ", faceID = " + faceID
                                            + ", filePicSize = " + filePicSize
                                            + ", facePicName = " + facePicName);

                                } else {
                                    LogUtils.E(TAG, "filePicSize error！");
                                }
                            }
                            synchronized (camera.getSimpleRdtListeners()) {
                                // Reuses the method's i counter for the success notification.
                                for (i = 0; i < camera.getSimpleRdtListeners().size(); i++) {
                                    if (i >= camera.getSimpleRdtListeners().size())
                                        break;
                                    SimpleIRegisterRDTListener listener = camera.getSimpleRdtListeners().get(i);
                                    LogUtils.I(TAG, "[ThreadRDTRead]-listener = " + listener);
                                    if (listener != null) {
                                        readingFlag = false;
                                        // Every listener receives the same list instance.
                                        listener.onDownloadSuccess(faceInfoList);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Reached when the marker or size check fails; listeners get onDownloadError.
                    synchronized (camera.getSimpleRdtListeners()) {
                        for (int i = 0; i < camera.getSimpleRdtListeners().size(); i++) {
                            if (i >= camera.getSimpleRdtListeners().size())
                                break;
                            SimpleIRegisterRDTListener listener = camera.getSimpleRdtListeners().get(i);
                            LogUtils.I(TAG, "[ThreadRDTRead]-listener = " + listener);
                            if (listener != null) {
                                readingFlag = false;
                                listener.onDownloadError();
                            }
                        }
                    }
                }
            }
            // Cleared from the thread itself so that startReadThread can start a new read
            // afterwards.
            readThread = null;
        }
    }


    /**
     * 写线程
     * 上传数据
     */

    private class WriteThread extends Thread {
        byte[] jsonBuffer;

        public WriteThread(byte[] json) {
            jsonBuffer = json;
        }

        @Override
        public void run() {
            // Thread.run with no Runnable target does nothing, so only the code below takes
            // effect.
            super.run();
            if (channelId >= 0) {
                // The whole buffer goes in one RDT_Write call, and its return value is passed as
                // is to onUploadResp.
                int uploadCount = RDTAPIs.RDT_Write(channelId, jsonBuffer, jsonBuffer.length);
                synchronized (camera.getSimpleRdtListeners()) {
                    for (int i = 0; i < camera.getSimpleRdtListeners().size(); i++) {
                        if (i >= camera.getSimpleRdtListeners().size()) {
                            break;
                        }
                        SimpleIRegisterRDTListener listener = camera.getSimpleRdtListeners().get(i);
                        LogUtils.I(TAG, "[ThreadRDTWrite]-listener = " + listener);
                        if (listener != null) {
                            listener.onUploadResp(camera, uploadCount);
                        }
                    }
                }
                // With no open channel nothing is sent and no listener hears about it.
                LogUtils.I(TAG, "上传结果：" + uploadCount);
            }
            writeThread = null;
        }
    }


    /**
     * 退出线程
     */

    private class ExitThread extends Thread {
        @Override
        public void run() {
            if (camera.getSessionId() >= 0) {
                // Runs only with a valid session; channelId is reset to -1 so later reads and
                // writes are skipped until a new create.
                int result = RDTAPIs.RDT_Create_Exit(camera.getSessionId(), 1);
                LogUtils.I(TAG, "[RDT_Create_Exit]-退出RDT");
                channelId = -1;
                LogUtils.I(TAG, "[ThreadRDTCreateExit]-result = " + result);
                synchronized (camera.getSimpleRdtListeners()) {
                    for (int i = 0; i < camera.getSimpleRdtListeners().size(); i++) {
                        if (i >= camera.getSimpleRdtListeners().size()) {
                            break;
                        }
                        SimpleIRegisterRDTListener listener = camera
                                .getSimpleRdtListeners().get(i);
                        LogUtils.I(TAG, "[ThreadRDTCreateExit]-listener = "
                                + listener);
                        if (listener != null) {
                            listener.onCreateExitRDTResp(camera, result);
                        }
                    }
                }
            }
            // Cleared even when the session was invalid, so startExitThread can start another
            // exit.
            exitThread = null;
        }
    }

    /**
     * 销毁线程
     */

    private class DestroyThread extends Thread {
        @Override
        public void run() {
            if (channelId >= 0) {
                LogUtils.I(TAG, "[RDT_Destroy]-销毁RDT--mRDTChannelID：" + channelId);
                // Destroying leaves channelId at its old value; only ExitThread resets it.
                int result = RDTAPIs.RDT_Destroy(channelId);
                LogUtils.I(TAG, "[RDT_Destroy]-销毁RDT");
                LogUtils.I(TAG, "[ThreadRDTDestroy]-result = " + result);
                synchronized (camera.getSimpleRdtListeners()) {
                    for (int i = 0; i < camera.getSimpleRdtListeners().size(); i++) {
                        if (i >= camera.getSimpleRdtListeners().size()) {
                            break;
                        }
                        SimpleIRegisterRDTListener listener = camera.getSimpleRdtListeners().get(i);
                        LogUtils.I(TAG, "[ThreadRDTDestroy]-listener = " + listener);
                        if (listener != null) {
                            // Listeners receive the raw RDT_Destroy result.
                            listener.onDestroyRDTResp(camera, result);
                        }
                    }
                }
            }
            // Cleared after every run so startDestroyThread can start another.
            destroyThread = null;
        }
    }

    /**
     * Both factories only name their threads, which makes pool threads easy to spot in logs and
     * thread dumps.
     */
    public class DownloadThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            t.setName("DownloadThread");
            return t;
        }
    }

    public class ConnectThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            t.setName("ConnectThread");
            return t;
        }
    }
}
