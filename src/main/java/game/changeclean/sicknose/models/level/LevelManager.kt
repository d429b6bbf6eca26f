/*
 * Builds a memory-pair board where each drawable appears twice, publishes it through LiveData, and
 * reacts to the pairs the player picks. Selecting a cell through changeActiveStateForCell hands it
 * to a CellsChecker. The coroutine launched at construction collects that checker's results, then
 * either resets both cells and costs a try or marks both checked out and adds money. Every board
 * change goes through updateCells, which republishes a modified copy of the list. setupCells
 * replaces the drawable pool and rebuilds the board, and destroy cancels the scope the collector
 * runs in.
 */
package game.changeclean.sicknose.models.level

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import game.changeclean.sicknose.common.findOrNull
import game.changeclean.sicknose.common.getAndRemove
import game.changeclean.sicknose.common.zero
import game.changeclean.sicknose.models.CellModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class LevelManager(
    levelParam: LevelParam,
    endCallback: () -> Unit,
    winCallback: () -> Unit,
    val type: Int = levelParam.type,
    private var checkoutListener: (checkoutState: Boolean) -> Unit,
    val coroutineScope: CoroutineScope = MainScope(),
    private val cellsDrawablesPool :MutableList<Int> = mutableListOf()
) {
    companion object {
        const val EASY = 1
        const val MEDIUM = 2
        const val HARD = 3
        const val RECOMMENDED_SPAN = 4
    }

    val levelData = LevelData(levelParam.type, endCallback = endCallback)

    private var needCells = cellsDrawablesPool.size * 2


    private val mutableCells = MutableLiveData<List<CellModel>>().apply {
        this.value = generateCells()
    }
    val cells: LiveData<List<CellModel>> = mutableCells
    private val cellsChecker: CellsChecker =
        CellsChecker(
            coroutineScope
        ).apply {
            checkoutListener = this@LevelManager.checkoutListener
            this@LevelManager.coroutineScope.launch {
                handleCheckout().collect { checkoutState ->
                    val (firstCell, secondCell) = cells()
                    // Must run before the resets below, because changeActiveStateForCell acts only
                    // while cellsChecker.isEmpty() is true, so a failed pair would otherwise stay
                    // active.
                    clear()
                    if (!checkoutState){
                        levelData.decreaseTries()
                        // when not compared, let's reset states
                        changeActiveStateForCell(firstCell, false)
                        changeActiveStateForCell(secondCell, false)
                    } else {
                        levelData.increaseMoney()
                        // when compared, let's complete the comparison
                        changeCheckoutStateForCell(firstCell, true)
                        changeCheckoutStateForCell(secondCell, true)
                    }
                    /**
                     * Check for winning to stop level
                     */
                    if (isWin()) {
                        winCallback()
                    }
                }
            }
        }

    private fun generateCells(): List<CellModel> {
        val cells = mutableListOf<CellModel>()
        // every drawable is used twice: even cells take from the first copy, odd cells from the second
        val drawables = Pair(cellsDrawablesPool.toMutableList(), cellsDrawablesPool.toMutableList())
        drawables.first.shuffle()
        drawables.second.shuffle()
        Log.i("123", "needCells ${needCells}")
        // With a pool of 3 drawables, needCells is 6: cells 0, 2 and 4 take one shuffled copy and
        // cells 1, 3 and 5 take the other, so ids run 0 to 5 and each drawable lands twice.
        for (i in zero() until needCells) {
            val drawable = if (i % 2 == 0) {
                drawables.first.getAndRemove(0)
            } else {
                drawables.second.getAndRemove(0)
            }
            cells.add(CellModel(i, drawable))
        }
        return cells
    }

    fun setupCells(cellsDrawables: List<Int>) {
        cellsDrawablesPool.clear()
        cellsDrawablesPool.addAll(cellsDrawables)
        calculateCellsNeed()
        mutableCells.value = generateCells()
    }

    suspend fun startAllComponents() {
        levelData.runTimer()
    }

    private fun calculateCellsNeed() {
        needCells = cellsDrawablesPool.size * 2
        Log.i("123", "needCells ${needCells}")
    }

    /**
     * True when no cell is left unchecked, which includes an empty board; a null list compares
     * null with 0 and gives false.
     */
    internal fun isWin() = mutableCells.value?.filter { !it.checkout }?.size == 0

    /**
     * 1000/150 gives 6 rows, so 4 spans. 700/150 gives 4 rows, so 12 cells make 3 spans. An odd
     * row count such as 5 becomes 4. Fewer cells than rows make one row. A sizeOfCell of zero throws.
     */
    fun calculateSpans(heightField: Int, sizeOfCell: Int): Int {
        val cellsCount = needCells
        var rows = heightField / sizeOfCell
        // Zero or one row puts every cell on a single line by returning the full count as the
        // span.
        if (rows == 0 || rows == 1) return cellsCount
        // keep an even number of rows
        if (rows % 2 != 0) rows--
        val maxSpans =
            cellsCount / rows
        return when {
            // Six or more rows ignore the cell count and always give four spans.
            rows >= 6 -> RECOMMENDED_SPAN
            else -> if (maxSpans > 0) maxSpans else cellsCount
        }
    }

    /**
     * Works on a copy, so observers receive a new list instance. Each given cell replaces the cell
     * with the same id at that index, ids missing from the board are skipped, and nothing happens
     * while no list is set.
     */
    private fun updateCells(vararg cells: CellModel) =
        mutableCells.value?.toMutableList()?.let { mutableData ->
            cells.forEach { cellModel ->
                foundCell(
                    cellModel,
                    mutableData
                )?.let { (_, index) ->
                    mutableData.removeAt(index)
                    mutableData.add(index, cellModel)
                }
            }
            mutableCells.value = mutableData
        }

    internal fun changeCheckoutStateForCell(
        cellModel: CellModel?, checkout: Boolean
    ) = cellModel?.let {
        // A checked-out cell is also forced active.
        updateCells(cellModel.copy(active = true, checkout = checkout))
    }

    fun changeActiveStateForCell(cellModel: CellModel?, active: Boolean) =
        synchronized(this) {
            // Acts only on a non-null cell that is not checked out and not already held, and only
            // while the checker is empty; otherwise the call does nothing. Deactivating a cell
            // never feeds the checker.
            if (cellsChecker.isEmpty() && cellModel != null && !cellModel.checkout && !cellsChecker.isContains(
                    cellModel
                )
            ) {
                updateCells(cellModel.copy(active = active))
                if (active) {
                    cellsChecker.fill(cellModel)
                    cellsChecker.checkout()
                }
            }
        }

    private fun foundCell(
        cellModel: CellModel, fromCells: MutableList<CellModel>? = mutableCells.value?.toMutableList()
    ): Pair<CellModel, Int>? = fromCells?.findOrNull {
        it.id == cellModel.id
    }

    fun destroy() {
        // Ends the checkout collector; a scope passed in by the caller is cancelled for that
        // caller too.
        coroutineScope.cancel()
    }

}
