// A stand-in for the Zendesk Chat SDK (zendesk.chat), which no registry serves: the chat engine that
// the messaging screen runs.
package zendesk.chat

import zendesk.messaging.Engine

class ChatEngine private constructor() : Engine {
    companion object {
        fun engine() = ChatEngine()
    }
}
