package unique.packagename.messages;

/**
 * Starts the loading of a conversation's messages for the fragment.
 */
final class ChatLoadHandler {

    final BaseMessagesFragment fragment;

    ChatLoadHandler(BaseMessagesFragment fragment) {
        this.fragment = fragment;
    }

    void load(String address, boolean showLoading) {
        fragment.loadMessages(address, showLoading);
    }
}
