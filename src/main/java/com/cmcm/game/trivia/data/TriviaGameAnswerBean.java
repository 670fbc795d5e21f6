package com.cmcm.game.trivia.data;

/**
 * One answer option of a trivia question: its text, how many players picked it, its place in
 * the question and whether this player picked it.
 */
public class TriviaGameAnswerBean {
    public String text;
    public String content;
    public String title;
    public int count;
    public int index;
    public boolean selected;

    public TriviaGameAnswerBean(String text, int count, int index) {
        this.text = text;
        this.content = text;
        this.title = text;
        this.count = count;
        this.index = index;
    }
}
