/*
 * Keeps one lazily created registry of IM message content classes in two sets. triviaTypes holds
 * the six trivia game message classes, and extraTypes holds TextMessage. registerMessageTypes
 * fills both, taking the write lock for each change. Calling it again adds nothing new, because a
 * HashSet ignores duplicates.
 */
package com.cmcm.live.im;

import com.cmcm.game.trivia.message.TriviaGameEndContent;
import com.cmcm.game.trivia.message.TriviaGameNextQuestionContent;
import com.cmcm.game.trivia.message.TriviaGameQuestionPublishContent;
import com.cmcm.game.trivia.message.TriviaLiveEndContent;
import com.cmcm.game.trivia.message.TriviaPeopleCountContent;
import com.cmcm.game.trivia.message.TriviaUserInviteContent;

import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

import java.util.HashSet;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class IMTriviaCommon {
    private static final Object lock = new Object();
    private static IMTriviaCommon instance;
    /**
     * Guards both type sets; every change takes the write lock.
     */
    private ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    private HashSet<Class<? extends MessageContent>> triviaTypes = new HashSet<>();
    private HashSet<Class<? extends MessageContent>> extraTypes = new HashSet<>();
    private boolean initialized = false;

    private static IMTriviaCommon getInstance() {
        // Creation is locked on a static object, so concurrent first calls still share one
        // instance.
        synchronized (lock) {
            if (instance == null) {
                instance = new IMTriviaCommon();
            }
            return instance;
        }
    }

    private void registerType(Class<? extends MessageContent> clazz) {
        rwLock.writeLock().lock();
        triviaTypes.add(clazz);
        rwLock.writeLock().unlock();
    }

    public static void registerMessageTypes() {
        IMTriviaCommon common = IMTriviaCommon.getInstance();
        // TextMessage goes into extraTypes, kept apart from the trivia game types added below.
        common.rwLock.writeLock().lock();
        common.extraTypes.add(TextMessage.class);
        common.rwLock.writeLock().unlock();

        IMTriviaCommon common1 = IMTriviaCommon.getInstance();
        common1.registerType(TriviaGameEndContent.class);
        common1.registerType(TriviaGameNextQuestionContent.class);
        common1.registerType(TriviaGameQuestionPublishContent.class);
        common1.registerType(TriviaLiveEndContent.class);
        common1.registerType(TriviaUserInviteContent.class);
        common1.registerType(TriviaPeopleCountContent.class);
    }
}
