// A stand-in for the Crisp chat SDK (im.crisp.client), which no registry serves. The chat service is
// not reachable from here: the calls do nothing.
package im.crisp.client

import android.content.Context

object Crisp {
    fun configure(context: Context, websiteId: String) {
    }

    fun resetChatSession(context: Context) {
    }

    fun setUserNickname(nickname: String) {
    }
}
