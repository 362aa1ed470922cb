/*
 * Entry activity that saves the launching intent's "noteId" extra under "openNote" in
 * ReminderEngine's preferences before composing App, so App can read which note to open.
 */
package sg.fenbefen.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // With no extra, putString gets null, which removes the key and drops any stale note id
        // from an earlier launch.
        ReminderEngine.preferences(this).edit()
            .putString("openNote", intent.getStringExtra("noteId")).apply()
        setContent { App() }
    }
}
