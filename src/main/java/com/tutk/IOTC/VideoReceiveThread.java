/*
 * Receives video frames for one AV channel on its own thread and appends the accepted ones to the
 * channel's VideoFrameQueue. run first waits until the camera's session id and the channel's AV
 * index are both valid. It optionally cleans the receive buffer, then queues a start ioctl and
 * loops on AVAPIs.avRecvFrameData2, filtering frames by codec id and frame-number continuity.
 * About once a second it reports bitrate, frame rate and frame counters to the camera's listener
 * lists, then zeroes the channel's per-second byte and FPS fields. stopThread clears running and
 * wakes any wait on lock, so the loop clears the queue, optionally sends the stop ioctl, and
 * returns.
 */
package com.tutk.IOTC;

import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.utils.LogUtils;

public class VideoReceiveThread extends Thread {
   private final String logTag = "IOTCamera_ThreadRecvVideo";
   private final String debugTag = "Debug_ThreadRecvVideo" + "w";
   /**
    * Monitor for every timed wait in run. stopThread notifies it so a pending wait ends early
    * instead of running to its timeout.
    */
   private final Object lock = new Object();
   private int bufferSize = 0;
   /**
    * Written by stopThread on the caller's thread and read by the receive loop, hence volatile.
    */
   private volatile boolean running = true;
   /**
    * When true, the device-side video buffer is cleaned once before the start command is sent.
    */
   private boolean cleanBufOnStart = false;
   /**
    * When true, the success path drops non-I frames before copying them. They are reported to the
    * decode listeners as dropped.
    */
   private boolean waitForIFrame = false;
   private boolean sendStartCommand = true;
   private boolean sendStopCommand = true;
   private Camera camera = null;
   private AVChannel avChannel;

   /**
    * Takes effect on the next received frame because run reads the field on every iteration.
    */
   public void setDropFrame(Boolean waitForIFrame) {
      this.waitForIFrame = waitForIFrame;
   }

   /**
    * Only stores settings and caps the channel queue; no I/O happens until start() runs run.
    */
   public VideoReceiveThread(AVChannel avChannel, boolean cleanBufOnStart, boolean sendStartCommand, Camera camera) {
      this.avChannel = avChannel;
      avChannel.VideoFrameQueue.setMaxSize(1500);
      this.cleanBufOnStart = cleanBufOnStart;
      this.sendStartCommand = sendStartCommand;
      this.camera = camera;
      this.bufferSize = 3145728;
   }

   /**
    * Sets the stop-command flag before clearing running so the exit path reads the caller's
    * choice. It does not wait for the thread to finish.
    */
   public void stopThread(boolean sendStopCommand) {
      this.sendStopCommand = sendStopCommand;
      this.running = false;
      // notify wakes the setup wait or the error back-offs; they then see running as false on
      // their next check.
      synchronized(this.lock) {
         this.lock.notify();
      }
   }

   @Override
   public void run() {
      // A null camera or channel ends the thread at once after logging; nothing is sent to the
      // device.
      if (this.camera == null) {
         LogUtils.E("IOTCamera_ThreadRecvVideo", "===ThreadRecvVideo mCamera==null exit===");
      } else if (this.avChannel == null) {
         LogUtils.E("IOTCamera_ThreadRecvVideo", "===ThreadRecvVideo mAVChannel==null exit===");
      } else {
         LogUtils.I("IOTCamera_ThreadRecvVideo", "===ThreadRecvVideo start=== channel = " + this.avChannel.getChannel());

         try {
            System.gc();

            // Wait in 100 ms steps until the session and the AV channel are valid; stopThread
            // wakes the wait early and ends the loop through running.
            while(this.running && (this.camera.getSessionId() < 0 || this.avChannel.getAVIndex() < 0)) {
               try {
                  synchronized(this.lock) {
                     this.lock.wait(100L);
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }

            if (this.avChannel != null) {
               this.avChannel.VideoBPS = 0;
            }

            // Allocated once per run and reused by every receive call. The 16384000 size must
            // match the length argument passed to avRecvFrameData2.
            byte[] videoBuf = new byte[16384000];
            byte[] frameInfo = new byte[24];
            // Single-element arrays act as out-parameters that avRecvFrameData2 fills: frame
            // number and the buffer, frame and frame-info sizes.
            int[] frmNo = new int[1];
            // Three independent clocks: ts drives the 1-second listener report, tsForFlowInfo the
            // flow-info ioctl, and tsForShowFrmCount the 10-second FPS log.
            long ts = System.currentTimeMillis();
            long tsForFlowInfo = System.currentTimeMillis();
            this.camera.setRecvFrmPreSec(0);
            long tsForShowFrmCount = System.currentTimeMillis();
            int[] outBufSize = new int[1];
            int[] outFrmSize = new int[1];
            int[] outFrmInfoBufSize = new int[1];
            // totalFrameCount and incompleteFrameCount accumulate for the whole run. The realFrm
            // counters are reset after each flow-info report.
            int totalFrameCount = 0;
            int incompleteFrameCount = 0;
            int lastValidFrameCount = 0;
            int realFrmSize = 0;
            int realBufSize = 0;
            int realFrmCount = 0;
            // Initial previous frame number, so a first non-I frame passes the continuity check
            // only if its number is 268435456.
            long preFrmNo = 268435455L;
            byte onlineNum = 0;
            // The ids are rechecked because the wait loop above can also end through stopThread
            // while they are still invalid.
            if (this.camera.getSessionId() >= 0 && this.avChannel.getAVIndex() >= 0 && this.cleanBufOnStart) {
               AVAPIs.avClientCleanVideoBuf(this.avChannel.getAVIndex());
            }

            // Empties the queue so frames from an earlier session never reach the consumer.
            this.avChannel.VideoFrameQueue.removeAll();
            LogUtils.I("IOTCamera_ThreadRecvVideo", "bIsRunning = " + this.running + ", channel = " + this.avChannel.getChannel() + ", sid = " + this.camera.getSessionId() + ", avIndex = " + this.avChannel.getAVIndex());
            // The start command goes through the channel's IOCtrl queue as type 511, with a
            // payload built from the channel number. It is skipped if the thread was already
            // stopped.
            if (this.running && this.camera.getSessionId() >= 0 && this.avChannel.getAVIndex() >= 0 && this.sendStartCommand) {
               LogUtils.I("IOTCamera_ThreadRecvVideo", "Send 'IOTYPE_USER_IPCAM_START' command.");
               this.camera.setIpCamStartTime(System.currentTimeMillis());
               if (this.avChannel.getIOCtrlQueue() != null) {
                  this.avChannel.getIOCtrlQueue().enqueue(this.avChannel.getAVIndex(), 511, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(this.avChannel.getChannel()));
               }

               LogUtils.I("IOTCamera_ThreadRecvVideo", "Send 'IOTYPE_USER_IPCAM_START' command.(Done)   sid = " + this.camera.getSessionId() + ", avIndex = " + this.avChannel.getAVIndex());
            }

            this.avChannel.videoFrmCount = 0;

            while(true) {
               // Exit path, taken only at the top of an iteration. Type 767 (0x2ff in the log) is
               // sent directly with avSendIOCtrl rather than queued, and its return value is only
               // logged.
               if (!this.running) {
                  this.avChannel.VideoFrameQueue.removeAll();
                  if (this.camera.getSessionId() >= 0 && this.avChannel.getAVIndex() >= 0 && this.sendStopCommand) {
                     LogUtils.I("IOTCamera_ThreadRecvVideo", "start avSendIOCtrl(" + this.avChannel.getAVIndex() + ", 0x2ff, 0" + this.avChannel.getChannel() + " 00 00 00 00 00 00 00 )");
                     byte[] stopContent = AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(this.avChannel.getChannel());
                     int ret = AVAPIs.avSendIOCtrl(this.avChannel.getAVIndex(), 767, stopContent, stopContent.length);
                     LogUtils.I("IOTCamera_ThreadRecvVideo", "avSendIOCtrl(" + this.avChannel.getAVIndex() + ", 0x2ff, 0" + this.avChannel.getChannel() + " 00 00 00 00 00 00 00 )  return " + ret);
                  }
                  LogUtils.I("IOTCamera_ThreadRecvVideo", "===ThreadRecvVideo2 exit===");
                  return;
               }

               // With an invalid session or AV index nothing is received; only the 10-second log
               // below runs.
               if (this.camera.getSessionId() >= 0 && this.avChannel != null && this.avChannel.getAVIndex() >= 0) {
                  if (System.currentTimeMillis() - ts > 1000L) {
                     ts = System.currentTimeMillis();
                     AVChannel channel = this.avChannel;
                     // Seconds since the first successfully received frame, truncated. Example:
                     // 300 frames over 10.4 s gives intval 10 and VideoAllFPS 30. intval is 0
                     // during the first second, so the division is skipped.
                     int intval = (int)(ts - channel.startRecvVideoTime) / 1000;
                     if (intval != 0) {
                        channel.VideoAllFPS = channel.videoFrmCount / intval;
                     }

                     // Bitrate is the per-second byte sum converted to kbit/s. Example: 128000
                     // bytes gives 8*128000/1024 = 1000.
                     for(int index = 0; index < this.camera.getIotcListeners().size(); ++index) {
                        ((InterfaceCtrl.IRegisterIOTCListener)this.camera.getIotcListeners().get(index)).receiveFrameInfo(this.camera, this.avChannel.getChannel(), 8 * (this.avChannel.AudioBPS + this.avChannel.VideoBPS) / 1024, this.avChannel.VideoFPS, onlineNum, totalFrameCount, incompleteFrameCount);
                     }

                     for(int j = 0; j < this.camera.getSimpleIotcListeners().size(); ++j) {
                        this.camera.getSimpleIotcListeners().get(j).receiveFrameInfo(this.camera, this.avChannel.getChannel(), 8 * (this.avChannel.AudioBPS + this.avChannel.VideoBPS) / 1024, this.avChannel.VideoFPS, onlineNum, totalFrameCount, incompleteFrameCount);
                     }

                     // The session check runs only when KYSDK listeners exist, because only they
                     // receive sessionInfo.Mode.
                     if (this.camera.getSimpleKysdkListeners().size() > 0) {
                        St_SInfo sessionInfo = new St_SInfo();
                        IOTCAPIs.IOTC_Session_Check(this.camera.getSessionId(), sessionInfo);

                        for(int index = 0; index < this.camera.getSimpleKysdkListeners().size(); ++index) {
                           InterfaceCtrl.SimpleKYSDKListener simpleKYSDKListener = this.camera.getSimpleKysdkListeners().get(index);
                           if (this.avChannel != null) {
                              simpleKYSDKListener.TK_DecodeVideoFramInfo(this.camera.getDevUID(), this.avChannel.getChannel(), sessionInfo.Mode, this.avChannel.mVideoWith, this.avChannel.mVideoHeight, this.avChannel.VideoFPS, 8 * this.avChannel.VideoBPS / 1024, 8 * this.avChannel.AudioBPS / 1024, onlineNum, totalFrameCount, incompleteFrameCount, this.avChannel.isHwDecode());
                           }
                        }
                     }

                     // Zeroing after the report makes each report cover roughly one second of
                     // accumulated bytes.
                     if (this.avChannel != null) {
                        this.avChannel.AudioBPS = 0;
                        this.avChannel.VideoBPS = 0;
                        this.avChannel.VideoFPS = 0;
                     }
                  }

                  // flowInfoInterval is in seconds. Example: 5 sends a report once more than 5000
                  // ms have passed; 0 or less disables it.
                  if (this.avChannel != null && this.avChannel.flowInfoInterval > 0 && System.currentTimeMillis() - tsForFlowInfo > this.avChannel.flowInfoInterval * 1000) {
                     // Reports frames, frames minus the camera's session count, frame bytes and
                     // buffer bytes for the interval, plus the current time truncated to int. The
                     // counters are zeroed afterwards.
                     this.camera.TK_sendIOCtrlToChannel(this.avChannel.getChannel(), 914, AVIOCTRLDEFs.SMsgAVIoctrlCurrentFlowInfo.parseContent(this.avChannel.getChannel(), realFrmCount, realFrmCount - this.camera.getSessionCount(), realFrmSize, realBufSize, (int)System.currentTimeMillis()));
                     this.camera.setSessionCount(0);
                     tsForFlowInfo = System.currentTimeMillis();
                     realFrmCount = 0;
                     realFrmSize = 0;
                     realBufSize = 0;
                  }

                  // The code treats a non-negative return as the frame's byte count, which sizes
                  // the copy below.
                  int ret = AVAPIs.avRecvFrameData2(this.avChannel.getAVIndex(), videoBuf, 16384000, outBufSize, outFrmSize, frameInfo, 24, outFrmInfoBufSize, frmNo);
                  if (ret < 0) {
                     // Each negative return picks its own back-off: 3 s sleep for -20015, a 3 s
                     // wait on lock for -20016 that stopThread can cut short, and a 4 ms wait for
                     // -20012; -20001 retries at once without pausing.
                     if (ret == AVAPIs.AV_ER_SESSION_CLOSE_BY_REMOTE) {
                        try {
                           Thread.sleep(3000L);
                        } catch (InterruptedException ie) {
                           ie.printStackTrace();
                        }
                        continue;
                     }

                     if (ret == -20016) {
                        try {
                           synchronized(this.lock) {
                              this.lock.wait(3000L);
                           }
                        } catch (InterruptedException ie) {
                           ie.printStackTrace();
                        }
                        continue;
                     }

                     if (ret == AVAPIs.AV_ER_DATA_NOREADY) {
                        try {
                           synchronized(this.lock) {
                              this.lock.wait(4L);
                           }
                        } catch (InterruptedException ie) {
                           ie.printStackTrace();
                        }
                        continue;
                     }

                     // Skipped without touching any counter.
                     if (ret == AVAPIs.AV_ER_BUFPARA_MAXSIZE_INSUFF) {
                        continue;
                     }

                     // Counted as both received and incomplete; no data is queued. Negative codes
                     // not handled here change nothing, and the loop simply retries.
                     if (ret == -20003 || ret == AVAPIs.AV_ER_LOSED_THIS_FRAME) {
                        ++totalFrameCount;
                        ++incompleteFrameCount;
                        ++realFrmCount;
                     } else if (ret == -20013) {
                        realBufSize += outBufSize[0];
                        realFrmSize += outFrmSize[0];
                        ++totalFrameCount;
                        ++realFrmCount;
                        this.avChannel.VideoBPS += outBufSize[0];
                        if (outFrmInfoBufSize[0] != 0 && outFrmSize[0] == outBufSize[0] && frameInfo[2] != 0) {
                           byte[] data = new byte[outFrmSize[0]];
                           System.arraycopy(videoBuf, 0, data, 0, outFrmSize[0]);
                           short codecId = Packet.byteArrayToShort_Little(frameInfo, 0);
                           // On this path codecs 79 and 76 are counted as incomplete and never
                           // queued, unlike on the success path.
                           if (codecId == 79 || codecId == 76) {
                              ++incompleteFrameCount;
                              continue;
                           }

                           if (codecId == 78 || codecId == 80 || codecId == 81 || codecId == 82) {
                              if (outFrmInfoBufSize[0] != 0 && outFrmSize[0] == outBufSize[0] && frameInfo[2] != 0) {
                                 AVFrame frame = new AVFrame(frmNo[0], (byte)0, frameInfo, data, outFrmSize[0]);
                                 // Drop non-key frames that do not follow the previous frame number
                                 if (!frame.isIFrame() && frmNo[0] != preFrmNo + 1L) {
                                    ++incompleteFrameCount;
                                 } else {
                                    preFrmNo = frmNo[0];
                                    // Stores getRecvFrames() plus one through setRecvFrmPreSec;
                                    // the count was set to 0 before the loop.
                                    this.camera.setRecvFrmPreSec(this.camera.getRecvFrames() + 1);
                                    this.avChannel.VideoFrameQueue.addLast(frame);
                                 }
                              } else {
                                 ++incompleteFrameCount;
                                 LogUtils.I("IOTCamera_ThreadRecvVideo", (frameInfo[2] == 0 ? "P" : "I") + " frame, outFrmSize(" + outFrmSize[0] + ") = " + outFrmSize[0] + " > outBufSize(" + outBufSize[0] + ")");
                                 continue;
                              }
                           } else {
                              ++incompleteFrameCount;
                           }
                        } else {
                           ++incompleteFrameCount;
                           LogUtils.I("IOTCamera_ThreadRecvVideo", (frameInfo[2] == 0 ? "P" : "I") + " frame, outFrmSize(" + outFrmSize[0] + ") = " + outFrmSize[0] + " > outBufSize(" + outBufSize[0] + ")");
                           continue;
                        }
                     }
                  } else {
                     // Frame-info listeners see every successful frame, including those dropped by
                     // the filters below.
                     if (this.camera.getFrameInfoListener() != null) {
                        this.camera.getFrameInfoListener().frameDataInfo(this.avChannel.getChannel(), frameInfo);
                     }

                     if (this.camera.getSimpleFrameInfoListener() != null) {
                        this.camera.getSimpleFrameInfoListener().frameDataInfo(this.avChannel.getChannel(), frameInfo);
                     }

                     if (this.avChannel != null) {
                        this.avChannel.VideoBPS += outBufSize[0];
                     }

                     ++totalFrameCount;
                     // Dropped frames still count in totalFrameCount and VideoBPS but not in the
                     // realFrm statistics. The reported timestamp is the little-endian int at
                     // offset 12 of frameInfo.
                     if (this.waitForIFrame) {
                        boolean isIFrame = AVFrame.parseIfIFrame(frameInfo);
                        if (!isIFrame) {
                           if (this.camera.getDecodeListener() != null) {
                              this.camera.getDecodeListener().onDecodeResult(this.camera, this.avChannel.getChannel(), frmNo[0], Packet.byteArrayToInt_Little(frameInfo, 12), false, true, isIFrame, true);
                           }

                           if (this.camera.getSimpleDecodeListener() != null) {
                              this.camera.getSimpleDecodeListener().onDecodeResult(this.camera, this.avChannel.getChannel(), frmNo[0], Packet.byteArrayToInt_Little(frameInfo, 12), false, true, isIFrame, true);
                           }
                           continue;
                        }
                     }

                     // An exact-size copy lets the queued frame keep its bytes while videoBuf is
                     // overwritten by the next receive. On OutOfMemoryError the frame is skipped
                     // after a GC request.
                     byte[] data;
                     try {
                        data = new byte[ret];
                     } catch (OutOfMemoryError oom) {
                        LogUtils.E("IOTCamera_ThreadRecvVideo", "[OutOfMemoryError]-Thread = " + this.getName() + ", OutOfMemoryError:" + oom);
                        System.gc();
                        continue;
                     }
                     System.arraycopy(videoBuf, 0, data, 0, ret);

                     // Raw data goes to KYSDK listeners before the continuity check, so they also
                     // get frames dropped below.
                     if (this.avChannel.isOutputFrameData()) {
                        for(int index = 0; index < this.camera.getSimpleKysdkListeners().size(); ++index) {
                           InterfaceCtrl.SimpleKYSDKListener listener = this.camera.getSimpleKysdkListeners().get(index);
                           listener.TK_ReceiveFrameData(this.camera, this.avChannel.getChannel(), frameInfo, data);
                        }
                     }

                     // videoFrmCount and startRecvVideoTime feed the VideoAllFPS calculation
                     // above; the start time is set only on the first successful frame.
                     if (this.avChannel != null) {
                        ++this.avChannel.videoFrmCount;
                        if (this.avChannel.startRecvVideoTime == 0L) {
                           this.avChannel.startRecvVideoTime = System.currentTimeMillis();
                        }
                     }

                     AVFrame frame = new AVFrame(frmNo[0], (byte)0, frameInfo, data, ret);
                     short codecId = frame.getCodecId();
                     // onlineNum keeps the value from the latest frame and is sent with the next
                     // per-second report.
                     onlineNum = frame.getOnlineNum();
                     this.avChannel.mVideoCodec = codecId;
                     // Frames with any other codec id are never queued, but their sizes still
                     // enter the realFrm statistics.
                     if (codecId == 78 || codecId == 80 || codecId == 76 || codecId == 79 || codecId == 81 || codecId == 82) {
                        if (frame.isIFrame() || frmNo[0] == preFrmNo + 1L || codecId == 79) {
                           preFrmNo = frmNo[0];
                           this.camera.setRecvFrmPreSec(this.camera.getRecvFrames() + 1);
                           this.avChannel.VideoFrameQueue.addLast(frame);
                        } else {
                           if (this.camera.getDecodeListener() != null) {
                              this.camera.getDecodeListener().onDecodeResult(this.camera, this.avChannel.getChannel(), frmNo[0], frame.getTimeStamp(), false, true, frame.isIFrame(), true);
                           }

                           if (this.camera.getSimpleDecodeListener() != null) {
                              this.camera.getSimpleDecodeListener().onDecodeResult(this.camera, this.avChannel.getChannel(), frmNo[0], frame.getTimeStamp(), false, true, frame.isIFrame(), true);
                           }

                           LogUtils.I("IOTCamera_ThreadRecvVideo", "Incorrect frame no(" + frmNo[0] + "), prev:" + preFrmNo + " -> drop frame   isIFrame:" + frame.isIFrame());
                        }
                     }

                     realBufSize += outBufSize[0];
                     realFrmSize += outFrmSize[0];
                     ++realFrmCount;
                  }
               }

               // Log the average frame rate every 10 seconds
               if (System.currentTimeMillis() - tsForShowFrmCount > 10000L) {
                  // Valid frames gained since the last log, divided by the elapsed milliseconds.
                  // Example: 300 frames in 10020 ms gives 300*1000/10020 = 29. The frame-count
                  // line prints cumulative totals.
                  int validFrameCount = totalFrameCount - incompleteFrameCount;
                  LogUtils.I("IOTCamera_ThreadRecvVideo", "Average FPS:" + (validFrameCount - lastValidFrameCount) * 1000L / (System.currentTimeMillis() - tsForShowFrmCount) + "------in this 10 seconds.");
                  LogUtils.I("IOTCamera_ThreadRecvVideo", "Frame count:" + totalFrameCount + ",Incomplete Frame:" + incompleteFrameCount + ",(in this 10 seconds)");
                  tsForShowFrmCount = System.currentTimeMillis();
                  lastValidFrameCount = validFrameCount;
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         } catch (OutOfMemoryError oom) {
            LogUtils.E("IOTCamera_ThreadRecvVideo", "OutOfMemoryError GC");
            oom.printStackTrace();
         }

      }
   }
}
