// A stand-in for the Zendesk Messaging SDK (zendesk.messaging), which no registry serves. The chat
// service is not reachable from here: show() opens nothing.
package zendesk.messaging

import android.content.Context

interface Engine

class MessagingActivity private constructor() {
    companion object {
        fun builder() = Builder()
    }

    class Builder {
        fun withEngines(vararg engines: Engine) = this

        fun withMultilineResponseOptionsEnabled(enabled: Boolean) = this

        fun show(context: Context, vararg configurations: Any) {
        }
    }
}
