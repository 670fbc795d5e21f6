/*
 * Runs a timed dance-pose game. Each non-null action in the loaded dance data becomes a render
 * bean, and its appear time and hit window come from its timestamp, its speed segment and the
 * scoring offsets. Ticks posted to processHandler run onMatchTick on a background HandlerThread.
 * Each tick advances one cursor to schedule sprites and another to open match windows, scores the
 * latest humanAction against the open window, and expires windows whose hot-top time has passed.
 * msgHandler, bound to the constructing thread's looper, shows sprites, pauses and resumes guided
 * poses, and builds the final result. matchBeans, the counters and mode are shared by both
 * threads, and onMatchTick and the resume handler both lock on this object.
 */
package com.cmcm.bodydance;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.bodydance.msg.bean.BodyDanceBean;
import com.cmcm.bodydance.msg.bean.BodyDanceMatchBean;
import com.cmcm.bodydance.msg.bean.BodyDanceParamBean;
import com.cmcm.bodydance.msg.bean.BodyRenderBean;
import com.cmcm.bodydance.presernter.BodyDanceSoundEffectPresenter;
import com.cmcm.bodydance.utils.BodyUtils;
import com.cmcm.bodydance.utils.STHumanAction;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.config.ConfigManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class STBodyProcessor {

    private static final String TAG = "STBodyProcessor";
    /**
     * Left, right and top screen offsets, passed unchanged to BodyUtils.poseSimilarity for every
     * scored frame.
     */
    int screenTopOffset;
    int screenRightOffset;
    int screenLeftOffset;
    /**
     * Read on the msgHandler thread when paused poses are resumed, hence volatile; it is compared
     * against render timestamps in milliseconds.
     */
    volatile long currentTime;
    /**
     * Running sum kept as a BigDecimal: 1 for each perfect and 0.3 for each cool. It is rounded to
     * one decimal, half-up, only when the result is reported.
     */
    private BigDecimal totalScore;
    /**
     * processHandler runs on processThread and handles only what 1, a tick carrying the current
     * timeline in obj. msgHandler runs on the constructing thread and handles 16 to 19.
     */
    Handler processHandler, msgHandler;
    /**
     * One bean per non-null action, in action order. A match bean's index and the arg1 of sprite
     * and pause messages are positions in this list, not action indices.
     */
    private List<BodyRenderBean> renderBeans = new ArrayList<>();
    /**
     * Open match windows, oldest first. onMatchTick adds them, and they are removed on success,
     * miss or guided timeout, always under the object lock.
     */
    private List<BodyDanceMatchBean> matchBeans = new ArrayList<>();
    int screenWidth, screenHeight;
    /** The camera's angle, set by the presenter. */
    int screenAngle;
    /**
     * Dereferenced without a null check on both threads, so it must be assigned before the first
     * tick is posted.
     */
    BodyProcessorCallback callback;
    private HandlerThread processThread;
    /**
     * Derived once in the constructor as 1 minus the first value of each scoring setting, plus the
     * sprite height. initRenderBean needs them already set.
     */
    private float beatLineOffset, hotTopOffset, hotBottomOffset, spriteHeight;
    private Context context;
    /**
     * Taken from BodyDanceDataManager at construction. When it is null no render beans are built,
     * and every tick returns without doing anything.
     */
    private BodyDanceBean danceBean;
    /**
     * Cursors into renderBeans. addIndex is the next bean whose sprite is not yet scheduled, and
     * matchIndex is the next bean whose match window is not yet open. Each advances by at most one
     * per tick.
     */
    private int addIndex, matchIndex;
    /**
     * 1 = scoring mode, 2 = guided mode (pauses before each pose)
     */
    private int mode;
    private String activityId;
    /**
     * Sum of the best score of each successful pose, divided by the render bean count at game end.
     */
    private double totalBodyScore;
    // comboLenth: combo count settled so far, currentCombo: running perfect streak
    private int missCount, comboLenth, currentCombo;

    /**
     * Latest detected pose. A frame is scored only when it is non-null and a different object from
     * the window's lastAction. It is cleared after every miss and success, so the next window
     * waits for a fresh frame.
     */
    STHumanAction humanAction;

    /**
     * Callbacks arrive on two threads. onRenderBean, onPause, onPauseAt, onGuide, onResumeAt and
     * onResult2 come on msgHandler's thread. onMiss, onMatchSuccess, onComboChanged and
     * onScoreTitle come from onMatchTick on processThread. onResume can come from either.
     */
    public interface BodyProcessorCallback {
        void onResume();
        void onPause();
        void onResumeAt(int index);
        void onPauseAt(int index);
        void onComboChanged(int combo);
        void onScoreTitle(String title);
        void onRenderBean(BodyRenderBean renderBean);
        void onMatchSuccess(int index);

        void onMiss();
        void onResult2(int score, String levelTitle, double totalScore, int combo, int finalScore);
        void onGuide();
    }

    /**
     * Must be called on a thread with a Looper, because msgHandler uses the no-argument Handler
     * constructor. The scoring offsets are read before initRenderBean because it uses them to
     * compute times.
     */
    public STBodyProcessor(Context context, String activityId) {
        this.context = context;
        totalScore = new BigDecimal(0);
        screenWidth = DimenUtils.getScreenWidth();
        screenHeight = DimenUtils.getScreenHeight();
        danceBean = BodyDanceDataManager.getInstance().danceBean;
        this.activityId = activityId;

        processThread = new HandlerThread("processData");
        processThread.start();

        processHandler = new Handler(processThread.getLooper()) {
            @Override
            public final void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1:
                        // obj must be a boxed Long holding the current timeline in milliseconds;
                        // it serves as "now" for the whole tick.
                        long matchSuccessTime = (long) msg.obj;
                        onMatchTick(matchSuccessTime);
                        break;
                }
            }
        };
        msgHandler = new Handler() {
            @Override
            public final void handleMessage(Message msg) {

                switch (msg.what) {
                    // pause at a pose
                    case 17:
                        // The resume check is scheduled 3000 ms after the pause. A guided match
                        // success in onMatchTick removes pending 16 and 17 messages, which cancels
                        // it.
                        msgHandler.sendEmptyMessageDelayed(16, 3000);
                        long singleSocreTimeLine = (long) msg.obj;
                        String pauseLog = "msg_pause: " + singleSocreTimeLine + "    currentTime: " + currentTime;
                        int index=msg.arg1;

                        callback.onPause();
                        // The guide is shown only while fewer than two guided poses have been
                        // finished.
                        if(missCount<2)
                            callback.onGuide();
                        callback.onPauseAt(index);


                        break;
                    // resume after waiting
                    case 16:

                        // Same lock as the synchronized onMatchTick, so the background tick cannot
                        // change matchBeans during this scan.
                        synchronized (STBodyProcessor.this) {
                        for(int i=0;i<matchBeans.size();i++){
                            // Only paused guided windows (status 3) whose pose time falls before
                            // currentTime plus 3000 ms time out here. For example, with
                            // currentTime 9000 a timestamp of 11500 qualifies and 12500 does not.
                            if(matchBeans.get(i).status==3&&
                                    renderBeans.get(matchBeans.get(i).index).getTimestamp() < currentTime + 3000) {

                                String log = "msgresume: "+matchBeans.get(i).index;
                                callback.onResume();
                                callback.onResumeAt(matchBeans.get(i).index);
                                matchBeans.remove(matchBeans.get(i));
                                // missCount grows on a guided timeout and also on a guided
                                // success, so five finished guided poses of either kind switch
                                // mode to scoring.
                                missCount++;
                                if(missCount>=5){
                                    mode=1;
                                }
                                // A timeout ends any running perfect streak.
                                settleCombo();
                            }
                        }
                        }


                        break;
                    // show sprite
                    case 19:
                        int renderIndex = msg.arg1;
                        // arg1 is the render-bean position set when the sprite was scheduled.
                        callback.onRenderBean(renderBeans.get(renderIndex));
                        break;
                    // game end
                    case 18:
                        // Ends the final streak so it counts before the scores are computed.
                        settleCombo();
                        // renderBeans is non-empty here because the tick posts what 18 only after
                        // checking its size. totalSocre is the mean best pose score, and
                        // totalSocre2 adds 0.6 per settled combo. For example, 20 poses,
                        // totalBodyScore 15 and comboLenth 5 give 0.75 and (15 + 3) / 20 = 0.9.
                        double totalSocre = totalBodyScore / renderBeans.size();
                        double totalSocre2 = (totalBodyScore + 0.6*comboLenth) / renderBeans.size();
                        int score1=(int) (totalSocre * 10000);
                        // 10000 / size is integer division done before the multiply. With the
                        // numbers above, score1 is 7500, score2 is 500 * 5 * 0.6 = 1500, and the
                        // final score passed on is 9000.
                        int score2=(int) (10000/renderBeans.size()*comboLenth*0.6);
                        String levelTitle = null;
                        // Picks the first level whose half-open range [score[0], score[1]) holds
                        // totalSocre2. If none does, levelTitle stays null and nothing is
                        // reported.
                        for (int i = 0; i < BodyDanceParamBean.getInstance(context).levels.size(); i++) {
                            BodyDanceParamBean.Level level = BodyDanceParamBean.getInstance(context).levels.get(i);
                            if (level.score.get(0) <= totalSocre2 && totalSocre2 < level.score.get(1)) {
                                new BaseTracerImpl("shorts_bodydance_result").put("bgm", BodyDanceDataManager.getInstance().getDanceIndex())
                                        .put("score", String.valueOf(totalSocre2)).put("level", i + 1)
                                        .put("cal", String.valueOf(totalScore.doubleValue())).put("action", 4).put("cal", "" + totalScore)
                                        .put("isnew", !ConfigManager.getInstance().getBoolean("config_show_bodydance_guide", false) ? 1 : 2)
                                        .put("combo", comboLenth).report();
                                levelTitle = level.title;
                                break;
                            }
                        }
                        callback.onResult2(score1, levelTitle, totalScore.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue(), comboLenth, score1+score2);

                        break;


                }
            }
        };
        // Each setting's first element becomes a distance by subtracting it from 1; a beatLine
        // value of 0.7, for example, gives an offset of 0.3.
        beatLineOffset = 1 - BodyDanceParamBean.getInstance(context).scoring.beatLine.get(0);
        hotTopOffset = 1 - BodyDanceParamBean.getInstance(context).scoring.hotTop.get(0);
        hotBottomOffset = 1 - BodyDanceParamBean.getInstance(context).scoring.hotBottom.get(0);
        spriteHeight = BodyDanceParamBean.getInstance(context).sprite.height;
        if (danceBean != null) {
            initRenderBean();
        }
        // Guided mode (2) when the config flag is false, scoring mode (1) when it is true.
        mode = !ConfigManager.getInstance().getBoolean("config_show_bodydance_guide", false) ? 2 : 1;
    }

    /**
     * Builds one bean per non-null action, with times in milliseconds. Because null actions are
     * skipped, list positions can differ from action indices; the id keeps the action index.
     */
    private void initRenderBean() {
        for (int i = 0; i < danceBean.actions.size(); i++) {
            if (danceBean.actions.get(i) == null) {
                continue;
            }
            BodyRenderBean bean = new BodyRenderBean();
            bean.setTrack(danceBean.actions.get(i).track);
            bean.setMirrored(danceBean.actions.get(i).mirrored);
            bean.setBitmapName(danceBean.actions.get(i).pose);
            // Action timestamps are scaled by 1000 onto the millisecond timeline used for message
            // delays.
            bean.setTimestamp(danceBean.actions.get(i).timestamp * 1000);
            bean.setId(i);
            //第i个Speed
            int k = 0;
            // Scans the change timestamps from the end for the last one strictly before the
            // action. Changes at 0, 10 and 20 with an action at 15 choose speeds[1], an action at
            // exactly 10 chooses speeds[0], and k stays 0 when none is earlier.
            for (int kk = danceBean.speedChangeTimestamps.size() - 1; kk >= 0; kk--) {
                if (danceBean.actions.get(i).timestamp > danceBean.speedChangeTimestamps.get(kk)) {
                    k = kk;
                    break;
                }

            }
            float a = (danceBean.speeds.get(k)) ;
            // Only the vertical component is set; speedY is later used to turn scoreRange into a
            // time.
            bean.setSpeed(0, a, 0);
            //每个单位时间=1ms=0.001s

            bean.setAppearTime((danceBean.actions.get(i).timestamp - ((beatLineOffset + spriteHeight / 2) / a)) * 1000);
            // Hot top and hot bottom bound the match window around the pose time. With
            // hotTopOffset above beatLineOffset and hotBottomOffset below it, hotBottomTime <
            // timestamp < hotTopTime; offsets 0.5 and 0.1 with beatLineOffset 0.3 and speed 0.5
            // give 5400 and 4600 ms.
            bean.setHotTopTime((danceBean.actions.get(i).timestamp + ((hotTopOffset - beatLineOffset) / a)) * 1000);
            bean.setHotBottomTime((danceBean.actions.get(i).timestamp - ((beatLineOffset - hotBottomOffset) / a)) * 1000);
            renderBeans.add(bean);

        }

    }

    /**
     * Set once the end message is posted, so the result is scheduled only once.
     */
    private boolean endFlag;


    /**
     * Runs on processThread for each tick while holding the object lock; matchSuccessTime here is
     * the tick's current time. The steps run in order: schedule a sprite, open a window, expire
     * overdue windows, score by mode, then check for the end.
     */
    private synchronized void onMatchTick(long matchSuccessTime) {
        // A sprite is scheduled up to 30 ms early and delayed by the remaining gap. A bean that is
        // already due gives a negative delay, which Handler treats as zero.
        if ((addIndex<renderBeans.size())&&(renderBeans.get(addIndex).getAppearTime() <= matchSuccessTime + 30)) {
            //show sprite
            Message message = msgHandler.obtainMessage();
            message.arg1 = addIndex;
            message.what = 19;
            msgHandler.sendMessageDelayed(message, (long) (renderBeans.get(addIndex).getAppearTime() - matchSuccessTime));
            addIndex++;
            String s= String.format("%d---------------add----------------%d  ", matchSuccessTime, addIndex);
            String s2= String.format("%d------------------add:-------------------------------------%d ", matchSuccessTime, addIndex);
        }
        //卡上，开匹配
        if ((matchIndex<renderBeans.size())&&(renderBeans.get(matchIndex).getHotBottomTime() <= matchSuccessTime)) {

            BodyDanceMatchBean matchBean = new BodyDanceMatchBean();
            BodyDanceBean.Pose pose = null;
            // renderBeans skips null actions, so the bean's id gives its action index.
            int matchActionIndex = renderBeans.get(matchIndex).getId();
            for (BodyDanceBean.Pose pose1 : danceBean.poses) {
                if (danceBean.actions.get(matchActionIndex).pose.equals(pose1.name)) {
                    pose = pose1;
                    break;
                }
            }
            matchBean.bean = pose;
            matchBean.index = matchIndex;
            matchBean.socre = new ArrayList<>();
            matchBeans.add(matchBean);
            matchIndex++;
            String s2= String.format("%d------------------startmatch:-------------------------------------%d ", matchSuccessTime, matchIndex);

        }

        if (!matchBeans.isEmpty()) {
            synchronized (matchBeans) {
            Iterator<BodyDanceMatchBean> iterator = matchBeans.iterator();
            while (iterator.hasNext()) {
                BodyDanceMatchBean matchBean = iterator.next();
                // Any window whose hot-top time has passed is a miss, whatever its status. This
                // includes a mode-1 window that qualified but had not yet reached its score range.
                if (renderBeans.get(matchBean.index).getHotTopTime() <= matchSuccessTime) {
                    iterator.remove();
                    callback.onMiss();
                    callback.onScoreTitle("miss");
                    String s2= String.format("%d----------------iteratorremove-------------------------------------%d ", matchSuccessTime, matchIndex);
                    humanAction = null;
                    // A miss ends the running perfect streak.
                    settleCombo();
                    // The miss is reported only when the pose was found.
                    if (matchBean.bean != null) {
                        new BaseTracerImpl("shorts_bodydance_score").put("bgm", BodyDanceDataManager.getInstance().getDanceIndex())
                                .put("score", "0").put("result", "miss").put("posid", matchBean.bean.name)
                                .put("timeline", matchSuccessTime).put("activityid", activityId).report();
                    }
                }
            }
            }

                    // Mode 1 scores only the oldest open window, and only once per new
                    // humanAction.
                    if (mode == 1) {

                        //匹配分数
                        if (!matchBeans.isEmpty()) {
                            BodyDanceMatchBean matchBean = matchBeans.get(0);
                                if (humanAction != null && matchBean.lastAction != humanAction) {
                                    double score = 0;
                                    if (matchBean.bean != null) {
                                        score = BodyUtils.poseSimilarity(matchBean.bean, humanAction, BodyDanceParamBean.getInstance(context).scoring.matchRange,
                                                screenLeftOffset, screenRightOffset, screenTopOffset,
                                                renderBeans.get(matchBean.index).isMirrored());
                                    }
                                    //修正后的分数
                                    double realScore = 0;
                                    float ratio = 0;
                                    float recoTime;
                                    // The raw similarity is scaled by closeness to the pose time.
                                    // The ratio falls linearly from 1 at the timestamp to 1 minus
                                    // (beatLine[1] minus hotBottom[1]) at hot bottom; effectTime
                                    // 400, recoTime 100, beatLine[1] 1.0 and hotBottom[1] 0.6 give
                                    // 1 - 0.25 * 0.4 = 0.9.
                                    if (matchSuccessTime < renderBeans.get(matchBean.index).getTimestamp()) {
                                        //到达标时间间隔
                                        float effectTime = renderBeans.get(matchBean.index).getTimestamp() - renderBeans.get(matchBean.index).getHotBottomTime();
                                        recoTime = (renderBeans.get(matchBean.index).getTimestamp() - matchSuccessTime);
                                        ratio = 1 - (recoTime) / effectTime *
                                                (BodyDanceParamBean.getInstance(context).scoring.beatLine.get(1) - BodyDanceParamBean.getInstance(context).scoring.hotBottom.get(1));
                                        realScore = score * ratio;
                                        String hh=matchSuccessTime+" "+renderBeans.get(matchBean.index).getTimestamp()+"  bodysocre < "+score+"bodyRate = "+ratio+"effTime = "+effectTime+"recoTime = "+recoTime;
                                    } else {
                                        //过达标时间间隔
                                        float effectTime = renderBeans.get(matchBean.index).getHotTopTime() - renderBeans.get(matchBean.index).getTimestamp();
                                        recoTime = (matchSuccessTime - renderBeans.get(matchBean.index).getTimestamp());
                                        ratio = 1 - (recoTime) / effectTime
                                                * (BodyDanceParamBean.getInstance(context).scoring.hotTop.get(1) - BodyDanceParamBean.getInstance(context).scoring.beatLine.get(1));
                                        realScore = score * ratio;
                                        String hh=matchSuccessTime+" "+renderBeans.get(matchBean.index).getTimestamp()+"  bodysocre > "+score+"bodyRate = "+ratio+"effTime = "+effectTime+"recoTime = "+recoTime;
                                    }
                                    String log = String.format("socre  = %f realSocre = %f ", score, realScore);
                                    // A frame counts only above the qualification threshold. The
                                    // first qualifying tick fixes matchSuccessTime, and status 1
                                    // marks the window as matched but still collecting scores.
                                    if (realScore > BodyDanceParamBean.getInstance(context).scoring.qualification
                                            && matchBean.status != 2) {

                                        matchBean.socre.add(realScore);
                                        String matchlog = String.format("match") + matchBean.index;
                                        if (matchBean.matchSuccessTime == 0) {
                                            matchBean.matchSuccessTime = matchSuccessTime;
                                        }
                                        matchBean.lastAction = humanAction;
                                        matchBean.status = 1;
                                    }

                                }

                        }

                        //成功匹配
                        for (int i = 0; i < matchBeans.size(); i++) {
                            // A matched window succeeds scoreRange / speedY seconds after its
                            // first qualifying frame; scoreRange 0.1 at speed 0.5, for example,
                            // gives 200 ms. The best frame score within that span is used.
                            if (matchBeans.get(i).status == 1 && matchBeans.get(i).matchSuccessTime + BodyDanceParamBean.getInstance(context).scoring.scoreRange / renderBeans.get(matchBeans.get(i).index).getSpeed().speedY * 1000 <= matchSuccessTime) {
                                matchBeans.get(i).status = 2;
                                callback.onMatchSuccess(matchBeans.get(i).index);
                                // The best score sets the title, the sound level and the running
                                // total.
                                double maxSingleSocre = getBestScore(i);
                                callback.onScoreTitle(singleSocreToTitle(maxSingleSocre, matchBeans.get(i).bean.name, matchBeans.get(i).matchSuccessTime));

                                BodyDanceSoundEffectPresenter.getInstance().addPendingEffect(scoreToLevel(maxSingleSocre), matchSuccessTime);
                                totalBodyScore += maxSingleSocre;

                                String s = String.format("%d---------------successremove----------------%d  ", matchSuccessTime, matchBeans.get(i).index);

                                humanAction = null;
                                matchBeans.remove(matchBeans.get(i));

                            }
                        }
                    }


                    else if (mode== 2) {

                    if(!matchBeans.isEmpty()){
                        BodyDanceMatchBean bean = matchBeans.get(0);


                        // Mode 2 scores only a paused window (status 3), using the raw similarity
                        // with no timing scaling.
                        if(bean.status == 3 ){
                            if(humanAction!=null&&bean.lastAction != humanAction){

                                double score = 0f;
                                if (bean.bean != null) {
                                    score = BodyUtils.poseSimilarity(bean.bean, humanAction, BodyDanceParamBean.getInstance(context).scoring.matchRange,
                                            screenLeftOffset, screenRightOffset, screenTopOffset,
                                            renderBeans.get(bean.index).isMirrored());
                                }
                                if (score > BodyDanceParamBean.getInstance(context).scoring.qualification
                                        && bean.status == 3) {
                                    String matchlog = String.format("%d---------------matchguide----------------%d  ", matchSuccessTime, bean.index);
                                    if(matchBeans.get(0).matchSuccessTime==0){
                                        matchBeans.get(0).matchSuccessTime=matchSuccessTime;
                                    }
                                    bean.socre.add(score);
                                    bean.lastAction = humanAction;

                                    bean.status = 1;


                                    String log = String.format("match") + bean.index;
                                }
                            }
                        }
                    }

                        for (int i = 0; i < matchBeans.size(); i++) {
                            // A window that is neither paused nor matched pauses once its pose
                            // time is within 30 ms. The pause message is delayed until that time,
                            // 2 ms early when more than 4 ms remain.
                            if (matchBeans.get(i).status != 3
                                    && matchBeans.get(i).status != 1 &&
                                    renderBeans.get(matchBeans.get(i).index).getTimestamp() <= matchSuccessTime + 30 ) {
                                matchBeans.get(i).status=3;
                                String s2 = String.format("%d---------------postPause----------------%d  ", matchSuccessTime, matchBeans.get(i).index);

                                Message message = msgHandler.obtainMessage();
                                message.obj=matchSuccessTime;
                                message.arg1 = matchBeans.get(i).index;
                                message.what = 17;
                                long time=(long) (renderBeans.get(matchBeans.get(i).index).getTimestamp() - matchSuccessTime);
                                if(time>4){
                                    time=time-2;
                                }
                                msgHandler.sendMessageDelayed(message, time);

                            }
                            // In guided mode a matched window succeeds at once: pending pause and
                            // resume messages are dropped and play resumes.
                            if(matchBeans.size()!=0 &&matchBeans.get(i)!=null){
                            if ( matchBeans.get(i).status == 1) {

                                msgHandler.removeMessages(17);
                                msgHandler.removeMessages(16);
                                callback.onMatchSuccess(matchBeans.get(i).index);

                                double maxsigleSocre = getBestScore(i);

                                callback.onScoreTitle(singleSocreToTitle(maxsigleSocre, matchBeans.get(i).bean.name, matchBeans.get(i).matchSuccessTime));


                                BodyDanceSoundEffectPresenter.getInstance().addPendingEffect(scoreToLevel(maxsigleSocre), matchSuccessTime);
                                totalBodyScore += maxsigleSocre;

                                callback.onResume();
                                humanAction = null;

                                if(!matchBeans.isEmpty()) {
                                    matchBeans.remove(matchBeans.get(i));
                                }
                                // Counts every finished guided pose, the same counter the timeout
                                // path increments.
                                missCount++;
                                if(missCount>=5) {
                                    mode = 1;

                                }
                            }
                        }
                        }

                }
        }

        // The result is posted 4500 ms after the first tick at which the last window ends within
        // the next 3000 ms.
        if (renderBeans.size() > 0 && renderBeans.get(renderBeans.size() - 1).getHotTopTime() < matchSuccessTime + 3000 && !endFlag) {
            endFlag = true;
            msgHandler.sendEmptyMessageDelayed(18, 4500);
        }

    }

    // adds the finished perfect streak to the settled combo count
    private void settleCombo() {
        // Adds one less than the streak length, so a streak of 4 adds 3 and a streak of 1 adds
        // nothing; the streak then restarts at 0.
        if (currentCombo != 0) {
            comboLenth += currentCombo - 1;
            currentCombo = 0;
        }
    }

    /**
     * Returns the highest qualifying score of window i, or 0 when it has none.
     */
    private double getBestScore(int i) {
        //取最高分数作为最终结果
        double score = 0f;
        for (Double single : matchBeans.get(i).socre) {
            if (single > score) {
                score = single;
            }
        }

        String test = String.format("getBestSocre: socre size =  %d best = %f", matchBeans.get(i).socre.size(), score);

        return score;

    }

    /**
     * Maps a score to the first rank whose half-open range holds it, reports it when
     * matchSuccessTime is non-zero, and updates totalScore and the streak. Returns the score as
     * text when no rank matches.
     */
    private String singleSocreToTitle(double socre, String postion, long matchSuccessTime) {

        for (BodyDanceParamBean.ScoreWidget widget : BodyDanceParamBean.getInstance(context).ranks) {
            if (widget.score.get(0) <= socre && socre < widget.score.get(1)) {

                if (matchSuccessTime != 0) {
                    new BaseTracerImpl("shorts_bodydance_score").put("bgm", BodyDanceDataManager.getInstance().getDanceIndex())
                            .put("score", String.valueOf(socre)).put("result", widget.title).put("posid", postion)
                            .put("timeline", matchSuccessTime).put("activityid", activityId).report();
                }


                if (widget.title.equals("perfect")) {
                    totalScore=totalScore.add(new BigDecimal(1));
                    currentCombo++;
                    callback.onComboChanged(currentCombo);
                    String log = "singleSocre2Title: " + currentCombo;
                } else if (widget.title.equals("cool")) {
                    // new BigDecimal(0.3) keeps the double's exact binary value; the one-decimal
                    // rounding at the end hides the difference.
                    totalScore = totalScore.add(new BigDecimal(0.3));
                    String log = "singleSocre2Title cool: " + currentCombo;
                    // While the flag is false and missCount is under 5, a cool extends the streak
                    // and is shown as perfect, but still adds only 0.3 to totalScore.
                    if (!ConfigManager.getInstance().getBoolean("config_show_bodydance_guide", false) && missCount < 5) {
                        currentCombo++;
                        callback.onComboChanged(currentCombo);
                        return "perfect";
                    }
                    // Otherwise a cool breaks the streak; other titles leave the streak unchanged.
                    settleCombo();
                }

                return widget.title;
            }
        }

        return String.valueOf(socre);

    }

    /**
     * Sound level is 2 for perfect, 2 for cool when the config flag is false and 1 when it is
     * true, and 0 when no perfect or cool range holds the score.
     */
    private int scoreToLevel(double socre) {
        for (BodyDanceParamBean.ScoreWidget widget : BodyDanceParamBean.getInstance(context).ranks) {
            if (widget.score.get(0) <= socre && socre < widget.score.get(1)) {
                if (widget.title.equals("perfect")) {
                    return 2;
                } else if (widget.title.equals("cool")) {
                    if (!ConfigManager.getInstance().getBoolean("config_show_bodydance_guide", false)) {
                        return 2;
                    } else {
                        return 1;
                    }
                }
            }
        }
        return 0;
    }


}
