/*
 * Holds one trivia question built from a next-question message, with its title, counters,
 * resurrection flag and answer choices. fromContent copies the message fields and turns the
 * select_items JSON string into TriviaGameAnswerBean entries. isPublish, finished, realNum and
 * leaveUsers keep their defaults there. toString gives a one-line debug summary.
 */
package com.cmcm.game.trivia.data;

import com.cmcm.game.trivia.message.TriviaGameNextQuestionContent;
import com.cmcm.game.trivia.message.TriviaGameQuestionPublishContent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class TriviaGameQuestionBean {
    public List<TriviaGameAnswerBean> answers = new ArrayList<>();
    public String date;
    public String date2;
    public boolean canResurge = true;
    public String groupId;
    public int id;
    public int index = 0;
    public boolean isPublish = false;
    /**
     * Set once the right answer of this question has been published.
     */
    public boolean finished = false;
    public String questionTitle;
    private String questionImg;
    public int realNum = -1;
    public int totalNum = 0;
    public List<TriviaGameQuestionPublishContent.LeaveUser> leaveUsers = new ArrayList<>();

    /**
     * canResurge is true only when is_available is exactly 1, and questionImg is always set to an
     * empty string. content must not be null.
     */
    public static TriviaGameQuestionBean fromContent(TriviaGameNextQuestionContent content) {
        TriviaGameQuestionBean bean = new TriviaGameQuestionBean();
        boolean canResurge = true;
        if (content.getIs_available() != 1) {
            canResurge = false;
        }
        bean.canResurge = canResurge;
        bean.questionTitle = content.getAsk();
        bean.questionImg = "";
        bean.totalNum = content.getTotals();
        bean.index = content.getIndex();
        bean.date = content.getDate();
        bean.date2 = content.getDate2();
        bean.groupId = content.getGroup_id();
        bean.id = content.getId();
        // Example: select_items of ["A","B","C"] yields three answers built as (A, 3, 0), (B, 3,
        // 1) and (C, 3, 2), so each answer knows the total and its own position.
        String answersStr = content.getSelect_items();
        // A malformed string throws JSONException, which is caught, so the bean is still returned
        // with no answers.
        try {
            JSONArray jsonArray = new JSONArray(answersStr);
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    bean.answers.add(new TriviaGameAnswerBean(jsonArray.getString(i), jsonArray.length(), i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        bean.answers = bean.answers;
        return bean;
    }

    /**
     * Leaves out answers and id, and a null field prints as "null".
     */
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder("TriviaGameQuestionBean:");
        stringBuilder.append("questionTitle=");
        stringBuilder.append(this.questionTitle);
        stringBuilder.append("  ");
        stringBuilder.append("questionImg=");
        stringBuilder.append(this.questionImg);
        stringBuilder.append("  ");
        stringBuilder.append("questionTotalNum=");
        stringBuilder.append(this.totalNum);
        stringBuilder.append("  ");
        stringBuilder.append("questionIndex=");
        stringBuilder.append(this.index);
        stringBuilder.append("  ");
        stringBuilder.append("isCanResurge=");
        stringBuilder.append(this.canResurge);
        stringBuilder.append("  ");
        stringBuilder.append("isCanResurge=");
        stringBuilder.append(this.canResurge);
        stringBuilder.append("  ");
        stringBuilder.append("isPublish=");
        stringBuilder.append(this.isPublish);
        stringBuilder.append("  ");
        stringBuilder.append("realNum=");
        stringBuilder.append(this.realNum);
        stringBuilder.append("  ");
        stringBuilder.append("data=");
        stringBuilder.append(this.date);
        stringBuilder.append("  ");
        stringBuilder.append("data2=");
        stringBuilder.append(this.date2);
        stringBuilder.append("  ");
        stringBuilder.append("groupId=");
        stringBuilder.append(this.groupId);
        return stringBuilder.toString();
    }
}
