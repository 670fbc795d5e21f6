/*
 * Static helpers for the user center. They validate email, password, phone number, nickname and
 * gender input, compare the current date with a given one, and turn counts into short strings such
 * as 12.3K, 2.4M or 1.50B. Shared state is limited to the regex text in isValidAccount and the
 * unit array countUnits, both built once at class load. formatBigNumber hands values up to
 * 999000000 to formatCount, and validateNickname applies the isValidAccount pattern after its
 * length checks.
 */
package com.cmcm.util;

import android.text.TextUtils;

import com.cmcm.user.login.presenter.util.StringUtil;
import com.cmcm.user.login.view.ui.GenderSelectLayout;
import com.torrovex.cmvideo.chat.wordcheck.WordChecker;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/***
 *用户中心统一封装的一些常用方法
 *
 */
public class UserUtils {
    /**
     * Regex text for a whole string holding at least one of + # % \ " ' /. validateNickname uses
     * it with matches(), so the leading and trailing (.*) let that character sit anywhere in the
     * text.
     */
    public static final StringBuilder isValidAccount = new StringBuilder("");

    // 匹配包含 + # % \ " ' / 任一字符的文本
    static {
        isValidAccount.append("(.*)");
        isValidAccount.append("(");
        isValidAccount.append("\\+|#|%|\\\\|\"|'|/");
        isValidAccount.append(")+");
        isValidAccount.append("(.*)");
    }

    /**
     * 验证邮箱是否合法
     * @param email
     * @return boolean true 表示合法
     */
    public static boolean isEmailValid(String email) {
        // AccountUtil.isEmail is reached only for non-empty text, so null and empty input return
        // false without calling it.
        return !TextUtils.isEmpty(email) && AccountUtil.isEmail(email);
    }

    /**
     * 验证密码是否合法
     * @param pwd
     * @return
     */
    public static boolean isValidPassword(String pwd){
        // Accepts lengths 6 through 20 inclusive and does not check content, so six spaces pass.
        if(TextUtils.isEmpty(pwd) || pwd.length() < 6 || pwd.length() > 20){
            return false;
        }
        return true;
    }
    
    /**
     * 验证手机号码是否合法
     *
     * @param countryCode
     * @param phoneNumber
     * @return
     */
    public static boolean isValidPhoneNumber(String countryCode,
            String phoneNumber) {
        // The empty checks must come first, because ^[0-9]*$ below would also match an empty
        // string.
        if (TextUtils.isEmpty(countryCode)) {
            return false;
        }
        if (TextUtils.isEmpty(phoneNumber)) {
            return false;
        }
        boolean bl = false;
        if (countryCode.matches("^[0-9]*$") && phoneNumber.matches("^[0-9]*$")) {
            bl = true;
        }
        if (!bl) {
            return false;
        }
        // Codes 1 and 81 accept 10 digits not starting with 0, or 11 digits starting with 0. For
        // example, code 1 with 0123456789 fails and code 1 with 01234567890 passes.
        if ("1".equals(countryCode)) {
            if (phoneNumber.length() == 10) {
                if (phoneNumber.charAt(0) == '0') {
                    return false;
                }
            } else if (phoneNumber.length() == 11) {
                if (phoneNumber.charAt(0) != '0') {
                    return false;
                }
            } else {
                return false;
            }
        } else if ("62".equals(countryCode)) {
            if (phoneNumber.length() < 9) {
                return false;
            }
            if (phoneNumber.length() > 11) {
                return false;
            }
        } else if ("86".equals(countryCode)) {
            if (phoneNumber.length() != 11) {
                return false;
            }
        } else if ("81".equals(countryCode)) {
            if (phoneNumber.length() == 10) {
                if (phoneNumber.charAt(0) == '0') {
                    return false;
                }
            } else if (phoneNumber.length() == 11) {
                if (phoneNumber.charAt(0) != '0') {
                    return false;
                }
            } else {
                return false;
            }
        }
        // Any other all-digit country code is accepted with any non-empty all-digit number.
        return true;
    }
    

    /**
     * Unit suffixes for formatDouble and formatSignedDouble. The last one caps the scaling, so
     * larger values stay in B with a bigger leading number.
     */
    private static String[] countUnits = {"k", "M", "B"};
    public static String formatDouble(double count) {
        // ###.# keeps at most one decimal and drops trailing zeros, so 1234.56 prints as 1234.6
        // and 1200.0 as 1200.
        DecimalFormat decimalFormat = new DecimalFormat("###.#");
        if (Math.abs(count) < 10000)
            return decimalFormat.format(count);
        // i starts at -1, so the first pass selects countUnits[0] after one division by 1000. For
        // example, 2500000 becomes 2500 (still at least 1000), then 2.5 with i=1, giving 2.5M,
        // while 15000 gives 15k. From 1e12 on the loop stops at B, so 5e12 gives 5000B.
        int i = -1;
        do {
            if (i == countUnits.length - 1)
                break;
            i++;
            count = count / 1000;
            if (((int) Math.abs(count)) < 1000)
                break;
        } while (true);
        return decimalFormat.format(count) + countUnits[i];
    }
    
    public static String formatSignedDouble(double count) {
        DecimalFormat decimalFormat = null;
        // Non-negative values, zero included, get a literal + prefix, so 0 prints +0 and 15000
        // prints +15k. Negatives keep DecimalFormat's own minus sign, and scaling then follows
        // formatDouble.
        if(count >= 0){
            decimalFormat = new DecimalFormat("+###.#");
        }else{
            decimalFormat = new DecimalFormat("###.#");
        }
        if (Math.abs(count) < 10000)
            return decimalFormat.format(count);
        int i = -1;
        do {
            if (i == countUnits.length - 1)
                break;
            i++;
            count = count / 1000;
            if (((int) Math.abs(count)) < 1000)
                break;
        } while (true);
        return decimalFormat.format(count) + countUnits[i];
    }
    
    
    public static String formatNumericString(String count){
        try{
            // Null, non-numeric or out-of-int-range text throws here; the stack trace is printed
            // and "0" is returned.
            int value = Integer.parseInt(count);
            return formatCount(value);
        }catch(NumberFormatException e){
            e.printStackTrace();
        }
        
        return "0";
    }
    
    
    
    
    /**
     * Truncates rather than rounds: the quotient gives the integer part, and the remainder's digit
     * count shows whether it starts with zeros.
     */
    public static String formatCount(int amount){

        String sCount = "";
        // Negative input is shown as 0.
        if(amount < 0){
            amount = 0;
        }
        
        double count = amount;
        if(count >= Math.pow(10, 6)){//大于等于一百万
            Integer intCount = (int)(count / Math.pow(10, 6));
            Integer decimalInt = (int)(count % Math.pow(10, 6));
            String strCount = intCount.toString();
            String strDecimal = decimalInt.toString();
            // The digit count of the millions part picks the precision: three or more digits show
            // whole millions (123M), two digits one decimal, one digit two decimals. A short
            // remainder means leading zeros: 12045678 has remainder 45678 and prints 12.0M,
            // 1045678 prints 1.04M, and 1234567 prints 1.23M.
            if(strCount.length() >= 3){//大于等于一亿
                sCount = strCount + "M";
            }else if(strCount.length() == 2){
                if(strDecimal.length() != 6){
                    sCount = strCount + ".0M";
                }else{
                    sCount = strCount + "." + strDecimal.substring(0, 1) + "M";
                }
            }else if(strCount.length() == 1){
                if(strDecimal.length() == 6){
                    sCount = strCount + "." + strDecimal.substring(0, 2) + "M";
                }else if(strDecimal.length() == 5){
                    sCount = strCount + ".0" + strDecimal.substring(0, 1) + "M";               
                }else{
                    sCount = strCount + ".00M";
                }
            }
        }else{
            if(count >= Math.pow(10, 4)){//大于等于一万
                Integer intCount = (int)(count / Math.pow(10, 3));
                Integer decimalInt = (int)(count % Math.pow(10, 3));
                String strCount = intCount.toString();
                String strDecimal = decimalInt.toString();
                // Thousands use the same scheme with an upper-case K: 12345 prints 12.3K, 12045
                // has remainder 45 (two digits) and prints 12.0K, and 123456 prints 123K.
                if(strCount.length() >= 3){//大于等于十万
                    sCount = strCount + "K";
                }else if(strCount.length() == 2){
                    if(strDecimal.length() != 3){
                        sCount = strCount + ".0K";
                    }else{
                        sCount = strCount + "." + strDecimal.substring(0, 1) + "K";
                    }
                }else if(strCount.length() == 1){
                    if(strDecimal.length() == 3){
                        sCount = strCount + "." + strDecimal.substring(0, 2) + "K";
                    }else if(strDecimal.length() == 2){
                        sCount = strCount + ".0" + strDecimal.substring(0, 1) + "K";               
                    }else{
                        sCount = strCount + ".00K";
                    }
                }
            }else{
                // Below 10000 the plain integer is returned, with no grouping.
                sCount = String.valueOf(amount);
            }
        }
        return sCount;
    }
    
    
    /**
     * 格式化大数字，超过999000000时以B为单位显示
     * @param number  数字字符串
     * @return 
     */
    public static String formatBigNumber(String number){
        String result = "";
        // The text is parsed as a BigDecimal, so malformed input throws NumberFormatException
        // here.
        BigDecimal   bd2   =   new   BigDecimal(number);  

        //不大于999000000时按普通数量格式化
        if(bd2.compareTo(new BigDecimal("999000000"))<=0){        
            // Integer.parseInt needs plain integer text within int range, so in this branch text
            // such as 12.5 or -3000000000 throws rather than being formatted.
            result = formatCount(Integer.parseInt(number));
            return result;
        }
        if(bd2.compareTo(new BigDecimal("999000000"))>0&&(bd2.compareTo(new BigDecimal(Integer.MAX_VALUE))<=0) ){

            // Between 999000000 and Integer.MAX_VALUE the value is shown in billions with exactly
            // two decimals, so 1500000000 gives 1.50B and 1234567890 gives 1.23B.
            float number1 = (float) (bd2.intValue() / Math.pow(10, 9));
            DecimalFormat df = new DecimalFormat("0.00");
            result = df.format(number1) +"B";
             
        }else if(bd2.compareTo(new BigDecimal(Integer.MAX_VALUE))>0){
              //大于Integer.MAX_VALUE
              BigDecimal   result1   =   bd2.divide(new BigDecimal(Math.pow(10, 9)),2,BigDecimal.ROUND_HALF_UP);     
              // Writes the two-decimal quotient to standard output.
              System.out.println("result = "+result1.toString());
              String unit = result1.toString();
             
              int position = 0;
              position = unit.indexOf(".");
              if (position != -1) {
                  String integerPart = unit.substring(0, position);
                  // The integer part's digit count sets the scale, so about three significant
                  // digits show: one digit keeps two decimals, two digits one, three none. For
                  // example, 12345000000 first gives 12.35, whose integer part is 12, so it is
                  // divided again at scale 1 and prints 12.3B; 123456000000 prints 123B.
                  switch (integerPart.length()) {
                      case 3:
                          result1   =   bd2.divide(new BigDecimal(Math.pow(10, 9)),0,BigDecimal.ROUND_HALF_UP);     
                          result = result1+"B";
                          break;
                      case 2:
                          result1    = bd2.divide(new BigDecimal(Math.pow(10, 9)),1,BigDecimal.ROUND_HALF_UP);     
                          result = result1 +"B";
                          break;
                      case 1:
                         result1    = bd2.divide(new BigDecimal(Math.pow(10, 9)),2,BigDecimal.ROUND_HALF_UP);     
                         result = result1 +"B";
                         break;
                      default:
                          break;
                  }
                  // Integer parts longer than three digits fall to the switch default and are
                  // handled here at scale 0, so 1234567000000 prints 1235B.
                  if(integerPart.length() > 3){
                     result1   =   bd2.divide(new BigDecimal(Math.pow(10, 9)),0,BigDecimal.ROUND_HALF_UP); 
                     result = result1 + "B";
                  }
              } else {
                  if(unit.length() <= 3){
                      result = unit +"B";
                  } else {
                      result = unit +"B";
                  }
              }
        }
        return result;
    
    }
    
    /**
     * check the nickname input
     * @param nickname
     * @return info code
     * 1: too short
     * 2: too long
     * 3: invalidate text
     * 0: normal
     */
    public static int validateNickname(String nickname) {
        // nickname must not be null. It is trimmed and passed through StringUtil.filterText before
        // being measured, so the length limits apply to the filtered text.
        nickname = nickname.trim();
        nickname = StringUtil.filterText(nickname);
        int uniLen = 0;
        int len = nickname.length();
        // The loop adds one per char, so uniLen equals the UTF-16 length, and a character outside
        // the BMP counts as two.
        for (int i = 0; i < len; i++) {
            uniLen = uniLen + 1;
        }
        // Length is checked before content, so "#" returns 1 while "a#" reaches the character
        // check and returns 3. The allowed range is 2 to 20 chars.
        if (uniLen < 2) {
            return 1;
        } else if (uniLen > 20) {
            return 2;
        }
        
        Pattern p = Pattern.compile(isValidAccount.toString());
        Matcher matcher = p.matcher(nickname);
        // Either check alone marks the text invalid. Because || short-circuits, WordChecker runs
        // only when the regex does not match.
        boolean isInValid = matcher.matches() || WordChecker.getInstance().isMatch(nickname, "", false);
        if(isInValid){
            return 3;
        }
        return 0;
    }

    /**
     * 判断是否已选择性别
     * @param gender 
     * @param genderStr
     * @return
     */
    public static boolean isGenderSelected(GenderSelectLayout.GENDER gender, String genderStr){
        // MALE, FEMALE or SECRET overwrites genderStr with 1, 0 or -1, so the result is true. For
        // any other gender, including null, the result is whether the passed genderStr is
        // non-empty.
        if(gender == GenderSelectLayout.GENDER.MALE){
            genderStr = "1";
        }else if(gender == GenderSelectLayout.GENDER.FEMALE){
            genderStr = "0";
        }else if(gender == GenderSelectLayout.GENDER.SECRET){
            genderStr = "-1";
        }
        if(TextUtils.isEmpty(genderStr)){
            return false;
        }
        return true;
    }
    
    /**
     * 判断当前日期是否已达到或超过给定的年、月、日，birthDate为空时返回false
     * @param birthDate
     * @param myear
     * @param mmonth 月份，从0开始
     * @param mday
     * @return
     */
    public static boolean isAgeAtLeast(String birthDate, int myear, int mmonth, int mday){
        // birthDate is only tested for emptiness and its content is not parsed. myear, mmonth and
        // mday are compared with the current date in the default time zone.
        if(!TextUtils.isEmpty(birthDate)){
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int checkYear = year - myear;
            int checkMonth = month - mmonth;
            int checkDay = day - mday;
            // Compares year, then month, then day, so the result is true when today is on or after
            // the given date. With the same year and month and mday one past today, checkDay is -1
            // and the result is false.
            if(checkYear > 0){
                return true;
            }else if(checkYear == 0){
                if(checkMonth > 0){
                    return true;
                }else if(checkMonth == 0){
                    if (checkDay >= 0){
                        return true;
                    }else{
                        return false;
                    }
                }else{
                    return false;
                }
            }else{
                return false;
            }
        }
        //“生日”为空
        return false;
    }
    
    
    
    
    /**
     * 格式化显示数量，1万以下显示具体数，1万以上显示xxx.xK，100万以上显示xxx.xM
     * @param count
     * @return
     */
    public static String formatCountCompact(int count) {
        String result = "";
        // Counts below 10000, negatives included, are returned as plain digits.
        if(count < 10000) {
            result = String.valueOf(count);
        } else if(count < 1000000) {
            // The hundreds digit becomes the single decimal, and the tens digit rounds it half up;
            // the units digit is ignored. So 12345 gives 12.3K, 12350 gives 12.4K, 12960 rounds
            // the decimal to 10 and gives 13K, and 12049 gives 12K.
            int integer = (count/1000);
            int decimalDigit = (count - 1000*integer)/100; //divide by 100(算法要四舍五入，预留一位精度)
            int roundDigit = ((count - 1000*integer) - decimalDigit*100)/10;
            if(roundDigit >= 5) decimalDigit += 1;
            if(decimalDigit == 0) {
                result = integer+""+"K";
            } else if(decimalDigit == 10) {
                result = (integer + 1)+""+"K";
            } else {
                result = integer+"."+decimalDigit + "K";
            }
        } else {
            // Same rounding at the millions scale: 2350000 gives 2.4M and 1960000 gives 2M.
            int integer = count/1000000;
            int decimalDigit = (count - 1000000*integer) / 100000; //divide by 100000(算法要四舍五入，预留一位精度)
            int roundDigit = ((count - 1000000*integer) - decimalDigit*100000)/10000;
            if(roundDigit >= 5) decimalDigit += 1;
            if(decimalDigit == 0) {
                result = integer+""+"M";
            } else if(decimalDigit == 10) {
                result = (integer + 1) +""+"M";
            } else {
                result = integer+"."+decimalDigit + "M";
            }
        }
        
        return result;
    }
    
    
    
    public static String formatLongNumber(long number){
        String result = "";
        // ###,### groups thousands with the default locale's separator and prints no decimals, so
        // 1234567 gives 1,234,567 under an English locale.
        DecimalFormat df=new DecimalFormat("###,###");
        result = df.format(number);
        return result;
    }
    
}
