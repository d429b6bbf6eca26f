/*
 * Immutable cell record holding an id, two drawable resources and two flags defaulting to false.
 */
package game.changeclean.sicknose.models

import game.changeclean.sicknose.R

data class CellModel(
    val id: Int,
    val cellDrawable: Int,
    val maskDrawable: Int = R.drawable.img_5,
    val active: Boolean = false,
    val checkout: Boolean = false
)
