/*
 * Tests LevelManager directly with a pool of three drawable ids and empty end, win and checkout
 * callbacks. It also defines awaitMain, which AppTest shares. The manager is built per test
 * instance and the main looper is idled, so cells holds a list before any test reads it. The tests
 * cover ignored taps while a pair is pending, checked-out cells, columns chosen for a given height
 * and cell size, and reading LevelParam back from a parcel.
 */
package game.changeclean.sicknose.models.level

import android.os.Looper
import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Idles the main looper until [done], while the checker's result comes from its IO delay. */
fun awaitMain(done: () -> Boolean) {
    // There is a five second wall-clock limit, and on timeout the function returns without
    // failing, so the caller's assertions report the problem.
    val end = System.currentTimeMillis() + 5000
    while (!done() && System.currentTimeMillis() < end) {
        // Real sleeping lets the delayed work finish off the main thread, and idle then runs
        // whatever it posted to the main looper.
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

@RunWith(RobolectricTestRunner::class)
class LevelManagerTest {

    /**
     * JUnit creates a new instance for each test, so every test gets a fresh manager and a fresh
     * deal.
     */
    private val manager = LevelManager(
        LevelParam.easy(), {}, {}, checkoutListener = {}, cellsDrawablesPool = mutableListOf(1, 2, 3)
    ).also { shadowOf(Looper.getMainLooper()).idle() }

    private fun cells() = manager.cells.value!!

    private fun tap(id: Int, active: Boolean = true) =
        manager.changeActiveStateForCell(cells().first { it.id == id }, active)

    @Test
    fun thirdCellIsNotTurnedWhileAPairIsChecked() {
        tap(0)
        tap(1)
        tap(2)
        // The first two cells are face up, so the third tap must be ignored until that pair is
        // settled.
        assertEquals(listOf(true, true, false), cells().take(3).map { it.active })
    }

    @Test
    fun checkedOutCellDoesNotTurnAgain() {
        // Picks the cells that share cell 0's face, and cells()[first.id] below relies on each id
        // equalling its list index.
        val (first, second) = cells().filter { it.cellDrawable == cells()[0].cellDrawable }
        tap(first.id)
        tap(second.id)
        awaitMain { cells()[first.id].checkout }
        // After the match, the test tries to turn the checked-out cell down and up again, then
        // plays a new pair, which must still turn both cells.
        tap(first.id, active = false)
        tap(first.id)
        val others = cells().filter { !it.checkout }.take(2)
        others.forEach { tap(it.id) }
        assertTrue(cells()[first.id].active)
        assertTrue(others.all { cells()[it.id].active })
    }

    @Test
    fun spansFollowRowsOfField() {
        // Heights of 100 and 299 fit fewer than two 150-pixel rows and give 6 columns; 450 fits
        // three rows and gives 3; 1000 gives RECOMMENDED_SPAN.
        assertEquals(6, manager.calculateSpans(100, 150))
        assertEquals(6, manager.calculateSpans(299, 150))
        assertEquals(3, manager.calculateSpans(450, 150))
        assertEquals(LevelManager.RECOMMENDED_SPAN, manager.calculateSpans(1000, 150))
    }

    @Test
    fun levelParamReadsBackFromParcel() {
        val parcel = Parcel.obtain()
        LevelParam.hard().writeToParcel(parcel, 0)
        // The parcel is rewound to the start before reading, and assertEquals needs the read-back
        // value to equal a fresh hard preset.
        parcel.setDataPosition(0)
        assertEquals(LevelParam.hard(), LevelParam.CREATOR.createFromParcel(parcel))
    }
}
