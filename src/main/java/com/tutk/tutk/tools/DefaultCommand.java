/*
 * Builds the byte payloads that the app sends as device ioctrl requests, and holds the numeric
 * request and response codes for those commands. Each nested class has a static parseContent
 * method (parseConent in one case) that lays its arguments into a fixed-size array at fixed
 * offsets, using Packet's little-endian int and short helpers. Bytes the method doesn't write stay
 * zero from array creation. Date fields are read from a GMT Calendar and passed to
 * AVIOCTRLDEFs.STimeDay.parseContent, and 8 bytes of its result are copied in. Some parseContent
 * methods return a static array that is shared across calls instead of building a new one per
 * call.
 */
package com.tutk.tutk.tools;

import android.text.TextUtils;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Packet;
import com.tutk.utils.LogUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Used only through its static constants and static nested classes; nothing here reads instance
 * state, so no instance is needed.
 */
public class DefaultCommand {
	/**
	 * In each REQ/RESP pair below, the RESP code is the REQ code plus one, for example 0x816 and
	 * 0x817, or 0x30000009 and 0x3000000A.
	 */
	public static final int IOTYPE_USER_IPCAM_SET_TIME_SYNC_REQ = 0x816;
	public static final int IOTYPE_USER_IPCAM_SET_TIME_SYNC_RESP = 0x817;
	public static final int IOTYPE_USER_IPCAM_RESET_DEVICE_REQ = 0x6001;
	public static final int IOTYPE_USER_IPCAM_RESET_DEVICE_RESP = 0x6002;
	public static final int IOTYPE_SML_SET_LED_REQ = 0x750;
	public static final int IOTYPE_SML_SET_LED_RESP = 0x751;
	public static final int IOTYPE_SML_GET_LED_REQ = 0x752;
	public static final int IOTYPE_SML_GET_LED_RESP = 0x753;
	public static final int IOTYPE_SML_SETDEVICETIME_REQ = 0x754;
	public static final int IOTYPE_SML_SETDEVICETIME_RESP = 0x755;
	public static final int IOTYPE_SML_GET_PILOTLIGHT_REQ = 0x760;
	public static final int IOTYPE_SML_GET_PILOTLIGHT_RESP = 0x761;
	public static final int IOTYPE_SML_SET_PILOTLIGHT_REQ = 0x758;
	public static final int IOTYPE_SML_SET_PILOTLIGHT_RESP = 0x759;
	public static final int IOTYPE_SML_RESETCAMERA_REQ = 0x756;
	public static final int IOTYPE_SML_RESETCAMERA_RESP = 0x757;

	public static final int IOTYPE_USER_IPCAM_GET_IP_ADDRESS_REQ = 0x30000001; // 805306369
	public static final int IOTYPE_USER_IPCAM_GET_IP_ADDRESS_RESP = 0x30000002; // 805306370
	public static final int IOTYPE_USER_IPCAM_GET_DEVICE_SUMMERTIME_REQ = 0x30000005;
	public static final int IOTYPE_USER_IPCAM_GET_DEVICE_SUMMERTIME_RESP = 0x30000006;
	public static final int IOTYPE_USER_IPCAM_GET_PHONE_TIMEZONE_REQ = 0x30000009;
	public static final int IOTYPE_USER_IPCAM_GET_PHONE_TIMEZONE_RESP = 0x3000000A;
	public static final int IOTYPE_USER_IPCAM_GET_LIGHT_STATUS_REQ = 0x5001;
	public static final int IOTYPE_USER_IPCAM_GET_LIGHT_STATUS_RESP = 0x5002;
	public static final int IOTYPE_USER_IPCAM_SET_LIGHT_STATUS_REQ = 0x5003;
	public static final int IOTYPE_USER_IPCAM_SET_LIGHT_STATUS_RESP = 0x5004;
	public static final int IOTYPE_USER_IPCAM_GET_LIGHT_BRIGHTNESS_REQ = 0x5005;
	public static final int IOTYPE_USER_IPCAM_GET_LIGHT_BRIGHTNESS_RESP = 0x5006;
	public static final int IOTYPE_USER_IPCAM_SET_LIGHT_BRIGHTNESS_REQ = 0x5007;
	public static final int IOTYPE_USER_IPCAM_SET_LIGHT_BRIGHTNESS_RESP = 0x5008;
	public static final int IOTYPE_YUNJIA_GET_INFRAREDLAMP_REQ = 0x772;
	public static final int IOTYPE_YUNJIA_GET_INFRAREDLAMP_RESP = 0x773;
	public static final int IOTYPE_YUNJIA_SET_INFRAREDLAMP_REQ = 0x770;
	public static final int IOTYPE_YUNJIA_SET_INFRAREDLAMP_RESP = 0x771;
	public static final int IOTYPE_USER_IPCAM_SET_RECORD_PROGRESS_REQ = 0x33C;
	public static final int IOTYPE_USER_IPCAM_SET_RECORD_PROGRESS_RESP = 0x33D;

	public static final int IOTYPE_USER_IPCAM_GET_FILELIST_REQ = 0x601;
	public static final int IOTYPE_USER_IPCAM_GET_FILELIST_RESP = 0x602;
	public static final int IOTYPE_USER_IPCAM_TAOSHI_EVENTLIST_REQ = 0x774;
	public static final int IOTYPE_USER_IPCAM_TAOSHI_EVENTLIST_RESP = 0x775;
	public static final int IOTYPE_USER_IPCAM_DOWN_FILES_REQ = 0x605;
	public static final int IOTYPE_USER_IPCAM_DOWN_FILES_RESP = 0x606;

	public static final int IOTYPE_USER_IPCAM_TAOSHI_RECORD_PLAYCONTROL = 0x780;

	public static final int IOTYPE_USER_IPCAM_TAOSHI_RECORD_PLAYCONTROL_RESP = 0x781;

	/**
	 * The PLAYBACK and RECORD constants carry identical values, 0x033A and 0x033B, so either name
	 * sends and matches the same command.
	 */
	public static final int IOTYPE_USER_IPCAM_GET_PLAYBACK_REQ = 0x033A;
	public static final int IOTYPE_USER_IPCAM_GET_PLAYBACK_RESP = 0x033B;
	public static final int IOTYPE_USER_IPCAM_GET_RECORD_REQ = 0x033A;
	public static final int IOTYPE_USER_IPCAM_GET_RECORD_RESP = 0x033B;
	/*
	 * 升级
	 */
	public static final int IOTYPE_USER_IPCAM_DEVICE_SUPPORT_OTA_REQ = 0x800A;
	public static final int IOTYPE_USER_IPCAM_DEVICE_SUPPORT_OTA_RESP = 0x800B;
	public static final int IOTYPE_USER_IPCAM_OTA_REQ = 0x8001;
	public static final int IOTYPE_USER_IPCAM_OTA_RESP = 0x8002;

	public static final int IOTYPE_USER_IPCAM_CANCEL_OTA_REQ = 0x8003;
	public static final int IOTYPE_USER_IPCAM_CANCEL_OTA_RESP = 0x8004;

	public static final int IOTYPE_USER_IPCAM_IS_SDCARD_ERROR_REQ = 0x800D;
	public static final int IOTYPE_USER_IPCAM_IS_SDCARD_ERROR_RESP = 0x800E;

	public static final int IOTYPE_USER_IPCAM_GET_EVENT_DATE_REQ = 0x8013;
	public static final int IOTYPE_USER_IPCAM_GET_EVENT_DATE_RESP = 0x8014;
	public static final int IOTYPE_USER_IPCAM_DATA_PLAN_RESET_REQ = 0x8011;
	public static final int IOTYPE_USER_IPCAM_DATA_PLAN_RESET_RESP = 0x8012;

	public static final int IOTYPE_USER_IPCAM_GET_DATA_SWITCH_STATUS_REQ = 0x800F;
	public static final int IOTYPE_USER_IPCAM_GET_DATA_SWITCH_STATUS_RESP = 0x8010;

	public static final int IOTYPE_USER_IPCAM_DEVICE_INFO_REQ = 0x8015;
	public static final int IOTYPE_USER_IPCAM_DEVICE_INFO_RESP = 0x8016;
	/*
	 * 数据流量
	 */
	public static final int IOTYPE_USER_IPCAM_GET_DATA_PLAN_REQ = 0x8009;
    public static final int IOTYPE_USER_IPCAM_GET_DATA_PLAN_RESP = 0x800A;
	
	public static final int IOTYPE_USER_IPCAM_SET_MAX_DATA_PLAN_REQ = 0x800B;
	public static final int IOTYPE_USER_IPCAM_SET_MAX_DATA_PLAN_RESP = 0x800C;

	public static final int IOTYPE_USER_IPCAM_REPORT_DATA_PLAN_REQ = 0x8007;
	public static final int IOTYPE_USER_IPCAM_REPORT_DATA_PLAN_RESP = 0x8008;
	
	public static final int IOTYPE_USER_IPCAM_SAISI_DOWN_TYPE_REQ = 0x0766;
	public static final int IOTYPE_USER_IPCAM_SAISI_DOWN_TYPE_RESP = 0x0767;
	
	public static final int IOTYPE_USER_IPCAM_DOWN_FILE_REQ = 0x0762;
    public static final int IOTYPE_USER_IPCAM_DOWN_FILE_RESP = 0x0763;
    
    public static final int IOTYPE_USER_IPCAM_DELETE_IMAGE_REQ = 0x0764;
    public static final int IOTYPE_USER_IPCAM_DELETE_IMAGE_RESP = 0x0765;
    
    public static final int IOTYPE_USER_IPCAM_SUPPORT_SIM_REQ = 0x8005;
    public static final int IOTYPE_USER_IPCAM_SUPPORT_SIM_RESP = 0x8006;
    
	/**
	 * These carry the same values as IOTYPE_USER_IPCAM_DEVICE_INFO_REQ and _RESP, 0x8015 and
	 * 0x8016, so the two names are interchangeable.
	 */
	public static final int IOTYPE_USER_IPCAM_RYUSAKI_DEVICE_INFO_REQ = 0X8015;
	public static final int IOTYPE_USER_IPCAM_RYUSAKI_DEVICE_INFO_RESP = 0X8016;
	
	public static final int IOTYPE_USER_IPCAM_RYUSAKI_LISTWIFIAP_REQ = 0X8017;
	public static final int IOTYPE_USER_IPCAM_RYUSAKI_LISTWIFIAP_RESP = 0X8018;
	
	public static class SMsgAVIoctrlTimeSyncReq
	{
		/**
		 * Returns a new 12-byte array: year as a two-byte short at 0-1, then month, day, hour,
		 * minute, second and the sync flag one byte each at 2-7, then the GMT offset as a
		 * four-byte int at 8-11. The (byte) casts keep only the low 8 bits, so each of those six
		 * values must fit in 0-255, and the (short) cast must hold the year.
		 */
		public static byte[] parseContent(int year, int month, int day, int hour, int minute, int second, int bIsSupportSync, int nGMTOffset)
		{
			byte[] result = new byte[12];
			byte[] byteYear = Packet.shortToByteArray_Little((short)year);
			System.arraycopy(byteYear, 0, result, 0, 2);
			result[2] = (byte)month;
			result[3] = (byte)day;
			result[4] = (byte)hour;
			result[5] = (byte)minute;
			result[6] = (byte)second;
			result[7] = (byte)bIsSupportSync;
			byte[] byteGMTOffset = Packet.intToByteArray_Little(nGMTOffset);
			System.arraycopy(byteGMTOffset, 0, result, 8, 4);
			return result;
		}
		short year;
		char month;
		char day;
		char hour;
		char minute;
		char second;
		char nIsSupportSync;
		int nGMTOffset;
	};
	
	public static class SMsgAVIoctrlTimeSyncResp
	{
		int result;
		byte[] reserved = new byte[4];//平台暫時用不到，待擴展
	}
	
	public static class SMsgAVIoctrlResetDeviceReq
	{
		/**
		 * Every call returns this same static 4-byte zero array, not a copy, so callers must not
		 * write into it or later requests would carry those bytes.
		 */
		static byte[] result = new byte[4];//平台暫時用不到，待擴展
		public static byte[] parseContent()
		{
			return result;
		}
	}
	
	public static class SMsgAVIoctrlResetDeviceReq2
	{
		/**
		 * Same pattern as the 4-byte reset request, but this shared zero array is 8 bytes long.
		 */
		static byte[] result = new byte[8];//平台暫時用不到，待擴展
		public static byte[] parseContent()
		{
			return result;
		}
	}
	
	public static class SMsgAVIoctrlResetDeviceResp
	{
		int result;
		byte[] reserved = new byte[4]; //平台暫時用不到，待擴展
	}

	public static class SMsgAVIoctrlSetLightBrightnessReq
	{
		static byte[] reserved = new byte[4];//平台暫時用不到，待擴展
		int nBrigntness;
		public static byte[] parseContent(int brightness)
		{
			// The 8-byte payload gets the brightness in bytes 0-3; bytes 4-7 stay zero from the
			// new array, and the static reserved field is not copied in.
			byte[] result = new byte[8];
			byte[] bValue = Packet.intToByteArray_Little(brightness);
			System.arraycopy(bValue, 0, result, 0, 4);
			return result;
		}
	}
	
	public static class SMsgAVIoctrlSetLightBrightnessResp
	{
		int result;
		byte[] reserved = new byte[4];//平台暫時用不到，待擴展
	}
	
	public static class SMsgAVIoctrlGetLightBrightnessReq
	{
		static byte[] reserved = new byte[4];//平台暫時用不到，待擴展
		public static byte[] parseContent()
		{
			return reserved;
		}
	}
	
	public static class SMsgAVIoctrlGetLightBrightnessResp
	{
		int nBrigntness;
		byte[] reserved = new byte[4];//平台暫時用不到，待擴展
	}

    public static class SMsgAVIoctrlSetRecordProgessReq
    {
        public static byte[] parseContent(int channel, byte[] stTimeStampe, int position)
        {
        	// The 20-byte layout is channel at 0-3, the caller's 8 timestamp bytes at 4-11, and
        	// position at 12-15, with 16-19 left zero. A null stTimeStampe throws
        	// NullPointerException, and one shorter than 8 bytes makes arraycopy throw
        	// IndexOutOfBoundsException.
        	byte[] channelByte = Packet.intToByteArray_Little(channel);
        	byte[] positionByte = Packet.intToByteArray_Little(position);
        	byte[] result = new byte[20];
        	System.arraycopy(channelByte, 0, result, 0, 4);
        	System.arraycopy(stTimeStampe, 0, result, 4, 8);
        	System.arraycopy(positionByte, 0, result, 12, 4);
        	return result;
        }
    }
	
	public static class SMsgAVIoctrlGetRecordReq
	{
		int channel;
		byte[] reserved = new byte[4];
		
		public static byte[] parseContent(int channel)
		{
			// The channel goes into bytes 0-3 and bytes 4-7 stay zero.
			byte[] result = new byte[8];
			byte[] bChannel = Packet.intToByteArray_Little(channel);
			System.arraycopy(bChannel, 0, result, 0, 4);
			return result;
		}
		
		public static byte[] parseContent(int channel, byte[] month)
		{
			// The 12 bytes hold the channel at 0-3 and exactly 8 bytes of month at 4-11. Extra
			// bytes in month are ignored, and fewer than 8 make arraycopy throw.
			byte[] result = new byte[8+4];
			byte[] bChannel = Packet.intToByteArray_Little(channel);
			System.arraycopy(bChannel, 0, result, 0, 4);
			System.arraycopy(month, 0, result, 4, 8);
			return result;
		}
	};
	
	public static class SMsgAVIoctrlSetLightStatusReq
	{
		int status;
		static byte[] reserved = new byte[4];//平台暫時用不到，待擴展
		public static byte[] parseContent(int status)
		{
			// The status int goes into bytes 0-3 of 8; bytes 4-7 stay zero.
			byte[] result = new byte[8];
			byte[] bStatus = Packet.intToByteArray_Little(status);
			System.arraycopy(bStatus, 0, result, 0, 4);
			return result;
		}
	}
	
	public static class SMsgAVIoctrlSetLightStatusResp
	{
		int result;
		byte[] reserved = new byte[4];//平台暫時用不到，待擴展
	}
	
	public static class SMsgAVIoctrlGetLightStatusReq
	{
		static byte[] reserved = new byte[4];//平台暫時用不到，待擴展
		public static byte[] parseContent()
		{
			return reserved;
		}
	}
	
	public static class SMsgAVIoctrlGetLightStatusResp
	{
		int status;
		byte[] reserved = new byte[4];//平台暫時用不到，待擴展
	}
	
	public static class SMsgAVIoctrlResetCameraReq
	{
		public static byte[] parseContent(int iIsResetBroadlink)
		{
			// The whole 4-byte payload is the flag int, copied over a freshly zeroed array.
			byte[] result = new byte[4];
			byte[] bIsResetBroadlink = Packet.intToByteArray_Little(iIsResetBroadlink);
			System.arraycopy(bIsResetBroadlink, 0, result, 0, 4);
			return result;
		}
	}
	
	public static class SMsgAVIoctrlSetPilotLightResp
	{
		public static byte[] parseContent(int channel, int result)
		{
			//get parameter's array
			byte[] byteChannel = Packet.intToByteArray_Little(channel);
			byte[] byteResult = Packet.intToByteArray_Little(result);
			// The output length and the second offset come from the helper's returned lengths, so
			// two 4-byte ints give an 8-byte array with result starting at offset 4.
			byte[] result_arry = new byte[byteChannel.length + byteResult.length];
			System.arraycopy(byteChannel, 0, result_arry, 0, byteChannel.length);
			System.arraycopy(byteResult, 0, result_arry, byteChannel.length, byteResult.length);
			return result_arry;
		}
	}
	
	public static class SMsgAVIoctrlGetPilotLightReq
	{
		public static byte[] parseContent(int channel)
		{
			// The channel is copied using the helper's length into an 8-byte array, and the
			// remaining bytes stay zero.
			byte[] result = new byte[8];
			byte[] byteChannel = Packet.intToByteArray_Little(channel);
			System.arraycopy(byteChannel, 0, result, 0, byteChannel.length);
			return result;
		}
	}
	
	public static class SMsgAVIoctrlGetLedReq
	{
		public static byte[] parseContent(int channel)
		{
			byte[] result = new byte[8];
			byte[] byteChannel = Packet.intToByteArray_Little(channel);
			System.arraycopy(byteChannel, 0, result, 0, byteChannel.length);
			return result;
		}
	}
	
	public static class SMsgAVIoctrlSetLedReq
	{
		public static byte[] parseContent(int channel, int status)
		{
			// The channel is at 0 and the status sits at the fixed offset 4, so both must be 4
			// bytes for the 8-byte array to hold them.
			byte[] result = new byte[8];
			byte[] byteChannel = Packet.intToByteArray_Little(channel);
			byte[] byteStatus = Packet.intToByteArray_Little(status);
			System.arraycopy(byteChannel, 0, result, 0, byteChannel.length);
			System.arraycopy(byteStatus, 0, result, 4, byteStatus.length);
			return result;
		}
	}
	
	public static class SMsgAVIoctrlSetInfraredLampReq
	{

		int channel;
		int recordType;
		byte[] reserved = new byte[4];
		public static byte[] parseContent(int open_flag)
		{
			// Only open_flag is written, into bytes 0-3 of the 12; bytes 4-11 stay zero.
			byte[] result = new byte[12];
			byte[] byteChannel = Packet.intToByteArray_Little(open_flag);
			System.arraycopy(byteChannel, 0, result, 0, 4);
			return result;
		}
	}
	
	public static class SMsgAVIoctrlPlayRecord
	{

		int channel;
		int Param;
		int command;
		byte	stTimeDay[] = new byte[8];
		byte reserved[] = new byte[4];
		public static byte[] parseContent(int channel, int Param, int nLen, long timestamp)
		{
			// The 24-byte layout is channel at 0-3, Param at 4-7, nLen at 8-11, the 8-byte time at
			// 12-19, and 20-23 left zero.
			byte[] result = new byte[24];
			byte[] byteResult = Packet.intToByteArray_Little(channel);
			System.arraycopy(byteResult, 0, result, 0, 4);
			byteResult = Packet.intToByteArray_Little(Param);
			System.arraycopy(byteResult, 0, result, 4, 4);
			byteResult = Packet.intToByteArray_Little(nLen);
			System.arraycopy(byteResult, 0, result, 8, 4);
			// Reading the calendar in GMT means the fields are UTC regardless of the phone's zone.
			// For example, timestamp 0 gives year 1970, MONTH 0+1=1, DATE 1, DAY_OF_WEEK 5 and
			// 00:00:00. The +1 is needed because Calendar months are zero-based; the seconds are
			// kept here.
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
			calendar.setTimeInMillis(timestamp);
			calendar.add(Calendar.DAY_OF_MONTH, -1);
			calendar.add(Calendar.DAY_OF_MONTH, 1);
			byte[] time = AVIOCTRLDEFs.STimeDay.parseContent(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, 
					calendar.get(Calendar.DATE), calendar.get(Calendar.DAY_OF_WEEK), 
					calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
			System.arraycopy(time, 0, result, 12, 8);
			return result;
		}
		public static byte[] parseContent(int channel, int Param, int nLen, byte[] timestamp, int recordType)
		{
			// Uses the same layout as the timestamp overload, but takes 8 ready-made time bytes at
			// 12-19 and stores recordType's low byte at offset 20, leaving 21-23 zero. The
			// timestamp array must hold at least 8 bytes.
			byte[] result = new byte[24];
			byte[] byteResult = Packet.intToByteArray_Little(channel);
			System.arraycopy(byteResult, 0, result, 0, 4);
			byteResult = Packet.intToByteArray_Little(Param);
			System.arraycopy(byteResult, 0, result, 4, 4);
			byteResult = Packet.intToByteArray_Little(nLen);
			System.arraycopy(byteResult, 0, result, 8, 4);
			System.arraycopy(timestamp, 0, result, 12, 8);
			result[20] = (byte) recordType;
			return result;
		}
	}
	
	public static class SMsgAVIoctrlFileListReq
	{
		/**
		 * This static 24-byte buffer is shared by every call, and parseContent returns it itself.
		 * A second call therefore overwrites the bytes seen through any earlier returned
		 * reference, so callers must send or copy the result before calling again.
		 */
		static byte[] result = new byte[24];

		/**
		 * 文件列表消息
		 */
		public static byte[] parseContent(int channel, int recordType, long startTime, long endTime)
		{
			Calendar startCalendar = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
			Calendar endCalendar = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
			startCalendar.setTimeInMillis(startTime);
			endCalendar.setTimeInMillis(endTime);
			// The log prints Calendar.MONTH without the +1, so a March date logs as month 2 while
			// the payload below encodes 3.
			System.out.println("search from " + startCalendar.get(Calendar.YEAR) + "/"
					+ startCalendar.get(Calendar.MONTH) + "/" + startCalendar.get(Calendar.DATE) + " "
					+ startCalendar.get(Calendar.HOUR_OF_DAY) + ":" + startCalendar.get(Calendar.MINUTE) + ":"
					+ startCalendar.get(Calendar.SECOND));
			System.out.println("       to   " + endCalendar.get(Calendar.YEAR) + "/" + endCalendar.get(Calendar.MONTH)
					+ "/" + endCalendar.get(Calendar.DATE) + " " + endCalendar.get(Calendar.HOUR_OF_DAY) + ":"
					+ endCalendar.get(Calendar.MINUTE) + ":" + endCalendar.get(Calendar.SECOND));

			// All 24 bytes are rewritten on each call: channel at 0-3, recordType at 4-7, start
			// time at 8-15 and end time at 16-23, so no stale data survives from the previous
			// call.
			byte[] byteResult = Packet.intToByteArray_Little(channel);
			System.arraycopy(byteResult, 0, result, 0, 4);
			byteResult = Packet.intToByteArray_Little(recordType);
			System.arraycopy(byteResult, 0, result, 4, 4);
			// Seconds are passed as 0 for both bounds, so a start of 10:15:42 UTC is sent as
			// 10:15:00.
			byte[] time = AVIOCTRLDEFs.STimeDay.parseContent(startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH) + 1,
					startCalendar.get(Calendar.DATE), startCalendar.get(Calendar.DAY_OF_WEEK),
					startCalendar.get(Calendar.HOUR_OF_DAY), startCalendar.get(Calendar.MINUTE), 0);
			System.arraycopy(time, 0, result, 8, 8);
			time = AVIOCTRLDEFs.STimeDay.parseContent(endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH) + 1,
					endCalendar.get(Calendar.DATE), endCalendar.get(Calendar.DAY_OF_WEEK),
					endCalendar.get(Calendar.HOUR_OF_DAY), endCalendar.get(Calendar.MINUTE), 0);
			System.arraycopy(time, 0, result, 16, 8);
			return result;
		}
	}

	public static class SMsgAVIoctrlFileSdownReq
	{
		/**
		 * This 72-byte static buffer is shared and returned directly: the Param int takes bytes
		 * 0-3, leaving 68 bytes for the file name.
		 */
		static byte[] result = new byte[64 + 8];

		/**
		 * 文件下载消息
		 */
		public static byte[] parseContent(int Param, String FileName)
		{
			// 清除上一次的文件名
			Arrays.fill(result, (byte) 0);
			// The fill above has to run first; without it, a name shorter than the previous one
			// would keep that name's tail bytes in the shared buffer.
			byte[] byteResult = Packet.intToByteArray_Little(Param);
			System.arraycopy(byteResult, 0, result, 0, 4);
			// getBytes() uses the platform default charset. A name whose encoding is longer than
			// 68 bytes makes arraycopy throw IndexOutOfBoundsException, and a null name throws
			// NullPointerException.
			byteResult = FileName.getBytes();
			System.arraycopy(byteResult, 0, result, 4, byteResult.length);
			return result;
		}
	}
	
	public static class SAvTaoShiEvent
	{

		public static int getTotalSize()
		{
			// The 12 bytes are the 8-byte utctime plus four one-byte fields: 1+1+1+8+1.
			return 8 + 4;
		}

		byte		colorType;
		byte		status;
		byte		event;
		byte		utctime[] = new byte[8];
		byte		reserved[] = new byte[1];
	}
	
	public static class SMsgAVIoctrlTaoShiListEventReq
	{
		int channel;
		byte[] startutctime = new byte[8];
		byte[] endutctime = new byte[8];
		byte event;
		byte status;
		byte[] reversed = new byte[2];
		public static byte[] parseConent(int channel ,long startTime,long endTime,byte event,byte status){
			Calendar startCalendar = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
			Calendar endCalendar = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
			startCalendar.setTimeInMillis(startTime);
			endCalendar.setTimeInMillis(endTime);
			System.out.println("search from " + startCalendar.get(Calendar.YEAR)	+ "/" + startCalendar.get(Calendar.MONTH)
					+ "/" + startCalendar.get(Calendar.DATE) + " "	+ startCalendar.get(Calendar.HOUR_OF_DAY)
					+ ":" + startCalendar.get(Calendar.MINUTE) + ":"	+ startCalendar.get(Calendar.SECOND));
			System.out.println("       to   " + endCalendar.get(Calendar.YEAR) + "/"
					+ endCalendar.get(Calendar.MONTH) + "/" + endCalendar.get(Calendar.DATE)+ " "
					+ endCalendar.get(Calendar.HOUR_OF_DAY) + ":" + endCalendar.get(Calendar.MINUTE) + ":"
					+ endCalendar.get(Calendar.SECOND));

			// The 24 bytes, computed as 8*2+4+4, hold channel at 0-3, start time at 4-11, end time
			// at 12-19, event at 20 and status at 21, with 22-23 left zero. As in the file-list
			// request, both times are read in GMT with seconds forced to 0.
			byte[] result = new byte[8*2+4+4];
			byte[] channelByte = Packet.intToByteArray_Little(channel);
			System.arraycopy(channelByte, 0, result, 0, 4);
			byte[] time = AVIOCTRLDEFs.STimeDay.parseContent(startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH) + 1,
					startCalendar.get(Calendar.DATE), startCalendar.get(Calendar.DAY_OF_WEEK),
					startCalendar.get(Calendar.HOUR_OF_DAY), startCalendar.get(Calendar.MINUTE), 0);
			System.arraycopy(time, 0,result,4,8);
			time = AVIOCTRLDEFs.STimeDay.parseContent(endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH) + 1,
					endCalendar.get(Calendar.DATE), endCalendar.get(Calendar.DAY_OF_WEEK),
					endCalendar.get(Calendar.HOUR_OF_DAY), endCalendar.get(Calendar.MINUTE), 0);
			System.arraycopy(time, 0,result,12,8);
			result[20] = event;
			result[21] = status;
			return result;
		}
	};
	
	public static class SMsgAVIoctrlDeleteImageReq
    {

        /**
		 * 删除文件
		 * @param aPlugDownTypeList
		 */
		public static byte[] parseContent(int aChannel, int aPlugDownTypeList,byte[] startUTC) {
			
			// The 20 bytes hold channel at 0-3, the type value at 4-7 and 8 bytes of startUTC at
			// 8-15, with 16-19 left zero. This matches the download request byte for byte, so only
			// the ioctrl code sent with it tells the two apart.
			byte[] result = new byte[8 + 8 + 4];
			byte[] byteResult = Packet.intToByteArray_Little(aChannel);
			System.arraycopy(byteResult, 0, result, 0 , 4);
			byteResult = Packet.intToByteArray_Little(aPlugDownTypeList);
			System.arraycopy(byteResult, 0, result, 4, 4);
			System.arraycopy(startUTC,0,result,8,8);
			return result;
		}
    }
	
	public static class SMsgAVIoctrlDownloadFileReq
    {

        /**
		 * 下载文件
		 * @param aPlugDownTypeList
		 */
		public static byte[] parseContent(int aChannel, int aPlugDownTypeList,byte[] startUTC) {
			
			// Same 20-byte layout as the delete request. startUTC must hold at least 8 bytes or
			// arraycopy throws.
			byte[] result = new byte[8 + 8 + 4];
			byte[] byteResult = Packet.intToByteArray_Little(aChannel);
			System.arraycopy(byteResult, 0, result, 0 , 4);
			byteResult = Packet.intToByteArray_Little(aPlugDownTypeList);
			System.arraycopy(byteResult, 0, result, 4, 4);
			System.arraycopy(startUTC,0,result,8,8);
			return result;
		}
    }
	
	public static class SMsgAVIoctrlSaisiDownTypeReq
	{
		public static byte[] parseContent(int aPlugDownTypeList)
		{
			// The type int goes into bytes 0-3 of 8; the rest stay zero.
			byte[] retContent = new byte[8];
			byte[] byteDown = Packet.intToByteArray_Little(aPlugDownTypeList);
			System.arraycopy(byteDown, 0, retContent, 0, byteDown.length);
			return retContent;
		}
	}
	
	public static class SMsgAVIoctrlOTAReq
	{
		public static byte[] parseContent(String bCheckSum, String bUrl, int bSize)
		{
			// The 296-byte layout is checksum at 0-31, URL from 32, and size at 288-291, with
			// 292-295 left zero. That gives the URL 256 bytes, 32 through 287, before the size
			// slot.
			byte[] bResult = new byte[296];
			byte[] bCheckSum_bytes;
			// TextUtils.isEmpty is true for both null and "", and in either case 32 zero bytes
			// stand in for the checksum. A non-empty checksum must encode to at least 32 bytes or
			// the copy at offset 0 throws; any bytes beyond 32 are dropped.
			if(TextUtils.isEmpty(bCheckSum))
			{
				bCheckSum_bytes = new byte[32];
			}else
			{
				bCheckSum_bytes = bCheckSum.getBytes();
			}
			// A null bUrl throws NullPointerException here. The size copy runs after the URL copy,
			// so bytes 288-291 always end up holding the size.
			byte[] bUrl_bytes = bUrl.getBytes();
			byte[] bSize_bytes = Packet.intToByteArray_Little(bSize);
			LogUtils.I("RyusakiDeviceInfoActivity", "bCheckSum length = "+bCheckSum_bytes.length+", bUrl length = "+bUrl_bytes.length+", bSize length = "+bSize_bytes.length);
			System.arraycopy(bCheckSum_bytes, 0, bResult, 0, 32);
			System.arraycopy(bUrl_bytes, 0, bResult, 32, bUrl_bytes.length);
			System.arraycopy(bSize_bytes, 0, bResult, 288, 4);
			
			return bResult;
		}
	}
	
	public static class SMsgAVIoctrlCancelOTAReq 
	{
		/**
		 * Every call returns this same 8-byte zero array; callers must not modify it.
		 */
		static byte[] reserved = new byte[8];//平台暫時用不到，待擴展
		public static byte[] parseContent()
		{
			return reserved;
		}
	}
	
	public static class SMsgAVIoctrlSupportSIMReq 
	{
		/**
		 * This is a shared 8-byte zero array as well, returned on every call.
		 */
		static byte[] reserved = new byte[8];//平台暫時用不到，待擴展
		public static byte[] parseContent()
		{
			return reserved;
		}
	}
	
	public static class SMsgAVIoctrlReportDataPlanReq 
	{
		public static byte[] parseContent(int bReportValue)
		{
			// The report value goes into bytes 0-3 of a new 8-byte array.
			byte[] bResult = new byte[8];
			byte[] bReportValue_bytes = Packet.intToByteArray_Little(bReportValue);
			System.arraycopy(bReportValue_bytes, 0, bResult, 0, 4);
			
			return bResult;
		}
	}
	
	public static class SMsgAVIoctrlGetDataPlanReq 
	{
		/**
		 * Shared static 8-byte zero array, returned as is.
		 */
		static byte[] reserved = new byte[8];//平台暫時用不到，待擴展
		public static byte[] parseContent()
		{
			return reserved;
		}
	}
	
	public static class SMsgAVIoctrlMaxDataPlanReq 
	{
		public static byte[] parseContent(int bValue)
		{
			// The value goes into bytes 0-3 of a new 8-byte array; bytes 4-7 stay zero.
			byte[] bResult = new byte[8];
			byte[] bValue_bytes = Packet.intToByteArray_Little(bValue);
			System.arraycopy(bValue_bytes, 0, bResult, 0, 4);
			return bResult;
		}
	}
	
	public static class SMsgAVIoctrlGetDataSwitchStatusReq 
	{
		/**
		 * Every call returns this same zero-filled array.
		 */
		static byte[] reserved = new byte[8];//平台暫時用不到，待擴展
		public static byte[] parseContent()
		{
			return reserved;
		}
	}
	
	public static class SMsgAVIoctrlIsSdcardErrorReq 
	{
		/**
		 * This is one shared 8-byte zero payload for all callers.
		 */
		static byte[] reserved = new byte[8];//平台暫時用不到，待擴展
		public static byte[] parseContent()
		{
			return reserved;
		}
	}
	
	public static class SMsgAVIoctrlDataPlanResetReq 
	{
		/**
		 * Returned directly, so the same array is handed to every caller.
		 */
		static byte[] reserved = new byte[8];//平台暫時用不到，待擴展
		public static byte[] parseContent()
		{
			return reserved;
		}
	}
	
	public static class SMsgAVIoctrlGetEventDateReq
	{
		public static byte[] parseContent(int channel, int recordType, long startTime, long endTime)
		{
			byte[] tmptime;
			
			// Unlike the file-list request, this builds a new 32-byte array per call. It holds
			// channel at 0-3, recordType at 4-7, start at 8-15 and end at 16-23, with 24-31 left
			// zero.
			byte[] bResult = new byte[32];
			byte[] bChannel = Packet.intToByteArray_Little(channel);
			System.arraycopy(bChannel, 0, bResult, 0, 4);
			byte[] byteResult = Packet.intToByteArray_Little(recordType);
			System.arraycopy(byteResult, 0, bResult, 4, 4);
			
			Calendar startCalendar = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
			Calendar endCalendar = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
			startCalendar.setTimeInMillis(startTime);
			endCalendar.setTimeInMillis(endTime);
			// The times are read in GMT with the month shifted to one-based and seconds fixed at
			// 0, so an end of 23:59:59 UTC is sent as 23:59:00.
			tmptime = AVIOCTRLDEFs.STimeDay.parseContent(
					startCalendar.get(Calendar.YEAR),
					startCalendar.get(Calendar.MONTH) + 1,
					startCalendar.get(Calendar.DATE),
					startCalendar.get(Calendar.DAY_OF_WEEK),
					startCalendar.get(Calendar.HOUR_OF_DAY),
					startCalendar.get(Calendar.MINUTE), 0);
			System.arraycopy(tmptime, 0, bResult, 8, 8);
			
			tmptime = AVIOCTRLDEFs.STimeDay.parseContent(
					endCalendar.get(Calendar.YEAR),
					endCalendar.get(Calendar.MONTH) + 1, 
					endCalendar.get(Calendar.DATE),
					endCalendar.get(Calendar.DAY_OF_WEEK),
					endCalendar.get(Calendar.HOUR_OF_DAY),
					endCalendar.get(Calendar.MINUTE), 
					0);
			System.arraycopy(tmptime, 0, bResult, 16, 8);
			
			return bResult;
		}
	}
	
	public static class SMsgAVIoctrlRyusakiDeviceInfoReq
	{
		/**
		 * Shared 8-byte zero array, returned without copying.
		 */
		static byte[] reserved = new byte[8];//平台暫時用不到，待擴展
		public static byte[] parseContent()
		{
			return reserved;
		}
	}
	
	public static class SMsgAVIoctrlRyusakiListWifiApReq
	{
		/**
		 * Same shared-array pattern: every caller receives this one 8-byte zero instance.
		 */
		static byte[] reserved = new byte[8];//平台暫時用不到，待擴展
		public static byte[] parseContent()
		{
			return reserved;
		}
	}
	
	public static class SMsgAVIoctrlGetIPAddressReq
	{
		/**
		 * This one static array is returned for every request.
		 */
		static byte[] reserved = new byte[8];//平台暫時用不到，待擴展
		public static byte[] parseContent()
		{
			return reserved;
		}
	}
	
	public static class SMsgAVIoctrlGetDeviceSummerTimeReq
	{
		/**
		 * Callers share this 8-byte zero array and must not write into it.
		 */
		static byte[] reserved = new byte[8];//平台暫時用不到，待擴展
		public static byte[] parseContent()
		{
			return reserved;
		}
	}
	
	public static class SMsgAVIoctrlGetPhoneTimeZoneReq
	{
		public static byte[] parseContent(int timeZone)
		{
			// The time zone int goes into bytes 0-3 and bytes 4-7 stay zero. Its unit and sign are
			// whatever the caller passes.
			byte[] retContent = new byte[8];
			byte[] byteTimeZone = Packet.intToByteArray_Little(timeZone);
			System.arraycopy(byteTimeZone, 0, retContent, 0, 4);
			return retContent;
		}
	}
	
	public static class SMsgAVIoctrlSetUpgradeOnlineReq
	{
		public static byte[] parseContent(int upgradeOnline)
		{
			// The value is copied at offset 0 using the helper's returned length into an 8-byte
			// array.
			byte[] retContent = new byte[8];
			byte[] byteUpgrade = Packet.intToByteArray_Little(upgradeOnline);
			System.arraycopy(byteUpgrade, 0, retContent, 0, byteUpgrade.length);
			return retContent;
		}
		
		public static byte[] parseSetServerPath(String serverPath)
		{
			// The 136-byte layout is a fixed int 4 at 0-3, zeros at 4-7, and the path from offset
			// 8, with room for 128 bytes. A path whose default-charset encoding exceeds 128 bytes
			// makes arraycopy throw, and a null path throws NullPointerException.
			byte[] retContent = new byte[8+128];
			byte[] bServerPath = serverPath.getBytes();
			byte[] bServerType = Packet.intToByteArray_Little(4);
			System.arraycopy(bServerType, 0, retContent, 0, bServerType.length);//第一个参数是serverType, 第二个参数是服务器路径
			System.arraycopy(bServerPath, 0, retContent, 8, bServerPath.length);
			return retContent;
		}
	}
	
}
