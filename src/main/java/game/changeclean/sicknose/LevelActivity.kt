/*
 * Runs one level by wiring a LevelManager, built from the LevelParam extra, to three text views, a
 * grid and toasts. Each value in levelData and the cells list is observed, and every new value is
 * pushed straight into its view or into the adapter. Grid taps go back to the manager as requests
 * to turn a cell face up. Its end and win lambdas show a toast and finish the activity, while the
 * checkout lambda only shows a toast. Observers and the adapter are set up before
 * startAllComponents is launched, and onDestroy hands control back to the manager through destroy.
 */
package game.changeclean.sicknose

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import game.changeclean.sicknose.models.CellModel
import game.changeclean.sicknose.models.level.LevelManager
import game.changeclean.sicknose.models.level.LevelParam
import kotlinx.coroutines.launch

/** Plays one level: deals the cells, shows tries, seconds left and money, and passes taps on. */
class LevelActivity : Activity() {

    companion object {
        /**
         * MainActivity stores the LevelParam under this key and onCreate reads it back from the
         * intent.
         */
        const val EXTRA_LEVEL_PARAM = "level_param"
    }

    /**
     * Public so AppTest can read the manager's cells; it is assigned first thing in onCreate
     * because every later step reads it.
     */
    lateinit var levelManager: LevelManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_level)
        // The !! throws if the activity is started without the extra, so it must be launched with
        // a LevelParam.
        @Suppress("DEPRECATION")
        levelManager = LevelManager(
            intent.getParcelableExtra<LevelParam>(EXTRA_LEVEL_PARAM)!!,
            endCallback = { finishWith(R.string.game_over) },
            winCallback = { finishWith(R.string.win) },
            checkoutListener = { toast(if (it) R.string.match else R.string.miss) }
        )
        // The face pool is given before cells is observed, so the grid's first list already uses
        // these drawables.
        levelManager.setupCells(
            listOf(R.drawable.img_0, R.drawable.img_1, R.drawable.img_2, R.drawable.img_3, R.drawable.img_4)
        )
        val levelData = levelManager.levelData
        levelData.tries.observeForever { showValue(R.id.tries, R.string.tries, it) }
        levelData.timer.observeForever { showValue(R.id.timer, R.string.timer, it) }
        levelData.money.observeForever { showValue(R.id.money, R.string.money, it) }

        // One pixel size drives both the adapter's row height and calculateSpans, so the column
        // count matches the rows actually drawn.
        val cellSize = resources.getDimensionPixelSize(R.dimen.cell_size)
        val adapter = CellsAdapter(cellSize)
        // Each new list replaces the adapter's list, and the adapter's setter redraws the grid.
        levelManager.cells.observeForever { adapter.cells = it }
        val grid = requireViewById<GridView>(R.id.cells)
        grid.adapter = adapter
        // The position indexes the adapter's current list, so the model passed on is the one drawn
        // at the tapped spot.
        grid.setOnItemClickListener { _, _, position, _ ->
            levelManager.changeActiveStateForCell(adapter.cells[position], true)
        }
        // Runs on every layout pass, not once, so the column count follows any change in the
        // grid's height.
        grid.viewTreeObserver.addOnGlobalLayoutListener {
            grid.numColumns = levelManager.calculateSpans(grid.height, cellSize)
        }
        // Launched last so the first values the components publish reach observers that are
        // already in place.
        levelManager.coroutineScope.launch { levelManager.startAllComponents() }
    }

    override fun onDestroy() {
        levelManager.destroy()
        super.onDestroy()
    }

    /**
     * The value fills the format's placeholder, so R.string.tries with 5 gives the same text
     * AppTest builds with getString.
     */
    private fun showValue(viewId: Int, formatId: Int, value: Any) {
        requireViewById<TextView>(viewId).text = getString(formatId, value)
    }

    private fun toast(textId: Int) = Toast.makeText(this, textId, Toast.LENGTH_SHORT).show()

    /**
     * The toast is queued before finish, so the game over or win message is still shown as the
     * level closes.
     */
    private fun finishWith(textId: Int) {
        toast(textId)
        finish()
    }

    /** Draws each cell's face when it is active or checked out, else its mask. */
    private class CellsAdapter(private val cellSize: Int) : BaseAdapter() {
        /**
         * The grid refreshes only when a new list is assigned, because changing the old list in
         * place would not call notifyDataSetChanged.
         */
        var cells: List<CellModel> = emptyList()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun getCount() = cells.size
        override fun getItem(position: Int) = cells[position]
        /**
         * The item id is the model's own id, not its position.
         */
        override fun getItemId(position: Int) = cells[position].id.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled view is reused only if it is an ImageView; new ones fill the column
            // width, are cellSize tall and stretch the image with FIT_XY.
            val view = convertView as? ImageView ?: ImageView(parent.context).apply {
                layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellSize)
                scaleType = ImageView.ScaleType.FIT_XY
            }
            val cell = cells[position]
            view.setImageResource(if (cell.active || cell.checkout) cell.cellDrawable else cell.maskDrawable)
            return view
        }
    }
}
