/*
 * Edits the reminder settings and saves them to the Global.KEY_DEMO SharedPreferences file, where
 * ParserHelper.requestBLEAllData reads them to build a device frame. onCreate finds the widgets,
 * then loads the stored values into them. The two TimePickerDialog listeners update the hour
 * fields and their labels. actionClickSave checks the hour window and the interval, then writes
 * the on/off state, both hours, the interval and an 8-character day bit string. initReminder
 * decodes that day string back into the toggles.
 */
package com.example.wb013demo;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.example.wb013demo.helper.Global;

public class ReminderActivity extends Activity {
	public static final String REMINDER_STATE="REMINDER_STATE";
	public static final String REMINDER_HOUR_BEGIN="REMINDER_HOUR_BEGIN";
	public static final String REMINDER_HOUR_END="REMINDER_HOUR_END";
	public static final String REMINDER_REPEAT="REMINDER_REPEAT";
	public static final String REMINDER_INTERVAL="REMINDER_INTERVAL";
	
	private ToggleButton button_mon;
	private ToggleButton button_tue;
	private ToggleButton button_wed;
	private ToggleButton button_thu;
	private ToggleButton button_fri;
	private ToggleButton button_sat;
	private ToggleButton button_sun;
	private ToggleButton button_reminder_switch;
	private TextView text_time_begin;
	private TextView text_time_end;
	/**
	 * Whole hours from 0 to 23, as picked in the dialogs. Minutes are never kept. These are the
	 * values actionClickSave compares and stores.
	 */
	private int reminder_hour_begin=0;
	private int reminder_hour_end=0;
	private EditText text_interval;
	
	/**
	 * Opened lazily by initReminder or actionClickSave under Global.KEY_DEMO, the same file
	 * ParserHelper reads.
	 */
	private SharedPreferences mPref=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reminder);
				
		// initUI must run first, because initReminder writes the loaded values into the views that
		// initUI finds.
		initUI();
		initReminder();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void actionClickBack(View view){
		finish();
	}
	
	public void actionClickSave(View view){
		// The end must be strictly later. Begin 7 with end 7 is rejected, and so is a window past
		// midnight such as 22 to 6, since 6 > 22 is false.
		if(reminder_hour_end>reminder_hour_begin){
			int interval;
			try{
				interval = Integer.parseInt(text_interval.getText().toString());
			}catch(NumberFormatException e){
				// unparsable input is treated as out of range
				interval = -1;
			}
			// Both bounds are inclusive: "0" and "60" pass and "61" fails. Empty text fails
			// through the -1 fallback above.
			if(interval>=0 && interval<=60){				
				if(mPref==null){
					mPref=getSharedPreferences(Global.KEY_DEMO, MODE_PRIVATE);
				}
				SharedPreferences.Editor editor = mPref.edit();
				if(button_reminder_switch.isChecked()){
					editor.putInt(REMINDER_STATE, Global.TYPE_ALARM_ON);
				}else{
					editor.putInt(REMINDER_STATE, Global.TYPE_ALARM_OFF);
				}
				editor.putInt(REMINDER_HOUR_BEGIN, reminder_hour_begin);	
				editor.putInt(REMINDER_HOUR_END, reminder_hour_end);	
				editor.putInt(REMINDER_INTERVAL, interval);	
				String repeatDay = getRepeatString();
				editor.putString(REMINDER_REPEAT, repeatDay);
	    		// commit writes to storage synchronously, before the success toast is shown.
	    		editor.commit();	    		
	    		Toast.makeText(getBaseContext(), "save success", Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(getBaseContext(), "the range of the interval is 0 to 60", Toast.LENGTH_SHORT).show();
			}
		}else{
			Toast.makeText(getBaseContext(), "please set end time later than begin time", Toast.LENGTH_SHORT).show();
		}
	}
	
	public void actionClickTimeBegin(View view){
		// Opens on the stored hour with minute 0, in 24-hour mode. The listener drops whatever
		// minute is chosen.
		TimePickerDialog timePickerDialog = new TimePickerDialog(this, 
				myOnTimeSetListener_time_begin,
				reminder_hour_begin,
				0,
				true);		
		timePickerDialog.show();
	}
	
	public void actionClickTimeEnd(View view){
		// Bound to the end hour. Picking does not check the order against the begin hour; that
		// happens only on Save.
		TimePickerDialog timePickerDialog = new TimePickerDialog(this, 
				myOnTimeSetListener_time_end,
				reminder_hour_end,
				0,
				true);		
		timePickerDialog.show();
	}
	
	/**
	 * Keeps only the hour: picking 9:45 stores 9 and shows "09:00".
	 */
	private TimePickerDialog.OnTimeSetListener myOnTimeSetListener_time_begin = new TimePickerDialog.OnTimeSetListener() {
		
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			reminder_hour_begin=hourOfDay;
			text_time_begin.setText(Global.df_int_2.format(reminder_hour_begin)+":"+Global.df_int_2.format(0));			
		}
	};
	
	private TimePickerDialog.OnTimeSetListener myOnTimeSetListener_time_end = new TimePickerDialog.OnTimeSetListener() {
		
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			reminder_hour_end=hourOfDay;
			text_time_end.setText(Global.df_int_2.format(reminder_hour_end)+":"+Global.df_int_2.format(0));			
		}
	};
	
	/**
	 * Builds 8 characters: a fixed "0", then Sun, Sat, Fri, Thu, Wed, Tue, Mon as '1' or '0'.
	 * Parsed as binary, Mon is bit 0 and Sun is bit 6. For example, Mon and Fri give "00010001",
	 * which is 17.
	 */
	private String getRepeatString(){
		StringBuffer sb = new StringBuffer();
		// The leading "0" keeps the string at 8 characters, which initReminder's length check
		// requires. It also keeps the top bit clear, so ParserHelper's base-2 parse yields at most
		// 127 ("01111111"), which fits a signed byte.
		sb.append("0");
		if(button_sun.isChecked()){
			sb.append(1);
		}else{
			sb.append(0);
		}
		if(button_sat.isChecked()){
			sb.append(1);
		}else{
			sb.append(0);
		}
		if(button_fri.isChecked()){
			sb.append(1);
		}else{
			sb.append(0);
		}
		if(button_thu.isChecked()){
			sb.append(1);
		}else{
			sb.append(0);
		}
		if(button_wed.isChecked()){
			sb.append(1);
		}else{
			sb.append(0);
		}
		if(button_tue.isChecked()){
			sb.append(1);
		}else{
			sb.append(0);
		}
		if(button_mon.isChecked()){
			sb.append(1);
		}else{
			sb.append(0);
		}
		return sb.toString();
	}
	
	private void initReminder(){
		if(mPref==null){
			mPref=getSharedPreferences(Global.KEY_DEMO, MODE_PRIVATE);
		}	
    	
		// With nothing saved, the defaults are: off, hours 7 to 23, interval 30, and all day
		// characters "0".
		int alarmState = mPref.getInt(REMINDER_STATE, Global.TYPE_ALARM_OFF);
		if(alarmState==Global.TYPE_ALARM_ON){
			button_reminder_switch.setChecked(true);
		}else{
			button_reminder_switch.setChecked(false);
		}
	
		reminder_hour_begin = mPref.getInt(REMINDER_HOUR_BEGIN, Global.DEFAULT_REMINDER_HOUR_BEGIN);
		text_time_begin.setText(Global.df_int_2.format(reminder_hour_begin)+":"+Global.df_int_2.format(0));
		
		reminder_hour_end = mPref.getInt(REMINDER_HOUR_END, Global.DEFAULT_REMINDER_HOUR_END);
		text_time_end.setText(Global.df_int_2.format(reminder_hour_end)+":"+Global.df_int_2.format(0));
	
		int interval = mPref.getInt(REMINDER_INTERVAL, Global.DEFAULT_REMINDER_INTERVAL);	
		text_interval.setText(String.valueOf(interval));
		
		String repeat = mPref.getString(REMINDER_REPEAT, "00000000");	
		// A stored string of any other length leaves every day toggle in its layout state. Index 0
		// is the padding digit and is skipped. Any character other than '0' counts as a checked
		// day.
		if(repeat!=null && repeat.length()==8){
			if(String.valueOf(repeat.charAt(1)).equals("0")){
				button_sun.setChecked(false);
			}else{
				button_sun.setChecked(true);
			}
			if(String.valueOf(repeat.charAt(2)).equals("0")){
				button_sat.setChecked(false);
			}else{
				button_sat.setChecked(true);
			}
			if(String.valueOf(repeat.charAt(3)).equals("0")){
				button_fri.setChecked(false);
			}else{
				button_fri.setChecked(true);
			}
			if(String.valueOf(repeat.charAt(4)).equals("0")){
				button_thu.setChecked(false);
			}else{
				button_thu.setChecked(true);
			}
			if(String.valueOf(repeat.charAt(5)).equals("0")){
				button_wed.setChecked(false);
			}else{
				button_wed.setChecked(true);
			}
			if(String.valueOf(repeat.charAt(6)).equals("0")){
				button_tue.setChecked(false);
			}else{
				button_tue.setChecked(true);
			}
			if(String.valueOf(repeat.charAt(7)).equals("0")){
				button_mon.setChecked(false);
			}else{
				button_mon.setChecked(true);
			}
		}
	}
	
	private void initUI(){
		// Each cast assumes the id in the content view set in onCreate has that widget type; a
		// different type throws ClassCastException.
		button_mon = (ToggleButton)findViewById(R.id.button_mon);
		button_tue = (ToggleButton)findViewById(R.id.button_tue);
		button_wed = (ToggleButton)findViewById(R.id.button_wed);
		button_thu = (ToggleButton)findViewById(R.id.button_thu);
		button_fri = (ToggleButton)findViewById(R.id.button_fri);
		button_sat = (ToggleButton)findViewById(R.id.button_sat);
		button_sun = (ToggleButton)findViewById(R.id.button_sun);
		button_reminder_switch  = (ToggleButton)findViewById(R.id.button_reminder_switch);	
		text_time_begin = (TextView)findViewById(R.id.text_time_begin);
		text_time_end = (TextView)findViewById(R.id.text_time_end);		
		text_interval = (EditText)findViewById(R.id.text_interval);
	}
}
