/*
 * Holds one level's tries, countdown timer and money, each exposed read-only as LiveData over a
 * private MutableLiveData, and calls endCallback when tries reach zero or the timer runs out;
 * tries start at 15 for EASY, 10 for MEDIUM and 5 otherwise.
 */
package game.changeclean.sicknose.models.level

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow

data class LevelData(
    val type: Int = LevelManager.EASY,
    private val mutableTries: MutableLiveData<Int> =
        MutableLiveData(if (type == LevelManager.EASY) 15 else if (type == LevelManager.MEDIUM) 10 else 5),
    val tries: LiveData<Int> = mutableTries,
    private val mutableTimer: MutableLiveData<Long> = MutableLiveData(MAX_TIMER_SECONDS),
    val timer: LiveData<Long> = mutableTimer,
    private val mutableMoney: MutableLiveData<Int> = MutableLiveData(0),
    val money: LiveData<Int> = mutableMoney,
    val endCallback: () -> Unit
) {

    companion object {
        const val MAX_TIMER_SECONDS = 180L
        const val DEFAULT_INCREASE_MONEY_VALUE = 100
    }


    /**
     * Emits 1..180 once per second, lowering the timer each tick; on the 180th tick the timer
     * reads 0 and endCallback fires. Setting LiveData values needs the main thread.
     */
    suspend fun runTimer() {
        flow {
            for (i in 1..MAX_TIMER_SECONDS) {
                delay(1000L)
                emit(i)
            }
        }.collect {
            mutableTimer.value = this.mutableTimer.value?.minus(1L)
            if (it == MAX_TIMER_SECONDS) {
                endCallback.invoke()
            }
        }
    }

    fun decreaseTries() {
        this.mutableTries.value = this.mutableTries.value?.minus(1)
        // Fires only on an exact 0, so later calls go negative without firing again.
        if(this.mutableTries.value == 0 ) {
            endCallback.invoke()
        }
    }

    fun increaseMoney() {
        // Each call adds 100, so three calls give 300.
        this.mutableMoney.value = this.mutableMoney.value?.plus(DEFAULT_INCREASE_MONEY_VALUE)
    }

}
