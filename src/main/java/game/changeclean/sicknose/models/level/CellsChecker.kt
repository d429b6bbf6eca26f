/*
 * Collects up to two cells through fill, and once both are set, checkout compares them by
 * cellDrawable. It reports the result to checkoutListener on the main thread and, about half a
 * second later, to collectors of handleCheckout. The pair stays in place until clear is called.
 */
package game.changeclean.sicknose.models.level

import android.util.Log
import game.changeclean.sicknose.common.compare
import game.changeclean.sicknose.models.CellModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BroadcastChannel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CellsChecker(
    private val coroutineScope: CoroutineScope,
    private var first: CellModel? = null,
    private var second: CellModel? = null
) {

    var checkoutListener: ((Boolean) -> Unit)? = null

    private val checkoutSender = BroadcastChannel<Boolean>(Channel.BUFFERED)

    fun handleCheckout(): Flow<Boolean> {
        return checkoutSender.asFlow()
    }

    fun fill(cellModel: CellModel) {
        Log.i("123", "fill checkout with $cellModel")
        // Slots fill in order, and a call while both are set is ignored; ids are not checked here,
        // so the same cell can fill both slots.
        if (first == null) first = cellModel
        else if (second == null) second = cellModel
    }

    fun checkout(): Boolean {
        if (isEmpty()) return false
        val first = first ?: return false
        val second = second ?: return false

        // The lambda judges a match by cellDrawable alone.
        val result = compare(first, second) { a, b ->
            a.cellDrawable == b.cellDrawable
        }

        // Notify the listener right away, then publish the result to the flow after a short delay
        coroutineScope.launch(Dispatchers.Main) {
            checkoutListener?.invoke(result)
            withContext(Dispatchers.IO) {
                delay(500)
                checkoutSender.send(result)
            }
        }

        // The result returns before the launched coroutine notifies anyone.
        return result
    }

    fun isEmpty(): Boolean = first == null || second == null

    /**
     * Matches by id, so a different instance with the same id also counts.
     */
    fun isContains(cellModel: CellModel) = first?.id == cellModel.id || second?.id == cellModel.id

    fun cells() = Pair(first?.copy(), second?.copy())

    fun clear() {
        Log.i("123", "clear this")
        first = null
        second = null
    }
}
