// A stand-in for the Crisp chat SDK's chat screen (im.crisp.client.ChatActivity), which no registry
// serves. There is no chat service to show: the screen closes at once.
package im.crisp.client

import android.app.Activity
import android.os.Bundle

class ChatActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }
}
