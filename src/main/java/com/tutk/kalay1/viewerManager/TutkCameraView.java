/*
 * Exposes a live camera stream to React Native as a native view and relays commands and replies
 * between JS and a MyCamera device. The deviceInfo prop drives setup: initOnCreate takes a camera
 * from TutkCameraHolder, registers mSimpleIRegisterIOTCListener, connects through doConnect and
 * attaches the VideoMonitor view built in createViewInstance. Listener callbacks do not act
 * directly; they pack their data into Messages sent to handler, whose callback turns connection
 * states into onChangeStatus events, starts playback on CONNECTED and decodes temperature,
 * firmware and video-mode replies into JS events. JS commands arrive through receiveCommand and
 * reach the same myCamera, and every call that needs it is skipped while it is null. The
 * temperature cache, its timestamps, the getTemp throttle time and the last-connected time are
 * static and shared by all instances.
 */
package com.tutk.kalay1.viewerManager;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.modules.core.PermissionListener;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.LocalRecording;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.VideoMonitor;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.tutk.DeviceInfo;
import com.tutk.tutk.camera.MyCamera;
import com.tutk.tutk.kalay.Debug_Log;
import com.tutk.tutk.kalay.utils.SavaDataUtils;
import com.tutk.tutk.kalay.utils.Util;
import com.tutk.tutk.utils.BaseHandler;
import com.tutk.tutk.utils.ThreadPoolProxy;
import com.tutk.utils.LogUtils;
import com.tutk.utils.SPUtil;
import com.tutk.kalay1.TutkCameraHolder;
import com.wix.reactnativeuilib.keyboardinput.utils.ViewUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Camera, connection and layout state lives in fields of the manager, not of the view, so each
 * createViewInstance and each deviceInfo update overwrites what an earlier view had set.
 */
public  class TutkCameraView extends SimpleViewManager<View>  implements PermissionListener  {

    private static final String TAG = "TutkCameraView";

    /**
     * Ids dispatched by receiveCommand; they must equal the values getCommandsMap publishes to JS,
     * e.g. the JS name "reConnect" maps to 9, which reaches the COMMAND_RECONNECT case.
     */
    public static final int COMMAND_STARTPLAYER = 1;
    public static final int COMMAND_STOPPLAYER = 2;
    public static final int COMMAND_SET_TEMPLATE = 3;
    public static final int COMMAND_GET_TEMPLATE = 4;
    public static final int COMMAND_OTA_QUERY_VERSIONS = 5;
    public static final int COMMAND_OTA_SET_SERVER = 6;
    public static final int COMMAND_OTA_UPGRADE = 7;
    public static final int COMMAND_GETSTATUS = 8;
    public static final int COMMAND_RECONNECT = 9;
    public static final int COMMAND_DISCONNECT = 10;
    /**
     * Compared with mDevice.Type in startPlayVideo to decide whether an event of type "2000" turns
     * on both listening and speaking.
     */
    public static final int DEVICE_TYEP_DOORPHONE = 1;

    /**
     * IO control message type of the temperature reply, decoded in mHandlerCallBack as five
     * little-endian ints.
     */
    private static final int STS_TEMPLATE_RESP = 0x5069;


    /**
     * Local codes the listener uses as msg.what for its own notifications; they share the
     * handler's switch with connection states and IO control types, and a value equal to another
     * case label there would not compile.
     */
    private static final int STS_CHANGE_DEBUGINFO = 0x5f;
    private static final int START_LISTEN_RET = 0x60;
    private static final int START_CHANNEL_RET = 0x61;
    private static final int STS_SNAPSHOT_SCANED = 0x62;
    private static final int STS_CHANGE_CHANNEL_STREAMINFO = 0x63;

    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Set by a caller and used once by onActivityResult for request code 3, which clears it after
     * invoking it.
     */
    private Callback enableStorageCallback;

    SurfaceView surfaceViewDecode;
    private int mVideoWidth;
    private int mVideoHeight;
    private int mMiniVideoWidth;
    private int mMiniVideoHeight;
    private boolean mIsListening = false;
    private boolean mIsSpeaking = false;
    private boolean mIsClickQVGA = false;
    private boolean mIsWaitSpeaking = false;
    private String tmp_oldpw = "";
    private String tmp_newpw = "";
    private boolean isChangedQVGA = false;
    private boolean upgrading = false;
    /**
     * Copied from each firmware reply whose type is not 4; startOTAUpgrade sends an upgrade only
     * while it is positive.
     */
    private int upgradeResult = 0;
    /**
     * When true, startPlayVideo starts the stream as soon as the session and channel are both
     * connected.
     */
    private boolean isAutoRunLive = true;
    /**
     * Only the value "2000", compared case-insensitively, has an effect; the default empty value
     * never matches.
     */
    private String eventType = "";
    /**
     * Forces initOnCreate to reconnect even when the cached camera's session is still up.
     */
    private boolean isNeedRecon = false;
    /**
     * ThreadTimer restores the library default whenever this is zero or negative.
     */
    private long recordingTime = LocalRecording.DEFAULT_RECORDING_TIME;
    private int checkForHw = 0;
    private int mVideoFPS = 0;
    private long mVideoBPS = 0;
    private int mOnlineNm = 0;
    private Handler hWaitForRecording = null;
    private ThreadTimer mThreadShowRecodTime;
    private boolean mIsUpdateBitmap;
    private boolean mGetYuvFlag;
    private boolean mGetRGBFlag;
    private int mFrameCount = 0;
    private int mIncompleteFrameCount = 0;
    private int mRecvFPS = 0;
    private DeviceInfo mDevice = null;
    /**
     * With the default true, startPlayVideo never applies the password test and always starts the
     * stream.
     */
    private boolean notCheckPassword = true;
    private FrameMode mFrameMode = FrameMode.PORTRAIT;
    private boolean isCheckHW = false;
    private boolean isWaitForFirstI = false;
    private VideoMonitor mVideoMonitor = null;
    /**
     * Gate for both frame callbacks; while false they return before touching the video size.
     */
    private boolean isShowData = false;
    /**
     * Latches after the first saved RGB snapshot, so later frames schedule work that then does
     * nothing.
     */
    private boolean isShow = false;
    private String uidPwd = "";
    /**
     * Connection status: -2 means never initialised, 1 is set by doConnect, and handler messages
     * set 2 connecting, 3 connected, 4 disconnected, -1 wrong password, 0 failed, 5 unknown device
     * and 6 timeout.
     */
    private int mConnStatus = -2;
    /**
     * Static, so one instance's connection also mutes another instance's "connecting" reports for
     * five seconds in onChangeStatus.
     */
    private static long lastConnectedTime = 0;
    private long lastConnTime = 0;
    private boolean mIsInit = false;
    private MyCamera myCamera = null;
    /**
     * Only ever set to 0 in this class, so every channel-specific call and listener filter works
     * on channel 0.
     */
    private int mSelectedChannel = 0;
    private String SP_CHECK_PWD_KEY;
    /**
     * Default returned for a missing stored auth key; isAuthKey is true only when the stored value
     * differs from it.
     */
    private String SP_AUTHKEY_DEFAULT_CODE = "";
    private int mMonitorIndex = -1;
    private int mOriginallyChannelIndex = -1;
    private String mAuthKey;
    private String mDevUUID;
    private String mDevUID;
    private boolean isAuthKey;

    private int propWidth;
    private int propHeight;
    private ThreadPoolProxy mThreadPoolProxy;
    private boolean isPTZOpen;

    private final int REQUEST_PERMISSION = 100;

    private final int PTZ_LAND_LONG_CLICKED = 101;
    /**
     * Keyed by device uid and written together by the templateSet command, so a uid present in the
     * time map always has a cached value.
     */
    private static final Map<String, Integer> userSetTempCache = new HashMap<>();
    private static final Map<String, Long> userSetTempLasttime = new HashMap<>();
    /**
     * Static throttle for getTemp shared by all instances; it starts at 0, so the first request
     * always goes out.
     */
    private static long lastGetTempTime = 0;

    /**
     * Filled from the byte at offset 4 of reply type 883; isSupportVideoMode latches true with the
     * first such reply.
     */
    private int videoMode = 0;
    private boolean isSupportVideoMode = false;


    private RelativeLayout relayoutContainler;

    private ReactApplicationContext mReactContext;

    /**
     * The activity listener is registered once per manager, so onActivityResult reaches this
     * object for as long as the context lives.
     */
    public TutkCameraView(ReactApplicationContext context){

        Log.e(TAG,"实例化TutkCameraView");
        mReactContext = context;
        mReactContext.addActivityEventListener(mActivityEventListener);
        Log.e(TAG,"实例化TutkCameraView成功");
    }

    /**
     * Static and shared by all instances; passed as the third argument of TK_startShow and only
     * logged elsewhere.
     */
    public static boolean isRunSoft = true;

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.e(TAG,"权限回调函数"+requestCode);
        if (REQUEST_PERMISSION == requestCode) {
            isRequestPermission = false;
        }
        return true;
    }
    private void setLiveBgUI(String bgImage) {
        Log.e(TAG,"设置背景图片"+bgImage);
    }
    private boolean isRequestPermission = false;
    String[] permissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
    };
    List<String> mPermissionList = new ArrayList<>();
    /**
     * mPermissionList only decides whether to ask and supplies the logged count; the request
     * itself passes the whole permissions array, including entries already granted.
     */
    private void initPermission() {
        mPermissionList.clear();
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this.mReactContext, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permissions[i]);
            }
        }
        if (mPermissionList.size() > 0) {//有权限没有通过，需要申请
            isRequestPermission = true;
            ActivityCompat.requestPermissions(this.mReactContext.getCurrentActivity(), permissions, REQUEST_PERMISSION);
            Log.e(TAG,"[initPermission]-正在申请权限，个数："+mPermissionList.size());
        } else {
            //说明权限都已经通过
            isRequestPermission = false;
            Log.e(TAG,"[initPermission]-有权限");
        }

    }

    /**
     * The monitor is detached before the stream stops, and any exception from either call is
     * swallowed, so the stop command always returns normally.
     */
    private void stopPlayVideo(){
        Log.e(TAG,"停止播放");
        if (this.myCamera != null) {
            try {
                if (mVideoMonitor != null) {
                    mVideoMonitor.TK_deattachCamera();
                }
                this.myCamera.TK_stopShow(mSelectedChannel);
            } catch (Exception e) {

            }
        }
    }
    @Override
    public Map<String, Integer> getCommandsMap() {
        return MapBuilder.<String, Integer>builder()
                .put("startPlayer", 1)
                .put("stopPlayer", 2)
                .put("templateSet",3)
                .put("templateGet",4)
                .put("checkOTAVersion",5)
                .put("setOTAServer",6)
                .put("otaUpgradeFirmware",7)
                .put("checkConnStatus",8)
                .put("reConnect",9)
                .put("disConnect",10)
                .build();
    }
    @Override
    public void receiveCommand( View root, int commandId, ReadableArray args) {
        super.receiveCommand(root, commandId, args);
        Log.e(TAG,"接收到的命令 "+commandId);
        switch (commandId) {
            case COMMAND_STARTPLAYER:
                startPlayVideo();
                break;
            case COMMAND_STOPPLAYER:
                stopPlayVideo();
                break;
            case COMMAND_SET_TEMPLATE:
                int mstate = args.getInt(0);
                int mtemp = args.getInt(1);
                // The user's value and time are cached before the request goes out, so a reply
                // arriving within 30 seconds reports this value as set_temperature; before
                // deviceInfo the uid key is null, which HashMap accepts.
                userSetTempCache.put(mDevUID,mtemp);
                userSetTempLasttime.put(mDevUID,System.currentTimeMillis());
                Log.e(TAG,"状态"+mstate+"温度"+mtemp);
                controlTemp(mstate,mtemp);
                break;
            case COMMAND_GET_TEMPLATE:
                getTemp();
                break;
            case COMMAND_OTA_QUERY_VERSIONS:
                Log.e(TAG,"OTC查询可升级的版本");
                queryOTCVersions();
                break;
            case COMMAND_OTA_SET_SERVER:
                String serverUrl = args.getString(0);
                Log.e(TAG,"设置OTA升级的服务器地址:" + serverUrl);
                // Any value not starting with "http" is dropped without an event; "https"
                // addresses also pass this test.
                if (serverUrl.startsWith("http")) {
                    setOTCServerPath(serverUrl);
                }
                break;
            case COMMAND_OTA_UPGRADE:
                Log.e(TAG,"OTA升级");
                startOTAUpgrade();
                break;
            case COMMAND_GETSTATUS:
                getCameraStatus();
                break;
            case COMMAND_RECONNECT:
                Log.e(TAG,"重连");
                doConnect();
                break;
            case COMMAND_DISCONNECT:
                Log.e(TAG,"断开连接");
                disConnect();
                break;
        }
    }
    /**
     * upgradeResult is 0 until a firmware reply of a type other than 4 arrives, so before a
     * version check this command sends nothing.
     */
    private void startOTAUpgrade() {
        if (this.myCamera != null) {
            if (upgradeResult > 0) {
                this.myCamera.TK_commandOTAUpgrade(upgradeResult);
            }
        }
    }
    /**
     * The reply comes back as message type 8263 and is turned into onVersionCheckResult or
     * onUpgradeResult by the handler.
     */
    private void queryOTCVersions() {
        if (this.myCamera != null) {
            this.myCamera.TK_commandOTACheckVersion();
        }
    }
    /**
     * The reply is message type 8263 with type 4; on result 0 the handler chains a version query
     * on its own.
     */
    private void setOTCServerPath(String serverAddress) {
        if (this.myCamera != null) {
            this.myCamera.TK_commandSetOTAServerPath(serverAddress);
        }
    }
    /**
     * Reports the stored status without contacting the camera; -2 sends no event at all, and 1, 4,
     * 5 and 6 all map to "offline", e.g. right after doConnect sets 1 and before any callback, JS
     * receives "offline".
     */
    private  void getCameraStatus(){
        Log.e(TAG,"当前状态："+mConnStatus);
        if (mConnStatus==-2)return;
        String status="offline";
        if (mConnStatus==2){
            status="connecting";
        }else if(mConnStatus==3){
            status="online";
        }else if(mConnStatus==-1){
            status="wrongPassword";
        }else if(mConnStatus==0){
            status="connectFail";
        }
        WritableMap param_online = Arguments.createMap();
        param_online.putString("status",status);
        sendEventToJs(param_online,"checkConnStatus");

    }
    /**
     * Feeding the current mConnStatus back in makes changed false, so no event is emitted; the
     * only effect is refreshing lastConnectedTime when the status is 3.
     */
    private void tryReconnectIfNotConnected() {
        if (this.myCamera == null) {
            return;
        }
        Log.e(TAG,"连接状态======mConnStatus=="+mConnStatus);
        onChangeStatus(mConnStatus);
    }
    /**
     * Does nothing until deviceInfo has been applied and myCamera is set.
     */
    private void startPlayVideo() {
        Log.e(TAG,"开始播放Video");
        if (this.myCamera == null) {
            return;
        }
        if (mVideoMonitor != null) {
            // Attached before the connection checks, so the monitor is bound to the camera even
            // when nothing can be started yet.
            this.mVideoMonitor.TK_attachCamera(this.myCamera, this.mSelectedChannel);
        }

        // Three outcomes: with session and channel up the stream starts; with only the session up
        // the channel is started with TK_start; with neither nothing happens. The handler calls
        // this method on every CONNECTED message, so a later call can reach the first branch.
        if (this.myCamera.TK_isSessionConnected() && this.myCamera.TK_isChannelConnected(mSelectedChannel)) {
            Log.e(TAG, "获取上一次设置的VideoMode");
            this.myCamera.TK_commandGetVideoModeReq(this.mSelectedChannel);
            initAudioFormat();
            if (isAutoRunLive) {
                // The monitor is detached and attached again, which resets its decoder before
                // TK_startShow starts the stream.
                if (mVideoMonitor != null) {
                    mVideoMonitor.TK_deattachCamera();
                    mVideoMonitor.TK_attachCamera(this.myCamera, this.mSelectedChannel);
                }
                // A password that fails Util.isMuxCharNum is only remembered in tmp_oldpw and
                // logged; the stream is not started on this path.
                if ((!notCheckPassword) && (!Util.isMuxCharNum(mDevice.View_Password))) {
                    tmp_oldpw = mDevice.View_Password;
                    Log.e(TAG,"显示修改密码弹窗");
                } else {
                    this.myCamera.TK_startShow(mSelectedChannel, true, isRunSoft,false);
                    if (eventType.equalsIgnoreCase("2000")) {
                        if (mDevice.Type == DEVICE_TYEP_DOORPHONE) {
                            mIsListening = true;
                            mIsSpeaking = true;
                        }
                    }
                    // The listening flag only produces a log here; no audio from the device is
                    // started.
                    if (mIsListening && FrameMode.PORTRAIT == mFrameMode) {
                        Log.e(TAG,"开始录音");
                    }
                    // Speaking sends phone audio to the device in any frame mode; outside portrait
                    // it also sets mIsWaitSpeaking.
                    if (mIsSpeaking && FrameMode.PORTRAIT == mFrameMode) {
                        Log.e(TAG,"开始播放声音");
                        this.myCamera.TK_startSoundToDevice(mSelectedChannel);
                    } else
                    if (mIsSpeaking && FrameMode.PORTRAIT != mFrameMode)
                    {
                        mIsWaitSpeaking = true;
                        this.myCamera.TK_startSoundToDevice(mSelectedChannel);
                    }
                    if(myCamera!=null){
                        // Sent after every start, so each restart requests QVGA level 1 again.
                        myCamera.TK_commandSetQVGAWithLevel(this.mSelectedChannel, 1);
                    }
                }
            } else {
                Log.e(TAG,"不自动播放Camera");
            }
        } else if (this.myCamera.TK_isSessionConnected()) {
            Log.e(TAG,"==== CONNECTION_STATE_CONNECTED ==== isAutoRunLive = " + isAutoRunLive + "  isDebug:"  + Debug_Log.isDebug);

            // Per-uid preference; a missing value reads as false, giving authType 0.
            String SP_AUTO = mDevUID + "_auth_token";
            boolean auth = (Boolean) SPUtil.get(SP_AUTO, false);

            int authType = auth?1:0;
            this.myCamera.TK_start(0,authType);
        }
    }
    /**
     * Always stores the new status, then reports only real changes; repeating the same status is
     * silent.
     */
    private void onChangeStatus(final int status) {
        Log.e(TAG,"状态发生变化："+mConnStatus +" -> " + status);
        boolean changed = (mConnStatus != status);
        int preConnStatus = mConnStatus;
        mConnStatus = status;
        // Stamping the static time here is what arms the five-second filter below.
        if (mConnStatus == 3) {
            lastConnectedTime  = System.currentTimeMillis();
        }

        // a "connecting" status shortly after being connected is not reported
        if (mConnStatus == 2 && (System.currentTimeMillis() - lastConnectedTime) < 5000) {
            return;
        }
        if (changed) {
            WritableMap param = Arguments.createMap();
            param.putInt("status",status);
            param.putInt("preStatus",preConnStatus);
            Log.e(TAG,"通知前端状态变化 "+preConnStatus+" -> "+status);
            sendEventToJs(param,"onChangeStatus");
        }
    }
    @Override
    public void onDropViewInstance(View root) {
        super.onDropViewInstance(root);
        Log.e(TAG,"onDropViewInstance触发了");
        if (this.myCamera != null) {
            this.myCamera.TK_disconnect();
            this.myCamera.TK_unregisterIOTCListener(mSimpleIRegisterIOTCListener);
            if (mGetYuvFlag) {
                this.myCamera.TK_unRegisterYuvListener(mOnDecoderYuvListener);
                SavaDataUtils.closeStream();
            }
            if (mGetRGBFlag) {
                this.myCamera.TK_unRegisterRgbListener(mOnDecoderRgbListener);
            }
        }
    }
    @Override
    protected View createViewInstance(ThemedReactContext reactContext) {
        mVideoMonitor = new VideoMonitor(reactContext);
        Log.i(TAG, "==== onCreate View run ====");
        mThreadPoolProxy = new ThreadPoolProxy(2,3,10000);
        handler = new BaseHandler<>(mHandlerCallBack);
        hWaitForRecording = new BaseHandler<>(mHandlerhWaitForRecordingCallBack);
        initPermission();
        return mVideoMonitor;
    }
    /**
     * Needs a known video size and relayoutContainler set, otherwise it changes nothing. A screen
     * at least as tall as wide means portrait and keeps the layout size; in landscape both
     * branches fill the screen and differ only in mFrameMode, e.g. a 2340x1080 screen with a
     * 2400-wide monitor gives LANDSCAPE_COL_MAJOR and a 2340x1080 monitor.
     */
    private void reScaleMonitor() {
        if (mVideoHeight == 0 || mVideoWidth == 0) {
            return;
        }
        Activity activity = mReactContext.getCurrentActivity();
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        int screenHeight = size.y;

        if (mVideoMonitor == null || relayoutContainler == null) {
            return;
        }
        Log.e(TAG, "==== reScaleMonitor run ==== screenHeight = " + screenHeight + " screenWidth = " + screenWidth);
        if (screenHeight >= screenWidth) {
            mFrameMode = FrameMode.PORTRAIT;
        } else if (mVideoMonitor.getLayoutParams().width > screenWidth) {
            mFrameMode = FrameMode.LANDSCAPE_COL_MAJOR;
            mVideoMonitor.getLayoutParams().width = screenWidth;
            mVideoMonitor.getLayoutParams().height = screenHeight;
        } else {
            mFrameMode = FrameMode.LANDSCAPE_ROW_MAJOR;
            mVideoMonitor.getLayoutParams().width = screenWidth;
            mVideoMonitor.getLayoutParams().height = screenHeight;
        }
        // The mini size records whatever the layout params hold after the branch, including the
        // untouched portrait size.
        mMiniVideoHeight = mVideoMonitor.getLayoutParams().height;
        mMiniVideoWidth = mVideoMonitor.getLayoutParams().width;

        Log.i(TAG, "==== mMiniVideoHeight ==== " + mMiniVideoHeight + " ==== mMiniVideoWidth ==== " + mMiniVideoWidth + " mFrameMode = " + mFrameMode);
        // Writing fields of getLayoutParams does not request a layout by itself; setting the same
        // params again on the UI thread does, and this is only done while the configuration is
        // landscape.
        UiThreadUtil.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                    if (mReactContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        mVideoMonitor.setLayoutParams(mVideoMonitor.getLayoutParams());
                    }
            }
        });


    }
    private void reMoveprogress() {
        Log.e(TAG, "==== reMoveprogress ====");
    }
    /**
     * Runs on every valid deviceInfo update, so each update repeats the camera lookup, listener
     * registration, optional reconnect and monitor attach.
     */
    private void initOnCreate() {
        // Keeps the screen on and makes the window full screen for the whole time the live view is
        // in use.
        ViewUtils.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ViewUtils.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ViewUtils.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        mIsInit = true;
        // A new random id on every call, so the DeviceInfo built below never keeps the id of an
        // earlier setup.
        mDevUUID = String.valueOf(UUID.randomUUID());
        // Leaving -2 here lets getCameraStatus answer, reporting "connectFail" until a status
        // message arrives.
        mConnStatus = 0;
        mOriginallyChannelIndex = 0;
        mMonitorIndex = -1;
        SP_CHECK_PWD_KEY = mDevUID;
        mSelectedChannel = 0;
        SPUtil.get(SP_CHECK_PWD_KEY, false);
        LogUtils.I(TAG,"检测密码key："+SP_CHECK_PWD_KEY+", notCheckPassword = " + notCheckPassword);
        // Per-uid stored auth key; when one is present doConnect uses the four-argument TK_connect
        // with it instead of the password-only form.
        String SP_AUTHKEY_VALUE = mDevUID + "_auth_key_value";
        mAuthKey = (String) SPUtil.get(SP_AUTHKEY_VALUE, SP_AUTHKEY_DEFAULT_CODE);
        isAuthKey = !mAuthKey.equals(SP_AUTHKEY_DEFAULT_CODE);

        Log.e(TAG,"是否采用AuthKey方式连线"+isAuthKey);

        // The camera comes from the holder's cache, one per uid, so DeviceModule.closeCamera can
        // find it. A cached camera keeps the password it was built with; doConnect passes the new
        // one.
        this.myCamera = TutkCameraHolder.buildCamera(mDevUID, uidPwd);
        // Registered before connecting, so the first connection status is not missed.
        TutkCameraHolder.addListener(mDevUID, mSimpleIRegisterIOTCListener);
        // doConnect reads the account and password for the connection from this object, so it must
        // exist before any reconnect.
        this.mDevice = new DeviceInfo(1L, this.mDevUUID, "tutkCamera", mDevUID, "admin", uidPwd, null, 1, 0, null, 1, 1, 1, 1,1);

        if (this.myCamera != null) {
            myCamera.TK_removeAllCmd();
            // A cached camera whose session is still connected is reused without reconnecting
            // unless isNeedRecon is set.
            if ((!this.myCamera.TK_isSessionConnected()) || isNeedRecon) {
                Debug_Log.i(TAG,"==== ! myCamera.isSessionConnected() ====");
                doConnect();
            }
            // These locals shadow the video size fields, so the fields keep their values and the
            // sizes are only logged.
            int mVideoHeight = this.mVideoMonitor.getVideoHeight();
            int mVideoWidth = this.mVideoMonitor.getVideoWidth();
            Log.e(TAG,"视频窗口宽高"+String.valueOf(mVideoHeight)+"///"+String.valueOf(mVideoWidth));
            initAudioFormat();
        }
        this.myCamera.bIsInLive = true;
        // Each registration here is undone in onDropViewInstance under the same flag.
        if (mGetYuvFlag) {
            this.myCamera.TK_registerYuvListener(mOnDecoderYuvListener);
        }
        if (mGetRGBFlag) {
            this.myCamera.TK_registerRgbListener(mOnDecoderRgbListener);
        }
        if (mVideoMonitor != null) {
            this.mVideoMonitor.TK_attachCamera(this.myCamera, this.mSelectedChannel);
        }

        // Static and global: enables Debug_Log output for every user of that class from this point
        // on.
        Debug_Log.isDebug = true;
        // 设置视图
        initViewLayout();
        Log.e(TAG,"initOnCreate Success");
    }
    /**
     * myCamera and mDevice are set together in initOnCreate, so the null check also guards
     * mDevice. Disconnecting first makes a repeated connect start from a fresh session.
     */
    private void doConnect() {
        if (this.myCamera == null) return;
        this.myCamera.TK_disconnect();
        // Status 1 is stored without an event; the next status message is compared against it,
        // e.g. a later "connecting" is reported with preStatus 1.
        mConnStatus = 1;
        lastConnTime = System.currentTimeMillis();
        if (isAuthKey) {
            this.myCamera.TK_connect(mDevUID,mDevice.View_Account,mDevice.View_Password,mAuthKey);
        }else {
            this.myCamera.TK_connect(mDevUID,mDevice.View_Account,mDevice.View_Password);
            Log.e(TAG,"连接Camera设备");
        }
    }
    /**
     * mConnStatus is left as it is; it changes only when a status message reaches the handler.
     */
    private void disConnect() {
        if (this.myCamera == null) return;
        this.myCamera.TK_disconnect();
    }
    private void initViewLayout() {
        Log.i(TAG, "==== setupViewInPortraitLayout run ==== type = " + isRunSoft);
    }
    /**
     * When the device record's format differs from the camera's current input codec id, the
     * camera's own id is written back to it if non-negative; mDevice.AudioFormat itself is never
     * updated, so the comparison runs again on every call.
     */
    private void initAudioFormat() {
        if (mDevice.AudioFormat != myCamera.TK_getAudioInputCodecId(mSelectedChannel)) {
            LogUtils.I(TAG,"==== initAudioFormat ====  myCamera.getAudioInputCodecId = " + myCamera.TK_getAudioInputCodecId(mSelectedChannel) + " AudioFormat = " + mDevice.AudioFormat);
            int audioFormat;
            if ((audioFormat = myCamera.TK_getAudioInputCodecId(mSelectedChannel)) >= 0) {
                myCamera.TK_setAudioInputCodecId(this.mSelectedChannel, audioFormat);
            }
        }
    }
    /**
     * Removes a pending delayRunIframe from handler, cancelling its toast and quit.
     */
    private void reMoveDelayRunIframe() {
        if (delayRunIframe != null) {
            Debug_Log.i(TAG, "==== reMoveDelayRunIframe ====");
            handler.removeCallbacks(delayRunIframe);
        }
    }

    /**
     * When run, shows a timeout toast on the React context and calls quit(1), which finishes the
     * current activity.
     */
    private Runnable delayRunIframe = new Runnable() {

        @Override
        public void run() {
            Debug_Log.i(TAG, "==== delayRunIframe Run ====");
            Toast.makeText(mReactContext, "连接超时", Toast.LENGTH_SHORT).show();
            quit(1);
        }
    };
    /**
     * Listening wins over speaking when both are set: LastAudioMode becomes 1, then 2 for speaking
     * only, else 0. Recording stops in every case, and any type other than 2 also finishes the
     * current activity.
     */
    private void quit(int type) {
        Debug_Log.i(TAG, "==== onKeyDown KEYCODE_BACK myCamera = "+myCamera);
        reMoveprogress();
        if (null != myCamera) {
            myCamera.bIsInLive = false;
            if (mIsListening) {
                myCamera.LastAudioMode = 1;
            } else if (mIsSpeaking){
                myCamera.LastAudioMode = 2;
            } else {
                myCamera.LastAudioMode = 0;
            }
           this.myCamera.TK_stopRecording(mSelectedChannel);
        }
        if (2 != type) {
            mReactContext.getCurrentActivity().finish();
        }
    }
    @ReactProp(name = "userInfo")
    public void setUserInfo(View view, ReadableMap userInfo) {
        String username = userInfo.getString("username");
        String password = userInfo.getString("password");
        String uid = userInfo.getString("uid");
        Log.e(TAG,"设置用户信息"+username+(password != null ? "******" : null)+uid);
    }
    @ReactProp(name = "deviceInfo")
    public void setDeviceInfo(View view ,ReadableMap deviceInfo) {
        String nuid = deviceInfo.getString("uid");
        String npwd = deviceInfo.getString("password");
        Log.e(TAG,"设备信息"+nuid+"设备密码"+(npwd != null ? "******" : null));
        if (nuid!=null&&npwd!=null){
            mDevUID = nuid;
            uidPwd = npwd;
            initOnCreate();
        }


    }
    @ReactProp(name = "style")
    public void setStyle(View view, ReadableMap style){
        if (style!=null){
            Log.e(TAG,"video 样式"+style.getInt("width")+"x"+style.getInt("height"));
            view.setLayoutParams(new ViewGroup.LayoutParams(style.getInt("width"),style.getInt("height")));
        }
    }
    /**
     * Any exception from emitting is logged as a warning and not rethrown, so callers never fail
     * because of JS delivery.
     */
    public void sendEventToJs(WritableMap event, String eventName) {
        try {
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, event);
        } catch (Exception e) {
            Log.w(TAG,
                    "Failed notify to js:" + e.getMessage());
        }
    }
    @Override
    public String getName() {
        return "TutkCameraView";
    }
    public void controlTemp(int state, int setTempe) {
        if(myCamera!=null){
            myCamera.TK_controlTemp(state,setTempe);
        }
    }
    /**
     * Requests closer than 5000 ms to the last one sent by any instance are dropped with no reply,
     * e.g. calls at t, t+3s and t+6s send at t and t+6s only; replies arrive as STS_TEMPLATE_RESP.
     */
    public void getTemp(){
        if(myCamera!=null){
            if (System.currentTimeMillis() - lastGetTempTime>5000){
                myCamera.TK_getTemp();
                lastGetTempTime = System.currentTimeMillis();
            }
        }
    }
    /**
     * For request code 3 the stored callback gets no arguments on RESULT_OK and an error message
     * otherwise, and is then cleared so it fires at most once.
     */
    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {

        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            Log.d(TAG,"onActivityResult回调");
            if (requestCode == 3 && enableStorageCallback != null) {
                if (resultCode == Activity.RESULT_OK) {
                    //确认
                    enableStorageCallback.invoke();
                } else {
                    //取消, 回传错误信息
                    enableStorageCallback.invoke("User refused to enable");
                }
                //置空callback
                enableStorageCallback = null;
            }else if (requestCode == 0) {
                Log.e(TAG,"添加摄像头");
            }
        }
    };
    /**
     * Chosen by reScaleMonitor from the screen and monitor sizes; startPlayVideo checks for
     * PORTRAIT when starting speech.
     */
    enum FrameMode {
        PORTRAIT, LANDSCAPE_ROW_MAJOR, LANDSCAPE_COL_MAJOR
    }

    /**
     * msg.what is a connection state, an IO control type or one of the local codes; bundle keys
     * that a sender did not put read as their defaults, so ret is -1, listenRet false, ptzcmd -1
     * and data null.
     */
    private BaseHandler.BaseHandlerCallBack mHandlerCallBack = new BaseHandler.BaseHandlerCallBack() {
        @Override
        public void callBack(Message msg) {
            Bundle bundle = msg.getData();
            int avChannel = bundle.getInt("avChannel");
            byte[] data = bundle.getByteArray("data");
            int ret = bundle.getInt("ret",-1);
            Boolean listenRet = bundle.getBoolean("listenRet",false);
            int ptzcmd = bundle.getInt("ptz_cmd",-1);
            switch (msg.what) {
                case Camera.CONNECTION_STATE_DISCONNECTED:
                    Log.e(TAG,"设备断开连接");
                    onChangeStatus(4);
                    break;
                case Camera.CONNECTION_STATE_CONNECTING:
                    Log.e(TAG,"摄像头连接中。。。");
                    // The session and channel checks only add a log; status 2 is reported in any
                    // case.
                    if (!myCamera.TK_isSessionConnected() || !myCamera.TK_isChannelConnected(mSelectedChannel)) {

                        Log.e(TAG, "摄像头TK_isSessionConnected和TK_isChannelConnected尚未连接");
                    }
                    onChangeStatus(2);
                    break;
                case Camera.CONNECTION_STATE_CONNECTED:
                    Log.e(TAG,"摄像头已连接成功");
                    Log.e(TAG,"是否自动播放"+isAutoRunLive);
                    Log.e(TAG,"Session是否连接成功"+myCamera.TK_isSessionConnected());
                    Log.e(TAG,"通道是否连接成功"+myCamera.TK_isChannelConnected(mSelectedChannel));
                    // The status is stored before playback starts, so anything startPlayVideo
                    // triggers already sees status 3.
                    onChangeStatus(3);
                    startPlayVideo();
                    break;
                case Camera.CONNECTION_STATE_WRONG_PASSWORD:
                    Log.e(TAG,"设备密码错误");
                    onChangeStatus(-1);
                    break;
                case Camera.CONNECTION_STATE_CONNECT_FAILED:
                    Log.e(TAG,"设备连接失败");
                    onChangeStatus(0);
                    break;
                case Camera.CONNECTION_STATE_TIMEOUT:
                    Log.e(TAG,"连接超时");
                    onChangeStatus(6);
                    break;
                // Sleep leaves mConnStatus and JS untouched.
                case Camera.CONNECTION_STATE_SLEEP:
                    Log.e(TAG,"CONNECTION_STATE_SLEEP");
                    break;
                case Camera.CONNECTION_STATE_UNKNOWN_DEVICE:
                    Log.e(TAG,"未知设备连接");
                    onChangeStatus(5);
                    break;
                // Posted for every frame-info report; phone audio is restarted only once after a
                // QVGA change while listening, because the flag is cleared first.
                case STS_CHANGE_CHANNEL_STREAMINFO:
                    if (mIsListening && isChangedQVGA) {
                        isChangedQVGA = false;
                        myCamera.TK_startSoundToPhone(mSelectedChannel, mIsListening);
                    }
                    break;
                case STS_TEMPLATE_RESP://0x5069
                    // Five little-endian ints at offsets 0, 4, 8, 12 and 16 need at least 20
                    // bytes; shorter or missing payloads produce no event.
                    if (data == null || data.length < 20) {
                        break;
                    }
                    int result = Packet.byteArrayToInt_Little(data,0);
                    int cmd = Packet.byteArrayToInt_Little(data,4);
                    int switch_ctrl= Packet.byteArrayToInt_Little(data,8);
                    int actual_device_set_temperature = Packet.byteArrayToInt_Little(data,12);
                    int set_temperature = actual_device_set_temperature;
                    int get_temperature = Packet.byteArrayToInt_Little(data,16);
                    // a temperature set by the user within the last 30 seconds is reported instead of the device's value
                    if (userSetTempLasttime.containsKey(mDevUID) && (System.currentTimeMillis() - userSetTempLasttime.get(mDevUID) < 30 * 1000)) {
                        set_temperature = userSetTempCache.get(mDevUID);
                    }
                    Log.e(TAG,"获取温度返回"+result+"cmd类型"+cmd+"控制开关"+switch_ctrl+"预计温度(设备）"+actual_device_set_temperature+",实际设置"+set_temperature+",实际温度"+get_temperature);
                    WritableMap params = Arguments.createMap();
                    params.putInt("result",result);
                    params.putInt("cmd",cmd);
                    params.putInt("switch_ctrl",switch_ctrl);
                    params.putInt("set_temperature",set_temperature);
                    params.putInt("actual_device_set_temperature",actual_device_set_temperature);
                    params.putInt("get_temperature",get_temperature);
                    sendEventToJs(params,"onTempChange");

                    break;
                case 8263:
                    // Type 4 needs 8 bytes, an int type and an int result; every other type needs
                    // 72 bytes, an int result at 4 and four 16-byte strings at offsets 8, 24, 40
                    // and 56.
                    if (data == null || data.length < 8) {
                        break;
                    }
                    int type = Packet.byteArrayToInt_Little(data,0);
                    if(type==4)
                    {
                        int isInstalled = Packet.byteArrayToInt_Little(data,4);
                        Log.e(TAG,"设置升级服务器返回: 类型="+type+",结果="+isInstalled);
                        WritableMap param = Arguments.createMap();
                        param.putInt("type",type);
                        param.putInt("result",isInstalled);
                        sendEventToJs(param,"onOtaServerSetResult");
                        // A successful server change, result 0, immediately queries versions so JS
                        // gets the new version list without another command.
                        if (isInstalled == 0) {
                            queryOTCVersions();
                        }
                    } else {
                        if (data.length < 72) {
                            break;
                        }
                        // Every reply whose type is not 4 overwrites upgradeResult, which
                        // startOTAUpgrade sends back.
                        upgradeResult = Packet.byteArrayToInt_Little(data,4);
                        String curUiVersion = Packet.byteArrayToString(data,8,16);
                        String curSysVersion = Packet.byteArrayToString(data,24,16);
                        String latestUiVersion = Packet.byteArrayToString(data,40,16);
                        String latestSysVersion = Packet.byteArrayToString(data,56,16);
                        Log.e(TAG,"升级返回: 类型="+type+",结果="+upgradeResult+", 旧版本="+curSysVersion+",新版本="+latestSysVersion);
                        WritableMap param = Arguments.createMap();
                        param.putInt("type",type);
                        param.putInt("result",upgradeResult);
                        String event = "onUpgradeResult";

                        // Only type 0 carries the version strings to JS as onVersionCheckResult;
                        // other types go out as onUpgradeResult with type and result only.
                        if(type == 0) {
                            param.putString("curUiVersion",curUiVersion);
                            param.putString("curSysVersion",curSysVersion);
                            param.putString("latestUiVersion",latestUiVersion);
                            param.putString("latestSysVersion",latestSysVersion);
                            event = "onVersionCheckResult";
                        }
                        sendEventToJs(param,event);
                    }
                    break;
                case 819:
                    Log.e(TAG,"IOTYPE_USER_IPCAM_SETPASSWORD_RESP");
                    break;
                case 881:
                    // Needs at least 5 bytes; a zero at offset 4 triggers a fresh video mode
                    // request, whose answer is type 883.
                    if (data != null && data.length > 4 && data[4] == 0) {
                        if (myCamera != null) {
                            myCamera.TK_commandGetVideoModeReq(mSelectedChannel);
                            Log.e(TAG,"设置视频模式成功，准备获取");
                        }
                    }
                    break;
                case 883:
                    if (data == null || data.length < 5) {
                        break;
                    }
                    isSupportVideoMode = true;
                    // The byte is signed, so a value above 127 would be stored as negative.
                    videoMode = data[4];
                    Log.e(TAG,"获取视频模式："+videoMode);
                    break;
                case 801:
                    if (data == null || data.length < 4) {
                        break;
                    }
                    // Only the first four bytes are decoded, and the result is only logged.
                    byte[] temp = new byte[4];
                    System.arraycopy(data, 0, temp, 0, 4);
                    int setResult = Packet.byteArrayToInt_Little(temp);
                    Log.i(TAG, " IOTYPE_USER_IPCAM_SETSTREAMCTRL_RESP ret = " + setResult);
                    break;
                case 803:
                    if (data == null || data.length < 5) {
                        break;
                    }
                    int videoQuality = data[4];
                    Log.i(TAG, " IOTYPE_USER_IPCAM_GETSTREAMCTRL_RESP videoQuality = " + videoQuality);
                    break;
                case 101:
                    if (-1 != ptzcmd) {
                        Log.e(TAG,"发送云台控制指令");
                    }
                    break;
                case STS_CHANGE_DEBUGINFO:
                    break;
                // Posted by retStartListen and retStartChannel; both are only logged.
                case START_LISTEN_RET://0x60
                    Log.i(TAG, "==== START_LISTEN_RET run ==== starListenRet = " + listenRet);
                    break;
                case START_CHANNEL_RET://0x61
                    Log.i(TAG, "==== START_CHANNEL_RET run ==== starChannelRet = " + ret);
                    Log.e("ThreadSendAudio","starChannelRet = " + ret);
                    break;
                case STS_SNAPSHOT_SCANED://0x62
                    break;
            }
        }
    };
    /**
     * Any message, whatever its what, creates and starts a new ThreadTimer and replaces
     * mThreadShowRecodTime; an earlier timer keeps running unless stopThread was called on it.
     */
    private BaseHandler.BaseHandlerCallBack mHandlerhWaitForRecordingCallBack = new BaseHandler.BaseHandlerCallBack() {
        @Override
        public void callBack(Message msg) {
            mThreadShowRecodTime = new ThreadTimer();
            mThreadShowRecodTime.start();
        }
    };


    private InterfaceCtrl.OnDecoderRgbListener mOnDecoderRgbListener = new InterfaceCtrl.OnDecoderRgbListener() {
        @Override
        public void outputDecodeVideoRGBData(final Camera camera, final byte[] data, final int outWidth, final int outHeight, long timestamp, int channel, boolean isSoft) {
            if (data == null) {
                Log.e("testlog","[outputDecodeVideoRGBData]-数据为null");
                return;
            }
            Log.i("testlog","Camera："+camera+"，rgb data = " + data + ", len = " + data.length+ ", outWidth = " + outWidth + ", outHeight = " + outHeight + ", channel = " + channel + ", timestamp = " + timestamp);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!isShow && data != null && outWidth > 0 && outHeight > 0) {
                        isShow = true;
                        UiThreadUtil.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ByteBuffer buffer = ByteBuffer.wrap(data);
                                Bitmap bitmap = null;
                                // RGB_565 takes 2 bytes per pixel and ARGB_8888 takes 4, and
                                // copyPixelsFromBuffer throws when the buffer is smaller than the
                                // bitmap, e.g. 640x360 needs 460800 bytes in soft mode and 921600
                                // otherwise.
                                if (isSoft) {
                                    bitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.RGB_565);
                                } else {
                                    bitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
                                }
                                bitmap.copyPixelsFromBuffer(buffer);
                                if (bitmap != null) {
                                    SavaDataUtils.saveBitmapWithRgb(bitmap);
                                    Log.e(TAG,"---Set Bitmap---");
                                }else{
                                    Log.e(TAG,"---Bitmap null---");
                                }
                            }
                        });
                    }
                }
            },3000);
        }
    };
    private InterfaceCtrl.OnDecoderYuvListener mOnDecoderYuvListener = new InterfaceCtrl.OnDecoderYuvListener() {
        @Override
        public void outputDecodeVideoYUVData(Camera camera, byte[] data, int outWidth, int outHeight, long timestamp, int channel) {
            if (data == null) {
                Log.e(TAG,"[outputDecodeVideoYUVData]-数据为null");
                return;
            }
            Log.e(TAG,"Camera："+camera+"，yuv data = " + data + ", len = " + data.length+ ", outWidth = " + outWidth + ", outHeight = " + outHeight + ", channel = " + channel + ", timestamp = " + timestamp + ", isRunSoft = " + isRunSoft);
        }
    };
    /**
     * Every callback first checks that the camera is myCamera by identity, so events for other
     * cameras sharing the listener are ignored; work that touches JS or the UI is handed to
     * handler as a Message.
     */
    private InterfaceCtrl.SimpleIRegisterIOTCListener mSimpleIRegisterIOTCListener = new InterfaceCtrl.SimpleIRegisterIOTCListener() {
        @Override
        public void receiveFrameData(com.tutk.IOTC.Camera camera, int avChannel, int width, int height, boolean isIFrame) {

            // Rescales only when the size changes, e.g. the first 1920x1080 frame after 0x0
            // rescales and later frames of the same size return early.
            if (!isShowData) return;

            if (myCamera == camera && avChannel == mSelectedChannel) {

                if (width == mVideoWidth && height == mVideoHeight) {
                    return;
                }
                mVideoWidth = width;
                mVideoHeight = height;

                reScaleMonitor();
                Log.i(TAG, "==== receiveFrameData(Camera camera, int i, Bitmap bitmap) ==== mVideoWidth = " + mVideoWidth + " mVideoHeight = " + mVideoHeight);
            }
        }

        @Override
        public void receiveFrameDataForMediaCodec(com.tutk.IOTC.Camera camera, int avChannel, final byte[] frameData, int frameSize, int frameNo, final byte[] frameInfo, boolean isIFrame, int codecId) {

            if (!isShowData) return;
            Log.e(TAG, "==== receiveFrameDataForMediaCodec ==== mVideoWidth = " + mVideoWidth
                    + " VideoCodecId = " + camera.TK_getVideoCodecId(mSelectedChannel));
            if (mVideoMonitor != null) {

                if (mVideoWidth != mVideoMonitor.getVideoWidth()
                        || mVideoHeight != mVideoMonitor.getVideoHeight()) {

                    mVideoWidth = mVideoMonitor.getVideoWidth();
                    mVideoHeight = mVideoMonitor.getVideoHeight();
                    reScaleMonitor();
                }

                if (isWaitForFirstI && !isCheckHW) {
                    if (mVideoWidth != 0 && mVideoHeight != 0) {
                        isCheckHW = true;
                        checkForHw = 0;

                    } else {
                        // checkForHw only counts I-frames; passing 5 just logs.
                        if (checkForHw > 5) {
                            Log.i(TAG, "==== checkForHw >5 Run ====");
                        }
                        if (isIFrame) {
                            checkForHw++;
                        }
                    }
                }
            }
        }

        @Override
        public void receiveIOCtrlData(com.tutk.IOTC.Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
            Log.i(TAG, "==== receiveIOCtrlData ==== type = " + avIOCtrlMsgType);

            if (myCamera == camera) {
                Bundle bundle = new Bundle();
                bundle.putInt("avChannel", avChannel);
                bundle.putByteArray("data", data);
                reMoveprogress();

                Message msg = handler.obtainMessage();
                msg.what = avIOCtrlMsgType;
                msg.setData(bundle);
                handler.sendMessage(msg);
            }


        }

        @Override
        public void receiveChannelInfo(com.tutk.IOTC.Camera camera,
                                       int avChannel, int resultCode) {
            Log.i(TAG, "==== receiveChannelInfo ==== chanel = " + avChannel);

            if (camera == myCamera && avChannel == mSelectedChannel) {
                Bundle bundle = new Bundle();
                bundle.putInt("avChannel", avChannel);
                Message msg = handler.obtainMessage();
                msg.what = resultCode;
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        }

        @Override
        public void receiveSessionInfo(com.tutk.IOTC.Camera camera, int resultCode) {
            Log.e(TAG,"==== 接收到 receiveSessionInfo ==== stat = " + resultCode);
            if (myCamera == camera) {
                Bundle bundle = new Bundle();
                Message msg = handler.obtainMessage();
                msg.what = resultCode;
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        }

        @Override
        public void receiveFrameInfo(com.tutk.IOTC.Camera camera, int avChannel, long bitRate,
                                     int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {

            if (myCamera == camera && avChannel == mSelectedChannel) {
                mRecvFPS = frameCount - mFrameCount;
                mVideoFPS = frameRate;
                mVideoBPS = bitRate;
                mOnlineNm = onlineNm;
                mFrameCount = frameCount;
                mIncompleteFrameCount = incompleteFrameCount;
                Bundle bundle = new Bundle();
                bundle.putInt("avChannel", avChannel);
                Message msg = handler.obtainMessage();
                msg.what = STS_CHANGE_CHANNEL_STREAMINFO;
                msg.setData(bundle);
                handler.sendMessage(msg);


            }

        }

        @Override
        public void retStartChannel(com.tutk.IOTC.Camera camera, int avChannel, int ret) {
            Log.i(TAG, "==== retStartChannel ==== ret = " + ret);
            if (myCamera == camera) {
                Bundle bundle = new Bundle();
                bundle.putInt("ret", ret);
                Message msg = handler.obtainMessage();
                msg.what = START_CHANNEL_RET;
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        }

        @Override
        public void retStartListen(com.tutk.IOTC.Camera camera, int avChannel, Boolean ret) {
            Log.i(TAG, "==== retStartListen ==== ret = " + ret);
            if (myCamera == camera) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("listenRet", ret);
                Message msg = handler.obtainMessage();
                msg.what = START_LISTEN_RET;
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        }

        // The three debug callbacks post STS_CHANGE_DEBUGINFO with no data, and the handler takes
        // no action for it.
        @Override
        public void debugSessionInfo(com.tutk.IOTC.Camera camera, int sessionId) {
            Log.i(TAG, "==== debugSessionInfo ==== stat = " + sessionId);
            if (myCamera == camera) {
                Message msg = handler.obtainMessage();
                msg.what = STS_CHANGE_DEBUGINFO;
                handler.sendMessage(msg);
            }
        }

        @Override
        public void debugChannelInfo(com.tutk.IOTC.Camera camera, int avChannel, int nChannelIndex) {
            if (myCamera == camera) {
                Message msg = handler.obtainMessage();
                msg.what = STS_CHANGE_DEBUGINFO;
                handler.sendMessage(msg);
            }
        }

        @Override
        public void debugIOCtrlData(com.tutk.IOTC.Camera camera, int nChannelIndex, int avIOCtrlMsgType, int result, byte[] data) {
            if (myCamera == camera) {
                Message msg = handler.obtainMessage();
                msg.what = STS_CHANGE_DEBUGINFO;
                handler.sendMessage(msg);
            }
        }

    };
    /**
     * Assigned in createViewInstance; the listener callbacks and the delayed frame checks post to
     * it, so they rely on that having run first.
     */
    private Handler handler = null;
    /**
     * Counts elapsed time in mTime and formats it as minutes and seconds in mShow, polling the
     * clock continuously until stopThread clears mIsRunning.
     */
    private class ThreadTimer extends Thread {
        public void stopThread() {
            mIsRunning = false;
        }

        long mCurrentTime = 0;
        long mLastTime = 0;
        long mTime = 0;
        public boolean mIsRunning = false;
        Time time = new Time();
        String mShow;
        private boolean mIsRecording = false;

        @Override
        public void run() {
            mIsRunning = true;
            while (mIsRunning) {
                mCurrentTime = System.currentTimeMillis();

                // Ticks once at least a second has passed; gaps of two seconds or more add
                // nothing. mLastTime starts at 0, so the first tick only sets the baseline, e.g.
                // ticks 1000 ms and then 1500 ms later add 1000 and 1500.
                if (mCurrentTime - mLastTime >= 1000) {
                    if ((mCurrentTime - mLastTime) >= 2000) {
                        mTime += 0;
                    } else {
                        mTime += (mCurrentTime - mLastTime);
                    }
                    time.set(mTime);
                    mShow = time.format("%M:%S");
                    UiThreadUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                           // Runs on the UI thread; a non-positive limit is restored to the
                           // library default before the comparison.
                           if (recordingTime <= 0) {
                                recordingTime = LocalRecording.DEFAULT_RECORDING_TIME;
                            }
                            if (mTime >= recordingTime) {
                                boolean recording = mIsRecording;
                            }
                        }
                    });
                    mLastTime = mCurrentTime;
                }
            }
        }

        /**
         * Declared with a return type, so this is an ordinary empty method, not a constructor; new
         * ThreadTimer() uses the default constructor.
         */
        public void ThreadTimer() {}
    }
}
