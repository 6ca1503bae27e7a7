package com.voipswitch.messages;

/**
 * Told by the message store about new messages and changes to stored ones.
 */
public interface MessageListener {

    void onMessageReceived(Message message);

    /** stored messages changed (status, star, deletion): the shown list should reload */
    void onReloadRequested();
}
