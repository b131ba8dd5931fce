/*
 * Runs as a background thread that takes audio frames from the channel's queue, decodes them to
 * PCM and routes each result to a local recording, to audio listeners, or to a play thread through
 * the camera's decoder config queue. The first usable frame sets the stream parameters from its
 * flags and starts the ffmpeg decoder; later frames reuse them. Whether audio is arriving is
 * reported to the IOTC listeners at most once per second. The loop ends when stopDecoding clears
 * the flag or the channel points to another decoder thread, and then the decoder and echo canceler
 * are released. writeAudioData is a separate entry point that writes PCM straight to the player.
 */
package com.tutk.IOTC;

import android.media.AudioFormat;

import com.tutk.ffmpeg.FFmpeg;
import com.tutk.libSLC.AcousticEchoCanceler;
import com.tutk.utils.LogUtils;

// 音频解码
public class ThreadDecodeAudio extends Thread
{
	private final String debugTag = "Debug_" + ThreadDecodeAudio.class.getSimpleName() + "n";
	private final String logTag = "IOTCamera_" + ThreadDecodeAudio.class.getSimpleName();
	/**
	 * Volatile because stopDecoding is called from another thread; the loop reads it once per
	 * pass.
	 */
	private volatile boolean running = true;
	private AVChannel avChannel = null;
	private Camera camera = null;
	// 音视频编解码库
	private FFmpeg ffmpeg;
	// 是否播放音频
	private boolean playEnabled = false;
	// 是否接收到音频
	private boolean audioReceiving = false;
	// 上次通知是否收到音频的时间（用于写入音频数据时）
	private long lastNotifyTime = 0; 

	/**
	 * Only creates the FFmpeg wrapper; the audio decoder is started in run when the first usable
	 * frame arrives.
	 */
	public ThreadDecodeAudio(AVChannel av, Camera cam)
	{
		this.avChannel = av;
		camera = cam;
		this.ffmpeg = new FFmpeg();
	}

	/**
	 * Stores the flag for play threads created later and forwards it to the current play thread if
	 * there is one.
	 */
	public void setPlayEnabled(boolean playEnabled) {
		this.playEnabled = playEnabled;
		if(avChannel.mThreadPlayAudio != null)
			avChannel.mThreadPlayAudio.setPlayEnabled(playEnabled);
	}

	/**
	 * Only clears the flag, so the loop exits after its current pass and the cleanup at the end of
	 * run happens on the decoding thread.
	 */
	public void stopDecoding() {
		this.running = false;
	}

	@Override
	public void run() {
		LogUtils.I(logTag, "===ThreadDecodeAudio run===");
		// Returns before any decoder is started, so there is nothing to release.
		if (camera == null) {
			LogUtils.E(logTag, "===ThreadDecodeAudio mCamera==null exit===");
			return;
		}
		/** 音频播放是否已经初始化 **/
		boolean bInitAudio = false;
		/** 是否第一帧音频 **/
		boolean bFirst = true;
		/** 音频采样率 **/
		int nSamplerate = 44100;
		/** 音频采样位宽**/
		int nDatabits = 1;
		/** 音频通道 **/
		int nChannelMode = 1;
		/** 上次通知是否收到音频的时间 **/
		long timeReportAudio = 0;
		AVFrame avFrame = null;
		while (running) 
		{
			// When the channel starts a new decoder thread, this one leaves the loop and still
			// runs its cleanup.
			if(this != avChannel.threadDecodeAudio)
				break;
			
			// 一次音频播放周期开始，set false
			audioReceiving = false;
			
			// 音频帧数
			int frameCount = 0;
			// With no queue, frameCount stays 0 and the pass takes the idle branch below.
			if (avChannel != null && avChannel.AudioFrameQueue != null)
				frameCount = avChannel.AudioFrameQueue.getCount();
			if (frameCount > 0) 
			{
				// A null head is skipped right away, without reporting or sleeping.
				avFrame = avChannel.AudioFrameQueue.removeHead();
				if (avFrame == null) 
				{
					LogUtils.I(debugTag, "ThreadDecodeAudio avFrame == null");
					continue;
				}
				int frmSize = avFrame.getFrmSize();
				if (frmSize > 0) 
				{
					// 设备属性：音视频频道以及对应的编码格式
					avChannel.mAudioListenerCodec = avFrame.getCodecId();
					// 只有软解的时候，第一帧才初始化音频播放
					if(bFirst && !camera.isHardDecodeEnabled() && AVFrame.MediaCodecSupportCheck(avChannel.mAudioListenerCodec))
					{
						// 从音频头中获取音频的采样率，采样位宽和声道数
						nSamplerate = AVFrame.getSamplerate(avFrame.getFlags());
						// Flag bit value 2 selects 16-bit samples (nDatabits 1), otherwise 8-bit;
						// bit 0 selects stereo. For example, low bits 0b11 give nDatabits 1,
						// nChannelMode 1, so 2 channels of 16-bit.
						nDatabits = (avFrame.getFlags() & 2) == 2 ? 1 : 0;
						nChannelMode = avFrame.getFlags() & 1;
						
						int channels = nChannelMode == 0 ? 1 : 2;
						int audio_format = nDatabits == 0 ? 8 : 16;
						
						// 需要保存音频数据的环境，从这里设置一次
						if (camera.getLocalRecording(avChannel.getChannel()) != null)
							camera.getLocalRecording(avChannel.getChannel()).setAudioEnvironment(nSamplerate, channels, audio_format);
						
						// 初始化音频播放
						bInitAudio = startDecoder(nSamplerate, nChannelMode, nDatabits, avChannel.mAudioListenerCodec);
						
						LogUtils.I(logTag, "ThreadDecodeAudio bInitAudio  == " + bInitAudio + " nSamplerate == " + nSamplerate + " nDatabits == " + nDatabits + " mAVChannel.mAudioListenerCodec == " + avChannel.mAudioListenerCodec); 

						// 初始化音频数据缓冲区
						int nMaxOutBuf = camera.getIotcHelper().audioCodec.getOutputBufferSize();
						byte nOutBuf[] = new byte[nMaxOutBuf];
						
						// 计算音频码率，以便于音频播放缓冲区的大小动态计算
						int nAudioRate = (channels * nSamplerate * audio_format) / 8;
						int nBytesPerSample = nMaxOutBuf == 0 ? 0 : nAudioRate / nMaxOutBuf;
						//	播放音频buffer初始化
						if (bInitAudio && nMaxOutBuf != 0) 
						{
							// bFirst is cleared only when the decoder started and the output
							// buffer size is nonzero. Otherwise the loop breaks and the thread
							// shuts down.
							bFirst = false;
						}
						else
						{	
							LogUtils.E(logTag, " LiveView bInitAudio == " + bInitAudio + " nOutBuf == " + (nOutBuf == null ? " null " : "" + nMaxOutBuf));
							break;
						}
					}
					
					// If hard decoding is on or the codec fails the support check, the decoder is
					// never started, bInitAudio stays false and each frame is logged and dropped
					// in the else branch below.
					byte[] audioData = avFrame.frmData;
					if (audioData != null && audioData.length > 0) 
					{
						if (bInitAudio) 
						{
							// A null decode result drops the frame and leaves audioReceiving
							// false, so the idle report below may fire.
							audioData = ffmpeg.decodeOneAudio(avFrame.frmData, frmSize);
							if(audioData != null)
							{
								int iPCM8_Len = audioData.length;
								// 保存音频数据到录制文件
								if (camera.getLocalRecording(avChannel.getChannel()) != null && camera.getLocalRecording(avChannel.getChannel()).isRecording())
								{
									camera.getLocalRecording(avChannel.getChannel()).writeAudio(audioData, iPCM8_Len);
								}
								
								//	接收到音频，通知监听者音频的数据
								if (avChannel.recvAudio) 
								{
									//	音频输出监听
									if (camera.getAudioListener() != null || camera.getSimpleAudioListener() != null) 
									{
										if (camera.getAudioListener() != null)
											camera.getAudioListener().didRecvAudioOutput(audioData, iPCM8_Len, avChannel.getChannel());
										if (camera.getSimpleAudioListener() != null)
											camera.getSimpleAudioListener().didRecvAudioOutput(audioData, iPCM8_Len, avChannel.getChannel());
										{
											int channel = nChannelMode == 0 ? 1 : 2;
											int format = nDatabits == 0 ? 8 : 16;
											// 动态计算，播放器缓冲区的大小
											int nBPS = (channel * nSamplerate * format) / 8;
											int n_Per_Sample = iPCM8_Len == 0 ? 0 : nBPS / iPCM8_Len;
										}
										// With recvAudio set and a listener registered, PCM goes
										// only to the listeners. The continue skips the player
										// path, the frmData clearing and the report block.
										audioReceiving = true;
										continue;
									}
								}
								// 只是播放声音，根据类型决定时候开启音频播放线程
								Thread thread = avChannel.mThreadPlayAudio;
								// 播放器没有启动，则启动播放器
								if(thread == null)
								{
									// The play thread takes the stream parameters read from the
									// first frame. The current frame still falls through to the
									// enqueue step below if a decoder config exists.
									avChannel.mThreadPlayAudio = new AudioPlayThread(camera, avChannel, nSamplerate, nChannelMode, nDatabits);
									avChannel.mThreadPlayAudio.setPlayEnabled(playEnabled);
									avChannel.mThreadPlayAudio.start();
								}
								else if (!thread.isAlive()) 
								{
									// 播放线程异常退出时清掉播放队列，重新启动播放声音线程
									if(camera.getDecoderConfig() != null)
									{
										// A dead play thread leaves its queue behind, so it is
										// cleared and the config dropped before a new thread
										// starts. The continue drops the current frame.
										camera.getDecoderConfig().clearQueue();
										camera.setDecoderConfig((AudioPlayConfig)null);
									}
									LogUtils.I(logTag, "ThreadDecodeAudio audio 当播放线程异常退出时清掉播放队列，重新启动播放声音线程");
									avChannel.mThreadPlayAudio = new AudioPlayThread(camera, avChannel, nSamplerate, nChannelMode, nDatabits);
									avChannel.mThreadPlayAudio.setPlayEnabled(playEnabled);
									avChannel.mThreadPlayAudio.start();
									continue;
								}
								if (camera.getDecoderConfig() != null && playEnabled) 
								{
									// 音频解码之后的输出长度小于数据块长度的，直接丢掉这一次
									if(audioData.length < iPCM8_Len)
										continue;
									// A fresh array is enqueued, so the queued buffer does not
									// share the array returned by the decoder.
									byte[] pcmData = new byte[iPCM8_Len];
									System.arraycopy(audioData, 0, pcmData, 0, iPCM8_Len);
									camera.getDecoderConfig().enqueue(new AudioPlayConfig.AudioBuffer(pcmData, iPCM8_Len));
								}
								int channel = nChannelMode == 0 ? 1 : 2;
								int format = nDatabits == 0 ? 8 : 16;
								// 动态计算，播放器缓冲区的大小
								int nBPS = (channel * nSamplerate * format) / 8;
								int n_Per_Sample = iPCM8_Len == 0 ? 0 : nBPS / iPCM8_Len;
								audioReceiving = true;
							}
						}
						else
						{
							LogUtils.E(logTag, "ThreadDecodeAudio audio bInitAudio:" + bInitAudio + "   mAudioListenerCodec:" + avChannel.mAudioListenerCodec + "   bFirst:" + bFirst);
							continue;
						}
					}
					else
					{
						continue;
					}
					
				}
				// Releases the frame's payload once it has been handled.
				avFrame.frmData = null;
				// The report only runs when this pass produced no audio, so listeners receive
				// false. timeReportAudio limits it to once per 1000 ms.
				if (!audioReceiving) 
				{
					// 通知是否有音频数据
					if (System.currentTimeMillis() - timeReportAudio > 1000) 
					{
						timeReportAudio = System.currentTimeMillis();
						// The size is re-read for each index so that a list that shrinks during
						// the callbacks ends the loop instead of failing on get.
						for (int i = 0; i < (camera.getIotcListeners()).size(); i++)
						{
							if(i >= camera.getIotcListeners().size())
								break;
							camera.getIotcListeners().get(i).retStartListen(camera, avChannel.getChannel(), audioReceiving);
						}
						for (int i = 0; i < (camera.getSimpleIotcListeners()).size(); i++) 
						{
							if(i >= camera.getSimpleIotcListeners().size())
								break;
							camera.getSimpleIotcListeners().get(i).retStartListen(camera, avChannel.getChannel(), audioReceiving);
						}
					}
				}
			}
			else 
			{
				// 通知是否有音频数据
				if (System.currentTimeMillis() - timeReportAudio > 1000)
				{
					timeReportAudio = System.currentTimeMillis();
					for (int i = 0; i < (camera.getIotcListeners()).size(); i++)
					{
						if(i >= camera.getIotcListeners().size())
							break;
						camera.getIotcListeners().get(i).retStartListen(camera, avChannel.getChannel(), audioReceiving);
					}
					for (int i = 0; i < (camera.getSimpleIotcListeners()).size(); i++) 
					{
						if(i >= camera.getSimpleIotcListeners().size())
							break;
						camera.getSimpleIotcListeners().get(i).retStartListen(camera, avChannel.getChannel(), audioReceiving);
					}
				}
				try 
				{
					// Sleeps 4 ms when the queue is empty so the loop does not spin. An interrupt
					// is only printed; the thread stops only through the running flag or the
					// thread check.
					Thread.sleep(4L);
				} 
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
			}	
		}
		// Cleanup runs on every loop exit, including the break after a failed first-frame init.
		releaseAudio();
		if(this.camera.getEchoCanceler() != null)
		{
			{
				this.camera.getEchoCanceler().close();
				this.camera.setEchoCanceler((AcousticEchoCanceler)null);
			}
		}
		LogUtils.I(logTag, "===ThreadDecodeAudio exit===");
	}
	
	// 写入音频数据进行播放
	public void writeAudioData(byte[] audioData, int audioDataSize, boolean bFromRemote)
	{
		// 是否开启播放
		if(!playEnabled || camera == null || avChannel == null)
			return;

		// 只有开启后才进行回声消除，而且不是从device接收到的数据
		if(camera.isEchoCancelerEnabled() && camera.getAudioRecord() != null && !bFromRemote)
		{
			// The echo canceler is created lazily on the first local write and opened with the
			// sample rate and bit width (8 for PCM_8BIT, else 16) from the decoder config. Callers
			// need that config set, since this setup and the final write use it without a null
			// check.
			if(camera.getEchoCanceler() == null)
			{
				camera.setEchoCanceler(new AcousticEchoCanceler());
				camera.getEchoCanceler().Open(camera.getDecoderConfig().getSampleRate(), camera.getDecoderConfig().getAudioFormat() == AudioFormat.ENCODING_PCM_8BIT?8:16);
			}
			// Local data is passed to the echo canceler before it is written for playback; data
			// from the device skips this step.
			camera.getEchoCanceler().Capture(audioData, audioDataSize);
		}						

		audioReceiving = true;
		//	接收到音频，通知监听者
		if (System.currentTimeMillis() - lastNotifyTime > 1000) 
		{
			// lastNotifyTime is kept apart from the timer in run, so this path reports true at
			// most once per second on its own.
			lastNotifyTime = System.currentTimeMillis();
			for (int i = 0; i < (camera.getIotcListeners()).size(); i++)
			{
				if(i >= camera.getIotcListeners().size())
					break;
				camera.getIotcListeners().get(i).retStartListen(camera, avChannel.getChannel(), audioReceiving);
			}
			for (int i = 0; i < (camera.getSimpleIotcListeners()).size(); i++) 
			{
				if(i >= camera.getSimpleIotcListeners().size())
					break;
				camera.getSimpleIotcListeners().get(i).retStartListen(camera, avChannel.getChannel(), audioReceiving);
			}
		}
		
		// 音频采样，然后播放
		camera.getDecoderConfig().write(audioData, 0, audioDataSize);
	}
	
	//  生成音频解码器
	private synchronized boolean startDecoder(int nSamplerate, int nChannelMode, int nDatabits, int nCodecId)
	{
		// Stays false when hard decoding is on. Otherwise the helper codec is initialised, but
		// only the ffmpeg start result decides the return value.
		boolean bInitAudio = false;
		 
		if(!camera.isHardDecodeEnabled())
		{
			 camera.getIotcHelper().audioCodec.init(nCodecId, nSamplerate, nDatabits, nChannelMode);
			 bInitAudio = ffmpeg.startDecodeAudio(nCodecId, nSamplerate, nDatabits, nChannelMode);
		}
		return bInitAudio;
	}
	
	// 释放音频资源
	private synchronized void releaseAudio()
	{
		// The player config is released here only when hard decoding is on, and that flag is then
		// cleared; the audio decoder is stopped and the ffmpeg reference dropped either way, so
		// this instance cannot decode again.
		if(camera.isHardDecodeEnabled())
		{
			if (camera.getDecoderConfig() != null) 
			{
				camera.getDecoderConfig().stop();
				camera.getDecoderConfig().release();
				camera.setDecoderConfig((AudioPlayConfig)null);
			}
			camera.setHardDecodeEnabled(false);
		}
		ffmpeg.stopDecodeAudio();
		ffmpeg = null;
	}
}
