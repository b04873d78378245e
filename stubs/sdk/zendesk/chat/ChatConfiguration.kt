// A stand-in for the Zendesk Chat SDK (zendesk.chat), which no registry serves: the chat options,
// which nothing here reads.
package zendesk.chat

class ChatConfiguration private constructor() {
    companion object {
        fun builder() = Builder()
    }

    class Builder {
        fun withTranscriptEnabled(enabled: Boolean) = this

        fun withOfflineFormEnabled(enabled: Boolean) = this

        fun withPreChatFormEnabled(enabled: Boolean) = this

        fun build() = ChatConfiguration()
    }
}
