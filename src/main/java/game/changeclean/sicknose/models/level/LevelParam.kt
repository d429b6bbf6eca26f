/*
 * Carries a level difficulty as a single int, offers factories for the three LevelManager levels,
 * and lets the value pass through an Android Parcel.
 */
package game.changeclean.sicknose.models.level

import android.os.Parcel
import android.os.Parcelable

data class LevelParam(val type: Int): Parcelable {

    companion object {
        fun easy() = LevelParam(LevelManager.EASY)
        fun medium() = LevelParam(LevelManager.MEDIUM)
        fun hard() = LevelParam(LevelManager.HARD)
        @JvmField
        val CREATOR = Creator()
    }
    /**
     * Writes only type, so createFromParcel has to read back exactly this one int.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeInt(type)
    override fun describeContents(): Int = 0
    class Creator : Parcelable.Creator<LevelParam> {
        override fun createFromParcel(parcel: Parcel): LevelParam = LevelParam(parcel.readInt())
        override fun newArray(size: Int): Array<LevelParam?> = Array(size) { null }
    }
}
