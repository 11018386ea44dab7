/*
 * Robolectric tests for the Options settings activity: each test builds a fresh activity with
 * start(), drives its switch, radio buttons, category buttons, list dialogs and toolbar menu, then
 * checks the results. Results are read from the Globals application object, window flags, toasts,
 * started intents and the private "visibility" preferences. Tests that seed preferences or Globals
 * fields do so before start(), so the activity sees them while it is being created. The helpers
 * open() and row() find a category's list dialog and render its rows, so tests can check which
 * rows are ticked.
 */
package dralario.listview

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v7.app.ActionBar
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
import android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
import android.widget.Button
import android.widget.CheckBox
import android.widget.CheckedTextView
import android.widget.ImageButton
import android.widget.ListView
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OptionsTest {
    /**
     * The cast fails unless the manifest's application class is Globals.
     */
    private val globals = RuntimeEnvironment.getApplication() as Globals
    /**
     * Tests write to this preferences file before start() to set up saved state, such as the
     * version and per-row visibility.
     */
    private val settings = globals.getSharedPreferences("visibility", Context.MODE_PRIVATE)

    /**
     * setup() runs create through resume and visible; callers take get(), or keep the controller
     * to drive pause, stop and destroy later.
     */
    private fun start() = Robolectric.buildActivity(Options::class.java).setup()

    /**
     * A bitmask; tests only mask FLAG_FULLSCREEN and FLAG_FORCE_NOT_FULLSCREEN out of it.
     */
    private fun flags(options: Options) = options.window.attributes.flags

    /** Taps a category button; returns its list dialog's ListView and the dialog shown last. */
    private fun open(options: Options, button: Int): Pair<ListView, Dialog> {
        // The help dialog can open over the list, so the list dialog is found by its listView1
        // rather than by being the latest; last throws NoSuchElementException if no dialog holds
        // one.
        options.findViewById<Button>(button).performClick()
        val list = ShadowDialog.getShownDialogs().last { it.findViewById<ListView>(R.id.listView1) != null }
        // The second value is whichever dialog was shown last: the help dialog, or the list dialog
        // itself once help is turned off.
        return Pair(list.findViewById(R.id.listView1), ShadowDialog.getLatestDialog())
    }

    /**
     * A null convertView makes the adapter build a fresh row, so its checked state matches the
     * adapter at the moment of the call.
     */
    private fun row(list: ListView, i: Int) = list.adapter.getView(i, null, list) as CheckedTextView

    @Test
    fun firstRunShowsStateAndMakesEverythingVisible() {
        // Set before start() so creation reflects these values in the switch, radios and window
        // flags.
        globals.isFullscreen = true
        globals.unit = "feet"
        val options = start().get()

        val bar = options.supportActionBar!!
        assertEquals(0, bar.displayOptions and ActionBar.DISPLAY_SHOW_TITLE)
        assertTrue(options.findViewById<Switch>(R.id.fullscreen).isChecked)
        assertTrue(options.findViewById<RadioButton>(R.id.feet).isChecked)
        assertFalse(options.findViewById<RadioButton>(R.id.meter).isChecked)
        assertTrue(options.findViewById<RadioButton>(R.id.default_file).isChecked)
        assertFalse(options.customRadio.isChecked)
        assertEquals("default", globals.insertionLossFile)
        assertTrue(flags(options) and FLAG_FULLSCREEN != 0)
        assertEquals(0, flags(options) and FLAG_FORCE_NOT_FULLSCREEN)
        // With no saved preferences, every visibility entry starts as true.
        assertTrue(options.cableVisibility.all { it == true } && options.indoorTapVisibility.all { it == true })
    }

    @Test
    fun versionChangeResetsSavedChoices() {
        // A stored lastVersion that differs from the app's makes creation drop the saved hidden
        // cable and the custom file choice.
        settings.edit().putInt("lastVersion", 99).putBoolean("first_time", false)
            .putBoolean("cableVisibility_0", false).putString("InsertionLossFile", "custom").commit()
        val options = start().get()

        assertTrue(options.cableVisibility.all { it == true })
        assertEquals("default", globals.insertionLossFile)
        assertTrue(options.findViewById<RadioButton>(R.id.default_file).isChecked)
    }

    @Test
    fun backButtonClosesTheScreen() {
        val options = start().get()
        options.findViewById<ImageButton>(R.id.back_button).performClick()
        assertTrue(options.isFinishing)
    }

    @Test
    fun fullscreenSwitchSetsFullscreenAndWindowFlags() {
        val options = start().get()
        // After a plain start the window is forced out of fullscreen.
        assertTrue(flags(options) and FLAG_FORCE_NOT_FULLSCREEN != 0)
        val fullscreen = options.findViewById<Switch>(R.id.fullscreen)

        // Each click toggles the switch, and the two flags swap places both ways.
        fullscreen.performClick()
        assertTrue(globals.isFullscreen)
        assertTrue(flags(options) and FLAG_FULLSCREEN != 0)
        assertEquals(0, flags(options) and FLAG_FORCE_NOT_FULLSCREEN)

        fullscreen.performClick()
        assertFalse(globals.isFullscreen)
        assertEquals(0, flags(options) and FLAG_FULLSCREEN)
        assertTrue(flags(options) and FLAG_FORCE_NOT_FULLSCREEN != 0)
    }

    @Test
    fun unitRadiosSetUnit() {
        val options = start().get()
        options.findViewById<RadioButton>(R.id.meter).performClick()
        assertEquals("meter", globals.unit)
        options.findViewById<RadioButton>(R.id.feet).performClick()
        assertEquals("feet", globals.unit)
    }

    @Test
    fun customFileIsTakenOnlyWhenItExists() {
        val options = start().get()
        val defaultRadio = options.findViewById<RadioButton>(R.id.default_file)

        // No custom.csv exists yet, so the choice is refused: the default radio is re-checked and
        // a toast explains why.
        options.customRadio.performClick()
        assertEquals("default", globals.insertionLossFile)
        assertTrue(defaultRadio.isChecked)
        assertFalse(options.customRadio.isChecked)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("don't exist"))

        // An empty file is enough, because only the file's existence is tested.
        File(options.filesDir, "custom.csv").writeText("")
        options.customRadio.performClick()
        assertEquals("custom", globals.insertionLossFile)
        assertEquals("Using custom insertion loss file", ShadowToast.getTextOfLatestToast())

        defaultRadio.performClick()
        assertEquals("default", globals.insertionLossFile)
    }

    @Test
    fun globalsListsAndUnitThrowUntilSet() {
        // Each getter must throw UninitializedPropertyAccessException before its value is set. A
        // read that succeeds raises an AssertionError, which the catch does not swallow.
        for (read in listOf({ globals.getCables() }, { globals.getCouplers() }, { globals.getSplitters() },
                { globals.getIndoortaps() }, { globals.getOutdoortaps() }, { globals.getUnit() })) {
            try {
                read()
                throw AssertionError("read before set did not throw")
            } catch (expected: UninitializedPropertyAccessException) {
            }
        }
        try {
            // A null list must be rejected with IllegalArgumentException, while the insertion loss
            // file accepts null.
            globals.setCables(null)
            throw AssertionError("null was taken")
        } catch (expected: IllegalArgumentException) {
        }
        assertEquals("", globals.getSearchText())
        globals.setInsertionLossFile(null)
        assertNull(globals.getInsertionLossFile())
    }

    @Test
    fun categoryDialogsToggleRowsAndPublishVisibleNames() {
        val options = start().get()
        // Each button with its list's first name and size, and the Globals array that OK fills.
        val categories = listOf(Triple(R.id.cables, "625P3" to 7, { globals.getCables() }),
            Triple(R.id.splitters, "2-Way" to 10, { globals.getSplitters() }),
            Triple(R.id.indoor_taps, "1-Way 8dB" to 22, { globals.getIndoortaps() }),
            Triple(R.id.outdoor_taps, "29x8" to 24, { globals.getOutdoortaps() }),
            Triple(R.id.couplers, "1-Way 8dB" to 6, { globals.getCouplers() }))
        // For each category: dismiss help with OK, read every row's name, check the first name and
        // the count, and check that row 1 starts ticked.
        for ((button, firstAndSize, published) in categories) {
            val (list, help) = open(options, button)
            help.findViewById<Button>(R.id.ok).performClick()
            val names = (0 until list.adapter.count).map { row(list, it).text.toString() }
            assertEquals(firstAndSize, names[0] to names.size)
            assertTrue(row(list, 1).isChecked)

            // Clicks toggle rows, so row 1 ends unticked and row 3, clicked twice, ends ticked
            // again. For cables, 7 names therefore publish 6, with index 1 missing.
            list.performItemClick(null, 1, 1)
            list.performItemClick(null, 3, 3)
            list.performItemClick(null, 3, 3)
            assertFalse(row(list, 1).isChecked)
            assertTrue(row(list, 3).isChecked)

            // okButton is in the list dialog's view tree, not the help dialog's.
            list.rootView.findViewById<Button>(R.id.okButton).performClick()
            assertEquals(names.filterIndexed { i, _ -> i != 1 }, published().toList())
        }
    }

    @Test
    fun helpShowsOverEachListUntilDontAskAgain() {
        val options = start().get()
        // Declared as var so later lines can reuse the names for other categories.
        var (list, help) = open(options, R.id.cables)
        assertTrue(help.isShowing && list.isShown)
        // Help cannot be cancelled; only its OK button closes it.
        assertFalse(shadowOf(help).isCancelable)
        assertEquals(options.getString(R.string.help_show_hide), help.findViewById<TextView>(R.id.help_text).text)
        help.findViewById<Button>(R.id.ok).performClick()
        assertFalse(help.isShowing)

        help = open(options, R.id.splitters).second
        assertTrue(help.isShowing)
        // Ticking dont_ask before OK stops help from opening over later lists.
        help.findViewById<CheckBox>(R.id.dont_ask).performClick()
        help.findViewById<Button>(R.id.ok).performClick()

        list = open(options, R.id.couplers).first
        // The identity check shows nothing was shown after the couplers list, so help stayed
        // hidden.
        assertTrue(ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.listView1) === list)
    }

    @Test
    fun stoppingSavesChoicesForTheNextStart() {
        val first = start()
        val options = first.get()
        val (list, help) = open(options, R.id.cables)
        // These three choices (help off, row 2 hidden, custom file) must survive into a new
        // activity.
        help.findViewById<CheckBox>(R.id.dont_ask).performClick()
        list.performItemClick(null, 2, 2)
        File(options.filesDir, "custom.csv").writeText("")
        options.customRadio.performClick()
        // Running the lifecycle to destroy is what saves the choices for the next start.
        first.pause().stop().destroy()

        val again = start().get()
        assertTrue(again.customRadio.isChecked)
        assertEquals("custom", globals.insertionLossFile)
        val (saved, latest) = open(again, R.id.cables)
        // Help stays suppressed, and row 2's hidden state and the custom file come back from the
        // saved preferences.
        assertTrue(latest.findViewById<ListView>(R.id.listView1) === saved)
        assertFalse(row(saved, 2).isChecked)
        assertTrue(row(saved, 3).isChecked)
    }

    @Test
    fun shareSendsDefaultCsvThroughTheProvider() {
        val options = start().get()
        // Known content is written first, so the shared stream can be compared byte for byte.
        File(options.filesDir, "default.csv").writeText("RG6,5.0\n")
        options.findViewById<Button>(R.id.share).performClick()

        // The share intent is wrapped in a chooser; nextStartedActivity takes the recorded intent
        // off the queue.
        val chooser = shadowOf(options).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/csv", send.type)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertEquals("dralario.listview.provider", uri.authority)
        // Reading through the content resolver proves the provider URI resolves to default.csv in
        // filesDir.
        assertEquals("RG6,5.0\n", options.contentResolver.openInputStream(uri)!!.reader().readText())
    }

    @Test
    fun appInfoOpensTheAboutDialog() {
        val options = start().get()
        // Runs the menu item's action directly, with no need to draw the overflow menu.
        options.findViewById<Toolbar>(R.id.settings_toolbar).menu.performIdentifierAction(R.id.app_info, 0)

        val about = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(about.isShowing && shadowOf(about).isCancelable)
        // AlertDialog puts a custom view into the appcompat custom container; its first child here
        // is a TextView showing the app name.
        val content = about.findViewById<ViewGroup>(android.support.v7.appcompat.R.id.custom)!!.getChildAt(0)
        assertEquals(options.getString(R.string.app_name), (content as TextView).text)
    }
}
