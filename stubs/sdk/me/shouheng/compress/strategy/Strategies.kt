// A stand-in for the Compressor library (me.shouheng.compress), which no registry serves: the
// strategy factory.
package me.shouheng.compress.strategy

import me.shouheng.compress.strategy.luban.Luban

object Strategies {
    fun luban() = Luban()
}
