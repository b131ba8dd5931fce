/*
 * Receives the video stream of one AV channel on its own thread and fans the frames out to
 * decoders, listeners and recording. It waits for a valid session and channel index. It can clear
 * the client buffer and queue start request 511, then loop on avRecvFrameData2 into one large
 * reused buffer. Once a second it reports bitrate, fps and frame counts to the listener lists and
 * resets the per-second counters. Each received frame is parsed from its 24-byte info block,
 * copied and passed to raw listeners. Frames with one of six codec ids also pass a sequence check
 * before they reach MediaCodecMonitor.VideoFrameQueue, the listeners, local recording and
 * snapshots. On exit it clears the video size and, unless told not to, sends request 767 directly.
 */
package com.tutk.IOTC;

import com.tutk.utils.LogUtils;

public class VideoRecvThread extends Thread {
	private final String logTag = "IOTCamera_ThreadMediaCodecRecvVideo";
	private final String debugTag = "Debug_ThreadMediaCodecRecvVideo" + "p";
	private volatile boolean running = true;
	private AVChannel channel;
	/**
	 * When true, avClientCleanBuf runs once before receiving starts.
	 */
	private boolean cleanBufOnStart;
	/**
	 * When true, request 511 is queued before the receive loop.
	 */
	private boolean sendStartCommand;
	private Camera camera;
	/**
	 * Set by setDropFrame. While true, every non-I-frame is reported to the decode listeners as
	 * dropped and skipped, until setDropFrame(false) is called.
	 */
	private boolean waitForIFrame = false;
	/**
	 * Defaults to true so a thread that ends without stopThread still sends request 767;
	 * stopThread can turn this off.
	 */
	private boolean sendEndCommand = true;

	public VideoRecvThread(AVChannel avChannel, boolean cleanBufOnStart,
			boolean sendStartCommand, Camera camera) {
		this.channel = avChannel;
		this.cleanBufOnStart = cleanBufOnStart;
		this.sendStartCommand = sendStartCommand;
		this.camera = camera;
	}

	/**
	 * The flag set here decides, after the loop ends, whether request 767 is sent.
	 */
	public void stopThread(boolean sendEndCommand) {
		this.sendEndCommand = sendEndCommand;
		this.running = false;
	}

	@Override
	public void run() {
		LogUtils.I(logTag, "===ThreadMediaCodecRecvVideo start===");

		// Allocated once per run and reused for every receive call.
		final int VIDEO_BUF_SIZE = 16384000;
		final int FRAME_INFO_SIZE = 24;

		if (camera == null) {
			LogUtils.E(logTag, "===ThreadMediaCodecRecvVideo mCamera==null exit===");
			return;
		}

		// Runs before the 16,384,000-byte buffer below is allocated.
		System.gc();

		// The wait loop only exits once both the session and the AV channel index are
		// non-negative, or once stopThread clears the flag; each pass sleeps up to 100 ms on the
		// camera lock so a notify can wake it early.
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
		channel.VideoBPS = 0;

		byte[] videoBuffer = new byte[VIDEO_BUF_SIZE];
		byte[] frameInfo = new byte[FRAME_INFO_SIZE];
		int[] outBufSize = new int[1];
		int[] outFrmSize = new int[1];
		int[] outFrmInfoSize = new int[1];
		long currTime = System.currentTimeMillis();
		long showLogTime = currTime;
		int[] frmNo = new int[1];
		// Number of the last accepted frame. Starting at 0xFFFFFFF, the first frame passes the
		// sequence check only if it is an I-frame, has codec 79 or is numbered 0x10000000.
		long nFrmNo = 0xFFFFFFF;

		int nFrameCount = 0;
		byte ch_online = 0;
		int incompleteFrameCount = 0;
		int preSecondFrameCount = 0;
		camera.setRecvFrmPreSec(0);
		int ret;

		// The channel's audio queue is emptied each time video receiving starts.
		channel.AudioFrameQueue.removeAll();
		if (camera.getSessionId() >= 0 && channel.getAVIndex() >= 0) {
			if (cleanBufOnStart) {
				AVAPIs.avClientCleanBuf(channel.getAVIndex());
			}
		}

		if (running && camera.getSessionId() >= 0
				&& channel.getAVIndex() >= 0 && sendStartCommand) {
			LogUtils.I(logTag, "Send 'IOTYPE_USER_IPCAM_START' command. AVIndex = " + channel.getAVIndex());

			// The start time also restarts the 10-second fps log window.
			camera.setIpCamStartTime(System.currentTimeMillis());
			showLogTime = camera.getIpCamStartTime();
			if (channel.getIOCtrlQueue() != null) {
				byte[] ioCtrlBuf = AVIOCTRLDEFs.SMsgAVIoctrlAVStream
						.parseContent(channel.getChannel());
				channel.getIOCtrlQueue().enqueue(channel.getAVIndex(),
						511, ioCtrlBuf);
			}

		}

		// Together with startRecvVideoTime this count gives VideoAllFPS, the average fps since the
		// first frame.
		channel.videoFrmCount = 0;

		while (running) {
			if (camera.getSessionId() < 0 || channel.getAVIndex() < 0) {
				// session not ready yet
			} else {
				// refresh the frame statistics once per second
				if (System.currentTimeMillis() - currTime > 1000 && channel != null) {
					currTime = System.currentTimeMillis();
					// 150 frames with startRecvVideoTime 5000 ms ago gives diff 5 and VideoAllFPS
					// 30. diff is 0 within the first second, so the division is skipped.
					int diff = (int) (currTime - channel.startRecvVideoTime) / 1000;
					if (diff != 0) {
						channel.VideoAllFPS = channel.videoFrmCount / diff;
					}

					for (int i = 0; i < camera.getIotcListeners().size(); i++) {
						if (i >= camera.getIotcListeners().size()) {
							break;
						}
						
						int VBPS = 0;
						VBPS += channel.AudioBPS + channel.VideoBPS;
						// AudioBPS and VideoBPS hold bytes counted since the last reset, so
						// *8/1024 gives kilobits per second; 64,000 bytes gives 500.
						camera.getIotcListeners()
								.get(i)
								.receiveFrameInfo(camera, channel.getChannel(),
										(VBPS * 8 / 1024), channel.VideoFPS,
										ch_online, nFrameCount,
										incompleteFrameCount);
					}

					for (int i = 0; i < camera.getSimpleIotcListeners().size(); i++) {
						if (i >= camera.getSimpleIotcListeners().size()) {
							break;
						}
						
						int VBPS = 0;
						VBPS += channel.AudioBPS + channel.VideoBPS;
						camera.getSimpleIotcListeners()
								.get(i)
								.receiveFrameInfo(camera, channel.getChannel(),
										(VBPS * 8 / 1024), channel.VideoFPS,
										ch_online, nFrameCount,
										incompleteFrameCount);
					}

					if (camera.getSimpleKysdkListeners().size() > 0) {
						if (channel != null) {
							// Session mode is fetched from IOTC_Session_Check only when at least
							// one kysdk listener exists.
							St_SInfo st_session_info = new St_SInfo();
							IOTCAPIs.IOTC_Session_Check(
									camera.getSessionId(), st_session_info);
							for (int i = 0; i < camera
									.getSimpleKysdkListeners().size(); i++) {
								camera.getSimpleKysdkListeners()
										.get(i)
										.TK_DecodeVideoFramInfo(
												camera.getDevUID(),
												channel.getChannel(),
												st_session_info.Mode,
												channel.mVideoWith,
												channel.mVideoHeight,
												channel.VideoFPS,
												channel.VideoBPS * 8 / 1024,
												channel.AudioBPS * 8 / 1024,
												ch_online, nFrameCount,
												incompleteFrameCount,
												channel.isHwDecode());
							}
						}
					}

					// Resetting here makes each report cover only the following second.
					if (channel != null) {
						channel.AudioBPS = 0;
						channel.VideoBPS = 0;
						channel.VideoFPS = 0;
					}
				}

				// ret >= 0 is the frame length copied below; outBufSize[0] is the amount added to
				// VideoBPS.
				ret = AVAPIs.avRecvFrameData2(channel.getAVIndex(),
						videoBuffer, VIDEO_BUF_SIZE, outBufSize, outFrmSize,
						frameInfo, FRAME_INFO_SIZE, outFrmInfoSize, frmNo);

				if (ret >= 0 && channel != null) {
					channel.videoFrmCount++;
					// Set only on the first frame, so VideoAllFPS averages over the whole run.
					if (channel.startRecvVideoTime == 0) {
						channel.startRecvVideoTime = System.currentTimeMillis();
					}
					if (camera.getFrameInfoListener() != null) {
						camera.getFrameInfoListener().frameDataInfo(
								channel.getChannel(), frameInfo);
					}
					if (camera.getSimpleFrameInfoListener() != null) {
						camera.getSimpleFrameInfoListener().frameDataInfo(
								channel.getChannel(), frameInfo);
					}
					channel.VideoBPS += outBufSize[0];
					nFrameCount++;

					short codecId = AVFrame.parseCodecId(frameInfo);
					channel.mVideoCodec = codecId;
					ch_online = AVFrame.parseOnlineNum(frameInfo);

					boolean ifIFrame = AVFrame.parseIfIFrame(frameInfo);
					// The frame was already counted in nFrameCount and VideoBPS, but the continue
					// skips VideoFPS, the listeners and the sequence check. nFrmNo is not updated
					// either.
					if (waitForIFrame && !ifIFrame) {
						if (camera.getDecodeListener() != null) {
							camera.getDecodeListener()
									.onDecodeResult(
											camera,
											channel.getChannel(),
											frmNo[0],
											Packet.byteArrayToInt_Little(
													frameInfo, 12), false,
											true, ifIFrame, false);
						}
						if (camera.getSimpleDecodeListener() != null) {
							camera.getSimpleDecodeListener()
									.onDecodeResult(
											camera,
											channel.getChannel(),
											frmNo[0],
											Packet.byteArrayToInt_Little(
													frameInfo, 12), false,
											true, ifIFrame, false);
						}
						continue;
					}

					byte[] frameData = null;
					try {
						// On allocation failure the frame is discarded after a gc and the loop
						// moves on; its counters were already raised.
						frameData = new byte[ret];
					} catch (OutOfMemoryError e) {
						LogUtils.E(logTag, "Thread:" + getName()
								+ ", OutOfMemoryError:" + e);
						System.gc();
						continue;
					}

					System.arraycopy(videoBuffer, 0, frameData, 0,
							ret);
					AVFrame frame = new AVFrame(frmNo[0], (byte) 0,
							frameInfo, frameData, ret);

					// Raw frames of every codec reach the kysdk listeners before the codec filter
					// below.
					if (channel.isOutputFrameData()) {
						for (int i = 0; i < camera.getSimpleKysdkListeners().size(); i++) {
							if (i >= camera.getSimpleKysdkListeners().size()) {
								break;
							}
							
							camera.getSimpleKysdkListeners()
									.get(i)
									.TK_ReceiveFrameData(camera,
											channel.getChannel(), frameInfo,
											frameData);
						}
					}

					// Only these six codec ids go further; frames with any other codec are counted
					// but reach only the listeners above.
					if (codecId == 78
							|| codecId == 80
							|| codecId == 76
							|| codecId == 81
							|| codecId == 82
							|| codecId == 79) {

						// Drop frames that are out of sequence unless they are I-frames
						if ((AVFrame.parseIfIFrame(frameInfo)
								|| frmNo[0] == nFrmNo + 1 || codecId == 79)) {
							nFrmNo = frmNo[0];
							if (channel != null) {
								channel.VideoFPS++;
							}
							// Raises the per-second received-frame count by one.
							camera.setRecvFrmPreSec(camera.getRecvFrames() + 1);
							MediaCodecMonitor.VideoFrameQueue.add(frame);
							for (int i = 0; i < camera.getIotcListeners().size(); i++) {
								if (i >= camera.getIotcListeners().size()) {
									break;
								}
								
								camera.getIotcListeners()
										.get(i)
										.receiveFrameDataForMediaCodec(
												camera,
												channel.getChannel(),
												frameData,
												ret,
												frmNo[0],
												frameInfo,
												AVFrame.parseIfIFrame(frameInfo),
												codecId);
							}
							for (int i = 0; i < camera
									.getSimpleIotcListeners().size(); i++) {
								if (i >= camera.getSimpleIotcListeners()
										.size()) {
									break;
								}
								
								camera.getSimpleIotcListeners()
										.get(i)
										.receiveFrameDataForMediaCodec(
												camera,
												channel.getChannel(),
												frameData,
												ret,
												frmNo[0],
												frameInfo,
												AVFrame.parseIfIFrame(frameInfo),
												codecId);
							}

							// Only codecs 78 and 80 are written to the local recording, and only
							// while it reports isRecording.
							if (camera.getLocalRecording(channel.getChannel()) != null
									&& camera
											.getLocalRecording(
													channel.getChannel())
											.isRecording()
									&& (codecId == 78 || codecId == 80)) {
								camera.getLocalRecording(
										channel.getChannel()).writeVideoFrame(frameData,
										ret,
										AVFrame.parseIfIFrame(frameInfo));
							}
						} else {
							LogUtils.I(debugTag, "Incorrect frame no(" + frmNo[0]
									+ "), prev:" + nFrmNo + " -> drop frame"
									+ "   ,parseIfIFrame:" + AVFrame.parseIfIFrame(frameInfo));
							if (camera.getDecodeListener() != null) {
								camera.getDecodeListener()
										.onDecodeResult(
												camera,
												channel.getChannel(),
												frmNo[0],
												Packet.byteArrayToInt_Little(
														frameInfo, 12),
												false,
												true,
												AVFrame.parseIfIFrame(frameInfo),
												false);
							}
							if(camera.getSimpleDecodeListener() != null){
								camera.getSimpleDecodeListener()
										.onDecodeResult(
												camera,
												channel.getChannel(),
												frmNo[0],
												Packet.byteArrayToInt_Little(
														frameInfo, 12),
												false,
												true,
												AVFrame.parseIfIFrame(frameInfo),
												false);
							}
						}
						// These listeners sit outside the sequence check, so they also receive
						// frames that were just dropped as out of order.
						synchronized (camera.getVideoDataListeners()) {
							for (int i = 0; i < camera.getVideoDataListeners()
									.size(); i++) {
								camera.getVideoDataListeners()
										.get(i)
										.onReceiveVideoData(
												camera,
												channel.getChannel(),
												frameData,
												null,
												Packet.byteArrayToInt_Little(
														frameInfo, 12),
												AVFrame.parseIfIFrame(frameInfo));
							}
						}
						synchronized (camera.getSimpleVideoDataListeners()) {
							for (int i = 0; i < camera.getSimpleVideoDataListeners()
									.size(); i++) {
								camera.getSimpleVideoDataListeners()
										.get(i)
										.onReceiveVideoData(
												camera,
												channel.getChannel(),
												frameData,
												null,
												Packet.byteArrayToInt_Little(
														frameInfo, 12),
												AVFrame.parseIfIFrame(frameInfo));
							}
						}

						// isSnapshot is cleared only when mIHardSnapshot exists, and completion
						// listeners are told only when hardSnapshot returns true.
						if (channel.isSnapshot) {
							if (channel.mIHardSnapshot != null) {
								if (channel.mIHardSnapshot.hardSnapshot(
										channel.snapPath, Camera.DEFAULT_BITMAP_PIXELS,
										channel.mVideoWith, channel.mVideoHeight)) {
									if (camera.getCameraListener() != null) {
										camera.getCameraListener()
												.OnSnapshotComplete();
									}
									if (camera.getSimpleCameraListener() != null) {
										camera.getSimpleCameraListener().OnSnapshotComplete();
									}
								}
								channel.isSnapshot = false;
							}
						}
					}
				} else {
					// No data waits 4 ms, and its continue skips the 10-second log. Too small a
					// buffer retries at once. -20003 and lost frames are counted as incomplete.
					// -20013 retries at once, and other errors wait 4 ms.
					if (ret == AVAPIs.AV_ER_DATA_NOREADY) {
						try {
							Thread.sleep(4);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					} else if (ret == AVAPIs.AV_ER_BUFPARA_MAXSIZE_INSUFF) {
						continue;
					} else if ((ret == -20003)
							|| (ret == AVAPIs.AV_ER_LOSED_THIS_FRAME)) {
						// lost frames are counted as incomplete
						nFrameCount++;
						incompleteFrameCount++;
					} else if (ret != -20013) {
						try {
							Thread.sleep(4);
						} catch (Exception e) {
						}
					}
				}
			}

			// Log the average fps every 10 seconds
			if ((System.currentTimeMillis() - showLogTime) > 10000) {
				// Counts only complete frames received since the last log. 400 complete now, minus
				// 100 at the last log over 10,000 ms, gives 300*1000/10000 = 30.
				long fps = (nFrameCount - incompleteFrameCount)
						- preSecondFrameCount;
				fps *= 1000;
				fps /= (System.currentTimeMillis() - showLogTime);
				LogUtils.I(logTag, "Average FPS:" + fps + "------in this 10 seconds.");
				LogUtils.I(logTag, "Frame count:" + nFrameCount + ",Incomplete Frame:" + incompleteFrameCount + ",(in this 10 seconds)");

				showLogTime = System.currentTimeMillis();
				preSecondFrameCount = (nFrameCount - incompleteFrameCount);
			}
		}

		// The video size is cleared so a later snapshot or report does not use the old stream's
		// dimensions.
		channel.mVideoWith = 0;
		channel.mVideoHeight = 0;

		// Request 767 goes out through avSendIOCtrl on this thread rather than through the IO
		// control queue; its return code is only logged. It is skipped when the session or channel
		// index is invalid.
		if (camera.getSessionId() >= 0 && channel.getAVIndex() >= 0
				&& sendEndCommand) {
			LogUtils.I(logTag, "start avSendIOCtrl(" + channel.getAVIndex()
					+ ", " + "0x2ff" + ", " + "0" + channel.getChannel()
					+ " 00 00 00 00 00 00 00 )");
			byte[] ioBuf = AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(channel.getChannel());
			ret = AVAPIs.avSendIOCtrl(channel.getAVIndex(),
					767, ioBuf, ioBuf.length);
			LogUtils.I(logTag, "avSendIOCtrl(" + channel.getAVIndex() + ", "
					+ "0x2ff" + ", " + "0" + channel.getChannel() + " 00 00 00 00 00 00 00 )"
					+ "  return " + ret);
		}

		LogUtils.I(logTag, "===ThreadMediaCodecRecvVideo exit===");
	}

	/**
	 * true makes the loop skip frames until the flag is cleared again (see waitForIFrame).
	 */
	public void setDropFrame(Boolean isFlag) {
		this.waitForIFrame = isFlag;
	}

}
