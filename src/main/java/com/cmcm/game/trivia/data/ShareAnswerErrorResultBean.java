/*
 * Holds an error code and an error message, both as strings.
 */
package com.cmcm.game.trivia.data;

public class ShareAnswerErrorResultBean {
    public String errorCode;
    public String errorMessage;
}
