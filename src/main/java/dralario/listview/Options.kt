/*
 * Settings screen for the length unit, fullscreen mode, insertion loss file, and which cable,
 * splitter, tap and coupler entries are shown. onCreate loads one visibility flag per entry from
 * the "visibility" preferences, resetting them all to true on first run or after a version change,
 * and onStop writes them back. hideShowDialog opens a checklist for one category. HideListAdapter
 * draws its rows from the shared category, items and visibility fields, row clicks toggle flags,
 * and OK copies the checked names into Globals. Unit and file choices go straight to Globals
 * through onRadioButtonClicked.
 */
package dralario.listview

import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.CheckedTextView
import android.widget.ImageButton
import android.widget.ListView
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.util.Arrays

class Options : AppCompatActivity() {

    private lateinit var settings: SharedPreferences
    private lateinit var defaultRadio: RadioButton
    lateinit var customRadio: RadioButton

    /**
     * List order matters: each entry's saved flag is keyed by its index (for example
     * "cableVisibility_2" for "RG6"), so inserting or reordering entries moves saved flags onto
     * other names.
     */
    private val cables = listOf("625P3", "RG59", "RG6", "RG11", "QR500", "QR540", "QR715")
    private val splitters = listOf("2-Way", "3-Way", "3-Way Low Att", "3-Way High Att", "4-Way", "6-Way", "8-Way", "Multimedia Data", "Multimedia TV", "Multimedia FM")
    private val outdoorTaps = listOf("29x8", "26x8", "23x8", "20x8", "17x8", "14x8", "11x8", "29x4", "26x4", "23x4", "20x4", "17x4", "14x4", "11x4", "8x4", "29x2", "26x2", "23x2", "20x2", "17x2", "14x2", "11x2", "8x2", "4x2")
    private val couplers = listOf("1-Way 8dB", "1-Way 12dB", "1-Way 16dB", "2-Way 8dB", "2-Way 12dB", "2-Way 16dB")
    private val indoorTaps = listOf("1-Way 8dB", "1-Way 12dB", "1-Way 16dB", "1-Way 20dB", "2-Way 12dB", "2-Way 16dB", "2-Way 20dB", "3-Way 12dB", "3-Way 16dB", "3-Way 20dB", "3-Way 24dB", "4-Way 12dB", "4-Way 16dB", "4-Way 20dB", "4-Way 24dB", "6-Way 16dB", "6-Way 20dB", "6-Way 24dB", "8-Way 16dB", "8-Way 20dB", "8-Way 24dB", "8-Way 28dB")

    /**
     * One flag per entry of the matching list, at the same index; true shows the row as checked
     * and sends the name to Globals on OK. These null-filled arrays are replaced in onCreate by
     * loadVisibility.
     */
    var cableVisibility = arrayOfNulls<Boolean>(cables.size)
    var splitterVisibility = arrayOfNulls<Boolean>(splitters.size)
    var outdoorTapVisibility = arrayOfNulls<Boolean>(outdoorTaps.size)
    var couplerVisibility = arrayOfNulls<Boolean>(couplers.size)
    var indoorTapVisibility = arrayOfNulls<Boolean>(indoorTaps.size)

    /**
     * These are scratch buffers sized to the full list. Only the first `count` slots written on OK
     * count, and Arrays.copyOf drops the rest, including stale names from an earlier pass.
     */
    private var checkedCables = arrayOfNulls<String>(cables.size)
    private var checkedSplitters = arrayOfNulls<String>(splitters.size)
    private var checkedOutdoorTaps = arrayOfNulls<String>(outdoorTaps.size)
    private var checkedCouplers = arrayOfNulls<String>(couplers.size)
    private var checkedIndoorTaps = arrayOfNulls<String>(indoorTaps.size)

    /**
     * category and items describe the list currently open in the hide/show dialog; the adapter and
     * both dialog listeners read them, so they must be set before the list is attached.
     */
    private var category:String? = null
    private var items:List<String>? = null
    /**
     * Replaced in onCreate by the application object, so every write below goes to the shared
     * Globals instance.
     */
    private var globals: Globals = Globals()

    /**
     * Whether the hide/show help appears; cleared by the dialog's "don't ask" box and persisted as
     * "help_hide".
     */
    private var helpHide = true

    /**
     * Writes the array length under "<parName>_size" and each flag under "<parName>_<index>", with
     * a separate edit and apply per key.
     */
    private fun saveVisibility(arr: Array<Boolean?>, parName: String){
        settings.edit().putInt(parName.plus("_size"), arr.size).apply()
        for (i in arr.indices){
            settings.edit().putBoolean(parName.plus('_').plus(i), arr[i] as Boolean).apply()
        }
    }

    /**
     * Rebuilds an array from the keys saveVisibility writes; a missing size gives an empty array,
     * and a missing flag reads as false.
     */
    private fun loadVisibility(parName: String):Array<Boolean?>{
        val size = settings.getInt(parName.plus("_size"), 0)
        val arr = arrayOfNulls<Boolean>(size)
        for (i in arr.indices){
            arr[i] = settings.getBoolean(parName.plus('_').plus(i),false)
        }
        return arr
    }

    /**
     * Shows a non-cancelable tip dialog; the help argument picks both the text and the position,
     * and only "hide" is handled.
     */
    private fun showHelpDialog(help: String) {

        val helpDialog = Dialog(this)
        helpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        helpDialog.setContentView(R.layout.help_dialog)
        // The transparent window background lets the layout's own shape show instead of the
        // default dialog frame.
        helpDialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)

        val text = helpDialog.findViewById<TextView>(R.id.help_text)
        val okButton = helpDialog.findViewById<Button>(R.id.ok)
        val dontAskAgain = helpDialog.findViewById<CheckBox>(R.id.dont_ask)

        // Changes made to these attributes below take effect when the dialog is shown.
        val wlp = helpDialog.window!!.attributes

        val width = resources.displayMetrics.widthPixels
        val height = resources.displayMetrics.heightPixels
        dontAskAgain.isChecked = false

        when (help){
            "hide" -> {
                text.text = resources.getString(R.string.help_show_hide)
                wlp.gravity = Gravity.NO_GRAVITY
                // Integer division runs before multiplication, so x is always 0, and a 1920-pixel
                // height gives y = 19 * 20 = 380.
                wlp.x = width / 100 * 0
                wlp.y = height / 100 * 20
            }
        }

        okButton.setOnClickListener(DismissClickListener(helpDialog))
        // Ticking "don't ask" sets helpHide to false, which onStop then saves, so the tip stops
        // appearing on later visits.
        dontAskAgain.setOnCheckedChangeListener { _, isChecked ->
            when (help){
                "hide" -> helpHide = !isChecked
            }
        }
        // Back and outside taps are ignored, so only the OK button closes the tip.
        helpDialog.setCancelable(false)
        helpDialog.show()
    }

    /**
     * Opens the checklist for the category whose button was clicked; the view id chooses which
     * list and which visibility array every later step uses.
     */
    fun hideShowDialog(view: View) {

        when (view.id) {
            R.id.cables -> {
                category = "cable"
                items = cables
            }
            R.id.splitters -> {
                category = "splitter"
                items = splitters
            }
            R.id.indoor_taps -> {
                category = "indoortap"
                items = indoorTaps
            }
            R.id.outdoor_taps -> {
                category = "outdoortap"
                items = outdoorTaps
            }
            R.id.couplers -> {
                category = "coupler"
                items = couplers
            }
        }
        // The checklist dialog is built fresh on each call.
        val dialog = Dialog(this)

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.hide_show_dialog)

        val okButton = dialog.findViewById<Button>(R.id.okButton)
        val itemsList = dialog.findViewById<ListView>(R.id.listView1)

        // HideListAdapter is an inner class, so it reads category, items and the visibility arrays
        // straight from this activity.
        val baseAdapter = HideListAdapter()

        itemsList.adapter = baseAdapter
        // Cancelling closes the dialog without updating Globals, but any toggles already made stay
        // in the visibility arrays and are saved in onStop.
        dialog.setCancelable(true)
        dialog.show()

        // Shown after the checklist so the tip appears on top of it.
        if(helpHide){
            showHelpDialog("hide")
        }

        // A row click flips the flag at that position in the current category's array; the list
        // position matches the array index because both come from the same list.
        itemsList.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->

            when (category) {
                "cable" -> cableVisibility[position] = !cableVisibility[position]!!
                "splitter" -> splitterVisibility[position] = !splitterVisibility[position]!!
                "outdoortap" -> outdoorTapVisibility[position] = !outdoorTapVisibility[position]!!
                "coupler" -> couplerVisibility[position] = !couplerVisibility[position]!!
                "indoortap" -> indoorTapVisibility[position] = !indoorTapVisibility[position]!!
            }
            // Redraws the rows so the checkmark reflects the flipped flag.
            baseAdapter.notifyDataSetChanged()
        }

        // OK packs the names whose flag is true, in list order, into the front of the scratch
        // buffer, then copies only those into Globals.
        okButton.setOnClickListener {

            when (category) {
                "cable" -> {
                    // Example: if only indices 0 and 2 are true, checkedCables starts "625P3",
                    // "RG6", count ends at 2, and Globals gets a two-element array.
                    var count = 0
                    for (x in cables.indices) {
                        if(cableVisibility[x] == true){
                            checkedCables[count] = cables[x]
                            count++
                        }
                    }
                    globals.cables = Arrays.copyOf<String>(checkedCables, count)
                }
                "splitter" -> {
                    var count = 0
                    for (x in splitters.indices) {
                        if(splitterVisibility[x] == true){
                            checkedSplitters[count] = splitters[x]
                            count++
                        }
                    }
                    globals.splitters = Arrays.copyOf<String>(checkedSplitters, count)
                }
                "outdoortap" -> {
                    var count = 0
                    for (x in outdoorTaps.indices) {
                        if(outdoorTapVisibility[x] == true){
                            checkedOutdoorTaps[count] = outdoorTaps[x]
                            count++
                        }
                    }
                    globals.outdoortaps = Arrays.copyOf<String>(checkedOutdoorTaps, count)
                }
                "coupler" -> {
                    var count = 0
                    for (x in couplers.indices) {
                        if(couplerVisibility[x] == true){
                            checkedCouplers[count] = couplers[x]
                            count++
                        }
                    }
                    globals.couplers = Arrays.copyOf<String>(checkedCouplers, count)
                }
                "indoortap" -> {
                    var count = 0
                    for (x in indoorTaps.indices) {
                        if(indoorTapVisibility[x] == true){
                            checkedIndoorTaps[count] = indoorTaps[x]
                            count++
                        }
                    }
                    globals.indoortaps = Arrays.copyOf<String>(checkedIndoorTaps, count)
                }
            }
            // Dismissed only after Globals has been updated for the current category.
            dialog.dismiss()
        }
    }

    /**
     * Applies fullscreen flags, binds the controls, restores saved visibility flags and insertion
     * loss choice, and wires the switch, share and back buttons.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must come before the window flags below, which read isFullscreen from the shared Globals
        // instance.
        globals = application as Globals
        // Window flags are applied before setContentView so the first layout pass already uses the
        // chosen mode.
        if (globals.isFullscreen){
            this.window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
            this.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }else{
            this.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            this.window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        }

        setContentView(R.layout.activity_options)
        val toolbar = findViewById<Toolbar>(R.id.settings_toolbar)
        setSupportActionBar(toolbar)
        val ab = supportActionBar
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(false)
        }

        // Status bar colour and system bar drawing are only available from Lollipop, so older
        // versions keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = ContextCompat.getColor(this,  R.color.ColorPrimaryDark)
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }

        val unitMeter = findViewById<RadioButton>(R.id.meter)
        val unitFeet = findViewById<RadioButton>(R.id.feet)
        defaultRadio = findViewById(R.id.default_file)
        customRadio = findViewById(R.id.custom)

        val fullscreenSwitch = findViewById<Switch>(R.id.fullscreen)
        val backButton = findViewById<ImageButton>(R.id.back_button)
        val shareButton = findViewById<Button>(R.id.share)

        fullscreenSwitch.isChecked = globals.isFullscreen
        // Each radio is checked only on an exact match, so any other unit value leaves both
        // unchecked.
        unitMeter.isChecked = globals.unit == "meter"
        unitFeet.isChecked = globals.unit == "feet"

        // If the package lookup fails, version stays 0.
        var version = 0
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode
        } catch (ignored: PackageManager.NameNotFoundException) {
        }

        // The same private preferences file also holds the version, first-run, insertion loss file
        // and help keys.
        settings = getSharedPreferences("visibility", MODE_PRIVATE)
        // A new app version resets the first-run state
        if (settings.getInt("lastVersion", 0) != version){
            settings.edit().remove("first_time").apply()
            settings.edit().putInt("lastVersion", version).apply()
        }
        // The current fullscreen state is recorded each time this screen is created.
        settings.edit().putBoolean("fullscreen", globals.isFullscreen).apply()
        // Sizes are written before loading so loadVisibility builds arrays matching the current
        // lists; without them, a first run would load empty arrays that Arrays.fill leaves empty.
        settings.edit().putInt("cableVisibility_size", cables.size).apply()
        settings.edit().putInt("splitterVisibility_size", splitters.size).apply()
        settings.edit().putInt("outdoortapVisibility_size", outdoorTaps.size).apply()
        settings.edit().putInt("couplerVisibility_size", couplers.size).apply()
        settings.edit().putInt("indoortapVisibility_size", indoorTaps.size).apply()

        // The preference names here must match those used in onStop, or saved flags are never read
        // back.
        cableVisibility = loadVisibility("cableVisibility")
        splitterVisibility = loadVisibility("splitterVisibility")
        outdoorTapVisibility = loadVisibility("outdoortapVisibility")
        couplerVisibility = loadVisibility("couplerVisibility")
        indoorTapVisibility = loadVisibility("indoortapVisibility")
        // Null when no file choice has been stored yet; the first-run branch below replaces it
        // with "default".
        globals.insertionLossFile = settings.getString("InsertionLossFile", null)
        helpHide = settings.getBoolean("help_hide", true)

        // On first run, or after the version check removed the key, every entry is shown and the
        // default insertion loss file is chosen.
        if (settings.getBoolean("first_time", true)) {
            Arrays.fill(cableVisibility, true)
            Arrays.fill(splitterVisibility, true)
            Arrays.fill(outdoorTapVisibility, true)
            Arrays.fill(couplerVisibility, true)
            Arrays.fill(indoorTapVisibility, true)
            globals.insertionLossFile = "default"
            settings.edit().putString("InsertionLossFile", "default").apply()
            settings.edit().putBoolean("first_time", false).apply()
        }

        // Any value other than "default", including null, checks the custom radio instead.
        if (globals.insertionLossFile == "default"){
            defaultRadio.isChecked = true
            customRadio.isChecked = false

        }else{
            defaultRadio.isChecked = false
            customRadio.isChecked = true
        }

        // Flipping the switch updates Globals and changes this window's flags at once.
        fullscreenSwitch.setOnCheckedChangeListener { _, isChecked ->
            globals.isFullscreen = isChecked
            if (globals.isFullscreen){
                this.window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
                this.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            } else{
                this.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                this.window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
            }
        }

        shareButton.setOnClickListener {
            val sharingIntent = Intent()
            sharingIntent.action = Intent.ACTION_SEND
            sharingIntent.type = "text/csv"
            // FileProvider.getUriForFile throws IllegalArgumentException if the provider's
            // configured paths do not cover that file.
            sharingIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this@Options, "dralario.listview.provider", File(filesDir.toString() + "/default.csv")))
            // A null title passes no title of its own to the chooser.
            startActivity(Intent.createChooser(sharingIntent, null))
        }

        backButton.setOnClickListener {
            finish()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.settings_overflow_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The about dialog is shown for app_info, and the super result is still returned for every
     * item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.itemId == R.id.app_info){
            val aboutDialog = AlertDialog.Builder(this)
            val aboutView = View.inflate(this, R.layout.about_dialog, null)

            aboutDialog.setView(aboutView)
            aboutDialog.setCancelable(true)
            aboutDialog.show()
        }

        return super.onOptionsItemSelected(item)
    }


    /**
     * Handles clicks from the unit and insertion-loss radio buttons, dispatched by view id; each
     * branch acts only when the clicked button ended up checked.
     */
    fun onRadioButtonClicked(view: View) {
        val checked = (view as RadioButton).isChecked

        when (view.getId()) {
            R.id.meter -> if (checked) {
                globals.unit = "meter"
            }
            R.id.feet -> if (checked) {
                globals.unit = "feet"
            }
            // Choosing custom takes effect only when custom.csv exists in the app's files
            // directory.
            R.id.custom -> if (checked) {
                if (File(filesDir.toString().plus("/custom.csv")).exists()){
                    globals.insertionLossFile = "custom"
                    Toast.makeText(this, "Using custom insertion loss file", Toast.LENGTH_LONG).show()
                }else{
                    Toast.makeText(this, "Custom insertion loss file don't exist,\nusing default insertion loss file", Toast.LENGTH_LONG).show()
                    globals.insertionLossFile = "default"
                    // Without the file, the radios are flipped back so the screen matches the
                    // "default" value just written to Globals.
                    customRadio.isChecked = false
                    defaultRadio.isChecked = true
                }
            }
            R.id.default_file -> if (checked){
                globals.insertionLossFile = "default"
            }
        }
    }


    /**
     * Draws the open category's names as checkable rows, reading the check state from the matching
     * visibility array at the same index.
     */
    inner class HideListAdapter : BaseAdapter() {

        override fun getCount(): Int {
            // Items must be set by hideShowDialog before the adapter is attached.
            return items!!.size
        }

        override fun getItem(i: Int): Any {
            return items!![i]
        }

        override fun getItemId(i: Int): Long {
            return i.toLong()
        }

        /**
         * Recycles rows through a ViewHolder stored in the view's tag, so findViewById runs only
         * when a new row is inflated.
         */
        override fun getView(i: Int, view: View?, viewGroup: ViewGroup): View {
            val row: View
            val holder: ViewHolder

            if (view == null) {
                row = layoutInflater.inflate(R.layout.hide_list_row, viewGroup, false)
                holder = ViewHolder(row)
                row.setTag(holder)
            } else {
                row = view
                holder = view.getTag() as ViewHolder
            }

            // The check state is taken from the array chosen by category at index i, so each array
            // must be at least as long as items.
            when (category) {

                "cable" -> holder.textView?.setChecked(cableVisibility[i] as Boolean)
                "splitter" -> holder.textView?.setChecked(splitterVisibility[i] as Boolean)
                "outdoortap" -> holder.textView?.setChecked(outdoorTapVisibility[i] as Boolean)
                "coupler" -> holder.textView?.setChecked(couplerVisibility[i] as Boolean)
                "indoortap" -> holder.textView?.setChecked(indoorTapVisibility[i] as Boolean)
            }

            holder.textView?.text = items!![i]

            return row
        }

        /**
         * If a row has no hide_text view, textView is null and the calls made through it do
         * nothing.
         */
        internal inner class ViewHolder (view: View?){
            val textView:CheckedTextView? = view?.findViewById(R.id.hide_text)
        }
    }

    /**
     * Persists every category's flags, the insertion loss choice and the help setting each time
     * the screen stops, including after a dialog was only cancelled.
     */
    override fun onStop() {
        super.onStop()
        saveVisibility(cableVisibility, "cableVisibility")
        saveVisibility(splitterVisibility, "splitterVisibility")
        saveVisibility(outdoorTapVisibility, "outdoortapVisibility")
        saveVisibility(couplerVisibility, "couplerVisibility")
        saveVisibility(indoorTapVisibility, "indoortapVisibility")
        // A null insertionLossFile here removes the key, so the next read returns null.
        settings.edit().putString("InsertionLossFile", globals.insertionLossFile).apply()
        // Stores whether the hide/show tip should appear again, as set through the "don't ask"
        // box.
        settings.edit().putBoolean("help_hide", helpHide).apply()
    }
}
