/*
 * Runs a polling loop: while the session or AV channel is not up, or nothing is queued, it sleeps;
 * otherwise it takes one command at a time. Each command is wrapped as a JSON object with "func"
 * and "args" keys and sent with a 5-second timeout. The answer text and the return code go to
 * every listener in both of the camera's lists. It reads the session id and AV index that other
 * threads set, and ends when stopThread clears the flag or the thread is interrupted.
 */
package com.tutk.IOTC;

import com.tutk.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the channel's queued JSON commands, as SendIOCtrlThread sends IOCtrl messages, and hands
 * each answer to receiveJsonIOCtrlData.
 */
public class JsonIOCtrlSendThread extends Thread {
    private static final String TAG = "IOTCamera_ThreadSendJsonIOCtrl";
    private static final int TIMEOUT_SEC = 5;
    private final AVChannel avChannel;
    private final Camera camera;
    private volatile boolean running = true;

    public JsonIOCtrlSendThread(AVChannel avChannel, Camera camera) {
        this.avChannel = avChannel;
        this.camera = camera;
    }

    public void stopThread() {
        running = false;
    }

    @Override
    public void run() {
        while (running) {
            // Polling every 50 ms leaves commands queued until both the session id and the AV
            // index are non-negative.
            if (camera.getSessionId() < 0 || avChannel.getAVIndex() < 0 || avChannel.getJsonIOCtrlQueue().isEmpty()) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    break;
                }
                continue;
            }
            JsonIOCtrlQueue.JsonIOCtrlData command = avChannel.getJsonIOCtrlQueue().dequeue();
            if (command == null) {
                continue;
            }
            // Holds the answer in a one-element array; the length reported to listeners is 0 while
            // the entry is still null.
            String[] response = new String[1];
            int ret;
            try {
                JSONArray args = new JSONArray();
                for (int i = 0; i < command.length && command.data != null && i < command.data.length; i++) {
                    args.put(command.data[i]);
                }
                String request = new JSONObject().put("func", command.type).put("args", args).toString();
                ret = AVAPIs.avSendJSONCtrlRequest(avChannel.getAVIndex(), request, response, TIMEOUT_SEC);
            } catch (JSONException e) {
                // A failure to build the JSON is passed to listeners as an invalid-argument return
                // and does not end the thread.
                ret = AVAPIs.AV_ER_INVALID_ARG;
            }
            LogUtils.I(TAG, "avSendJSONCtrlRequest(" + command.type + ") returns " + ret);
            int length = response[0] == null ? 0 : response[0].length();
            for (int i = 0; i < camera.getIotcListeners().size(); i++) {
                camera.getIotcListeners().get(i).receiveJsonIOCtrlData(camera, avChannel.getChannel(), command.type, response, length, ret);
            }
            for (int i = 0; i < camera.getSimpleIotcListeners().size(); i++) {
                camera.getSimpleIotcListeners().get(i).receiveJsonIOCtrlData(camera, avChannel.getChannel(), command.type, response, length, ret);
            }
        }
        LogUtils.I(TAG, "===ThreadSendJsonIOCtrl exit===");
    }
}
