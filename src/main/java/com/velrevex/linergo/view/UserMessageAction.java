/*
 * Callback run when the user taps a message's action control.
 */
package com.velrevex.linergo.view;

public interface UserMessageAction 
{
	public void runUserMessageAction(UserMessage userMessage);
}
