/*
 * Holds a process-wide pair of string values and renders them as "primary,secondary". Each value
 * is set only while it is still empty. reset clears both, so the first-set-wins rule starts over.
 */
package com.cmcm.dmc.sdk.report;

import android.text.TextUtils;

public class ReportVersionInfo {
    public final static String VALUE_01_A = "01";
    public final static String VALUE_02 = "02";
    public final static String VALUE_03 = "03";
    public final static String VALUE_2 = "2";
    public final static String VALUE_01_B = "01";

    private String primaryValue;
    private String secondaryValue;

    private static ReportVersionInfo instance;

    public static ReportVersionInfo getInstance(){
        if(instance==null){
            synchronized (ReportVersionInfo.class){
                if(instance==null){
                    instance=new ReportVersionInfo();
                }
            }
        }
        return instance;
    }

    /**
     * Keeps the first non-empty value; later calls are ignored until reset.
     */
    public void setSecondaryIfEmpty(String secondary) {
        if(TextUtils.isEmpty(secondaryValue)){
            secondaryValue=secondary;
        }
    }

    public void reset(){
        primaryValue=null;
        secondaryValue=null;
    }

    public void setPrimaryIfEmpty(String primary) {
        if(TextUtils.isEmpty(primaryValue)){
            primaryValue=primary;
        }
    }

    /**
     * Empty values are replaced by "00" and stored, so after this call the setters have no effect
     * until reset. For example, with only primary "02" set, the result is "02,00".
     */
    public String toPairString() {
        StringBuffer stringBuffer=new StringBuffer();
        if(TextUtils.isEmpty(primaryValue)){
            primaryValue="00";
        }
        if(TextUtils.isEmpty(secondaryValue)){
            secondaryValue="00";
        }
        stringBuffer.append(primaryValue).append(",").append(secondaryValue);
        return stringBuffer.toString();
    }
}
