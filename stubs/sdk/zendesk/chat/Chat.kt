// A stand-in for the Zendesk Chat SDK (zendesk.chat), which no registry serves. The chat service is
// not reachable from here: init does nothing.
package zendesk.chat

import android.content.Context

enum class Chat {
    INSTANCE;

    fun init(context: Context, accountKey: String) {
    }
}
