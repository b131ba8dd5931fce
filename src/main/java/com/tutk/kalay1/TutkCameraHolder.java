/*
 * Caches MyCamera objects by UID so each UID is built once, and keeps one listener per UID so it
 * can be unregistered later. buildCamera must run before addListener, because addListener does
 * nothing for a UID that is not cached. onCameraRemoved takes the camera out of the cache, clears
 * its queued commands, stops channel 0, disconnects it, and then unregisters the stored listener.
 */
package com.tutk.kalay1;

import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.tutk.camera.MyCamera;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 用来缓存相机，避免重复初始化
 */
public class TutkCameraHolder {
    private static Map<String, MyCamera> cacheCamera = new ConcurrentHashMap<>();
    private static Map<String, InterfaceCtrl.SimpleIRegisterIOTCListener> listenerMap =  new ConcurrentHashMap<>();
    public static MyCamera buildCamera(String uid, String password){
        // A later call with a different password for the same UID gets the cached camera back
        // unchanged; the login user is always "admin".
        if(!cacheCamera.containsKey(uid)){
            MyCamera camera = new MyCamera("tutkCamera", uid, "admin", password);
            cacheCamera.put(uid, camera);
        }
        return cacheCamera.get(uid);
    }

    public static MyCamera getCamera(String uid){
        return cacheCamera.get(uid);
    }

    public static void addListener(String uid, InterfaceCtrl.SimpleIRegisterIOTCListener listener){
        MyCamera camera = getCamera(uid);
        if(camera != null){
            camera.TK_registerIOTCListener(listener);
            // put replaces any earlier listener for this UID, so onCameraRemoved unregisters only
            // the most recent one.
            listenerMap.put(uid,  listener);
        }
    }

    public static void onCameraRemoved(String uid){
        // The camera is removed from the cache first, so getCamera stops returning it; an unknown
        // UID makes this method do nothing.
        MyCamera myCamera = cacheCamera.remove(uid);
        if(myCamera != null){
            myCamera.TK_removeAllCmd();
            myCamera.TK_stopShow(0);
            myCamera.TK_disconnect();
            InterfaceCtrl.SimpleIRegisterIOTCListener listener = listenerMap.remove(uid);
            if(listener != null){
                myCamera.TK_unregisterIOTCListener(listener);
            }
        }


    }


}
