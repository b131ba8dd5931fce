/*
 * Runs as a dedicated thread that sends queued IOCtrl commands for one AV channel of a camera. run
 * first waits until the camera session id and the channel's AV index are both non-negative. It
 * then sends a single 0xFF command with a zero payload, and after that polls the channel's IOCtrl
 * queue, sending each item, reporting the result to both camera listener lists and logging it.
 * stopThread, called from another thread, clears the volatile running flag that the outer loops
 * check and asks the AV layer to end IOCtrl sending on the channel.
 */
package com.tutk.IOTC;

import com.tutk.utils.LogUtils;

/**
 * 发送IOCTRL线程
 *
 */
public class SendIOCtrlThread extends Thread {
	private final String debugTag = "Debug_" + "ThreadSendIOCtrl" + "h";
	/**
	 * Tag passed to every LogUtils call in this class.
	 */
	private final String logTag = "IOTCamera_"+"ThreadSendIOCtrl";
	/**
	 * Must not be null: stopThread and run dereference it without the check that camera gets.
	 */
	private AVChannel avChannel;
	private Camera camera;
	/**
	 * Written by stopThread on the caller's thread and read by run, so volatile makes the change
	 * visible to the loops.
	 */
	private volatile boolean running = true;
			
	public SendIOCtrlThread(AVChannel avChannel, Camera camera) {
		this.avChannel = avChannel;
		this.camera = camera;
	}
	
	/**
	 * Clears the flag before the exit call, so the loops see running as false once the native side
	 * gives up any pending send. The exit call is skipped while the channel has no valid index,
	 * and this method does not wait for run to finish.
	 */
	public void stopThread() {
		running = false;
		
		if (avChannel.getAVIndex() >= 0) {
			LogUtils.I(logTag,"avSendIOCtrlExit(" + avChannel.getAVIndex() + ")");
			
			AVAPIs.avSendIOCtrlExit(avChannel.getAVIndex());
		}
	}

	@Override
	public void run() {
		LogUtils.I(logTag, "=====ThreadSendIOCtrl " +"  start ===");
		if (camera == null) {
			LogUtils.E(logTag, "===ThreadSendIOCtrl " + "mCamera==null exit===");
			return;
		}

		// Waits in one-second steps on the camera lock, and a notify on that lock ends a wait
		// early. A stop issued here therefore takes effect within about a second.
		while (running) {
			if (camera.getSessionId() < 0 || avChannel.getAVIndex() < 0) {
				try {
					synchronized (camera.getLock()) {
						camera.getLock().wait(1000);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				break;
			}
		}
		// Checked again because the loop above also ends when running turns false, and then the
		// initial command is not sent.
		if (running && camera.getSessionId() >= 0 && avChannel.getAVIndex() >= 0) {
			// 先发送类型为 0xFF 的初始IOCtrl
			int ret = AVAPIs.avSendIOCtrl(avChannel.getAVIndex(), 255,
					Packet.intToByteArray_Little(0), 4);
			// Records the first attempt only, and the retries below are not logged.
			LogUtils.I(logTag,"avSendIOCtrl(" + avChannel.getAVIndex()
					+ ", 0x" + Integer.toHexString(255) + ", "
					+ bytesToHex(Packet.intToByteArray_Little(0), 4) 
					+ ")  return " + ret);

			// 返回 -20029 或 -20021 时等待后重发
			while (ret == -20029
					|| ret == -20021) {
				// An exception here leaves ret unchanged, so the loop just tries again.
				try {
					synchronized (camera.getLock()) {
						camera.getLock().wait(200);
					}
					ret = AVAPIs.avSendIOCtrl(avChannel.getAVIndex(), 255,
							Packet.intToByteArray_Little(0), 4);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}
		while (running) {
			// An item is sent only while all three hold; otherwise the thread sleeps 50 ms and
			// polls again, so queued items wait out an invalid session or channel.
			if (camera.getSessionId() >= 0 && avChannel.getAVIndex() >= 0 && !avChannel.getIOCtrlQueue().isEmpty()) {
				IOCtrlQueue.IOCtrlData ioCtrlData = avChannel.getIOCtrlQueue().dequeue();

				// The flag is checked again after dequeue, so an item taken after stopThread is
				// dropped, not sent. A null item is skipped.
				if (running && ioCtrlData != null) {
					int ret = AVAPIs.avSendIOCtrl(avChannel.getAVIndex(), ioCtrlData.ioType, ioCtrlData.data,
							ioCtrlData.data.length);

					// 返回 -20029 或 -20021 时等待后重发
					while (ret == -20029
							|| ret == -20021) {
						try {
							synchronized (camera.getLock()) {
								camera.getLock().wait(200);
							}
							ret = AVAPIs.avSendIOCtrl(avChannel.getAVIndex(), ioCtrlData.ioType,
									ioCtrlData.data, ioCtrlData.data.length);

						} catch (Exception e) {
							e.printStackTrace();
						}

					}
					
                    // Each listener in both lists gets the final ret after retries, so failed
                    // sends are reported too.
                    for (int i = 0; i < camera.getIotcListeners().size(); i++) {
                    	if (i < camera.getIotcListeners().size()) {
                    		 camera.getIotcListeners().get(i).debugIOCtrlData(camera, 
                                     avChannel.getAVIndex(), 
                                     ioCtrlData.ioType, 
                                     ret, 
                                     ioCtrlData.data);
						}
                    }
                    
                    for (int i = 0; i < camera.getSimpleIotcListeners().size(); i++) {
                    	if (i < camera.getSimpleIotcListeners().size()) {
                    		camera.getSimpleIotcListeners().get(i).debugIOCtrlData(camera, 
                                    avChannel.getAVIndex(), 
                                    ioCtrlData.ioType, 
                                    ret, 
                                    ioCtrlData.data);
                       }
                    }

					if (ret >= 0) {
						LogUtils.I(logTag,"avSendIOCtrl(" + avChannel.getAVIndex()
								+ ", 0x" + Integer.toHexString(ioCtrlData.ioType) + ", "
								+ bytesToHex(ioCtrlData.data, ioCtrlData.data.length) 
								+ ")  return " + ret);
					}else {
						LogUtils.E(logTag,"avSendIOCtrl failed : "  + ret );
					}
				}
			} else {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		LogUtils.I(logTag, "===ThreadSendIOCtrl " + "exit===");
	}
	private final String hexDigits = "0123456789ABCDEF";
	/**
	 * Renders each byte as two uppercase hex digits and a space, so {0x0A, (byte)0xF0} gives "0A
	 * F0 ". The mask is applied after the byte widens to int, so -16 becomes 0xFFFFFFF0 and (0xF0
	 * >> 4) = 15 gives 'F'. The count is tested after appending, so a maxByteCount of 0 still
	 * prints one byte; null input gives null.
	 */
	private String bytesToHex(byte[] bytes, int maxByteCount) {
		if (bytes == null) {
			return null;
		}

		StringBuilder sb = new StringBuilder(bytes.length * 2);
		int byteCount = 0;

		for (byte b : bytes) {
			sb.append(hexDigits.charAt((b & 0xF0) >> 4)).append(
					hexDigits.charAt(b & 0x0F));
			sb.append(" ");
			if (++byteCount >= maxByteCount) {
				break;
			}
		}

		return sb.toString();
	}
}
