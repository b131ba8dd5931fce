/*
 * Receives the audio stream of one AV channel on its own thread. It waits until the camera session
 * and the channel index are both valid, clears the client audio buffer and queues IO control
 * request 768. It then pulls frames with avRecvAudioData and hands a copy of each frame to both of
 * the camera's video-data listener lists. It exits when requestStop clears the flag or the
 * channel's threadOnlyRecvAudioData field points to another thread. On exit it queues request 769
 * and resets the camera retry count.
 */
package com.tutk.IOTC;

import com.tutk.utils.LogUtils;

public class AudioRecvThread extends Thread {
	private final String logTag = "IOTCamera_ThreadOnlyRecvAudioData";
	/**
	 * Maximum bytes per receive call; one buffer of this size is reused for every frame.
	 */
	private final int BUF_SIZE = 1280;
	private final int FRAMEINFO_SIZE = 24;
	private int lastResult = 0;
	/**
	 * Volatile because requestStop runs on another thread; both loops read it on every pass.
	 */
	private volatile boolean running = true;
	private boolean started = false;
	private AVChannel channel;
	private Camera camera;

	public AudioRecvThread(AVChannel channel, Camera camera) {
		this.channel = channel;
		this.camera = camera;
	}

	/**
	 * Only clears the flag and does not join. A receive call already in progress completes, and
	 * the thread ends at its next loop check.
	 */
	public void requestStop() {
		this.running = false;
	}

	@Override
	public void run() {
		LogUtils.I(logTag, "=====ThreadOnlyRecvAudioData   start ===");
		if (camera == null) {
			LogUtils.E(logTag, "===ThreadOnlyRecvAudioData   mCamera==null     exit------------------");
			return;
		}

		while (running
				&& (camera.getSessionId() < 0 || channel.getAVIndex() < 0)) {
			try {
				synchronized (camera.getLock()) {
					camera.getLock().wait(100);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		channel.AudioBPS = 0;

		byte[] recvAudioData = new byte[BUF_SIZE];
		byte[] audioFrameInfo = new byte[FRAMEINFO_SIZE];
		int[] frmNo = new int[1];

		// The wait loop also ends on a stop request, so the session and index are checked again
		// before the buffer is cleared.
		if (camera.getSessionId() >= 0 && channel.getAVIndex() >= 0) {
			AVAPIs.avClientCleanAudioBuf(channel.getAVIndex());
		}

		if (channel == null) {
			LogUtils.I(logTag, "mAVChannel.AudioFrameQueue==null   so===ThreadRecvAudio exit===");
			return;
		}
		// Checking running here means no start request is queued if the thread was stopped while
		// it waited.
		if (running && camera.getSessionId() >= 0
				&& channel.getAVIndex() >= 0) {
			if (channel.getIOCtrlQueue() != null) {
				byte[] ioCtrlBuf = AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(channel
						.getAVIndex());
				channel.getIOCtrlQueue().enqueue(channel.getAVIndex(),
						768, ioCtrlBuf);
			}
		}

		// A replacement thread takes over by being stored in threadOnlyRecvAudioData; from then on
		// this loop ends at its next check.
		while (running && (this == channel.threadOnlyRecvAudioData)) {
			if (camera.getSessionId() < 0 || channel.getAVIndex() < 0) {
				continue;
			}

			lastResult = AVAPIs.avRecvAudioData(channel.getAVIndex(),
					recvAudioData, BUF_SIZE, audioFrameInfo, FRAMEINFO_SIZE,
					frmNo);

			if (lastResult > 0) {
				// recvAudioData is overwritten by the next call, so each frame is copied into an
				// array of exactly the received length; 320 bytes received gives a 320-byte array.
				byte[] frmData = new byte[lastResult];
				System.arraycopy(recvAudioData, 0, frmData, 0, lastResult);

				AVFrame audioFrame = new AVFrame(frmNo[0], (byte) 0,
						audioFrameInfo, frmData, lastResult);

				LogUtils.I("devuser", "=====avRecvAudioData   AVFrame ==    FrmNo:" + audioFrame.getFrmNo() + "  TimeStamp:" + audioFrame.getTimeStamp());

				if ((audioFrame.frmData != null) && (audioFrame.frmData.length > 0)) {					
					// Each listener list is locked while it is walked, so code that also locks the
					// list cannot change it mid-loop.
					synchronized (camera.getVideoDataListeners()) {
						for (int i = 0; i < camera.getVideoDataListeners()
								.size(); i++) {
							camera.getVideoDataListeners()
									.get(i)
									.onRecvAudioData(camera,
											channel.getChannel(), frmNo[0],
											audioFrame.getTimeStamp(),
											frmData);
						}
					}	
								
					synchronized (camera.getSimpleVideoDataListeners()) {
						for (int i = 0; i < camera
								.getSimpleVideoDataListeners().size(); i++) {
							camera.getSimpleVideoDataListeners()
									.get(i)
									.onRecvAudioData(camera,
											channel.getChannel(), frmNo[0],
											audioFrame.getTimeStamp(),
											frmData);
						}
					}
				
				} else {
					LogUtils.I(logTag,"avRecvAudioData frame.frmData==null  || frame.frmData.length <= 0");
				}

			} else {
				// No data yet waits 4 ms, a lost frame is only logged and retried at once, and any
				// other error waits 33 ms before it is logged.
				if (lastResult == AVAPIs.AV_ER_DATA_NOREADY) {
					try {
						Thread.sleep(4);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else if (lastResult == AVAPIs.AV_ER_LOSED_THIS_FRAME) {
					LogUtils.I(logTag, "avRecvAudioData returns AV_ER_LOSED_THIS_FRAME");
				} else {
					try {
						Thread.sleep(33);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					LogUtils.I(logTag, "avRecvAudioData returns " + lastResult);
				}
			}
		}
		// The stop request 769 is queued on exit, unless another thread has replaced this one and
		// asked for audio again.
		if (channel.getIOCtrlQueue() != null && (channel.threadOnlyRecvAudioData == this || channel.threadOnlyRecvAudioData == null)) {
			byte[] ioCtrlBuf = AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(channel
					.getAVIndex());
			channel.getIOCtrlQueue().enqueue(channel.getAVIndex(),
					769, ioCtrlBuf);
		}
		// Runs on every normal exit path after the receive loop, whether or not the stop request
		// was queued.
		camera.setRetryCount(0);
		LogUtils.I(logTag, "===ThreadOnlyRecvAudioData exit===");
	}

}
