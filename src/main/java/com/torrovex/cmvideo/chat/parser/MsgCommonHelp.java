/*
 * Keeps a fixed list of six trivia game message content classes and answers whether a given class
 * is exactly one of them, for use by the parser that forwards trivia messages.
 */
package com.torrovex.cmvideo.chat.parser;

import com.cmcm.game.trivia.message.TriviaGameEndContent;
import com.cmcm.game.trivia.message.TriviaGameNextQuestionContent;
import com.cmcm.game.trivia.message.TriviaGameQuestionPublishContent;
import com.cmcm.game.trivia.message.TriviaLiveEndContent;
import com.cmcm.game.trivia.message.TriviaPeopleCountContent;
import com.cmcm.game.trivia.message.TriviaUserInviteContent;

public class MsgCommonHelp {
    private static Class[] triviaContentClasses = new Class[]{
            TriviaGameEndContent.class,
            TriviaGameNextQuestionContent.class,
            TriviaGameQuestionPublishContent.class,
            TriviaUserInviteContent.class,
            TriviaPeopleCountContent.class,
            TriviaLiveEndContent.class,
    };

    /**
     * Compares by class identity, so a subclass of a listed class does not match and null returns
     * false. The loop stops at the first match. The lock is on the MsgCommonHelp class object.
     */
    public static synchronized boolean isTriviaContentClass(Class clazz) {
        boolean holds = false;

        for (Class inClass : triviaContentClasses) {
            if (inClass == clazz) {
                holds = true;
                break;
            }
        }


        return holds;
    }
}
