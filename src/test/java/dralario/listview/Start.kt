package dralario.listview

import android.view.View
import android.view.ViewGroup
import android.widget.Checkable
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start: Robolectric, as Android would, creates the manifest's application (Globals) and
 * launches its launcher activity, then this prints what the screen shows. Run by the README's
 * start command; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className)
            .asSubclass(android.app.Activity::class.java), launch).setup().get()
        println("${app.javaClass.name} started ${activity.javaClass.name}")
        show(activity.window.decorView, "")
    }

    private fun show(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        val id = if (view.id > 0) "#" + view.resources.getResourceEntryName(view.id) else ""
        val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
        val checked = (view as? Checkable)?.let { if (it.isChecked) " [x]" else " [ ]" } ?: ""
        println("$indent${view.javaClass.simpleName}$id$text$checked")
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i), "$indent  ")
    }
}
