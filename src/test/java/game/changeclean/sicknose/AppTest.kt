/*
 * Drives the game end to end under Robolectric, starting at the launcher and ending at a finishing
 * LevelActivity. start clicks a difficulty button, takes the intent that click produced and builds
 * the level from it. Tests then tap grid positions and check the text views, the latest toast,
 * isFinishing and the manager's cell models. Pairs are found by grouping cells by face, so the
 * tests do not depend on how cells are dealt. A match or miss is settled asynchronously, so
 * tapPair polls with awaitMain, and the timer test advances the paused main looper's clock
 * instead.
 */
package game.changeclean.sicknose

import android.os.Looper
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import game.changeclean.sicknose.models.level.awaitMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Each test starts from the launcher, as a user does. */
@RunWith(RobolectricTestRunner::class)
class AppTest {

    /**
     * setupActivity brings the launcher to resumed, and nextStartedActivity returns the intent the
     * click fired, which carries the LevelParam extra into buildActivity.
     */
    private fun start(buttonId: Int): LevelActivity {
        val launcher = Robolectric.setupActivity(MainActivity::class.java)
        launcher.requireViewById<TextView>(buttonId).performClick()
        val intent = shadowOf(launcher).nextStartedActivity
        return Robolectric.buildActivity(LevelActivity::class.java, intent).setup().get()
    }

    /**
     * The !! assumes the manager has published its cells by the time setup returns.
     */
    private fun LevelActivity.cells() = levelManager.cells.value!!

    private fun LevelActivity.text(viewId: Int) = requireViewById<TextView>(viewId).text.toString()

    /** Taps the cells at these positions and waits until the checker has settled the pair. */
    private fun LevelActivity.tapPair(first: Int, second: Int) {
        val grid = requireViewById<GridView>(R.id.cells)
        // With a null view, performItemClick still reaches the grid's item click listener with
        // this position.
        grid.performItemClick(null, first, 0)
        grid.performItemClick(null, second, 0)
        // The pair is settled when the first cell is checked out after a match, turned back after
        // a miss, or the activity is finishing on its last try or pair.
        awaitMain { cells()[first].checkout || !cells()[first].active || isFinishing }
    }

    /**
     * Groups cell indexes by face, so faces laid out as a, b, a, b give the groups [0, 2] and [1,
     * 3].
     */
    private fun LevelActivity.pairs() = cells().indices.groupBy { cells()[it].cellDrawable }.values

    /**
     * Takes the first index of two different groups, so the two taps always show different faces
     * and always miss.
     */
    private fun LevelActivity.miss() = pairs().map { it.first() }.let { tapPair(it[0], it[1]) }

    @Test
    fun hardStartsTheLevelWithFiveTries() {
        val level = start(R.id.hard)
        assertEquals(level.getString(R.string.tries, 5), level.text(R.id.tries))
        assertEquals(10, level.cells().size)
    }

    @Test
    fun matchEarnsMoneyAndStaysFaceUp() {
        val level = start(R.id.easy)
        val (first, second) = level.pairs().first()
        level.tapPair(first, second)
        assertEquals(level.getString(R.string.money, 100), level.text(R.id.money))
        assertTrue(level.cells()[first].active && level.cells()[second].checkout)
        // The child index equals the adapter position only while the grid shows the list from
        // position 0.
        val view = level.requireViewById<GridView>(R.id.cells).getChildAt(first) as ImageView
        // createdFromResId checks that the view shows the face resource and not the mask.
        assertEquals(level.cells()[first].cellDrawable, shadowOf(view.drawable).createdFromResId)
    }

    @Test
    fun missCostsATryAndTurnsBack() {
        val level = start(R.id.easy)
        level.miss()
        assertEquals(level.getString(R.string.miss), ShadowToast.getTextOfLatestToast())
        // The test expects one miss to take easy from its starting tries down to 14.
        assertEquals(level.getString(R.string.tries, 14), level.text(R.id.tries))
        assertTrue(level.cells().none { it.active })
    }

    @Test
    fun runningOutOfTriesEndsTheLevel() {
        val level = start(R.id.hard)
        // Five misses use up all five tries that hard starts with.
        repeat(5) { level.miss() }
        assertEquals(level.getString(R.string.game_over), ShadowToast.getTextOfLatestToast())
        assertTrue(level.isFinishing)
    }

    @Test
    fun timeOverEndsTheLevel() {
        val level = start(R.id.medium)
        // idleFor moves the looper clock forward and runs the tasks that fall due, so 179 seconds
        // on medium must not finish the level and one more second must.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(179))
        assertFalse(level.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(level.getString(R.string.timer, 0), level.text(R.id.timer))
        assertEquals(level.getString(R.string.game_over), ShadowToast.getTextOfLatestToast())
        assertTrue(level.isFinishing)
    }

    @Test
    fun matchingAllPairsWins() {
        val level = start(R.id.hard)
        // Each group is destructured into its first two indexes, and the last match is expected to
        // trigger the win toast.
        level.pairs().forEach { (first, second) -> level.tapPair(first, second) }
        assertEquals(level.getString(R.string.win), ShadowToast.getTextOfLatestToast())
        assertTrue(level.isFinishing)
    }
}
