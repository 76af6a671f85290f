package com.tellalix.mvolveappcore;

/**
 * Prompt timing and dialog labels that the app supplies for the rating module.
 */
public interface MMVoteInfos {
	int getDaysUntilPrompt();
	int getEventsUntilPrompt();
	int getTimeBeforeReminding();
	int getUsesUntilPrompt();
	String getDialogMessage();
	String getDialogTitle();
	String getLaterButtonLabel();
	String getNoButtonLabel();
	String getYesButtonLabel();
}
