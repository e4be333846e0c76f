/*
 * Builds and decodes 20-byte device frames. Each request builder fills byte 0 with 0xAA and byte 1
 * with a command code, takes its settings from the Global.KEY_DEMO preferences (including the keys
 * ReminderActivity saves), and ends with a checksum byte. The checksum is the sum of bytes 0 to 18
 * read as unsigned values, modulo 256. parserBLEValue works in the other direction, turning a
 * received frame into text with date, steps, calories, sleep movement and battery.
 */
package com.example.wb013demo.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.example.wb013demo.ReminderActivity;

import java.util.Arrays;
import java.util.Calendar;

public class ParserHelper {
	private static String TAG="ParserHelper";
	/**
	 * Needs at least 20 bytes, otherwise it throws ArrayIndexOutOfBoundsException. Bytes 0, 1 and
	 * 12 to 19 are not read.
	 */
	public static String parserBLEValue(byte[] bytedat){
		int dat[] = new int[20];
		
		for(int i=0;i<20;i++){
			// Maps each signed byte to 0..255, so -1 becomes 255.
			if(bytedat[i]>=0){
				dat[i]=bytedat[i];
			}else{
				dat[i]=(bytedat[i]+256);
			}
		}	

		// These are little-endian 16-bit values: bytes 0x10 and 0x27 give 16 + 39*256 = 10000.
		int step = dat[2]+dat[3]*256;
		int burn = dat[4]+dat[5]*256;
		int sleep = dat[6];
		int battaryLevel = dat[7];
		
		String time1 = byteToBinaryString(dat[8]);
		String time2 = byteToBinaryString(dat[9]);
		String time3 = byteToBinaryString(dat[10]);
		String time4 = byteToBinaryString(dat[11]);
		
		// Bytes 8 to 11 form a little-endian 32-bit count of seconds, with byte 11 most
		// significant. Joining the padded binary strings in reverse order and parsing them in base
		// 2 rebuilds the count, and a long holds all 32 bits unsigned. Adding the count to the
		// CalendarHelper base gives the time: a count of 86400 lands exactly one day after it.
		Long datetime = Long.parseLong(time4+time3+time2+time1,2);
		Calendar cal = CalendarHelper.get20000101Datetime();
		cal.setTimeInMillis(datetime*1000+cal.getTimeInMillis());

		String result=Global.sdf_1.format(cal.getTime())+"\nstep:"+step+"\ncalories:"+burn+"\nsleep movement:"+sleep+"\nbattery:"+battaryLevel+"%\n\n";
		Log.i("parserBLEValue",result);
		return result;
	}
	
	public static byte[] requestBLEAllData(Context context,int type){				
		byte[] value = new byte[20];
		
		value[0] = (byte)0xAA;
		// TYPE_COMMUNICATE sets command 0x00 and TYPE_CLEAR sets 0x01. Any other type leaves byte
		// 1 at 0.
		if(type==Global.TYPE_COMMUNICATE){
			value[1] = (byte)0x00;
		}else if(type==Global.TYPE_CLEAR){
			value[1] = (byte)0x01;
		}
		Calendar c = Calendar.getInstance();
		// Uses the current local time. The year is sent as an offset from 2000, and the month is
		// made 1-based because Calendar months start at 0, so March is sent as 3.
		value[2] = (byte)(c.get(Calendar.YEAR)-2000);
		value[3] = (byte)(c.get(Calendar.MONTH)+1);
		value[4] = (byte)(c.get(Calendar.DATE));
		value[5] = (byte)(c.get(Calendar.HOUR_OF_DAY));
		value[6] = (byte)(c.get(Calendar.MINUTE));

		SharedPreferences mPref = context.getSharedPreferences(Global.KEY_DEMO, Context.MODE_PRIVATE);
		
		int height = mPref.getInt("GOAL_HEIGHT",Global.DEFAULT_HEIGHT);
		// The casts keep only the low 8 bits, so values above 255 wrap. A height of 175 is sent as
		// 175 but logs as -81 because bytes are signed.
		value[7] = (byte)height;
		value[8] = (byte)Global.DEFAULT_WEIGHT;
		
		// calculate step distance acording to height
		int stepDistance = calculateStepDistance(height);
		value[9] = (byte)stepDistance;
		
		int goal = mPref.getInt("GOAL_STEP",Global.DEFAULT_GOAL_STEP);
		
		// Goal distance in tenths of a kilometre: 10000 steps at 65 cm is 6.5 km, sent as 65.
		value[18] = (byte)calculateGoalDistance(goal,stepDistance);
		
		int alarmState = mPref.getInt("ALARM_STATE",Global.TYPE_ALARM_OFF);
		if(alarmState==Global.TYPE_ALARM_OFF){
			value[10] = (byte)Integer.parseInt("00000000",2);
		}else if(alarmState==Global.TYPE_ALARM_ON){
			// "ALARM_REPEAT" must be a base-2 string, otherwise parseInt throws
			// NumberFormatException. A state that is neither on nor off leaves the byte at 0.
			value[10] = (byte)Integer.parseInt(mPref.getString("ALARM_REPEAT","00000000"),2);
		}
		
		value[11] = (byte)mPref.getInt("ALARM_HOUR",Global.DEFAULT_ALARM_HOUR);
		value[12] = (byte)mPref.getInt("ALARM_MINUTE",Global.DEFAULT_ALARM_MINUTE);
		value[13] = (byte)mPref.getInt("ALARM_PERIOD",Global.DEFAULT_ALARM_MONITOR_PERIOD);
		
		int reminderState = mPref.getInt(ReminderActivity.REMINDER_STATE,Global.TYPE_ALARM_OFF);
		if(reminderState==Global.TYPE_ALARM_OFF){
			value[14] = (byte)Integer.parseInt("00000000",2);
		}else if(reminderState==Global.TYPE_ALARM_ON){
			// This is the bit string getRepeatString saves, with Mon as bit 0, so "00010001" is
			// sent as 17.
			value[14] = (byte)Integer.parseInt(mPref.getString(ReminderActivity.REMINDER_REPEAT,"00000000"),2);
		}
		
		value[15] = (byte)mPref.getInt(ReminderActivity.REMINDER_HOUR_BEGIN,Global.DEFAULT_REMINDER_HOUR_BEGIN);
		value[16] = (byte)mPref.getInt(ReminderActivity.REMINDER_HOUR_END,Global.DEFAULT_REMINDER_HOUR_END);
		value[17] = (byte)mPref.getInt(ReminderActivity.REMINDER_INTERVAL,Global.DEFAULT_REMINDER_INTERVAL);
		
		Log.i(TAG,"height:"+value[7]+
					",  weight:"+value[8]+
					",  step distance:"+value[9]+
					",  alarm repeat:"+value[10]+
					",  alarm hour:"+value[11]+
					",  alarm minute:"+value[12]+
					",  alarm duration:"+value[13]+
					",  reminder repeat:"+value[14]+
					",  reminder begin hour:"+value[15]+
					",  reminder end hour:"+value[16]+
					",  reminder interval:"+value[17]+
					",  goal:"+value[18]);
		
		int sum=0;
		for(int iii=0;iii<19;iii++){
			if(value[iii]>=0){
				sum+=value[iii];
			}else{
				sum+=(256+value[iii]);
			}
		}
		
		value[19] = (byte)(sum%256);	
		
		return value;
	}
	
	/**
	 * Frame with command 0xA1, the hour label in byte 2 and zeros elsewhere. Label 5 gives the
	 * checksum (170+161+5)%256 = 80.
	 */
	public static byte[] requestBLE20MinData(int hourLabel){				
		byte[] value = new byte[20];
		
		value[0] = (byte)0xAA;
		value[1] = (byte)0xA1;
		value[2] = (byte)hourLabel;
	
		int sum=0;
		for(int iii=0;iii<19;iii++){
			if(value[iii]>=0){
				sum+=value[iii];
			}else{
				sum+=(256+value[iii]);
			}
		}
		
		value[19] = (byte)(sum%256);
		Log.i(TAG,"write data:"+Arrays.toString(value));
		return value;
	}
	
	public static byte[] setDisplayData(Context context){				
		SharedPreferences mPref = context.getSharedPreferences(Global.KEY_DEMO, Context.MODE_PRIVATE);
		
		byte[] value = new byte[20];
		
		value[0] = (byte)0xAA;
		value[1] = (byte)0xD1;
		
		// Byte 2 is 0 only for 24-hour display, and byte 3 is 0 only for metric units. Any other
		// stored value, and the defaults, send 1. With the defaults the checksum is
		// (170+209+1+1)%256 = 125.
		int time_display = mPref.getInt("DISPLAY_TIME",Global.TYPE_TIME_DISPLAY_12);
		if(time_display==Global.TYPE_TIME_DISPLAY_24){
			value[2] = (byte)0;
		}else{
			value[2] = (byte)1;
		}
		
		int unit = mPref.getInt("DISPLAY_UNIT",Global.TYPE_UNIT_IMPERIAL);		
		if(unit==Global.TYPE_UNIT_METRIC){
			value[3] = (byte)0;
		}else{
			value[3] = (byte)1;
		}
	
		int sum=0;
		for(int iii=0;iii<19;iii++){
			if(value[iii]>=0){
				sum+=value[iii];
			}else{
				sum+=(256+value[iii]);
			}
		}
		
		value[19] = (byte)(sum%256);
		Log.i(TAG,"set display write data:"+Arrays.toString(value));
		return value;
	}
	
	/**
	 * Left-pads to 8 digits, so 5 becomes "00000101". Inputs above 255 come back longer and
	 * unpadded.
	 */
	private static String byteToBinaryString(int b){		
		String binary = Integer.toBinaryString(b);
		if(binary!=null){
			int size = binary.length();
			if(size<8){
				for(int i=0;i<8-size;i++){
					binary="0"+binary;	
				}
			}	
		}
		return binary;
	}
	
	/**
	 * Returns the value of the first four digits of an 8-digit string, so "10100101" gives 10. A
	 * string of any other length gives 0.
	 */
	private static int intForHigh4Bit(String binaryStr){
		
		if(binaryStr!=null && binaryStr.length()==8){
			String high4BitStr = binaryStr.substring(0, 4);
			if(high4BitStr!=null){
				return Integer.parseInt(high4BitStr,2);
			}
		}
		
		return 0;
	}
	
	/**
	 * Returns the value of the last four digits, so "10100101" gives 5. A string of any other
	 * length gives 0.
	 */
	private static int intForLow4Bit(String binaryStr){
		if(binaryStr!=null && binaryStr.length()==8){
			String low4BitStr = binaryStr.substring(4,8);
			if(low4BitStr!=null){
				return Integer.parseInt(low4BitStr,2);
			}
		}
		return 0;
	}
	
	/**
	 * Multiplies steps by stepDistance to get cm, converts to km, then multiplies by 10 and
	 * truncates. For example, 8000 steps at 55 cm is 4.4 km, returned as 44.
	 */
	public static int calculateGoalDistance(int steps,int stepDistance){
		int distance_cm = steps*stepDistance;
		double distance_km = ((double)distance_cm/100)/1000;		
		int value = (int)(distance_km*10);
		return value;		
	}
	
	/**
	 * Chooses a stride band by height in cm: below 145 gives 45, 145 to 164 gives 55, 165 to 179
	 * gives 65, 180 to 194 gives 75, and 195 or more gives 85. For example, 175 gives 65.
	 */
	public static int calculateStepDistance(int height){
		int value=Global.DEFAUTL_STEP_DISTANCE;
		
		if(height<145){
			value=45;
		}else if(height>=145 && height<165){
			value=55;
		}else if(height>=165 && height<180){
			value=65;
		}else if(height>=180 && height<195){
			value=75;
		}else if(height>=195){
			value=85;
		}
		
		return value;
	}
}
