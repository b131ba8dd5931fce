/*
 * Wraps one remote device over the native IOTC and AV libraries. Static methods reference-count
 * SDK start-up, optionally after a license check that runs on a background executor with a
 * 20-second timeout, while each instance drives one session and a list of AVChannel objects. Most
 * TK_* calls post a Runnable to TaskExecutor's worker, and that Runnable creates, reuses or stops
 * per-channel threads kept in AVChannel fields. Connecting spawns ConnectDevThread and
 * DevStatusThread; disconnecting stops every channel, joins those threads and closes the session.
 * Until TK_start adds a channel, calls naming it do nothing or return a default.
 */
package com.tutk.IOTC;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.view.TextureView;

import com.tutk.IOTC.camera.CameraMethod;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.libSLC.AcousticEchoCanceler;
import com.tutk.utils.LogUtils;
import com.tutk.utils.OnCheckListener;
import com.tutk.utils.PermissionCheck;
import com.tutk.utils.SPUtil;
import com.tutk.utils.TK_Listener;
import com.tutk.utils.TaskExecutor;
import com.tutk.utils.VerifyTimeTask;

import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Camera extends CameraMethod {
	
	/**
	 * Authentication and security mode values; of these, only AV_SECURITY_AUTO is written by this
	 * class, in TK_setDtls.
	 */
	public static final int AV_AUTH_PASSWORD = 0;
	public static final int AV_AUTH_TOKEN = 1;
	
	public static final int AV_SECURITY_SIMPLE = 0;
	public static final int AV_SECURITY_DTLS = 1;
	public static final int AV_SECURITY_AUTO = 2;

	/**
	 * Connection state codes run from 0 through 13 with no gaps; they are plain ints and no range
	 * check is made on them here.
	 */
	public static final int CONNECTION_STATE_NONE = 0;
	public static final int CONNECTION_STATE_CONNECTING = 1;
	public static final int CONNECTION_STATE_CONNECTED = 2;
	public static final int CONNECTION_STATE_DISCONNECTED = 3;
	public static final int CONNECTION_STATE_UNKNOWN_DEVICE = 4;
	public static final int CONNECTION_STATE_WRONG_PASSWORD = 5;
	public static final int CONNECTION_STATE_TIMEOUT = 6;
	public static final int CONNECTION_STATE_UNSUPPORTED = 7;
	public static final int CONNECTION_STATE_CONNECT_FAILED = 8;
	public static final int CONNECTION_STATE_UNKNOWN_LICENSE =9;
	public static final int CONNECTION_STATE_SLEEP =10;
	public static final int CONNECTION_STATE_DEVICE_MAX_SESSION =11;
	public static final int CONNECTION_STATE_POOR_NETWORKSIGNA =12;
	public static final int CONNECTION_STATE_WRONG_AUTH_KEY =13;
	
	public static String INITIAL_AUTHKEY = "00000000";
	/**
	 * Preference key prefixes; TK_setDtls appends the device uid and channel id to
	 * SP_SECURITY_MODE, so one value is stored per device channel.
	 */
	public static String SP_AUTHHKEY_MODE = "sp_authkey_mode";
	public static String SP_SECURITY_MODE = "sp_security_mode";
    public final static int VIDEO_SUPPORT = 0x600000;
    public static final int DEFAULT_AV_CHANNEL = 0;
    public static boolean isAVAPI3 = true;
	/**
	 * Value passed to hardSnapshot as the pixel count when TK_setSnapshotByCurrentBitmap gets 0,
	 * and always by setSnapshotByCurrentBitmap; 1,200,000 pixels is for instance a 1600 x 750
	 * image.
	 */
	public static final long DEFAULT_BITMAP_PIXELS = 1200000;
	/**
	 * Multiplied by 16 for avInitialize, so the default 4 gives 64. It is read only when initSdk
	 * really initializes, which happens when initRefCount is 0, so TK_setMaxCameraLimit must come
	 * before the first init or after the last TK_unInitIOTC.
	 */
	private static int maxCameraLimit = 4;
	/**
	 * Number of successful initSdk calls not yet matched by TK_unInitIOTC; the native libraries
	 * start on the step from 0 to 1 and are torn down on the step from 1 to 0. Every method
	 * touching it is static synchronized, so it is guarded by the class lock.
	 */
	private static int initRefCount;

	public enum ConnectState {
		DEFAULT,
		READY,
		START
	}
	
	public boolean mZoom;
	public boolean mEnableDither;
	
    public static final int MODE_SPEAKER = 0;
    public static final int MODE_EARPIECE = 1;
    
    private String userName;  
    private String password;  
    private String authKey;

    private int retryCount;
    private int sessionCount = 0;

    private int frameRateLimit = 100;
    private boolean isFirstFrame = true;
    
    private boolean noMonitorFlag = false;
    /**
     * Starts at -1; TK_changeAuthkey only proceeds once setIsUseAuthkey has set this to 1.
     */
    private int useAuthKey = -1;

	private boolean hardDecodeEnabled;
    private boolean outputAudioEnabled;
    private boolean echoCancelerEnabled;
    
    /**
     * Monitor shared with helper threads through getLock; disconnectTask calls notify on it, so
     * one thread waiting there wakes before the monitor threads are told to stop.
     */
    private final Object lock = new Object();

    /**
     * Copy-on-write list, so the many for-each loops here iterate a snapshot and do not throw when
     * TK_stop or disconnectTask changes the list meanwhile. Lookups by channel number are linear
     * scans, and startChannel only adds a number it did not find.
     */
    private final List<AVChannel> avChannels = new CopyOnWriteArrayList<AVChannel>();
    private OnAudioListener audioListener;
	private IRegisterFrameInfoListener frameInfoListener;
    private CameraListener cameraListener;
    private AcousticEchoCanceler echoCanceler;
    private AudioRecord audioRecord;
    private AudioPlayConfig decoderConfig;

    /**
     * Listener lists for the TK_* API. Each register method adds only when contains is false, so a
     * listener is stored once, and each unregister method removes it only when present. Other
     * classes reach these lists through protected getters.
     */
    private volatile List<InterfaceCtrl.SimpleKYSDKListener> simpleKysdkListeners = Collections.synchronizedList(new Vector<>());
    private volatile List<InterfaceCtrl.SimpleIRegisterVideoDataListener> simpleVideoDataListeners = Collections.synchronizedList(new Vector<>());
    private volatile List<InterfaceCtrl.SimpleIRegisterIOTCListener> simpleIotcListeners = Collections.synchronizedList(new Vector<>());
    private volatile List<InterfaceCtrl.SimpleIRegisterRDTListener> simpleRdtListeners = Collections.synchronizedList(new Vector<>());
    private volatile List<InterfaceCtrl.OnDecoderYuvListener> simpleYuvListeners = Collections.synchronizedList(new Vector<>());
    private volatile List<InterfaceCtrl.OnDisplayYuvListener> simpleDisplayYuvListeners = Collections.synchronizedList(new Vector<>());
    private volatile List<InterfaceCtrl.OnDecoderRgbListener> simpleRgbListeners = Collections.synchronizedList(new Vector<>());
    
    /**
     * Lists for the older register and unregister API, kept apart from the simple* lists above; a
     * listener added to one list is not seen through the other.
     */
    private volatile List<IRegisterVideoDataListener> videoDataListeners = Collections.synchronizedList(new Vector<>());
    private volatile List<IRegisterIOTCListener> iotcListeners = Collections.synchronizedList(new Vector<>());

    /**
     * Created only when null, by startMonitorThreads (or by check for the status thread), and set
     * back to null by disconnectTask or stopcheck.
     */
    private ConnectDevThread connectThread = null;
    private DevStatusThread devStatusThread = null;

    /**
     * -1 means no open session. TK_isSessionConnected and TK_isChannelConnected test sessionId >=
     * 0, and disconnectTask closes the session only when it is non-negative, then sets it back to
     * -1.
     */
    private volatile int sessionMode = -1;
    private volatile int videoSessionId = -1;
    private volatile int sessionId = -1;
    /**
     * Frame counters updated through increaseDispFrmPreSec and increaseRecvFrmPreSec or through
     * the setters; passing clear=true resets them to 0.
     */
    private volatile int dispFrmPreSec;
    private volatile int recvFrmPreSec;

    /**
     * One-element arrays, so a holder of the array handed out by getResendFlags or
     * getTalkResendFlags can write element 0, which getbResend and getbTalkResend then read.
     */
    private volatile int[] resendFlags = new int[1];
    private volatile int[] talkResendFlags = new int[1];

    private boolean sessionReady = false;
    
    private long ipCamStartTime;
    
    private InterfaceCtrl.SimpleOnAudioListener simpleAudioListener;
	private InterfaceCtrl.SimpleIRegisterFrameInfoListener simpleFrameInfoListener;
    private InterfaceCtrl.SimpleCameraListener simpleCameraListener;
    private OnDecodeListener decodeListener;
    private InterfaceCtrl.SimpleOnDecodeListener simpleDecodeListener;

    private final Object bufferLock = new Object();
    /**
     * License state cached across runs in SPUtil preferences under the three key names below; the
     * init methods reload it on every call before deciding whether a fresh check is needed.
     */
    private static long validityDate;
    private static long savedVersionCode;
	private static long appVersionCode;
    private static Timer timeoutTimer;
    private static String licenseKeyCodeKey = "sp_license_key_code";
    private static String versionCodeKey = "sp_version_code_key";
    private static String validityDateKey = "sp_validity_date";
    private static int licenseKeyCode;
    private ScheduledFuture checkFuture;
	private static ExecutorService licenseExecutor;

    /**
     * Shortcut for TK_LanSearch with a fixed 2000 ms timeout.
     */
    public static synchronized st_LanSearchInfo[] SearchLAN() {
        return TK_LanSearch(2000);
    }

    protected IotcHelper getIotcHelper() {
        return iotcHelper;
    }

    private IotcHelper iotcHelper = new IotcHelper();

    private String devUid = "";

    /**
     * Runs on the TaskExecutor worker so that connect calls return at once. startMonitorThreads
     * only creates missing threads, so a second connect before a disconnect starts nothing new.
     */
    private Runnable connectTask = new Runnable() {
        @Override
        public void run() {
            startMonitorThreads();
        }
    };
    
    /**
     * Tear-down on the worker, in dependency order: the channel threads first, since they use the
     * session, then the pending check future, the channel list and the two monitor threads, with
     * the session handle last. Each join waits at most 300 ms, after which the reference is
     * dropped whether or not the thread has ended.
     */
    private Runnable disconnectTask = new Runnable() {
        @Override
        public void run() {
            LogUtils.I("IOTCamera", "---- disconnect -----");
			
            // stopChannel joins each channel thread with its own timeout, so this loop can take
            // several seconds when many channels are open.
            for (AVChannel chan : avChannels) {
                stopChannel(chan, true);
            }

            // cancel(true) interrupts the check if it is running.
            if (checkFuture != null) {
                checkFuture.cancel(true);
                checkFuture = null;
            }
            
            // The list is cleared only after the loop, so every channel is stopped before it
            // vanishes from lookups; after a reconnect, channels must be added again with
            // TK_start.
            avChannels.clear();

            // notify wakes at most one thread waiting on lock.
            synchronized (lock) {
                lock.notify();
            }

            // The stop flags are set first and the interrupt and join follow, so a thread that is
            // asleep or waiting is woken and then sees its flag.
            if (devStatusThread != null)
                devStatusThread.stopThread();
            if (connectThread != null)
                connectThread.cancelConnect();

            if (devStatusThread != null && devStatusThread.isAlive()) {
                try {
                    devStatusThread.interrupt();
                    devStatusThread.join(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            devStatusThread = null;

            if (connectThread != null && connectThread.isAlive()) {
                try {
                    connectThread.interrupt();
                    connectThread.join(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            connectThread = null;

            // The session is closed only after the threads above have finished or been given up
            // on.
            if (sessionId >= 0) {
                IOTCAPIs.IOTC_Session_Close(sessionId);
                LogUtils.I("IOTCamera", "disconnect 3 IOTC_Session_Close(nSID = " + sessionId + ")");
                sessionId = -1;
            }

            sessionMode = -1;
            
            System.gc();

        }
    };

    /**
     * Reference-counted start-up. Only a call that finds initRefCount at 0 initializes the IOTC
     * layer and then the AV layer; later calls just add one and return 0. If AV start-up fails,
     * the IOTC layer is de-initialized again. No failing path increments the count, so a retry
     * runs the full sequence.
     */
    private static synchronized int initSdk() {
        int result = 0;
        if (initRefCount == 0) {
            // The argument is the current millisecond time folded into the range 10000..19999; for
            // example, a clock ending in ...3456 ms gives 3456 + 10000 = 13456.
            result = IOTCAPIs.IOTC_Initialize2((int) (System.currentTimeMillis() % 10000 + 10000));
            LogUtils.I("IOTCamera", "IOTC_Initialize2() returns " + result);
            if (result < 0) {
                return result;
            }

            // Sized from maxCameraLimit; with the default of 4 this asks for 64.
            result = AVAPIs.avInitialize(maxCameraLimit * 16);
            LogUtils.I("IOTCamera", "avInitialize() = " + result);
            if (result < 0) {
                IOTCAPIs.IOTC_DeInitialize();
                return result;
            }

            LogUtils.I("IOTCamera", "=============================================");
            // Called only for its log line; the returned string is ignored.
            getIOTCamerVersion();
            LogUtils.I("IOTCamera", " -IOTCAPIsVerion: " + getIotcVersion());
            LogUtils.I("IOTCamera", " -AVAPIsVersion: " + getAvVersion());
            LogUtils.I("IOTCamera", "=============================================");
        }
        initRefCount ++;
        return result;
    }

    /**
     * Stops the shared init timer and all tasks on it. The field is nulled because a cancelled
     * java.util.Timer cannot take new tasks, so startInitTimeout must then create a fresh one.
     */
    private static void cancelTimer() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer.purge();
            timeoutTimer = null;
        }
    }

    /**
     * Each thread is created only when its field is null, which keeps at most one connect thread
     * and one status thread per camera.
     */
    private void startMonitorThreads() {
        if (connectThread == null) {
            connectThread = new ConnectDevThread(this);
            connectThread.start();
        }
        if (devStatusThread == null) {
            devStatusThread = new DevStatusThread(this);
            devStatusThread.start();
        }
    }

    /**
     * search LanDevices
     */
    public static synchronized st_LanSearchInfo[] TK_LanSearch(int timeout_msec) {
        // Blocking LAN search. It is static synchronized on Camera.class, so it waits for any init
        // or uninit in progress. actualNum receives the native count but is discarded, so only the
        // returned array tells how many devices were found.
        int[] actualNum = new int[1];
        st_LanSearchInfo[] infos = IOTCAPIs.IOTC_Lan_Search(actualNum, timeout_msec);

        return infos;
    }

    /**
     * Returns a fixed string and logs it on every call.
     */
    public static String TK_getIOTCameraVersion() {
        String version = "1.0.10";
        LogUtils.I("IOTCamera", "[getIOTCamerVersion]-IOTCamera version: " + version);
        return version;
    }

    public static synchronized int TK_initIOTC() {
        // Same as TK_initIOTC with an empty vendor.
        return TK_initIOTC("");
    }

    /**
     * init IOTC SDK with license key.
	 */
    public static synchronized void TK_initIOTCWithLicenseKey(Context context,String vendor, String licenseKey, TK_Listener callback) {
        // Starts the SDK with a license key. With no vendor, the key is applied and the SDK
        // started synchronously, and callback is never called. With a vendor, the cached license
        // state decides what happens. If the cache is stale, a fresh check runs on licenseExecutor
        // and reports through callback from there. If it is still valid, the key is applied, any
        // pending master region is set and the SDK is started on the calling thread, which also
        // calls callback.
        if (vendor == null || vendor == ""){
            int licenseResult = TUTKGlobalAPIs.TUTK_SDK_Set_License_Key(licenseKey);
            LogUtils.I("IOTCamera", "TK_initIOTCWithLicenseKey, result = " + licenseResult);

            if (licenseResult >= 0) {
                TK_initIOTC("");
            }
            return;
        }

        appVersionCode = getAppVersionCode(context);
        savedVersionCode = (long) SPUtil.get(versionCodeKey, 0L);
        licenseKeyCode = (int) SPUtil.get(licenseKeyCodeKey, 0);
        validityDate = (long) SPUtil.get(validityDateKey, 0L);

        long curTime = System.currentTimeMillis();
        LogUtils.I("IOTCamera", "TK_initIOTCWithLicenseKey mLicenseKeyCode = " + licenseKeyCode + ", mValidityDate = " + validityDate + ", versionCode = " + savedVersionCode);
        // A fresh check is needed when the cached code is not 10001 and its validity time has
        // passed, or when the app version differs from the one stored at the last success. For
        // example, code 10002 with a validityDate one second in the past re-checks, while code
        // 10001 with an unchanged app version never re-checks. When the defaults of 0 come back,
        // the test 0 <= now forces a check.
        if ((licenseKeyCode != 10001  && validityDate <= curTime) || savedVersionCode!= appVersionCode) {

            // Created once and kept for the life of the process. Two fixed threads and an
            // unbounded LinkedBlockingQueue mean that extra checks wait in the queue instead of
            // being rejected.
            if (licenseExecutor == null) {
                licenseExecutor =
                        new ThreadPoolExecutor(2, 2, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                                                new CheckThreadFactory(),
                                                new ThreadPoolExecutor.AbortPolicy());
            }
            // The check runs on a CheckThread, so callback.doInBackground, success and failure are
            // called off the caller's thread. The 20-second timeout is armed only when a callback
            // exists.
            licenseExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.doInBackground();
                        startInitTimeout(callback);
                    }
                    new VerifyTimeTask(vendor, new OnCheckListener() {
                        @Override
                        public void result(int code, long time, String msg) {
                            LogUtils.I("IOTCamera", "code = " + code);
                            // The timer is cancelled as soon as any result arrives. Codes other
                            // than 10001, 10002 and negative values match no branch below, so for
                            // them callback receives nothing.
                            cancelTimer();
                            if (code == 10001) {// free time

                                // On 10001 the app version and the code are stored, but
                                // validityDate is left as it was, since code 10001 skips the time
                                // test in the staleness check.
                                int result = TUTKGlobalAPIs.TUTK_SDK_Set_License_Key(licenseKey);
                                LogUtils.I("IOTCamera", "TK_initIOTCWithLicenseKey, result = " + result);
                                if (result >= 0) {
                                    int ret = initSdk();
                                    if (ret >= 0) {
                                        SPUtil.put(versionCodeKey, appVersionCode);
                                        SPUtil.put(licenseKeyCodeKey, 10001);
                                        if (callback != null) {
                                            callback.success();
                                        }
                                    } else {
                                        if (callback != null) {
                                            callback.failure(ret);
                                        }
                                    }

                                } else {

                                    // Any failure resets all three cached values to zero, which
                                    // makes the next call run a fresh check.
                                    SPUtil.put(versionCodeKey, 0L);
                                    SPUtil.put(licenseKeyCodeKey, 0);
                                    SPUtil.put(validityDateKey, 0L);
                                    if (callback != null) {
                                        callback.failure(result);
                                    }
                                }
                            } else if (code == 10002) {// real time

                                // On 10002 the returned time is multiplied by 1000 and stored as
                                // validityDate, in the same milliseconds as
                                // System.currentTimeMillis; for example, a time of 1700 becomes
                                // 1,700,000.
                                int result = TUTKGlobalAPIs.TUTK_SDK_Set_License_Key(licenseKey);
                                LogUtils.I("IOTCamera", "TK_initIOTCWithLicenseKey, result = " + result);
                                if (result >= 0) {
                                    int ret = initSdk();
                                    if (ret >= 0) {
                                        SPUtil.put(versionCodeKey, appVersionCode);
                                        SPUtil.put(licenseKeyCodeKey, 10002);
                                        SPUtil.put(validityDateKey, time * 1000);
                                        if (callback != null) {
                                            callback.success();
                                        }
                                    } else {
                                        if (callback != null) {
                                            callback.failure(ret);
                                        }
                                    }

                                } else {

                                    SPUtil.put(versionCodeKey, 0L);
                                    SPUtil.put(licenseKeyCodeKey, 0);
                                    SPUtil.put(validityDateKey, 0L);
                                    if (callback != null) {
                                        callback.failure(result);
                                    }
                                }

                            } else if (code == -10000) {

                                // Negative results, including -10000 and -10003, which differ only
                                // in their log message, clear the cache and pass the code itself
                                // to callback.failure.
                                SPUtil.put(versionCodeKey, 0L);
                                SPUtil.put(licenseKeyCodeKey, 0);
                                SPUtil.put(validityDateKey, 0L);
                                if (callback != null) {
                                    callback.failure(code);
                                }
                                LogUtils.E("IOTCamera", "LICENSE KEY INVALIDITY");
                            } else if (code == -10003) {

                                SPUtil.put(versionCodeKey, 0L);
                                SPUtil.put(licenseKeyCodeKey, 0);
                                SPUtil.put(validityDateKey, 0L);
                                if (callback != null) {
                                    callback.failure(code);
                                }
                                LogUtils.E("IOTCamera", "LICENSE KEY EXPIRED");
                            } else if (code < 0) {

                                SPUtil.put(versionCodeKey, 0L);
                                SPUtil.put(licenseKeyCodeKey, 0);
                                SPUtil.put(validityDateKey, 0L);
                                if (callback != null) {
                                    callback.failure(code);
                                }
                                LogUtils.E("IOTCamera", "INIT IOTC FAILED");
                            }

                        }
                    }).execute();
                }
            });
        } else {

            // The cached state is still valid, so everything happens synchronously on the caller's
            // thread, including the callback.
            int result = TUTKGlobalAPIs.TUTK_SDK_Set_License_Key(licenseKey);
            LogUtils.I("IOTCamera", "TK_initIOTCWithLicenseKey, result = " + result);
            if (result >= 0) {
                // A region set through TK_setMasterRegion is applied once, before the SDK starts,
                // and the pending flag is cleared. Its result is only logged, and initSdk runs
                // even if setting the region failed. Of the init paths in this class, only this
                // one applies a pending region.
                if (masterRegionPending) {
                    masterRegionPending = false;
                    result = applyMasterRegion(masterRegion);
                    LogUtils.I("IOTCamera", "[TK_initIOTC]-setMasterRegion  -ret = " + result);
                }
                int ret = initSdk();
                LogUtils.I("IOTCamera", "[TK_initIOTC]-ret = " + ret);
                if (ret >= 0) {
                    if (callback != null) {
                        callback.success();
                    }
                } else {
                    // A failed start here also clears the cache, so the next call goes through the
                    // background check.
                    SPUtil.put(versionCodeKey, 0L);
                    SPUtil.put(licenseKeyCodeKey, 0);
                    SPUtil.put(validityDateKey, 0L);
                    if (callback != null) {
                        callback.failure(ret);
                    }
                }
            } else {

                SPUtil.put(versionCodeKey, 0L);
                SPUtil.put(licenseKeyCodeKey, 0);
                SPUtil.put(validityDateKey, 0L);
                if (callback != null) {
                    callback.failure(result);
                }
            }
        }
    }

    /**
     * Region requested by TK_setMasterRegion. It is held with a pending flag until the next
     * cached-license start in TK_initIOTCWithLicenseKey consumes it.
     */
    private static int masterRegion;
    private static boolean masterRegionPending;
    public static void TK_setMasterRegion(int region) {
        masterRegion = region;
        masterRegionPending = true;
    }

    /**
     * Takes effect only at the next real initialization; see maxCameraLimit.
     */
    public static void TK_setMaxCameraLimit(int limit) {
        maxCameraLimit = limit;
    }

    /**
     * Undoes one initSdk. At the last reference the AV layer is de-initialized before the IOTC
     * layer, the reverse of start-up. Calls made when the count is already 0 return 0 and do
     * nothing, and only the IOTC result is returned.
     */
    public static synchronized int TK_unInitIOTC() {
        int ret = 0;
        if (initRefCount > 0) {
            initRefCount --;
            if (initRefCount == 0) {
                LogUtils.I("IOTCamera", "avDeInitialize() returns " + AVAPIs.avDeInitialize());
                ret = IOTCAPIs.IOTC_DeInitialize();
                LogUtils.I("IOTCamera", "IOTC_DeInitialize() returns " + ret);
            }
        }
        return ret;
    }

    public static String getIOTCamerVersion() {
        return TK_getIOTCameraVersion();
    }

    /**
     * The Context is not used; both overloads route to TK_initIOTC(vendor).
     */
    public static synchronized int init(Context context) {
        return TK_initIOTC("");
    }

    public static synchronized int init(Context context, String vendor) {
        return TK_initIOTC(vendor);
    }

    public static synchronized int uninit() {
        return TK_unInitIOTC();
    }

    /**
     * Protected accessors through which the helper thread classes, which receive this camera in
     * their constructors, read its state and listeners.
     */
    protected int[] getTalkResendFlags() {
        return talkResendFlags;
    }

    protected String getUserName() {
        return userName;
    }

    protected String getPassword() {
        return password;
    }

    protected Object getLock() {
        return lock;
    }

    protected CameraListener getCameraListener() {
        return cameraListener;
    }

    protected List<IRegisterIOTCListener> getIotcListeners() {
        return iotcListeners;
    }

    protected List<InterfaceCtrl.SimpleKYSDKListener> getSimpleKysdkListeners() {
        return simpleKysdkListeners;
    }

    protected List<IRegisterVideoDataListener> getVideoDataListeners() {
        return videoDataListeners;
    }

    protected int getDispFrames() {
        return dispFrmPreSec;
    }

    protected int getSessionCount() {
        return sessionCount;
    }

    protected int getVideoSessionId() {
        return videoSessionId;
    }

	protected int getRecvFrames() {
		return recvFrmPreSec;
	}

	protected boolean isHardDecodeEnabled() {
		return hardDecodeEnabled;
	}

	protected boolean isOutputAudioEnabled() {
		return outputAudioEnabled;
	}

	protected boolean isEchoCancelerEnabled() {
		return echoCancelerEnabled;
	}

    /**
     * Sets the legacy CameraListener returned by getCameraListener; it is separate from the
     * listener set by TK_setCameraListener.
     */
    @Deprecated
    public void SetCameraListener(CameraListener listener) {
        cameraListener = listener;
    }

    /**
     * Asks the device to issue a new auth key for the given channel, passing the current password
     * as both the old and the new password, with a timeout argument of 10. Returns null when the
     * channel is unknown, when auth keys are not in use (useAuthKey != 1) or when the channel has
     * no AV index. Otherwise it returns whatever key the native call wrote, even when that call
     * reports an error.
     */
    @Override
    public String TK_changeAuthkey(int channel) {


        AVChannel av = null;

        for (AVChannel avChannel : avChannels) {
            if (avChannel.getChannel() == channel) {
                av = avChannel;
                break;
            }
        }

        if (av == null) {
            LogUtils.I("IOTCamera", "TK_changeAuthkey---  AVChannel == null");
            return null;
        }

        if (getIsUseAuthkey() != 1) {
            LogUtils.I("IOTCamera", "TK_changeAuthkey---  nonsupport authkey");
            return null;
        }

        String retstring = null;

        int avIndex = av.getAVIndex();

        if (avIndex < 0) {
            LogUtils.I("IOTCamera", "TK_changeAuthkey---  session.getAVIndex()");
            return null;
        }

        // Single-element arrays act as out-parameters that the native call fills.
        String[] iotc_authkey = new String[1];
        int[] new_iotc_authkey_actual_length = new int[1];
        int ret = AVAPIs.avClientRequestChangeServerPassword(avIndex, getUserName(), getPassword(), getPassword(), iotc_authkey, new_iotc_authkey_actual_length, 10);
        LogUtils.I("IOTCamera", "TK_changeAuthkey=========ret:" + ret + "   , new_iotc_authkey:" + iotc_authkey[0] + "  , new_iotc_authkey_actual_length:" + new_iotc_authkey_actual_length[0]);

        retstring = iotc_authkey[0];

        // The returned key replaces the stored authKey only when the device accepted the change.
        if (ret >= 0) {
            this.setAuthKey(retstring);
        }
        return retstring;
    }

    /**
     * The credentials and uid are stored before the connect task is queued, so they are in place
     * when the worker starts the connect thread. The call returns before any connection exists.
     */
    @Override
    public void TK_connect(String uid, String user, String psw) {
        LogUtils.I("IOTCamera", "TK_connect----");
        setUserName(user);
        setPassword(psw);
        this.devUid = uid;

        TaskExecutor.executeOnWorker(connectTask);
    }

    /**
     * Same as the three-argument form, but also stores the auth key.
     */
    @Override
    public void TK_connect(String uid, String user, String psw, String authKey) {
        setUserName(user);
        setPassword(psw);
        setAuthKey(authKey);
        this.devUid = uid;

        TaskExecutor.executeOnWorker(connectTask);
    }

    /**
     * The RDT methods forward to rdtSession and do nothing until TK_initRDT has created it.
     */
    @Override
    public void TK_connectRDT(int BUFFSIZE) {
        if (rdtSession != null)
            rdtSession.connectRDT(BUFFSIZE);
    }

    @Override
    public void TK_createExitRDT() {
        if (rdtSession != null)
            rdtSession.startExitThread();
    }

    @Override
    public void TK_createRDT(int BUFFSIZE) {
        if (rdtSession != null)
            rdtSession.createRDT(BUFFSIZE);
    }

    @Override
    public void TK_destroyRDT() {
        if (rdtSession != null)
            rdtSession.startDestroyThread();
    }

    /**
     * Returns immediately; the tear-down runs in disconnectTask on the worker.
     */
    @Override
    public void TK_disconnect() {
        TaskExecutor.executeOnWorker(disconnectTask);
    }

    @Override
    public void TK_downloadData(String pathFile, int BUFFSIZE) {
        if (rdtSession != null)
            rdtSession.downloadData(pathFile, BUFFSIZE);
    }

    @Override
    public void TK_exitRDT() {
        if (rdtSession != null)
            rdtSession.exitRDT();
    }

    @Override
    public int TK_getAVChannelCount() {
        return avChannels.size();
    }

    /**
     * Returns 0 for an unknown channel, which cannot be told apart from a stored codec id of 0;
     * the output-codec, service-type and video-codec getters below behave the same way.
     */
    @Override
    public int TK_getAudioInputCodecId(int channel) {
        for (AVChannel av : avChannels) {
            if (av.getChannel() == channel) {
                return av.mAudioSpeakCodec;
            }
        }

        return 0;
    }

    @Override
    public int TK_getAudioOutputCodecId(int channel) {
        for (AVChannel av : avChannels) {
            if (av.getChannel() == channel) {
                return av.mAudioListenerCodec;
            }
        }

        return 0;
    }

    //to use earphone or external speaker
    private int currentMode = 0;
    /**
     * 0 after TK_setAudioPalyTheWay chose MODE_SPEAKER and 1 after any other mode; it starts at 0.
     */
    public int TK_getCurrentMode(){return currentMode;}

    /**
     * Returns -1 when there is no session or the native call returns a negative code.
     * getFreeChannelCommand differs: it passes the raw native value through, even when sessionId
     * is -1.
     */
    @Override
    public int TK_getFreeChannelCommand() {
        if (sessionId >= 0) {
            int command = IOTCAPIs.IOTC_Session_Get_Free_Channel(sessionId);
            if (command >= 0) {
                return command;
            }
        }

        return -1;
    }

    @Override
    public long TK_getServiceTypeOfChannel(int channel) {
        for (AVChannel av : avChannels) {
            if (av.getChannel() == channel) {
                return av.getServiceType();
            }
        }

        return 0;
    }

    @Override
    public int TK_getVideoCodecId(int channel) {
        for (AVChannel av : avChannels) {
            if (av.getChannel() == channel) {
                return av.mVideoCodec;
            }
        }

        return 0;
    }

    private RDTController rdtSession = null;

    /**
     * Each call builds a new RDTController, initializes it and makes it the target of every other
     * TK_*RDT method.
     */
    @Override
    public void TK_initRDT() {
        rdtSession = new RDTController(this);
        rdtSession.initRDT();
    }

    /**
     * Stores the receive and send audio flags on the matching channel; unknown channels are
     * ignored.
     */
    public void TK_isAudioOutput(int channel, boolean recvAudio, boolean sendAudio) {
        for (AVChannel av : avChannels) {
            if (av.getChannel() == channel) {
                av.recvAudio = recvAudio;
                av.sendAudio = sendAudio;
                return;
            }
        }
    }

    /**
     * True only when the channel is registered, a session is open and the channel has a
     * non-negative AV index.
     */
    @Override
    public boolean TK_isChannelConnected(int channel) {
        boolean isChannelConnected = false;
        for (AVChannel av : avChannels) {
            if (channel == av.getChannel()) {
                isChannelConnected = (sessionId >= 0 && av.getAVIndex() >= 0);
                break;
            }
        }

        return isChannelConnected;
    }

    @Override
    public boolean TK_isSessionConnected() {
        return sessionId >= 0;
    }

    /**
     * Adds the listener once and returns false when it was already registered; the other
     * TK_register*Listener(s) methods returning boolean follow the same rule.
     */
    @Override
    public boolean TK_registerDisplayYuvListener(InterfaceCtrl.OnDisplayYuvListener simpleDisplayYuvListener) {
        boolean isregister = false;

        if (!this.simpleDisplayYuvListeners.contains(simpleDisplayYuvListener)) {
            this.simpleDisplayYuvListeners.add(simpleDisplayYuvListener);
            isregister = true;
        }

        return isregister;
    }

    /**
     * Hands audio to the channel's audio decode thread. The data is dropped when listening has not
     * started that thread or when audio is null.
     */
    @Override
    public void TK_playAECAudio(byte[] audio, int length, int channel, boolean bCheckPrivacy) {
        for (AVChannel av : avChannels) {
            if (av.getChannel() == channel) {
                if (av.threadDecodeAudio != null && audio != null)
                    av.threadDecodeAudio.writeAudioData(audio, length, bCheckPrivacy);

                break;
            }
        }
    }

    @Override
    public void TK_readRDT(String pathFile) {
        if (rdtSession != null)
            rdtSession.startReadThread(pathFile);
    }

    /**
     * Single slot: a new listener replaces the previous one, and TK_unregisterAudioListener
     * empties the slot.
     */
    @Override
    public void TK_registerAudioListener(InterfaceCtrl.SimpleOnAudioListener audioListener) {
        this.simpleAudioListener = audioListener;
    }

	@Override
	public void TK_registerFrameInfoListener(InterfaceCtrl.SimpleIRegisterFrameInfoListener frameInfoListener) {
		this.simpleFrameInfoListener = frameInfoListener;
	}
    
    @Override
    public boolean TK_registerIOTCListener(InterfaceCtrl.SimpleIRegisterIOTCListener listener) {
        boolean isregister = false;
        if (!this.simpleIotcListeners.contains(listener)) {
            LogUtils.I("IOTCamera", "register IOTC listener");
            this.simpleIotcListeners.add(listener);
            isregister = true;
        }
        
        return isregister;
    }

    @Override
    public boolean TK_registerKYSDKListeners(InterfaceCtrl.SimpleKYSDKListener listener) {
        boolean isregister = false;
        if (!this.simpleKysdkListeners.contains(listener)) {
            LogUtils.I("IOTCamera", "register TK_registerKYSDKListeners");
            this.simpleKysdkListeners.add(listener);
            isregister = true;
        }

        return isregister;
    }

    @Override
    public boolean TK_registerRDTListener(InterfaceCtrl.SimpleIRegisterRDTListener rdtListener) {
        boolean isregister = false;
        if (!this.simpleRdtListeners.contains(rdtListener)) {
            LogUtils.E("IOTCamera", "register RDT listener：" + rdtListener);
            this.simpleRdtListeners.add(rdtListener);
            isregister = true;
        }

        return isregister;
    }

    @Override
    public boolean TK_registerRgbListener(InterfaceCtrl.OnDecoderRgbListener rgbDatalistener) {
        boolean isregister = false;

        if (!this.simpleRgbListeners.contains(rgbDatalistener)) {
            this.simpleRgbListeners.add(rgbDatalistener);
            isregister = true;
        }

        return isregister;
    }

    /**
     * <p>Registers a video data listener.</p>
     *
     * @param simpleVideoDataListener IRegisterVideoDataListener
     * @return true if the listener was added
     */
    @Override
    public boolean TK_registerVideoDataListeners(InterfaceCtrl.SimpleIRegisterVideoDataListener simpleVideoDataListener) {
        boolean istrue = false;
        if (!this.simpleVideoDataListeners.contains(simpleVideoDataListener)) {
            LogUtils.I("IOTCamera", "register videoData listener");
            this.simpleVideoDataListeners.add(simpleVideoDataListener);
            istrue = true;
        }

        return istrue;
    }

    @Override
    public boolean TK_registerYuvListener(InterfaceCtrl.OnDecoderYuvListener yuvListener) {
        boolean isregister = false;

        if (!this.simpleYuvListeners.contains(yuvListener)) {
            this.simpleYuvListeners.add(yuvListener);
            isregister = true;
        }

        return isregister;
    }

    /**
     * Drops pending commands from both the binary and the JSON IO control queues of every channel.
     */
    public void TK_removeAllCmd() {
        LogUtils.I("IOTCamera", "removeAllCmd ");

        for (AVChannel av : avChannels) {
            av.getIOCtrlQueue().removeAll();
            av.getJsonIOCtrlQueue().removeAll();
        }
    }

    /**
     * Wraps the buffer in a MediaPacket and queues it on the echo-cancelling send thread started
     * by TK_startSendAudioChannel. The array is stored by reference, not copied, so the caller
     * must not refill it until it has been sent. Without that thread, or with a null buffer,
     * nothing happens.
     */
    @Override
    public void TK_sendAecAudio(int channel, byte[] sendBuf, int size, boolean isCheck) {
        for (AVChannel av : avChannels) {
            if (av.getChannel() == channel) {

                if (av.mThreadSendAudioForAEC != null && sendBuf != null) {
                    MediaPacket data = new MediaPacket();
                    data.data = sendBuf;
                    data.length = size;
                    av.mThreadSendAudioForAEC.enqueueFrame(data);
                }

                break;
            }
        }
    }

    /**
     * Passes PCM to the send thread started by TK_startSoundToDevice, with false as the third
     * argument; with no such thread the data is dropped.
     */
    public void TK_sendAudioData(int channel, byte[] sendBuff, int length) {
        for (AVChannel av : avChannels) {
            if (av.getChannel() == channel) {
                AudioSendThread mThreadSendAudio = av.mThreadSendAudio;
                if (mThreadSendAudio != null) {
                    mThreadSendAudio.processPcm(sendBuff, length, false);
                }
                break;
            }
        }
    }

    /**
     * Only queues the command; nothing is sent on the calling thread. The loop has no break, but
     * startChannel keeps channel numbers unique, so at most one queue receives the command.
     */
    @Override
    public void TK_sendIOCtrlToChannel(int channel, int type, byte[] data) {
        for (AVChannel av : avChannels) {
            if (channel == av.getChannel()) {
                av.IOCtrlQueue.enqueue(channel, type, data);
            }
        }
    }

    @Override
    public void TK_sendJsonIOCtrlToChannel(int channel, String type, String[] data_name, int data_value) {
        for (AVChannel av : avChannels) {
            if (channel == av.getChannel()) {
                av.jsonIOCtrlQueue.enqueue(channel, type, data_name, data_value);
            }
        }
    }

    /**
     * The delay sizes are static and so shared by all cameras. The current canceller is closed and
     * dropped, so getEchoCanceler returns null until setEchoCanceler supplies a new one.
     */
    @Override
    public void TK_setAcousticEchoCancelerDelaySize(int frontSize, int backSize) {
        AcousticEchoCanceler.setDelaySize(frontSize, backSize);
        if(echoCanceler!=null){
            echoCanceler.close();
            echoCanceler=null;
        }
    }

    @Override
    public void TK_setAudioInputCodecId(int channel, int codec) {
        for (AVChannel av : avChannels) {
            if (av.getChannel() == channel) {
                av.mAudioSpeakCodec = codec;
                return;
            }
        }
    }

    /**
     * Changes process-wide AudioManager state. MODE_SPEAKER selects normal mode with the
     * speakerphone on. Any other value selects communication mode (in-call mode below API 11) with
     * the speakerphone off, and records 1 in currentMode.
     */
    @Override
    public void TK_setAudioPalyTheWay(Context context, int mode) {
        Log.i("IOTCamera", "======== TK_setAudioPalyTheWay =   mode:" + mode);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (mode == MODE_SPEAKER) { 
            currentMode = 0;

            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
        } else {
            currentMode = 1;

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else {
                audioManager.setMode(AudioManager.MODE_IN_CALL);
            }
            audioManager.setSpeakerphoneOn(false); 
        }
    }

    /**
     * Marks the channel as using a custom speak format and stores the codec, channel layout,
     * sample format and sample rate on it; unknown channels are ignored.
     */
    @Override
    public void TK_setAudioSpeakFormats(int channel, int encodingType, int sampleRate, int channelConfig, int audioFormat) {
        for (AVChannel av : avChannels) {
            if (av.getChannel() == channel) {
                av.isCustomFormat = true;
                av.mAudioSpeakCodec = encodingType;
                av.channelConfig = channelConfig;
                av.audioFormat = audioFormat;
                av.setSampleRate(sampleRate);

                Log.i("IOTCamera", "==== TK_setAudioSpeakFormats = ");
                return;
            }
        }
    }

    @Override
    public void TK_setCameraListener(InterfaceCtrl.SimpleCameraListener cameraListener) {
        this.simpleCameraListener = cameraListener;
    }

    /**
     * Stores AV_SECURITY_AUTO under the prefix plus uid plus channel; for uid "ABC" and channel 0
     * the key is "sp_security_modeABC0" and the value is 2.
     */
    @Override
    public void TK_setDtls(String uid, int channelID) {
        SPUtil.put(SP_SECURITY_MODE + uid + channelID, Camera.AV_SECURITY_AUTO);
    }

    @Override
    public void TK_setOnDecodeListener(InterfaceCtrl.SimpleOnDecodeListener decodeListener) {
        this.simpleDecodeListener = decodeListener;
    }

    /**
     * Starting output creates the AudioRecvThread2 receive thread if it is absent. Stopping tears
     * that thread down only when the channel is not listening, because listening uses the same
     * thread. In both cases the flag is stored on the channel.
     */
    @Override
    public void TK_setOutputAudioData(int channel, boolean flag) {
        for (AVChannel av : avChannels) {
            if (av.getChannel() == channel) {
                if (flag) {
                    if (av.threadRecvAudio == null) {
                        av.threadRecvAudio = new AudioRecvThread2(av, this);
                        av.threadRecvAudio.start();
                    }
                } else {
                    if (!av.isListening()) {
                        if (av.threadRecvAudio != null) {
                            av.threadRecvAudio.stopThread();

                            try {
                                av.threadRecvAudio.interrupt();
                                av.threadRecvAudio.join(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            av.threadRecvAudio = null;
                        }
                    }
                }
                av.setOutputAudioData(flag);
                break;
            }
        }
    }

    /**
     * When the display pipeline (the hardware or the software receive thread) is running, only the
     * channel flag changes. Otherwise true starts a receive-only thread with drop set to true, and
     * false stops it, waiting up to 300 ms.
     */
    @Override
    public void TK_setOutputFrameData(int channel, boolean flag) {
        for (AVChannel av : avChannels) {
            if (av.getChannel() == channel) {
                if (av.threadRecvVideo != null || av.threadMediaCodecRecvVideo != null) {
                    av.setOutputFrameData(flag);
                } else {
                    if (flag) {
                        if (av.threadOnlyRecvVideoFrame == null) {
                            av.threadOnlyRecvVideoFrame = new VideoOnlyRecvThread(av, true, this);
                            LogUtils.I("IOTCamera", "Start Thread 'Software' Receive Video.");
                            av.threadOnlyRecvVideoFrame.start();
                        }
                    } else {
                        if (av.threadOnlyRecvVideoFrame != null) {
                            av.threadOnlyRecvVideoFrame.stopThread();
                            try {
                                av.threadOnlyRecvVideoFrame.interrupt();
                                av.threadOnlyRecvVideoFrame.join(300);
                                LogUtils.I("IOTCamera", "Stop Thread  Only Receive Video.");
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            av.threadOnlyRecvVideoFrame = null;
                        }
                    }
                }

                break;
            }
        }
    }

    /**
     * Only stores the path and sets the snapshot flag on the channel; this method writes no image.
     */
    @Override
    public void TK_setSnapshot(int Channel, String snapshotPath) {
        for (AVChannel av : avChannels) {
            if (av.getChannel() == Channel) {
                av.snapPath = snapshotPath;
                av.isSnapshot = true;
                return;
            }
        }
    }

    /**
     * intercept  current view.
     * @param channel
     * @param snapshotPath
     */
    @Override
    public boolean TK_setSnapshotByCurrentBitmap(int channel, String snapshotPath, long mBitmapPixels) {
        // Synchronous snapshot through the channel's registered IHardSnapshot. It needs
        // registerHardSnapshot to have run and a known width and height above 0; a pixel count of
        // 0 means DEFAULT_BITMAP_PIXELS. Returns false for an unknown channel or when those
        // conditions fail, and the snapshot result otherwise.
        boolean b = false;
        LogUtils.I("IOTCamera", "[TK_setSnapshotByCurrentBitmap]-channel = " + channel +", size = " + avChannels.size());
        for (AVChannel av : avChannels) {

            if (av.getChannel() == channel) {

                if (null != av.mIHardSnapshot && av.mVideoWith > 0 && av.mVideoHeight > 0) {
                    LogUtils.I("IOTCamera", "[TK_setSnapshotByCurrentBitmap]-截图, channel:" + channel + "     null != av.mIHardSnapshot   av.mVideoWith:" + av.mVideoWith + "    av.mVideoHeight:" + av.mVideoHeight);

                    if (mBitmapPixels == 0) {
                        b = av.mIHardSnapshot.hardSnapshot(snapshotPath, DEFAULT_BITMAP_PIXELS, av.mVideoWith, av.mVideoHeight);
                        LogUtils.I("IOTCamera", "[TK_setSnapshotByCurrentBitmap]-截图, bitmapPixels==0    b:" + b);
                    } else {
                        b = av.mIHardSnapshot.hardSnapshot(snapshotPath, mBitmapPixels, av.mVideoWith, av.mVideoHeight);
                        LogUtils.I("IOTCamera", "[TK_setSnapshotByCurrentBitmap]-截图, bitmapPixels!=0    b:" + b);
                    }
                } else {
                    LogUtils.I("IOTCamera", "[TK_setSnapshotByCurrentBitmap]-截图, null === av.mIHardSnapshot   channel:" + channel + "  av.mVideoWith:" + av.mVideoWith + "  mVideoHeight:" + av.mVideoHeight);
                }

                break;
            }
        }

        return b;
    }

    /**
     * Same as the three-argument form, but also forwards snapshotFlag to hardSnapshot.
     */
    @Override
    public boolean TK_setSnapshotByCurrentBitmap(int channel, String snapshotPath, long mBitmapPixels, boolean snapshotFlag) {
        boolean b = false;
        LogUtils.I("IOTCamera", "[TK_setSnapshotByCurrentBitmap]-channel = " + channel +", size = " + avChannels.size());
        for (AVChannel av : avChannels) {

            if (av.getChannel() == channel) {

                if (null != av.mIHardSnapshot && av.mVideoWith > 0 && av.mVideoHeight > 0) {
                    LogUtils.I("IOTCamera", "[TK_setSnapshotByCurrentBitmap]-截图, channel:" + channel + "     null != av.mIHardSnapshot   av.mVideoWith:" + av.mVideoWith + "    av.mVideoHeight:" + av.mVideoHeight);

                    if (mBitmapPixels == 0) {
                        b = av.mIHardSnapshot.hardSnapshot(snapshotPath, DEFAULT_BITMAP_PIXELS, av.mVideoWith, av.mVideoHeight, snapshotFlag);
                        LogUtils.I("IOTCamera", "[TK_setSnapshotByCurrentBitmap]-截图, bitmapPixels==0    b:" + b);
                    } else {
                        b = av.mIHardSnapshot.hardSnapshot(snapshotPath, mBitmapPixels, av.mVideoWith, av.mVideoHeight, snapshotFlag);
                        LogUtils.I("IOTCamera", "[TK_setSnapshotByCurrentBitmap]-截图, bitmapPixels!=0    b:" + b);
                    }
                } else {
                    LogUtils.I("IOTCamera", "[TK_setSnapshotByCurrentBitmap]-截图, null === av.mIHardSnapshot   channel:" + channel + "  av.mVideoWith:" + av.mVideoWith + "  mVideoHeight:" + av.mVideoHeight);
                }

                break;
            }
        }

        return b;
    }

    @Override
    public void TK_start(int channel) {
        TK_start(channel, 0);
    }

    /**
     * Adds or resumes the channel on the worker through startChannel; delay_ms reaches the device
     * start thread only when one is created.
     */
    @Override
    public void TK_start(int channel, int delay_ms) {
        TaskExecutor.executeOnWorker(new StartChannelTask(channel, delay_ms));
    }

    /**
     * Prefers the software decoder. Without one, the filter goes to the channel's TextureView,
     * which must then be a VideoMonitor, or the cast throws ClassCastException.
     */
    @Override
    public void TK_startAVFilter(int channel, String avGLFilter, boolean bPurgeCache) {
        for (AVChannel av : avChannels) {
            if (av.getChannel() == channel) {
                SoftwareVideoDecoder threadDecVideo = av.threadDecVideo;
                if (null != threadDecVideo) {
                    threadDecVideo.setFilter(avGLFilter, bPurgeCache);
                    LogUtils.I("IOTCamera", " TK_startAVFilter      Channel:" + av.getChannel());
                } else {
                    TextureView mTextureView = av.getmTextureView();
                    if (null != mTextureView) {
                        ((VideoMonitor) mTextureView).startAVFilter(avGLFilter, bPurgeCache);
                    }
                }

                break;
            }
        }
    }

    /**
     * Only sets the flag read through isEchoCancelerEnabled; no canceller is created here.
     */
    @Override
    public void TK_startAcousticEchoCanceler() {
        echoCancelerEnabled = true;
    }

    /**
     * isAudioRecording and timeInterval are not used. The recorder's video track is sized from the
     * channel's current width and height, then recording starts with the channel's video codec.
     * Returns false when the channel or its recorder is missing.
     */
    @Override
    public boolean TK_startRecordingForChannel(String filePath, boolean isAudioRecording, int channel, long timeInterval) {
        for (AVChannel avChannel : avChannels) {
            if (avChannel.getChannel() == channel && null != avChannel.mLocalRecording) {
                avChannel.mLocalRecording.setRecorderVideoTrack(avChannel.mVideoWith,avChannel.mVideoHeight);

                return avChannel.mLocalRecording.beginRecording(avChannel.mVideoCodec, filePath);
            }
        }
        return false;
    }

    /**
     * Same as TK_startRecordingForChannel, but first tells the recorder to skip audio; it requires
     * the channel's mLocalRecording to be set.
     */
    @Override
    public boolean TK_startRecordingWithoutAudio(String filePath, boolean isAudioRecording, int channel, long timeInterval) {
        boolean b = false;

        for (AVChannel avChannel : avChannels) {
            if (avChannel.getChannel() == channel) {
                avChannel.mLocalRecording.setSkipAudio();
                avChannel.mLocalRecording.setRecorderVideoTrack(avChannel.mVideoWith,avChannel.mVideoHeight);
                b = avChannel.mLocalRecording.beginRecording(avChannel.mVideoCodec, filePath);
                break;
            }
        }
        return b;

    }

    /**
     * Starts the audio-only receive thread once. It is a different thread
     * (threadOnlyRecvAudioData) from the one listening uses, and TK_stopRecvAudio stops it.
     */
    @Override
    public void TK_startRecvAudio(int channel) {
        for (AVChannel av : avChannels) {
            if (channel == av.getChannel()) {
                if (av.threadOnlyRecvAudioData == null) {
                    av.threadOnlyRecvAudioData = new AudioRecvThread(av, this);
                    av.threadOnlyRecvAudioData.start();
                }
                break;
            }
        }
    }

    /**
     * Starts a receive-only video thread once; a second call keeps the existing thread and its
     * original drop setting.
     */
    @Override
    public void TK_startRecvFrame(int channel, boolean isDropUnDecodeVideo) {
        for (AVChannel av : avChannels) {
            if (av.getChannel() == channel) {
                if (av.threadOnlyRecvVideoFrame == null) {
                    av.threadOnlyRecvVideoFrame = new VideoOnlyRecvThread(av, isDropUnDecodeVideo, this);
                    LogUtils.I("IOTCamera", "Start Thread 'Software' Receive Video.");
                    av.threadOnlyRecvVideoFrame.start();
                }

                break;
            }
        }
    }

    /**
     * Starts the echo-cancelling send thread once; TK_sendAecAudio feeds it and
     * TK_stopSendAudioChannel ends it.
     */
    @Override
    public void TK_startSendAudioChannel(int channel) {
        for (AVChannel av : avChannels) {
            if (av.getChannel() == channel) {
                // Clears the channel's audio queue so stale frames are not sent when the talk path
                // opens.
                av.AudioFrameQueue.clear();

                if (av.mThreadSendAudioForAEC == null) {
                    av.mThreadSendAudioForAEC = new AecAudioSendThread(av, this);
                    av.mThreadSendAudioForAEC.start();
                }

                break;
            }
        }
    }

    /**
     * Through startShowAsync and StartShowTask, realTime is always true, and by position the
     * caller's isCruiseOpen lands in the isOutputAudio parameter of startShowThread. YUV and RGB
     * output are off.
     */
    @Override
    public void TK_startShow(int channel, boolean isCruiseOpen, boolean runSoftwareDecode, boolean isDropVideo) {
        startShowAsync(channel, true, isCruiseOpen, runSoftwareDecode, isDropVideo);
    }

    /**
     * Like TK_startShow, but asks the software decoder for RGB output (format 3); this only
     * applies when the decoder is newly created.
     */
    @Override
    public void TK_startShowWithRGB(int channel, boolean isCruiseOpen, boolean runSoftwareDecode, boolean isDropVideo) {
        boolean isOutputYUV = false;
        boolean isOutputRGB = true;
        TaskExecutor.executeOnWorker(new StartShowTask(channel, true, isCruiseOpen, runSoftwareDecode, isDropVideo, isOutputYUV, isOutputRGB));
    }

    /**
     * Like TK_startShow, but asks the software decoder for YUV output (format 1); this only
     * applies when the decoder is newly created.
     */
    @Override
    public void TK_startShowWithYUV(int channel, boolean isCruiseOpen, boolean runSoftwareDecode, boolean isDropVideo) {
        boolean isOutputYUV = true;
        boolean isOutputRGB = false;
        TaskExecutor.executeOnWorker(new StartShowTask(channel, true, isCruiseOpen, runSoftwareDecode, isDropVideo, isOutputYUV, isOutputRGB));
    }

    public void TK_startSoundToDevice(int channel) {
        TK_startSoundToDevice(channel, false);
    }

    /**
     * Queues StartSpeakingTask with an audioType of 0.
     */
    @Override
    public void TK_startSoundToDevice(int channel, boolean isSupportTalk) {
        TaskExecutor.executeOnWorker(new StartSpeakingTask(channel, isSupportTalk, 0, this));
    }

    @Override
    public void TK_startSoundToDevice(int channel, boolean isSupportTalk, int audioType) {
        TaskExecutor.executeOnWorker(new StartSpeakingTask(channel, isSupportTalk, audioType, this));
    }

    /**
     * Queues StartListeningTask; isPlayBackOpen sets both the mute and the playback state on the
     * listening threads.
     */
    @Override
    public void TK_startSoundToPhone(int channel, boolean isPlayBackOpen) {
        TaskExecutor.executeOnWorker(new StartListeningTask(channel, isPlayBackOpen, this));
    }

    /**
     * The stop is queued on the worker, but the channel is removed from the list at once, so later
     * calls stop finding it while its threads are still being shut down.
     */
    @Override
    public void TK_stop(int channel) {

        AVChannel stopChan = null;
        for (AVChannel av : avChannels) {
            if (av.getChannel() == channel) {
                TaskExecutor.executeOnWorker(new StopChannelTask(av, true));
                stopChan = av;
                break;
            }
        }

        if (stopChan != null) {
            avChannels.remove(stopChan);
            LogUtils.E("IOTCamera", "[TK_stop]-remove channel = " + stopChan.getChannel());
        }
    }

    /**
     * Clears the flag and closes the current canceller, if there is one.
     */
    @Override
    public void TK_stopAcousticEchoCanceler() {
        echoCancelerEnabled = false;
        if(echoCanceler == null) {
            return;
        }
        echoCanceler.close();
        echoCanceler = null;
    }

    /**
     * Returns false for an unknown channel; otherwise returns the recorder's stopRecording result.
     */
    @Override
    public boolean TK_stopRecording(int Channel) {
        boolean b = false;
        for (AVChannel av : avChannels) {
            if (av.getChannel() == Channel) {
                b = av.mLocalRecording.stopRecording();
                return b;
            }
        }
        return b;
    }

    /**
     * Stops only the audio-only receive thread, waiting up to 300 ms.
     */
    @Override
    public void TK_stopRecvAudio(int channel) {
        for (AVChannel av : avChannels) {
            if (channel == av.getChannel() && av.threadOnlyRecvAudioData != null) {
                av.threadOnlyRecvAudioData.requestStop();
                try {
                    av.threadOnlyRecvAudioData.interrupt();
                    av.threadOnlyRecvAudioData.join(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                av.threadOnlyRecvAudioData = null;
                break;
            }
        }
    }

    /**
     * Stops the receive-only video thread, waiting up to 300 ms; the display pipeline's threads
     * are left alone.
     */
    @Override
    public void TK_stopRecvFrame(int channel) {
        for (AVChannel av : avChannels) {
            if (av.getChannel() == channel) {
                if (av.threadOnlyRecvVideoFrame != null) {
                    av.threadOnlyRecvVideoFrame.stopThread();
                    try {
                        av.threadOnlyRecvVideoFrame.interrupt();
                        av.threadOnlyRecvVideoFrame.join(300);
                        LogUtils.I("IOTCamera", "Stop Thread  Only Receive Video.");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    av.threadOnlyRecvVideoFrame = null;
                }

                break;
            }
        }
    }

    /**
     * Stops the echo-cancelling send thread, waiting up to 300 ms.
     */
    @Override
    public void TK_stopSendAudioChannel(int channel) {
        for (AVChannel av : avChannels) {
            if (av.getChannel() == channel) {
                if (av.mThreadSendAudioForAEC != null) {
                    av.mThreadSendAudioForAEC.stopThread();
                    try {
                        av.mThreadSendAudioForAEC.interrupt();
                        av.mThreadSendAudioForAEC.join(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    av.mThreadSendAudioForAEC = null;
                }

                break;
            }
        }
    }

    /**
     * For every channel, the video threads are stopped later on the worker, while the frame queue
     * is cleared at once on the calling thread.
     */
    @Override
    public void TK_stopShow() {
        for (AVChannel av : avChannels) {
            // stop threadRecvVideo
            TaskExecutor.executeOnWorker(new StopShowTask(av,true));

            /**
             * stop decoding when stopShow
             */
            if (av.VideoFrameQueue != null) {
                av.VideoFrameQueue.clear();
                LogUtils.I("IOTCamera", "Stop decode audio/video frame,and clean the frame queue");
            }
        }
    }

    /**
     * Stops one channel's video threads; see stopShowAsync.
     */
    @Override
    public void TK_stopShow(int channel) {
        stopShowAsync(channel, true);
    }

    @Override
    public void TK_stopSoundToDevice(int channel) {
        TaskExecutor.executeOnWorker(new StopSpeakingTask(channel));
    }

    @Override
    public void TK_stopSoundToPhone(int channel) {
        TaskExecutor.executeOnWorker(new StopListeningTask(channel));
    }

    /**
     * Removes the listener if present and reports whether it was removed; the other unregister
     * methods that return boolean follow the same rule.
     */
    @Override
    public boolean TK_unRegisterDisplayYuvListener(InterfaceCtrl.OnDisplayYuvListener simpleDisplayYuvListener) {
        boolean istrue = false;
        if (this.simpleDisplayYuvListeners.contains(simpleDisplayYuvListener)) {
            this.simpleDisplayYuvListeners.remove(simpleDisplayYuvListener);
            istrue = true;
        }

        return istrue;
    }

    @Override
    public void TK_unRegisterFrameInfoListener() {
        this.simpleFrameInfoListener = null;
    }

    @Override
    public boolean TK_unRegisterRDTListener(InterfaceCtrl.SimpleIRegisterRDTListener rdtListener) {
        boolean istrue = false;
        if (this.simpleRdtListeners.contains(rdtListener)) {
            LogUtils.E("IOTCamera", "unregister RDT listener：" + rdtListener);
            this.simpleRdtListeners.remove(rdtListener);
            istrue = true;
        }
        return istrue;
    }

    @Override
    public boolean TK_unRegisterRgbListener(InterfaceCtrl.OnDecoderRgbListener rgbDatalistener) {
        boolean istrue = false;
        if (this.simpleRgbListeners.contains(rgbDatalistener)) {
            this.simpleRgbListeners.remove(rgbDatalistener);
            istrue = true;
        }
        return istrue;
    }

    @Override
    public boolean TK_unRegisterYuvListener(InterfaceCtrl.OnDecoderYuvListener yuvListener) {
        boolean istrue = false;
        if (this.simpleYuvListeners.contains(yuvListener)) {
            this.simpleYuvListeners.remove(yuvListener);
            istrue = true;
        }
        return istrue;
    }

    @Override
    public void TK_unregisterAudioListener() {
        this.simpleAudioListener = null;
    }

    @Override
    public boolean TK_unregisterIOTCListener(InterfaceCtrl.SimpleIRegisterIOTCListener listener) {
        boolean istrue = false;
        if (simpleIotcListeners.contains(listener)) {
            LogUtils.I("IOTCamera", "unregister IOTC listener");
            this.simpleIotcListeners.remove(listener);
            istrue = true;
        }
        return istrue;
    }

    @Override
    public boolean TK_unregisterKYSDKListeners(InterfaceCtrl.SimpleKYSDKListener listener) {
        boolean istrue = false;
        if (simpleKysdkListeners.contains(listener)) {
            LogUtils.I("IOTCamera", "unregister TK_registerKYSDKListeners");
            this.simpleKysdkListeners.remove(listener);
            istrue = true;
        }

        return istrue;
    }

    @Override
    public boolean TK_unregisterVideoDataListeners(InterfaceCtrl.SimpleIRegisterVideoDataListener simpleVideoDataListener) {
        boolean istrue = false;
        if (this.simpleVideoDataListeners.contains(simpleVideoDataListener)) {
            LogUtils.I("IOTCamera", "unregister videoData listener");
            this.simpleVideoDataListeners.remove(simpleVideoDataListener);
            istrue = true;
        }

        return istrue;
    }

    @Override
    public void TK_writeRDT(byte[] buf) {
        if (rdtSession != null)
            rdtSession.writeData(buf);
    }
	
    /**
     * Starts only the status thread, without a connect thread, if none is running; stopcheck ends
     * it.
     */
    public void check(){
        if (devStatusThread == null) {
            devStatusThread = new DevStatusThread(this);
            devStatusThread.start();
        }
    }
    
    /**
     * Keeps the user name and password that were stored earlier.
     */
    public void connect(String uid){
        this.devUid = uid;
        TaskExecutor.executeOnWorker(connectTask);
    }

    public void disconnect() {
        TK_disconnect();
    }

    public int getAVChannelCount() {
        return TK_getAVChannelCount();
    }

    public int getAudioInputCodecId(int channel) {
        return TK_getAudioInputCodecId(channel);
    }

    public int getAudioOutputCodecId(int channel) {
        return TK_getAudioOutputCodecId(channel);
    }

    public String getAuthKey() {
        return authKey;
    }

    public long getChannelServiceType(int channel) {
        return TK_getServiceTypeOfChannel(channel);
    }

    public String getDevUID() {
        return devUid;
    }

    public int getDispFrmPreSec() {
        return dispFrmPreSec;
    }

    public int getFreeChannelCommand() {
        return IOTCAPIs.IOTC_Session_Get_Free_Channel(sessionId);
    }

    public long getIpCamStartTime() {
        return ipCamStartTime;
    }

    public boolean getIsFirstFrame() {
        return isFirstFrame;
    }

    public int getIsUseAuthkey() {
        return useAuthKey;
    }

    /**
     * Returns the channel's last bitmap unless it is null or recycled; a recycled bitmap counts as
     * none.
     */
    public Bitmap getLastBitmap(int channel) {
        for (AVChannel av : avChannels) {
            if (av.getChannel() == channel) {
                if (av.bitmapDVR != null && !av.bitmapDVR.isRecycled())
                    return av.bitmapDVR;
            }
        }

        return null;
    }

    public int getMSID() {
        return sessionId;
    }

    public boolean getNoMonitorFlag() {
        return noMonitorFlag;
    }

    public int getRecvFrmPreSec() {
        return recvFrmPreSec;
    }

    public int getSessionMode() {
        return sessionMode;
    }

    public int getVideoCodecId(int channel) {
        return TK_getVideoCodecId(channel);
    }

    public int getbResend() {
        return resendFlags[0];
    }

    public int getbTalkResend() {
        return talkResendFlags[0];
    }

    public List<AVChannel> getmAVChannels() {
        return avChannels;
    }

    protected AcousticEchoCanceler getEchoCanceler() {
        return echoCanceler;
    }

    /**
     * clear=true resets the counter to 0 and returns; otherwise the call adds one, so three calls
     * after a reset leave 3.
     */
    public void increaseDispFrmPreSec(boolean clear) {
        if (clear) {
            this.dispFrmPreSec = 0;
            return;
        }

        this.dispFrmPreSec++;
    }

    public void increaseRecvFrmPreSec(boolean clear) {
        if (clear) {
            this.recvFrmPreSec = 0;
            return;
        }

        this.recvFrmPreSec++;
    }

    public boolean isChannelConnected(int channel) {
        return TK_isChannelConnected(channel);
    }

    public boolean isSessionConnected() {
        return TK_isSessionConnected();
    }

    protected void unregisterHardSnapshot(int channel) {
        for (AVChannel av : avChannels) {
            if (av.getChannel() == channel) {
                av.unregisterHardSnapshot();
                break;
            }
        }
    }

    protected AudioRecord getAudioRecord() {
        return audioRecord;
    }

    protected AudioPlayConfig getDecoderConfig() {
        return decoderConfig;
    }

    protected IRegisterFrameInfoListener getFrameInfoListener() {
        return frameInfoListener;
    }
    protected OnAudioListener getAudioListener() {
        return audioListener;
    }

    protected OnDecodeListener getDecodeListener() {
        return decodeListener;
    }

    protected List<InterfaceCtrl.OnDecoderRgbListener> getRgbListeners() {
        return simpleRgbListeners;
    }

    protected List<InterfaceCtrl.OnDecoderYuvListener> getYuvListeners() {
        return simpleYuvListeners;
    }

    protected int[] getResendFlags() {
        return resendFlags;
    }

    public void registerAudioListener(OnAudioListener audioListener) {
        this.audioListener = audioListener;
    }
    /**
     * <p>regsiter monitor that receive the info of frame.</p>
     *
     * @param frameInfoListener
     */
    public void registerFrameInfoListener(IRegisterFrameInfoListener frameInfoListener) {
        this.frameInfoListener = frameInfoListener;
    }
    
    /**
     * Legacy registration, kept in iotcListeners; returns false for a duplicate.
     */
    public boolean registerIOTCListener(IRegisterIOTCListener listener) {
        boolean isregister = false;
        if (!this.iotcListeners.contains(listener)) {
            LogUtils.I("IOTCamera", "register IOTC listener");
            this.iotcListeners.add(listener);
            isregister = true;
        }
        
        return isregister;
    }

    public boolean registerVideoDataListeners(IRegisterVideoDataListener listener) {
        boolean istrue = false;
        if (!this.videoDataListeners.contains(listener)) {
            LogUtils.I("IOTCamera", "register videoData listener");
            this.videoDataListeners.add(listener);
            istrue = true;
        }
        
        return istrue;
    }
    public void removeAllCmd() {
        LogUtils.I("IOTCamera", "removeAllCmd ");
        TK_removeAllCmd();
    }
    protected int getSessionId() {
        return sessionId;
    }
    public void sendIOCtrl(int channelId, int ioType, byte[] sendBuff){
        TK_sendIOCtrlToChannel(channelId, ioType, sendBuff);
    }
    public void setAudioInputCodecId(int channelId, int codecId) {
        TK_setAudioInputCodecId(channelId, codecId);
    }
    public void setAuthKey(String authKey) {
        this.authKey = authKey;
    }
    public void setIsFirstFrame(boolean isFirstFrame) {
        this.isFirstFrame = isFirstFrame;
    }
    public void setIsUseAuthkey(int useAuthKey) {
        this.useAuthKey = useAuthKey;
    }

    public void setNoMonitorFlag(boolean flag) {
        this.noMonitorFlag = flag;
    }
    
    public void setOnDecodeListener(OnDecodeListener decodeListener) {
        this.decodeListener = decodeListener;
    }
    public void setSnapshot(Context context, int channelId, String snapshot) {
        TK_setSnapshot(channelId, snapshot);
    }
    public boolean setSnapshotByCurrentBitmap(Context context, int channel, String snapshotPath ) {
        return TK_setSnapshotByCurrentBitmap(channel, snapshotPath, DEFAULT_BITMAP_PIXELS);
    }
    /**
     * <p>Registers a video file in the media store.</p>
     *
     * @param filePath video file path
     */
    public void setThumbnailPath(String filePath, Context context) {
        // Inserts a MediaStore video row pointing at filePath with the MIME type video/mp4, then
        // notifies observers of the video collection; the file itself is not checked.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, filePath);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        context.getContentResolver().notifyChange(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null);
    }
    /**
     * The channel number is passed as both avChannel and avIndex; startConnection does not use
     * avIndex.
     */
    public void start(int channel, String username, String password) {
        startConnection(channel, channel, username, password);
    }
    
    /**
     * use Acoustic EchoCanceler
     */
    public void startAcousticEchoCanceler() {
        TK_startAcousticEchoCanceler();
    }
    
    public void startListening(int channel, boolean listening) {
        TK_startSoundToPhone(channel, listening);
    }
    /**
     * Always records the channel at index 0 of avChannels, the oldest one still registered;
     * returns false when no channel exists.
     */
    public boolean startRecording(String filePath, boolean isAudioRecording) {
        boolean b = false;
        if (avChannels.size()>0) {
            avChannels.get(0).mLocalRecording.setRecorderVideoTrack(avChannels.get(0).mVideoWith,avChannels.get(0).mVideoHeight);
            b = avChannels.get(0).mLocalRecording.beginRecording(avChannels.get(0).mVideoCodec, filePath);
        }
        
        return b;
    }
    public boolean startRecordingWithoutAudio(String filePath, boolean isAudioRecording) {
        boolean b = false;
        if (avChannels.size()>0) {
            avChannels.get(0).mLocalRecording.setSkipAudio();
            avChannels.get(0).mLocalRecording.setRecorderVideoTrack(avChannels.get(0).mVideoWith,avChannels.get(0).mVideoHeight);
            b = avChannels.get(0).mLocalRecording.beginRecording(avChannels.get(0).mVideoCodec, filePath);
        }    
        return b;
    }
    /**
     * Same task as TK_startShow, with the default output format; isCruiseOpen again becomes
     * isOutputAudio by position.
     */
    public void startShow(int channel, boolean isCruiseOpen, boolean runSoftwareDecode, boolean isDropVideo) {
        boolean isOutputYUV = false;
        boolean isOutputRGB = false;
        TaskExecutor.executeOnWorker(new StartShowTask(channel, true, isCruiseOpen, runSoftwareDecode, isDropVideo, isOutputYUV, isOutputRGB));
    }
    public void startShowWithYUV(int channel, boolean isCruiseOpen, boolean runSoftwareDecode, boolean isDropVideo) {
        TK_startShowWithYUV(channel, isCruiseOpen, runSoftwareDecode, isDropVideo);
    }
    public void startSpeaking(int channel) {
        TK_startSoundToDevice(channel);
    }
    public void stop(int channel) {
        TK_stop(channel);
    }

    /**
     * stop AEC
     */
    public void stopAcousticEchoCanceler() {
        TK_stopAcousticEchoCanceler();
    }
    
    public void stopListening(int channel) {
        TK_stopSoundToPhone(channel);
    }
    public boolean stopRecording(int Channel){
        return TK_stopRecording(Channel);
    }
    public void stopShow() {
        TK_stopShow();
    }
    public void stopSpeaking(int channel) {
        TK_stopSoundToDevice(channel);
    }
    /**
     * Sets the status thread's stop flag, interrupts it, waits up to 300 ms and then drops the
     * reference.
     */
    public void stopcheck(){
        if (devStatusThread != null)
            devStatusThread.stopThread();
        
        if(devStatusThread!=null){
            try {
                devStatusThread.interrupt();
                devStatusThread.join(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            devStatusThread = null;
        }
    }
    
    
    
    protected InterfaceCtrl.SimpleCameraListener getSimpleCameraListener() {
        return simpleCameraListener;
    }
    protected InterfaceCtrl.SimpleIRegisterFrameInfoListener getSimpleFrameInfoListener() {
        return simpleFrameInfoListener;
    }
    public void unRegisterFrameInfoListener() {
        this.frameInfoListener = null;
    }
    
    public boolean unregisterIOTCListener(IRegisterIOTCListener listener) {
        boolean istrue = false;
        if (iotcListeners.contains(listener)) {
            LogUtils.I("IOTCamera", "unregister IOTC listener");
            this.iotcListeners.remove(listener);
            istrue = true;
        }
        return istrue;
    }
    
    public boolean unregisterVideoDataListeners(IRegisterVideoDataListener simpleVideoDataListener) {
        boolean istrue = false;
        if (this.videoDataListeners.contains(simpleVideoDataListener)) {
            LogUtils.I("IOTCamera", "unregister videoData listener");
            this.videoDataListeners.remove(simpleVideoDataListener);
            istrue = true;
        }
        
        return istrue;
    }
    
    
    protected List<InterfaceCtrl.SimpleIRegisterIOTCListener> getSimpleIotcListeners() {
        return simpleIotcListeners;
    }
    protected List<InterfaceCtrl.SimpleIRegisterRDTListener> getSimpleRdtListeners() {
        return simpleRdtListeners;
    }
    protected List<InterfaceCtrl.SimpleIRegisterVideoDataListener> getSimpleVideoDataListeners() {
        return simpleVideoDataListeners;
    }
    protected InterfaceCtrl.SimpleOnAudioListener getSimpleAudioListener() {
        return simpleAudioListener;
    }
    protected InterfaceCtrl.SimpleOnDecodeListener getSimpleDecodeListener() {
        return simpleDecodeListener;
    }

    /**
     * The vendor package check runs first; only after it does initSdk start the SDK.
     */
    public static synchronized int TK_initIOTC(String vendor) {
        PermissionCheck.enforcePackageName(vendor);
        return initSdk();
    }

    /**
     * Worker task that adds or resumes a channel through startChannel.
     */
    private class StartChannelTask implements Runnable {
        private int channel;
        private int delay_ms;
        StartChannelTask(int channel, int delay_ms) {
            this.channel = channel;
            this.delay_ms = delay_ms;
        }
        @Override
        public void run() {
			startChannel(channel, delay_ms);
        }
    }
    protected void setVideoSessionId(int videoSessionId) {
        this.videoSessionId = videoSessionId;
    }
    protected void setRecvFrmPreSec(int recvFrmPreSec) {
        this.recvFrmPreSec = recvFrmPreSec;
    }

    public void stopShow(int channel) {
        TK_stopShow(channel);
    }

    /**
     * Names every license-check thread CheckThread so it can be picked out in thread dumps and
     * logs.
     */
    public static class CheckThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            t.setName("CheckThread");
            return t;
        }
    }
    /**
     * Same flow as TK_initIOTCWithLicenseKey, but with no license key and no master region. A
     * stale cache starts a background check, and a result of 10001 or 10002 starts the SDK and is
     * cached. A valid cache starts the SDK synchronously and calls callback on the caller's
     * thread.
     */
    public static synchronized void TK_initIOTC(Context context, String vendor, TK_Listener callback) {
        appVersionCode = getAppVersionCode(context);
        savedVersionCode = (long) SPUtil.get(versionCodeKey, 0L);
        licenseKeyCode = (int) SPUtil.get(licenseKeyCodeKey, 0);
        validityDate = (long) SPUtil.get(validityDateKey, 0L);
        
        long curTime = System.currentTimeMillis();
        LogUtils.I("IOTCamera", "TK_initIOTC mLicenseKeyCode = " + licenseKeyCode + ", mValidityDate = " + validityDate
                + ", versionCode = " + savedVersionCode);
        // Same staleness test as in TK_initIOTCWithLicenseKey.
        if ((licenseKeyCode != 10001 && validityDate <= curTime) || savedVersionCode != appVersionCode) {
            if (licenseExecutor == null) {
                licenseExecutor =
                        new ThreadPoolExecutor(2, 2, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                                new CheckThreadFactory(), new ThreadPoolExecutor.AbortPolicy());
            }
            licenseExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.doInBackground();
                        startInitTimeout(callback);
                    }
                    new VerifyTimeTask(vendor, new OnCheckListener() {
                        @Override
                        public void result(int code, long time, String msg) {
                            LogUtils.I("IOTCamera", "code = " + code);
                            cancelTimer();
                            if (code == 10001) {// Free Time
                                int ret = initSdk();
                                if (ret >= 0) {
                                    SPUtil.put(versionCodeKey, appVersionCode);
                                    SPUtil.put(licenseKeyCodeKey, 10001);
                                    if (callback != null) {
                                        callback.success();
                                    }
                                } else {
                                    if (callback != null) {
                                        callback.failure(ret);
                                    }
                                }
                            } else if (code == 10002) {// RealTime
                                int ret = initSdk();
                                if (ret >= 0) {
                                    SPUtil.put(versionCodeKey, appVersionCode);
                                    SPUtil.put(licenseKeyCodeKey, 10002);
                                    SPUtil.put(validityDateKey, time * 1000);
                                    if (callback != null) {
                                        callback.success();
                                    }
                                } else {
                                    if (callback != null) {
                                        callback.failure(ret);
                                    }
                                }
                            } else if (code == -10000) {
                                
                                SPUtil.put(versionCodeKey, 0L);
                                SPUtil.put(licenseKeyCodeKey, 0);
                                SPUtil.put(validityDateKey, 0L);
                                if (callback != null) {
                                    callback.failure(code);
                                }
                                LogUtils.E("IOTCamera", "LICENSE KEY INVALIDITY");
                            } else if (code == -10003) {
                                
                                SPUtil.put(versionCodeKey, 0L);
                                SPUtil.put(licenseKeyCodeKey, 0);
                                SPUtil.put(validityDateKey, 0L);
                                if (callback != null) {
                                    callback.failure(code);
                                }
                                LogUtils.E("IOTCamera", "LICENSE KEY EXPIRED");
                            } else if (code < 0) {
                                
                                SPUtil.put(versionCodeKey, 0L);
                                SPUtil.put(licenseKeyCodeKey, 0);
                                SPUtil.put(validityDateKey, 0L);
                                if (callback != null) {
                                    callback.failure(code);
                                }
                                LogUtils.E("IOTCamera", "INIT IOTC FAILED");
                            }
                        }
                    }).execute();
                }
            });
        } else {
            int ret = initSdk();
            LogUtils.I("IOTCamera", "[TK_initIOTC]-ret = " + ret);
            if (ret >= 0) {
                if (callback != null) {
                    callback.success();
                }
            } else {
                SPUtil.put(versionCodeKey, 0L);
                SPUtil.put(licenseKeyCodeKey, 0);
                SPUtil.put(validityDateKey, 0L);
                if (callback != null) {
                    callback.failure(ret);
                }
            }
        }
    }
    /**
     * Worker task that clears the channel's audio queue and starts the plain send thread with the
     * given talk flag and audio type; a thread that already exists keeps its original settings.
     */
    private class StartSpeakingTask implements Runnable {
        private int channel;
        private boolean isSupportTalk;
        private int audioType;
        private Camera simpleCamera;

        StartSpeakingTask(int channel, boolean isSupportTalk, int audioType, Camera simpleCamera) {
            this.channel = channel;
            this.isSupportTalk = isSupportTalk;
            this.audioType = audioType;
            this.simpleCamera = simpleCamera;
        }

        @Override
        public void run() {
            for (AVChannel av : avChannels) {
                if (av.getChannel() == channel) {
                    // Clears the channel's audio queue before sending starts; an existing send thread
                    // is reused.
                    av.AudioFrameQueue.clear();
                    if (av.mThreadSendAudio == null) {
                        av.mThreadSendAudio = new AudioSendThread(av, simpleCamera, isSupportTalk, audioType);
                        av.mThreadSendAudio.start();
                    }
                    break;
                }
            }
        }
    }
    /**
     * Worker task that stops one channel's video threads; isStop is forwarded to the receive
     * threads' stopThread.
     */
    private class StopShowTask implements Runnable{
        private AVChannel av;
        private boolean isStop;
        StopShowTask(AVChannel av,boolean isStop){
            this.av = av;
            this.isStop = isStop;
        }
        @Override
        public void run() {
            // stop threadRecvVideo
            stopVideoThreads(av, isStop);
        }
    }
    /**
     * Holds the start-show arguments. The fields named isCruiseOpen and isOutputAudio are passed
     * to startShowThread as its realTime and isOutputAudio parameters.
     */
    private class StartShowTask implements Runnable{
        private int channel;
        private boolean isCruiseOpen;
        private boolean isOutputAudio;
        private boolean runSoftwareDecode;
        private boolean isDropVideo;
        private boolean isOutputYUV;
        private boolean isOutputRGB;
        StartShowTask(int channel, boolean isCruiseOpen, boolean isOutputAudio, boolean runSoftwareDecode, boolean isDropVideo, boolean isOutputYUV, boolean isOutputRGB){
            this.channel = channel;
            this.isOutputAudio = isOutputAudio;
            this.isCruiseOpen = isCruiseOpen;
            this.runSoftwareDecode = runSoftwareDecode;
            this.isDropVideo = isDropVideo;
            this.isOutputYUV = isOutputYUV;
            this.isOutputRGB = isOutputRGB;
        }
        @Override
        public void run() {
			startShowThread(channel, isCruiseOpen, isOutputAudio, runSoftwareDecode, isDropVideo, isOutputYUV, isOutputRGB);
        }
    }
    /**
     * Sets listening before anything else, so TK_setOutputAudioData(false) leaves the shared
     * receive thread running. Missing receive and decode threads are started and existing ones are
     * kept. On every call, isPlayBackOpen is applied to both the mute and the playback state.
     */
    private class StartListeningTask implements Runnable{
        private int channel;
        private boolean isPlayBackOpen;
        private Camera camera;
        StartListeningTask(int channel, boolean isPlayBackOpen, Camera camera){
            this.channel = channel;
            this.isPlayBackOpen = isPlayBackOpen;
            this.camera = camera;
        }
        @Override
        public void run() {
            for (AVChannel av : avChannels) {
                if (channel == av.getChannel()) {
                    av.setListening(true);
                    av.AudioFrameQueue.clear();
                    if (av.threadRecvAudio == null) {
                        av.threadRecvAudio = new AudioRecvThread2(av, camera);
                        av.threadRecvAudio.start();
                    }
                    av.threadRecvAudio.setMuted(isPlayBackOpen);
                    if (av.threadDecodeAudio == null) {
                        av.threadDecodeAudio = new ThreadDecodeAudio(av, camera);
                        av.threadDecodeAudio.start();
                    }
                    av.threadDecodeAudio.setPlayEnabled(isPlayBackOpen);
                    break;
                }
            }
        }
    }
    /**
     * Worker task that stops one channel's plain audio send thread.
     */
    private class StopSpeakingTask implements Runnable{
        private int channel;
        StopSpeakingTask(int channel){
            this.channel = channel;
        }
        @Override
        public void run() {
            for (AVChannel av : avChannels) {
                if (av.getChannel() == channel) {
                    stopAudioSend(av);
                    break;
                }
            }
        }
    }
    /**
     * Worker task that stops the listening threads and then clears the channel's audio queue, so
     * no frames are left over for a later start.
     */
    private class StopListeningTask implements Runnable{
        private int channel;
        StopListeningTask(int channel){
            this.channel = channel;
        }
        @Override
        public void run() {
            for (AVChannel av : avChannels) {
                if (channel == av.getChannel()) {
                    stopListeningThreads(av);
                    if (av.AudioFrameQueue != null) {
                        av.AudioFrameQueue.clear();
                    }
                    break;
                }
            }
        }
    }
    /**
     * Worker task that runs the full per-channel stop used by TK_stop.
     */
    private class StopChannelTask implements  Runnable{
        private AVChannel av;
        private boolean isStop;
        StopChannelTask(AVChannel av, boolean isStop){
            this.av = av;
            this.isStop = isStop;
        }
        @Override
        public void run() {
            stopChannel(av, isStop);
        }
    }

    /**
     * set video display
     */
    protected void setTextureView(TextureView textureView, int channel) {
        // Attaches the view to the matching channel; unknown channels are ignored.
        LogUtils.I("VideoMonitor", "setTextureView channel = " + channel);
        for (AVChannel av : avChannels) {
            if (av.getChannel() == channel) {
                av.setTextureView(textureView);
                break;
            }
        }
    }
    /**
     * Protected setters that write the state which the matching protected getters expose to helper
     * threads.
     */
    protected void setEchoCanceler(AcousticEchoCanceler echoCanceler) {
        this.echoCanceler = echoCanceler;
    }
    protected void setDecoderConfig(AudioPlayConfig config) {
        this.decoderConfig =config;
    }
    protected void setAudioRecord(AudioRecord audioRecord) {
        this.audioRecord = audioRecord;
    }
    protected void setHardDecodeEnabled(boolean hardDecodeEnabled) {
        this.hardDecodeEnabled = hardDecodeEnabled;
    }
    /**
     * Returns the channel's recorder, or null with an error log when the channel is unknown.
     */
    protected LocalRecording getLocalRecording(int channel) {
        for (AVChannel av : avChannels) {
            if (av.getChannel() == channel) {
                return av.mLocalRecording;
            }
        }

        LogUtils.E("IOTCamera", "[getLocalRecording]-return null");

        return null;
    }
    protected void setIpCamStartTime(long ipCamStartTime) {
        this.ipCamStartTime = ipCamStartTime;
    }
    protected void setUserName(String userName) {
        this.userName = userName;
    }
    protected void setRetryCount(int count) {
        this.retryCount = count;
    }
    protected void setPassword(String password) {
        this.password = password;
    }
    /**
     * Queues the default-format show task. YUV and RGB output are both off, which gives format 0
     * if a decoder is created.
     */
    protected void startShowAsync(int channel, boolean realTime, boolean isOutputAudio,
                                 boolean runSoftwareDecode, boolean isDropUnDecodeVideo) {
        TaskExecutor.executeOnWorker(new StartShowTask(channel, realTime, isOutputAudio, runSoftwareDecode, isDropUnDecodeVideo, false, false));
    }
    
    /**
     * Acts on the first matching channel: the thread stop is queued, while the frame queue is
     * cleared at once.
     */
    protected void stopShowAsync(final int channel, boolean stop) {

        for (AVChannel av : avChannels) {
            if (av.getChannel() == channel) {
                TaskExecutor.executeOnWorker(new StopShowTask(av, stop));

                /**
                 * stop decoding when stopShow
                 */
                if (av.VideoFrameQueue != null) {
                    av.VideoFrameQueue.clear();
                    LogUtils.I("IOTCamera", "Stop decode audio/video frame,and clean the frame queue");
                }

                break;
            }
        }
    }
    /**
     * Chooses the decode path on each call. The hardware path, through VideoRecvThread, is used
     * when the API level is at least 16 and software decoding was not requested; otherwise
     * VideoReceiveThread and SoftwareVideoDecoder are used. Existing threads are reused, and the
     * drop flag is updated on every call. The output format is set only when the decoder is first
     * created, so switching between YUV, RGB and default needs a stop show first.
     */
    private void startShowThread(int channel, boolean realTime, boolean isOutputAudio, boolean runSoftwareDecode, boolean isDropUnDecodeVideo, boolean isOutputYUV, boolean isOutputRGB) {

        LogUtils.E("IOTCamera", "[startShowThread]-runSoftwareDecode = " + runSoftwareDecode + ", isGetYUV = " + isOutputYUV + ", isGetRGB = " + isOutputRGB);
        for (AVChannel av : avChannels) {
            if (av.getChannel() == channel) {

                // The channel's hardware flag is updated even when the chosen threads already
                // exist.
                av.setHwDecode(!runSoftwareDecode);


                int currentapiVersion = Build.VERSION.SDK_INT;

                // Stale frames are discarded before the receive threads, new or reused, carry on.
                if (av.VideoFrameQueue != null) {
                    av.VideoFrameQueue.clear();
                }

                if (currentapiVersion >= Build.VERSION_CODES.JELLY_BEAN && !runSoftwareDecode) {

                    LogUtils.I("IOTCamera", "Current api Version (" + currentapiVersion + "),run Hardware Decode. isDropFrame : " + isDropUnDecodeVideo);
                    
                    if (av.threadMediaCodecRecvVideo == null) {
                        av.threadMediaCodecRecvVideo = new VideoRecvThread(av, isOutputAudio, realTime, this);
                        LogUtils.I("IOTCamera", "Start Thread 'Hardware' Receive/Decode Video.    Channel:" + av.getChannel());
                        av.threadMediaCodecRecvVideo.start();
                    }

                    av.threadMediaCodecRecvVideo.setDropFrame(isDropUnDecodeVideo);
                } else {
                    LogUtils.I("IOTCamera", "Current api Version (" + currentapiVersion + "),run Software Decode. isDropFrame:" + isDropUnDecodeVideo + " avChannel:" + channel);
                    if (av.threadRecvVideo == null) {
                        av.threadRecvVideo = new VideoReceiveThread(av, isOutputAudio, realTime, this);
                        LogUtils.I("IOTCamera", "Start Thread 'Software' Receive Video.   Channel:" + av.getChannel());

                        av.threadRecvVideo.start();
                    }
                    av.threadRecvVideo.setDropFrame(isDropUnDecodeVideo);
                    if (av.threadDecVideo == null) {
                        av.threadDecVideo = new SoftwareVideoDecoder(av, this);
                        LogUtils.I("IOTCamera", "Start Thread 'Software' Decode Video.    Channel:" + av.getChannel());
                        av.threadDecVideo.start();
                        if (isOutputYUV) {
                            av.threadDecVideo.setOutputFormat(1);// 1 -- YUV
                        } else {
                            if (isOutputRGB) {
                                av.threadDecVideo.setOutputFormat(3);// 3 -- RGB
                            } else
                                av.threadDecVideo.setOutputFormat(0);// 0 -- default
                        }
                    }
                }

                break;
            }
        }
    }
    /**
     * Stops listening. If the channel is recording and has a decode thread, receiving continues
     * unmuted with playback off, and the method returns early. Otherwise the receive, decode and
     * play threads are stopped in that order, with waits of up to 500, 300 and 300 ms.
     */
    private void stopListeningThreads(AVChannel av) {
        LogUtils.I("IOTCamera", "--.stopListening--- ch:" + av.getChannel());
        if (av.threadRecvAudio != null) {
            av.setListening(false);

            if (avChannels.size() > 0) {
                for (AVChannel avChannel : avChannels) {
                    if (avChannel.getChannel() == av.getChannel() && avChannel.mLocalRecording.isRecording()) {
                        // a recording is running: keep receiving audio, only stop playback
                        av.threadRecvAudio.setMuted(false);
                        if (av.threadDecodeAudio != null) {
                            av.threadDecodeAudio.setPlayEnabled(false);
                            return;
                        }
                    }
                }
            }

            av.threadRecvAudio.stopThread();
            try {
                av.threadRecvAudio.interrupt();
                av.threadRecvAudio.join(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        av.threadRecvAudio = null;

        if (av.threadDecodeAudio != null) {
            av.threadDecodeAudio.stopDecoding();
            try {
                av.threadDecodeAudio.interrupt();
                av.threadDecodeAudio.join(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        av.threadDecodeAudio = null;

        if (av.mThreadPlayAudio != null) {
            av.mThreadPlayAudio.requestStop();
            try {
                av.mThreadPlayAudio.interrupt();
                av.mThreadPlayAudio.join(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            av.mThreadPlayAudio = null;
        }

        
    }
    /**
     * Stops the hardware receive/decode thread, the software receive thread and the software
     * decoder, waiting up to 500, 500 and 300 ms; stop is forwarded to both receive threads.
     */
    private void stopVideoThreads(AVChannel av, boolean stop) {
        if (av.threadMediaCodecRecvVideo != null) {
            av.threadMediaCodecRecvVideo.stopThread(stop);
            try {
                av.threadMediaCodecRecvVideo.interrupt();
                av.threadMediaCodecRecvVideo.join(500);
                LogUtils.I("IOTCamera", "Stop Thread 'Hardware' Receive/Decode Video.");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            av.threadMediaCodecRecvVideo = null;
        }

        if (av.threadRecvVideo != null) {
            av.threadRecvVideo.stopThread(stop);

            try {
                av.threadRecvVideo.interrupt();
                av.threadRecvVideo.join(500);
                LogUtils.I("IOTCamera", "Stop Thread 'Software' Receive Video.");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            av.threadRecvVideo = null;
        }

        if (av.threadDecVideo != null) {
            av.threadDecVideo.stopThread();
            try {
                av.threadDecVideo.interrupt();
                av.threadDecVideo.join(300);
                LogUtils.I("IOTCamera", "Stop Thread 'Software' Decode Video.");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            av.threadDecVideo = null;
        }
    }
    /**
     * For a new channel, adds it and starts its four threads: device start with the given delay,
     * IO control receive, IO control send and JSON IO control send. The channel is added to the
     * list before its threads start, so lookups already find it. For a known channel only the
     * missing threads are started, and the delay applies only when the device start thread is new.
     */
    private void startChannel(int channelId, int delayTime) {
        AVChannel existed = null;
		for (AVChannel av : avChannels) {
			if (av.getChannel() == channelId) {
                existed = av;
				break;
			}
		}
		
		if (existed == null) {
			AVChannel avChannel = new AVChannel(channelId);
            avChannels.add(avChannel);

            avChannel.threadStartDev = new StartDevThread(avChannel, this, delayTime);
            avChannel.threadStartDev.start();
            avChannel.threadRecvIOCtrl = new IOCtrlRecvThread(avChannel, this);
            avChannel.threadRecvIOCtrl.start();
            avChannel.threadSendIOCtrl = new SendIOCtrlThread(avChannel, this);
            avChannel.threadSendIOCtrl.start();
            avChannel.threadSendJsonIOCtrl = new JsonIOCtrlSendThread(avChannel, this);
            avChannel.threadSendJsonIOCtrl.start();

        }else {
            if (existed.threadStartDev == null) {
                existed.threadStartDev = new StartDevThread(existed, this, delayTime);
                existed.threadStartDev.start();
            }

            if (existed.threadRecvIOCtrl == null) {
                existed.threadRecvIOCtrl = new IOCtrlRecvThread(existed, this);
                existed.threadRecvIOCtrl.start();
            }

            if (existed.threadSendIOCtrl == null) {
                existed.threadSendIOCtrl = new SendIOCtrlThread(existed, this);
                existed.threadSendIOCtrl.start();
            }

            if (existed.threadSendJsonIOCtrl == null) {
                existed.threadSendJsonIOCtrl = new JsonIOCtrlSendThread(existed, this);
                existed.threadSendJsonIOCtrl.start();
            }
        }
    }
	
    /**
     * avIndex is not used, and the channel starts with no delay.
     */
    protected void startConnection(int avChannel, int avIndex, String user, String password) {
        setUserName(user);
        setPassword(password);
        TaskExecutor.executeOnWorker(new StartChannelTask(avChannel, 0));
    }
    /**
     * Stops the plain send thread with a wait of up to 300 ms; the field is nulled even when no
     * thread existed.
     */
    private void stopAudioSend(AVChannel av) {
        if (av.mThreadSendAudio != null) {
            av.mThreadSendAudio.stopThread();
            try {
                av.mThreadSendAudio.interrupt();
                av.mThreadSendAudio.join(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        av.mThreadSendAudio = null;
    }
    /**
     * Full per-channel stop: the audio send, listening and video threads go first, then the IO
     * control and device start threads. If every thread exists and none ends in time, the joins
     * add up to about 3.9 s: 300 ms for send, 1100 ms for listening, 1300 ms for video and 4 x 300
     * ms for the rest.
     */
    private void stopChannel(AVChannel av, boolean stop) {
		
		LogUtils.I("IOTCamera", "---- stop ----mChannel:" + av.getChannel());
        stopAudioSend(av);
        stopListeningThreads(av);
        stopVideoThreads(av, stop);
		
		// All three IO control threads are told to stop before any is joined, so they wind down
		// together instead of one after another.
		if (av.threadRecvIOCtrl != null) {
            av.threadRecvIOCtrl.stopThread();
        }

        if (av.threadSendIOCtrl != null) {
            av.threadSendIOCtrl.stopThread();
        }

        if (av.threadSendJsonIOCtrl != null) {
            av.threadSendJsonIOCtrl.stopThread();
        }

        if (av.threadRecvIOCtrl != null) {
            try {
                av.threadRecvIOCtrl.interrupt();
                av.threadRecvIOCtrl.join(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (av.threadStartDev != null) {
            av.threadStartDev.stopThread();
        }
        av.threadRecvIOCtrl = null;

        if (av.threadSendIOCtrl != null) {
            try {
                av.threadSendIOCtrl.interrupt();
                av.threadSendIOCtrl.join(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        av.threadSendIOCtrl = null;

        if (av.threadSendJsonIOCtrl != null) {
            try {
                av.threadSendJsonIOCtrl.interrupt();
                av.threadSendJsonIOCtrl.join(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        av.threadSendJsonIOCtrl = null;

        if (av.threadStartDev != null) {
            try {
                av.threadStartDev.interrupt();
                av.threadStartDev.join(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        av.threadStartDev = null;

        // Drops the audio frames still queued for this channel.
        if (av.AudioFrameQueue != null) {
            av.AudioFrameQueue.clear();
        }

        // The view is detached, so a later show on this channel has none until setTextureView is
        // called.
        av.setmTextureView(null);

        if (av.VideoFrameQueue != null) {
            av.VideoFrameQueue.clear();
        }
    }
    
    protected void setOutputAudioEnabled(boolean b) {
        outputAudioEnabled = b;
    }
    /**
     * Maps the int to the matching Region constant and sets it natively; a value that matches none
     * returns -1 without a native call. The value is also stored in masterRegion.
     */
    private static int applyMasterRegion(final int masterRegion) {
        int result = -1;
        Camera.masterRegion = masterRegion;

        if (masterRegion == Region.REGION_ALL.getValue()) {
            result = IOTCAPIs.IOTC_Set_Master_Region(Region.REGION_ALL);
        } else if (masterRegion == Region.REGION_CN.getValue()) {
            result = IOTCAPIs.IOTC_Set_Master_Region(Region.REGION_CN);
        } else if (masterRegion == Region.REGION_EU.getValue()) {
            result = IOTCAPIs.IOTC_Set_Master_Region(Region.REGION_EU);
        } else if (masterRegion == Region.REGION_US.getValue()) {
            result = IOTCAPIs.IOTC_Set_Master_Region(Region.REGION_US);
        }

        return result;
    }
    /**
     * Like connect(uid), but also replaces the stored user name.
     */
    public void connect(String uid, String userName){
        this.devUid = uid;
        setUserName(userName);
        TaskExecutor.executeOnWorker(connectTask);
    }
    protected void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }
    protected void setSessionMode(int sessionMode) {
        this.sessionMode = sessionMode;
    }
    protected void setDispFrmPreSec(int dispFrmPreSec) {
        this.dispFrmPreSec = dispFrmPreSec;
    }
    protected void setSessionCount(int sessionCount) {
        this.sessionCount = sessionCount;
    }
    /**
     * Forwards to TK_startRecordingForChannel with the default recording time, which that method
     * does not use.
     */
    public boolean startRecording(String filePath, boolean isAudioRecording, int channel) {
        return TK_startRecordingForChannel(filePath, isAudioRecording, channel, LocalRecording.DEFAULT_RECORDING_TIME);
    }

    public boolean startRecordingWithoutAudio(String filePath, boolean isAudioRecording, int channel) {
        return TK_startRecordingWithoutAudio(filePath, isAudioRecording, channel, LocalRecording.DEFAULT_RECORDING_TIME);
    }

    private static String getIotcVersion() {
        byte[] bytes = new byte[4];
        int[] version = new int[1];
        IOTCAPIs.IOTC_Get_Version(version);
        int ver = version[0];
        StringBuffer buffer = new StringBuffer();
        bytes[3] = (byte) ver;
        bytes[2] = (byte) (ver >>> 8);
        bytes[1] = (byte) (ver >>> 16);
        bytes[0] = (byte) (ver >>> 24);
        return buffer.append(bytes[0] & 0xff).append('.').append(bytes[1] & 0xff).append('.')
                .append(bytes[2] & 0xff).append('.').append(bytes[3] & 0xff).toString();
    }

    /**
     * Same dotted formatting, applied to the AV library version.
     */
    private static String getAvVersion() {
        byte[] bytes = new byte[4];
        int ver = AVAPIs.avGetAVApiVer();
        StringBuffer buffer = new StringBuffer();
        bytes[3] = (byte) ver;
        bytes[2] = (byte) (ver >>> 8);
        bytes[1] = (byte) (ver >>> 16);
        bytes[0] = (byte) (ver >>> 24);
        return buffer.append(bytes[0] & 0xff).append('.').append(bytes[1] & 0xff).append('.')
                .append(bytes[2] & 0xff).append('.').append(bytes[3] & 0xff).toString();
    }

    /**
     * Uses getLongVersionCode on API 28 and above and the int versionCode below that. Returns 0
     * when the package is not found; that equals the stored default, so the version test alone
     * then never triggers a re-check.
     */
    private static long getAppVersionCode(Context context) {
        long appVersionCode = 0;
        try {
            PackageInfo packageInfo = context.getApplicationContext().
                    getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                appVersionCode = packageInfo.getLongVersionCode();
            } else {
                appVersionCode = packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.E("IOTCamera", "[getAppVersionCode]-error：" + e.getMessage());
        }
        return appVersionCode;
    }

    /**
     * Schedules callback.failure(-1) after 20000 ms on the shared timer thread; cancelTimer,
     * called when the check returns, prevents it. The timer is created lazily and shared by all
     * pending inits.
     */
    private static void startInitTimeout(final TK_Listener callback) {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.failure(-1);
                    LogUtils.I("IOTCamera", "无法访问网络，初始化失败");
                }
            }
        };
        if (timeoutTimer == null) {
            timeoutTimer = new Timer();
        }
        timeoutTimer.schedule(task, 20000);
    }
    /**
     * @param snapshot IHardSnapshot implements
     * @param Channel  channel
     */
    protected void registerHardSnapshot(IHardSnapshot snapshot, int Channel) {
        // Must run before TK_setSnapshotByCurrentBitmap can succeed for this channel; unknown
        // channels are ignored.
        LogUtils.I("LiveViewNewActivity", "registerHardSnapshot   channel:" + Channel);
        for (AVChannel avChannel : avChannels) {

            if (avChannel.getChannel() == Channel) {
                LogUtils.I("LiveViewNewActivity", "avChannel.registerHardSnapshot   channel:" + Channel);
                avChannel.registerHardSnapshot(snapshot);
                break;
            }
        }
    }

}
