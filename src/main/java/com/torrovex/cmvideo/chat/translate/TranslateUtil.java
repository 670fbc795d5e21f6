/*
 * Static helpers for translation. Two of them look up a TranslateCode by its text code, building
 * an equality probe and passing it to indexOf. The trace methods send analytics events through
 * BaseTracerImpl.
 */
package com.torrovex.cmvideo.chat.translate;

import android.text.TextUtils;

import com.cm.kinfoc.BaseTracerImpl;
import com.torrovex.cmvideo.chat.translate.message.TranslateCode;

import java.util.ArrayList;

public class TranslateUtil {
    /**
     * Maps an app language name to a text code, then finds the matching entry. A null or empty
     * list returns null. For example, "A_JP" probes for "ja".
     */
    public static TranslateCode getCodeByLanguage(ArrayList<TranslateCode> codeList, String language){
        TranslateCode code = null;
        if(codeList != null) {
            if(codeList.size() == 0) {
                return null;
            }

            // Any empty or unlisted language name falls back to "en".
            String dest = "en";
            if(!TextUtils.isEmpty(language)){
                if("A_CT".equals(language)){
                    dest = "zh";
                }else if("A_AR".equals(language)){
                    dest = "ar";
                }else if("A_JP".equals(language)){
                    dest = "ja";
                }else if("A_ID".equals(language)){
                    dest = "in";
                }else if("A_RU".equals(language)){
                    dest = "ru";
                }else if("A_KR".equals(language)){
                    dest ="ko";
                }else if("A_US".equals(language)){
                    dest = "en";
                }
            }

            // The probe carries only textCode, so the match depends on how
            // TranslateCode.equals compares that field.
            TranslateCode filterCode = new TranslateCode();
            filterCode.textCode = dest;
            int index = codeList.indexOf(filterCode);
            if(index >= 0){
                code = codeList.get(index);
            }
        }

        return code;
    }

    /**
     * Same lookup as getCodeByLanguage, but dest is used as the text code directly with no
     * mapping.
     */
    public static TranslateCode findCode(ArrayList<TranslateCode> codeList, String dest) {
        TranslateCode code = null;
        if (codeList != null) {
            if (codeList.size() == 0) {
                return null;
            }
            TranslateCode filterCode = new TranslateCode();
            filterCode.textCode = dest;
            int index = codeList.indexOf(filterCode);
            if (index >= 0) {
                code = codeList.get(index);
            }
        }

        return code;
    }
    /**
     * duration is in milliseconds; TranslateController.stop passes the time since its speech
     * session started.
     */
    public static void traceVoiceStart(String liveId, String srcLang, String destLang, long duration) {
        new BaseTracerImpl("shorts_tranlsate_voice_start").putString("liveid2", liveId).putString("fromlanguage", srcLang).putString("tolanguage", destLang).putLong("length", duration).report();
    }

    public static void traceTextShow(String videoId) {
        new BaseTracerImpl("shorts_translate_text_show").putString("liveid2", videoId).report();

    }

    /**
     * The flag is reported as an int under the "open" key.
     */
    public static void traceTextClick(int turnOn) {
        new BaseTracerImpl("shorts_translate_text_click").putInt("open", turnOn).report();
    }
}
