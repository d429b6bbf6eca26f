/*
 * Offers three buttons, and each one starts LevelActivity with the easy, medium or hard LevelParam
 * passed as an intent extra.
 */
package game.changeclean.sicknose

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import game.changeclean.sicknose.models.level.LevelParam

/** The launcher: picks the difficulty and starts the level with it. */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Each preset is built once here and kept by its button's listener, so every tap sends the
        // same parameter object.
        mapOf(R.id.easy to LevelParam.easy(), R.id.medium to LevelParam.medium(), R.id.hard to LevelParam.hard())
            .forEach { (buttonId, levelParam) ->
                requireViewById<Button>(buttonId).setOnClickListener {
                    // The key is the constant that LevelActivity reads, and the extra only travels
                    // because LevelParam is a Parcelable.
                    startActivity(
                        Intent(this, LevelActivity::class.java).putExtra(LevelActivity.EXTRA_LEVEL_PARAM, levelParam)
                    )
                }
            }
    }
}
