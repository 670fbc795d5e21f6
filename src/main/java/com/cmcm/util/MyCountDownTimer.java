/*
 * A countdown timer that forwards each tick and the finish to an optional listener, plus a static
 * formatter for a countdown label.
 */
package com.cmcm.util;

import android.os.CountDownTimer;

import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;

public class MyCountDownTimer extends CountDownTimer{
	
	public MyCountDownTimer(long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
	}

	/**
	 * May stay null; both callbacks check it before forwarding.
	 */
	public CountDownLitener listener;
	@Override
	public void onFinish() {
		if(listener != null){
			listener.onCountdownFinished();
		}
		
	}

	@Override
	public void onTick(long millisUntilFinished) {
		if(listener != null){
			listener.onCountdownTick(millisUntilFinished);
		}
		
	}
	
	/**
	 * Splits ms into whole days, hours, minutes and seconds by successive remainders and prefixes
	 * the localized countdown string. Example: 90061000 ms gives 1 day, 1 hour, 1 minute and 1
	 * second, so "<countdown> 1 <days> 01 : 01 : 01". The day part appears only when positive,
	 * while hour, minute and second are always written for non-negative input, zero-padded to two
	 * digits. ms must be non-null because it is unboxed.
	 */
	public static String formatTime(Long ms) {  
	       Integer ss = 1000;  
	       Integer mi = ss * 60;  
	       Integer hh = mi * 60;  
	       Integer dd = hh * 24;  
	  
	       Long day = ms / dd;  
	       Long hour = (ms - day * dd) / hh;  
	       Long minute = (ms - day * dd - hour * hh) / mi;  
	       Long second = (ms - day * dd - hour * hh - minute * mi) / ss;  
	       Long milliSecond = ms - day * dd - hour * hh - minute * mi - second * ss;  
	       
	       StringBuffer sb = new StringBuffer();  
	       sb.append(BloodEyeApplication.getInstance()
						.getResources().getString(R.string.guard_countdown)
					);
	       sb.append(" ");
	       if(day > 0) {  
	           sb.append(day);  
	           sb.append(" ");
	           sb.append(BloodEyeApplication.getInstance()
						.getResources().getString(R.string.guard_days));
	           sb.append(" ");
	       }  
	       if(hour >= 0) {  
	           if(hour < 10) sb.append("0");  
	           sb.append(hour + " : ");  
	       }  
	       if(minute >= 0) {  
	           if(minute < 10) sb.append("0");  
	           sb.append(minute + " : ");  
	       }  
	       if(second >= 0) {  
	           if(second < 10) sb.append("0");  
	           sb.append(second + "");
	       }  
	       return sb.toString();  
	   }

	public interface CountDownLitener{
		public void onCountdownTick(long millisUntilFinished);
		
		public void onCountdownFinished();
	}
}
