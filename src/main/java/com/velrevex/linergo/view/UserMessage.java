/*
 * An immutable holder pairing a title and a description with the action a list row's button runs;
 * MainActivity builds these and hands them to UserMessageAdapter.
 */
package com.velrevex.linergo.view;

/**
 * A message of the main screen with the action its button runs.
 */
public class UserMessage {

    private String message;
    private String description;
    private UserMessageAction userMessageAction;

    public UserMessage(String message, String description, UserMessageAction userMessageAction) {
        this.message = message;
        this.description = description;
        this.userMessageAction = userMessageAction;
    }

    public String getMessage() {
        return message;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The action is given the message itself when it runs.
     */
    public UserMessageAction getUserMessageAction() {
        return userMessageAction;
    }
}
