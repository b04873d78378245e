// A stand-in for the Zendesk Messaging SDK (zendesk.messaging), which no registry serves. There is no
// chat service to show: show() starts the stand-in's own screen, which closes at once (as Crisp's does).
package zendesk.messaging

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

interface Engine

class MessagingActivity : Activity() {
    companion object {
        fun builder() = Builder()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }

    class Builder {
        fun withEngines(vararg engines: Engine) = this

        fun withMultilineResponseOptionsEnabled(enabled: Boolean) = this

        fun show(context: Context, vararg configurations: Any) {
            context.startActivity(Intent(context, MessagingActivity::class.java))
        }
    }
}
