/*
 * Provides static helpers that queue trivia server requests on the shared HttpManager and turn
 * each JSON result into a data object for a callback. Every query hands null to its callback when
 * status is not 1 or no result object came back, so listeners must handle null. Two queries hold
 * their listener through a WeakReference and skip delivery once it has been cleared, while the
 * others keep a strong reference until the reply arrives. After a successful check, queryInitCheck
 * also starts downloading the trivia animation files.
 */
package com.cmcm.game.trivia.controller;

import com.cm.common.http.HttpManager;
import com.cmcm.game.trivia.data.TriviaConfigureBo;
import com.cmcm.game.trivia.data.TriviaLiveWinersBeam;
import com.cmcm.game.trivia.data.TriviaScreenBean;
import com.cmcm.game.trivia.data.TriviaTopWinnersBo;
import com.cmcm.game.trivia.data.UserGameInfo;
import com.cmcm.game.trivia.data.VideoInfoBean;
import com.cmcm.game.trivia.message.TriviaInitCheckMessage;
import com.cmcm.game.trivia.message.TriviaScreeningsMsg;
import com.cmcm.game.trivia.message.TriviaTopWinnerListMessage;
import com.cmcm.game.trivia.message.UserGameInfoMsg;
import com.cmcm.game.trivia.message.VideoInfoMsg;
import com.cmcm.match.presenter.MatchVideoDownloader;
import com.cmcm.user.account.AsyncActionCallback;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TriviaConfigureController {

    /**
     * Holds the listener weakly, so a listener that is collected before the reply is not kept
     * alive and simply receives nothing.
     */
    public static void queryTriviaConfigure(String videoId, final WeakReference<OnQueryDataCallBack> callback) {
        HttpManager.getInstance().add(new TriviaInitCheckMessage(videoId, new AsyncActionCallback() {
            @Override
            public void onResult(int status, Object retObj) {
                TriviaConfigureBo triviaConfigureBo = null;
                if(status == 1 && retObj!=null){
                    JSONObject jsonObject = (JSONObject) retObj;
                    triviaConfigureBo = TriviaConfigureBo.parseJson(jsonObject);
                }
                // The reference is read once, after parsing, so the check reflects the moment of
                // delivery.
                OnQueryDataCallBack listener = callback != null ? callback.get() : null;
                if(listener!=null){
                    listener.onConfigure(triviaConfigureBo);
                }
            }
        }));
    }

    /**
     * Keeps a strong reference to callback until the request completes, unlike
     * queryTriviaConfigure.
     */
    public static void queryVideoInfo(String videoId, final OnQueryDataCallBack callback) {
        HttpManager.getInstance().add(new VideoInfoMsg(videoId, new AsyncActionCallback() {
            @Override
            public void onResult(int status, Object retObj) {
                VideoInfoBean videoInfoBean = null;
                if(status == 1 && retObj!=null){
                    JSONObject jsonObject = (JSONObject) retObj;
                    videoInfoBean = VideoInfoBean.parseJson(jsonObject);
                }
                if(callback!=null){
                    callback.onVideoInfo(videoInfoBean);
                }
            }
        }));
    }

    public static void queryUserGameInfo(int triviaType, final OnQueryDataCallBack callback) {
        HttpManager.getInstance().add(new UserGameInfoMsg("0", triviaType, new AsyncActionCallback() {
            @Override
            public void onResult(int status, Object retObj) {
                UserGameInfo userGameInfo= null;
                if(status == 1 && retObj!=null){
                    JSONObject jsonObject = (JSONObject) retObj;
                    userGameInfo = UserGameInfo.parseJson(jsonObject);
                }
                if(callback!=null){
                    callback.onUserInfo(userGameInfo);
                }
            }
        }));
    }

    public static void queryScreenings(final OnQueryDataCallBack callback) {
        HttpManager.getInstance().add(new TriviaScreeningsMsg(new AsyncActionCallback() {
            @Override
            public void onResult(int status, Object retObj) {
                List<TriviaScreenBean> screeningsBeans = null;
                if(status == 1 && retObj!=null){
                    // Here the result is an array, parsed into a list of screenings, and a failed
                    // request yields a null list rather than an empty one.
                    JSONArray jsonArray = (JSONArray) retObj;
                    screeningsBeans = TriviaScreenBean.parseList(jsonArray);
                }
                if(callback!=null){
                    callback.onScreenings(screeningsBeans);
                }
            }
        }));
    }

    public static void queryInitCheck(final OnQueryDataCallBack callback) {
        // Reuses TriviaInitCheckMessage as queryTriviaConfigure does, but holds the callback
        // strongly and delivers through the same onConfigure method.
        HttpManager.getInstance().add(new TriviaInitCheckMessage("", new AsyncActionCallback() {
            @Override
            public void onResult(int status, Object retObj) {
                TriviaConfigureBo triviaConfigureBo = null;
                if(status == 1 && retObj!=null){
                    JSONObject jsonObject = (JSONObject) retObj;
                    // Only a successful check reaches the resource downloads that follow, while on
                    // failure the callback still fires with null.
                    triviaConfigureBo = TriviaConfigureBo.parseJson(jsonObject);
                    // Prefetch the trivia animation resources.
                    MatchVideoDownloader.getInstance().download("trivia_begin_json.json");
                    MatchVideoDownloader.getInstance().download("trivia_end_json.json");
                    MatchVideoDownloader.getInstance().download("trivia_end2_json.json");
                    MatchVideoDownloader.getInstance().download("trivia_resurgence_json.json");
                }
                if(callback!=null){
                    callback.onConfigure(triviaConfigureBo);
                }
            }
        }));
    }

    public static void queryTopWinners(String accountId, String videoId, String offset,
                                       int type, String authorId, int triviaType, final WeakReference<OnQueryDataCallBack> callback) {
        HttpManager.getInstance().add(new TriviaTopWinnerListMessage(accountId, videoId, offset,
                type, authorId, triviaType, new AsyncActionCallback() {
            @Override
            public void onResult(int status, Object retObj) {
                TriviaLiveWinersBeam winersBeam = null;
                if(status == 1 && retObj!=null){
                    JSONObject jsonObject = (JSONObject) retObj;
                    // A new Gson maps the JSON text onto TriviaLiveWinersBeam, which by default
                    // matches response keys to that class's field names.
                    Gson gson = new Gson();
                    winersBeam = gson.fromJson(jsonObject.toString(), TriviaLiveWinersBeam.class);
                }
                // As in queryTriviaConfigure, a cleared weak reference means the parsed winners
                // are discarded.
                OnQueryDataCallBack listener = callback != null ? callback.get() : null;
                if(listener!=null){
                    listener.onWinners(winersBeam);
                }
            }
        }));
    }

    /**
     * Abstract with empty default bodies, so a caller overrides only the results it expects, and
     * one subclass can serve several queries.
     */
    public static abstract class OnQueryDataCallBack{
        public void onConfigure(TriviaConfigureBo triviaConfigureBo){}
        public void onWinners(TriviaLiveWinersBeam triviaLiveWinersBeam){}
        public void onUserInfo(UserGameInfo userGameInfo){}
        public void onVideoInfo(VideoInfoBean videoInfoBean){}
        public void onScreenings(List<TriviaScreenBean> screeningsBean){}
    }

    public interface OnLiveTriviaCallback {
        void onRetry();
        void onDismiss();
        void onClose();
        void onBegin();
        void onRoundChanged(int round_flag);
        void onCountChanged(int currentCount, int totalCount);
        void onAnswerResult(int answerResult, boolean hasSideChance);
        void onStateChanged(boolean alive);
        void onTopWinners(TriviaTopWinnersBo topWinnersBo);
        void onMessage(String message);
        void onEnd();
        void onFinalResult(boolean alive);
    }

    public static class OnEntranceCLickEvent {

    }

}
