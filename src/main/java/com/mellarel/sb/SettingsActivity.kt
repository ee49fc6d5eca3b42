/*
 * A settings screen that lists three sections (web app URL, diagnostics, BLE access) in a
 * table-style RecyclerView. The activity is its own RecyclerViewTableAdapterInterface data source:
 * the section and row counts give the table its shape, and viewHolderForRowAtIndexPath returns a
 * create/bind pair for each row. The bind closures copy user edits into the pending fields
 * mWebAppUrl, mVerboseLoggingEnabled and mBleAutoConnectEnabled, and do not touch preferences.
 * donePressed compares each pending field with the stored preference, saves only what differs,
 * applies the side effects of each change and finishes the activity.
 */
package com.mellarel.sb

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder

import ch.qos.logback.classic.Level

import com.mellarel.sb.RecyclerViewTableAdapter.RecyclerViewTableAdapterInterface
import com.mellarel.sb.RecyclerViewTableAdapter.ViewHolderMetadata
import com.mellarel.security.mobileaccess.MobileAccessProvider

import org.slf4j.LoggerFactory

/**
 * Serves as the table adapter's data source, so the row counts and the row factories below must
 * agree.
 */
class SettingsActivity : AppCompatActivity(), RecyclerViewTableAdapterInterface {
    private lateinit var recyclerViewAdapter: RecyclerViewTableAdapter

    private lateinit var recyclerView: RecyclerView

    /**
     * Read when the activity instance is constructed, before onCreate, so the pending fields below
     * start from the stored values.
     */
    private val mPreferences = ServiceLocator.sharedLocator.preferences

    /**
     * Working copy of the URL, edited by the text box and the history spinner, and written back
     * only in donePressed.
     */
    private var mWebAppUrl = mPreferences.webAppUrl

    /**
     * Spinner contents with the URL that was current when the screen opened as the first entry.
     */
    private lateinit var mUrlHistory: List<String>

    /**
     * Pending switch state, applied to preferences and the root logger only when Done is pressed.
     */
    private var mVerboseLoggingEnabled = mPreferences.isVerboseLogEnabled

    /**
     * Pending switch state, applied to preferences and MobileAccessProvider only when Done is
     * pressed.
     */
    private var mBleAutoConnectEnabled = mPreferences.isBleAutoConnectEnabled

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)

        setSupportActionBar(toolbar)

        supportActionBar!!.setTitle("Settings")

        // Moves the current URL to the front and drops every other copy of it, e.g. current "b"
        // with history ["a","b","c"] gives ["b","a","c"]. It is assigned before the adapter is
        // created, so it is set by the time any history row can bind.
        mUrlHistory = listOf(mWebAppUrl) + mPreferences.webAppUrlHistory.filter { it != mWebAppUrl }

        recyclerView = findViewById(R.id.recyclerView)

        recyclerViewAdapter = RecyclerViewTableAdapter(recyclerView, this)

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.settings_toolbar_menu, menu)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // donePressed is called only from here, so pending edits reach preferences only through
        // this menu item.
        if (id == R.id.done) {
            donePressed()

            return true
        }

        return super.onOptionsItemSelected(item)
    }

    //RecyclerViewTableAdapterInterface
    override fun numberOfSections(): Int {
        return SECTION_COUNT
    }

    /**
     * These counts must match the rows handled in viewHolderForRowAtIndexPath. For example,
     * raising DIAGNOSTICS_SECTION to 4 would make row 3 fall through to the FatalError at the end
     * of that method.
     */
    override fun numberOfRowsInSection(section: Int): Int {
        return when (section) {
            WEB_URL_SECTION -> 2

            DIAGNOSTICS_SECTION -> 3

            BLE_ACCESS_SECTION -> 1

            else -> {
                throw FatalError("Unsupported section $section")
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun viewHolderForRowAtIndexPath(indexPath: IndexPath): ViewHolderMetadata<*> {
        if (indexPath.section == WEB_URL_SECTION) {
            if (indexPath.row == 0) {
                // Row 0 holds the editable URL text box, filled from the pending URL on each bind.
                return ViewHolderMetadata<UrlRowViewHolder>(
                    identifier = "urlTextString",
                    create = { parent: ViewGroup ->
                        val view = LayoutInflater.from(parent.context)
                            .inflate(R.layout.settings_url_textbox_viewholder, parent, false)

                        UrlRowViewHolder(view)
                    },
                    bind = { recyclerView, urlRowViewHolder, _ ->
                        urlRowViewHolder.webUrlEditText.setText(mWebAppUrl)

                        urlRowViewHolder.webUrlEditText.addTextChangedListener(
                            object : TextWatcher {
                                override fun beforeTextChanged(
                                    s: CharSequence?,
                                    start: Int,
                                    count: Int,
                                    after: Int
                                ) {
                                }

                                override fun onTextChanged(
                                    s: CharSequence?,
                                    start: Int,
                                    before: Int,
                                    count: Int
                                ) {
                                    // Passes false so updateWebAppUrl does not call setText on
                                    // this same EditText, which would fire this watcher again
                                    // while the user is typing.
                                    updateWebAppUrl(urlRowViewHolder.webUrlEditText.text.toString(), false)
                                }

                                override fun afterTextChanged(s: Editable?) = Unit
                            }
                        )
                    }
                )
            } else if (indexPath.row == 1) {
                // Row 1 holds a spinner over mUrlHistory that lets the user pick an earlier URL.
                return ViewHolderMetadata<UrlHistoryRowViewHolder>(
                    identifier = "urlHistory",
                    create = { parent: ViewGroup ->
                        val view = LayoutInflater.from(parent.context)
                            .inflate(R.layout.settings_url_history_viewholder, parent, false)

                        UrlHistoryRowViewHolder(view)
                    },
                    bind = { recyclerView, rowViewHolder, indexPath ->
                        val context = recyclerView.context

                        val dataAdapter: ArrayAdapter<*> = ArrayAdapter(
                            context,
                            android.R.layout.simple_spinner_item,
                            mUrlHistory
                        )

                        dataAdapter.setDropDownViewResource(R.layout.truncated_spinner_item)

                        rowViewHolder.webUrlHistorySpinner.adapter = dataAdapter

                        rowViewHolder.webUrlHistorySpinner.onItemSelectedListener = object :
                            AdapterView.OnItemSelectedListener {
                            override fun onItemSelected(
                                parent: AdapterView<*>?,
                                view: View?,
                                position: Int,
                                id: Long
                            ) {
                                // Without a parent there is no adapter to read the chosen item
                                // from.
                                if (parent == null)
                                    return

                                val item = parent.getItemAtPosition(position) as String

                                // Uses the default updateTextbox = true, so the chosen URL is also
                                // written into the text box. That setText fires the text watcher,
                                // which calls updateWebAppUrl again with the same value and
                                // returns at the equality check.
                                updateWebAppUrl(item)
                            }

                            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
                        }
                    }
                )
            }
        }

        if (indexPath.section == DIAGNOSTICS_SECTION) {
            if (indexPath.row == 0) {
                // The verbose logging switch only updates the pending flag, and the logger level
                // changes at Done.
                return ViewHolderMetadata<VerboseLoggingRowViewHolder>(
                    identifier = "verboseLoggingOn",
                    create = { parent: ViewGroup ->
                        val view = LayoutInflater.from(parent.context)
                            .inflate(R.layout.settings_verbose_logging_viewholder, parent, false)

                        VerboseLoggingRowViewHolder(view)
                    },
                    bind = { recyclerView, switchViewHolder, indexPath ->
                        switchViewHolder.switch.isChecked = mVerboseLoggingEnabled
                        switchViewHolder.switch.setOnCheckedChangeListener { buttonView, isChecked ->
                            mVerboseLoggingEnabled = isChecked
                        }
                    }
                )
            } else if (indexPath.row == 1) {
                // Unlike the switches, this button acts at once and shares the log files when
                // clicked, without waiting for Done.
                return ViewHolderMetadata<ButtonRowViewHolder>(
                    identifier = "buttonRow",
                    create = { parent: ViewGroup ->
                        val view = LayoutInflater.from(parent.context)
                            .inflate(R.layout.settings_button_viewholder, parent, false)
                        ButtonRowViewHolder(view)
                    },
                    bind = { recyclerView, buttonViewHolder, indexPath ->
                        buttonViewHolder.button.text = getString(R.string.share_log_files)

                        buttonViewHolder.button.setOnClickListener {
                            shareLogFiles(this@SettingsActivity)
                        }
                    }
                )
            } else if (indexPath.row == 2) {
                // Read-only row showing BuildConfig.VERSION_NAME.
                return ViewHolderMetadata<LabelValueViewHolder>(
                    identifier = "appVersionRow",
                    create = { parent: ViewGroup ->
                        val view = LayoutInflater.from(parent.context)
                            .inflate(R.layout.settings_label_value_viewholder, parent, false)

                        LabelValueViewHolder(view)
                    },
                    bind = { recyclerView, labelValueViewHolder, indexPath ->
                        labelValueViewHolder.label.setText(R.string.app_version_label)

                        labelValueViewHolder.value.setText(BuildConfig.VERSION_NAME)
                    }
                )
            }
        }

        if (indexPath.section == BLE_ACCESS_SECTION) {
            if (indexPath.row == 0) {
                // The BLE auto-connect switch only updates the pending flag, and
                // MobileAccessProvider changes at Done.
                return ViewHolderMetadata<BleAutoConnectRowViewHolder>(
                    identifier = "bleAutoConnect",
                    create = { parent: ViewGroup ->
                        val view = LayoutInflater.from(parent.context)
                            .inflate(R.layout.settings_ble_auto_connect_viewholder, parent, false)
                        BleAutoConnectRowViewHolder(view)
                    },
                    bind = { recyclerView, switchViewHolder, indexPath ->
                        switchViewHolder.switch.isChecked = mBleAutoConnectEnabled
                        switchViewHolder.switch.setOnCheckedChangeListener { buttonView, isChecked ->
                            mBleAutoConnectEnabled = isChecked
                        }
                    }
                )
            }
        }

        // Reached when the section is known but the row is not, e.g. WEB_URL_SECTION row 2.
        // Unknown sections take the else branch.
        when (indexPath.section) {
            WEB_URL_SECTION, DIAGNOSTICS_SECTION, BLE_ACCESS_SECTION -> throw FatalError("unsupported")

            else -> throw FatalError("Unsupported indexPath $indexPath")
        }
    }

    /**
     * Sections outside the three constants get no header.
     */
    override fun titleForHeaderInSection(section: Int): String? {
        return when (section) {
            WEB_URL_SECTION -> "WEB URL"

            DIAGNOSTICS_SECTION -> "NATIVE WRAPPER DIAGNOSTICS"

            BLE_ACCESS_SECTION -> "BLE ACCESS CONFIG"

            else -> null
        }
    }

    /**
     * Row taps are ignored because each row's controls handle their own input.
     */
    override fun didSelectRowAtIndexPath(viewHolder: ViewHolder, indexPath: IndexPath) = Unit

    /**
     * The equality check ends the loop between the text watcher and the spinner path. When
     * updateTextbox is true, findViewById searches the activity's whole view tree and yields null
     * if the URL row is not currently attached, in which case only the pending field changes.
     */
    fun updateWebAppUrl(newValue: String, updateTextbox: Boolean = true) {
        if (mWebAppUrl == newValue)
            return

        mWebAppUrl = newValue

        if (updateTextbox) {
            findViewById<EditText>(R.id.web_url_edit_text)?.let {
                it.setText(newValue)
            }
        }
    }

    private fun donePressed() {
        // Runs only when the URL really changed: local storage is purged before the new URL is
        // saved.
        if (mPreferences.webAppUrl != mWebAppUrl) {
            Application.purgeWebViewLocalStorage()

            mPreferences.webAppUrl = mWebAppUrl

            // Same front-of-list rule as in onCreate, applied to the stored history, e.g. new "c"
            // with ["b","a","c"] gives ["c","b","a"].
            mPreferences.webAppUrlHistory = listOf(mWebAppUrl) + mPreferences.webAppUrlHistory.filter { it != mWebAppUrl }

            // Posts the change broadcast on the main looper 500 ms later, so it is sent after this
            // method has already called finish().
            Handler(Looper.getMainLooper()).postDelayed(
                {
                    val intent = Intent(MainActivity.WEB_APP_URL_CHANGED_INTENT)

                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
                },
                500
            )
        }

        val verboseLogEnabled = mPreferences.isVerboseLogEnabled

        // The logger level changes only on a real difference, so pressing Done with nothing
        // changed leaves it untouched.
        if (verboseLogEnabled != mVerboseLoggingEnabled) {
            mPreferences.isVerboseLogEnabled = mVerboseLoggingEnabled

            val sbApp = application as Application

            // TRACE when verbose logging is on, otherwise INFO.
            sbApp.rootLogger.level = if (mVerboseLoggingEnabled) Level.TRACE else Level.INFO
        }

        val bleAutoConnectEnabled = mPreferences.isBleAutoConnectEnabled

        if (bleAutoConnectEnabled != mBleAutoConnectEnabled) {
            mPreferences.isBleAutoConnectEnabled = mBleAutoConnectEnabled

            val instance = MobileAccessProvider.getInstance()

            // Enabling turns on automatic access and starts scanning. Disabling only turns off
            // automatic access and leaves isScanning as it was.
            if (mBleAutoConnectEnabled) {
                instance.isAutomaticAccessEnabled = true

                instance.isScanning = true
            } else {
                instance.isAutomaticAccessEnabled = false
            }
        }

        // Called after every change is applied, whether or not anything changed.
        finish()
    }

    /**
     * Section indices run from 0 to SECTION_COUNT - 1, and the row count and header methods switch
     * on these values.
     */
    companion object {
        private const val WEB_URL_SECTION  = 0
        private const val DIAGNOSTICS_SECTION = 1
        private const val BLE_ACCESS_SECTION = 2

        private const val SECTION_COUNT = 3

        private val LOG = LoggerFactory.getLogger(SettingsActivity::class.java)
    }

    /**
     * Each holder looks up its views once. The !! makes construction fail at once if the inflated
     * layout lacks the expected id.
     */
    class UrlRowViewHolder(
        itemView: View
    ) : ViewHolder(itemView) {
        val webUrlEditText = itemView.findViewById<EditText>(
            R.id.web_url_edit_text
        )!!
    }

    class UrlHistoryRowViewHolder(
        itemView: View
    ) : ViewHolder(itemView) {
        val webUrlHistorySpinner = itemView.findViewById<Spinner>(
            R.id.web_url_history_spinner
        )!!
    }

    class VerboseLoggingRowViewHolder(
        itemView: View
    ) : ViewHolder(itemView) {
        val switch = itemView.findViewById<Switch>(
            R.id.verbose_log_enabled_switch
        )!!
    }

    class BleAutoConnectRowViewHolder(
        itemView: View
    ) : ViewHolder(itemView) {
        val switch = itemView.findViewById<Switch>(
            R.id.ble_auto_connect_enabled_switch
        )!!
    }

    class ButtonRowViewHolder(
        itemView: View
    ) : ViewHolder(itemView) {
        val button = itemView.findViewById<Button>(
            R.id.button
        )!!
    }

    /**
     * Generic two-text row; the bind closure supplies both the label and the value.
     */
    class LabelValueViewHolder(
        itemView: View
    ) : ViewHolder(itemView) {
        val label = itemView.findViewById<TextView>(
            R.id.labelTextView
        )!!

        val value = itemView.findViewById<TextView>(
            R.id.valueTextView
        )!!
    }
}
