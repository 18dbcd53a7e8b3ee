/*
 * Represents one SMB server-and-share entry and converts it between three forms: a tab-separated
 * preference string, a HashMap and a JSONObject, each with a matching reader in the companion.
 * Identity is the server plus share pair, so equality and hashing ignore credentials and display
 * name. The companion also builds the add or edit dialog. Its show listener wires the domain
 * checkbox and pre-fills fields when editing. Its positive handler validates the input, resolves
 * the hostname and hands the new connection, with a progress dialog, to TestSMBConnectionTask.
 */
package com.bravazo.sharedlibrary

import android.app.Activity
import android.text.Editable
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import com.afollestad.materialdialogs.MaterialDialog
import com.bravazo.sharedlibrary.tasks.TestSMBConnectionTask
import java.net.InetAddress
import org.json.JSONException
import org.json.JSONObject

// MaterialDialog's own findViewById returns a plain View; the dialog code below names the view type.
@Suppress("UNCHECKED_CAST")
private fun <T : View> MaterialDialog.findViewById(id: Int): T = findViewById(id) as T

/**
 * server, serverDisplayName and resolvedAddress are var so they can change after construction, as
 * addNetwork does with resolvedAddress; the last two default to null when a source lacks them.
 */
data class SMBConnection(
    var server: String,
    val share: String,
    val user: String,
    val password: String,
    val domain: String,
    var serverDisplayName: String? = null,
    var resolvedAddress: String? = null
) : Comparable<SMBConnection> {

    override fun compareTo(other: SMBConnection): Int
    {
        // Orders by the \\server\share text ignoring case, so user, password and domain play no
        // part and \\NAS\photos and \\nas\photos compare as 0.
        return this.toString().compareTo(other.toString(), true)
    }

    override fun equals(other: Any?): Boolean
    {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SMBConnection
        // Only server and share decide equality, replacing the data-class version that would
        // compare all seven properties; two entries for the same share with different credentials
        // are equal.
        return ((server == other.server) && (share == other.share))
    }

    override fun hashCode(): Int
    {
        // Hashes the same two fields that equals compares, so equal objects always get equal
        // hashes.
        return (server + share).hashCode()
    }

    /**
     * Returns display name for UI (uses serverDisplayName if available, otherwise server)
     */
    fun toDisplayName(): String
    {
        // Falls back to the raw server when no display name was stored.
        val displayServer = serverDisplayName ?: server
        // For example, serverDisplayName "Office NAS" with share "photos" gives \\Office
        // NAS\photos, while toString would still show the real server.
        return "\\\\" + displayServer.toString() + "\\" + share.toString()
    }

    override fun toString(): String
    {
        // Always uses the raw server; this text feeds compareTo and the name and title entries
        // written by toMap and toJSON.
        return "\\\\" + server.toString() + "\\" + share.toString()
    }

    fun toPreference(): String
    {
        // Writes seven tab-separated fields in the order fromPreference reads them; a null display
        // name or resolved address becomes the text "null", e.g.
        // "nas\tphotos\tuser\tpw\t\tnull\tnull", which fromPreference turns back into null.
        return "" + this.server + "\t" + this.share + "\t" + this.user + "\t" + this.password + "\t" + this.domain + "\t" + this.serverDisplayName + "\t" + this.resolvedAddress
    }

    fun toMap(): HashMap<String, Any>
    {
        val map = HashMap<String, Any>()
        // Delegates to the companion toMap so both entry points write identical keys.
        toMap(this, map)
        return map
    }

    fun isTest(): Boolean
    {
        // True only for server exactly "testing" with share exactly "tester"; this comparison is
        // case-sensitive, unlike compareTo.
        return (server == "testing" && share == "tester")
    }

    companion object
    {
        // Keys shared by toMap/fromMap and toJSON/fromJSON; renaming one stops entries written
        // under the old key from being read.
        const val PROP_SERVER = "smb_server"
        const val PROP_DISPLAYNAME = "smb_displayname"
        const val PROP_SHARE = "smb_share"
        const val PROP_USER = "user"
        const val PROP_PASSWORD = "au"
        const val PROP_DOMAIN = "do"
        const val PROP_RESOLVED_ADDRESS = "smb_resolved_address"  // resolved IP address

        @JvmStatic
        fun fromPreference(preference:String) : SMBConnection?
        {
            val parts = preference.split("\t")

            // The field count picks the layout: 5 fields hold only the connection data, 6 add a
            // display name, and 7 or more add the resolved address, with later fields ignored;
            // fewer than 5 returns null.
            if (parts.size == 5)
                return SMBConnection(parts[0], parts[1], parts[2], parts[3], parts[4])
            else if (parts.size == 6) {
                // Blank text or the literal "null" maps to null, matching how toPreference writes
                // a missing value.
                val displayName = if (parts[5].isNullOrBlank() || parts[5] == "null") null else parts[5]
                return SMBConnection(parts[0], parts[1], parts[2], parts[3], parts[4], displayName)
            } else if (parts.size >= 7) {
                val displayName = if (parts[5].isNullOrBlank() || parts[5] == "null") null else parts[5]
                val resolvedAddress = if (parts[6].isNullOrBlank() || parts[6] == "null") null else parts[6]
                return SMBConnection(parts[0], parts[1], parts[2], parts[3], parts[4], displayName, resolvedAddress)
            }

            return null
        }

        @JvmStatic
        fun fromMap(map: HashMap<String, Any>) : SMBConnection
        {
            // A missing or non-string server, share, user or password makes the cast throw; only
            // domain may be absent and becomes an empty string, while display name and resolved
            // address stay null when absent.
            val server = map.get(PROP_SERVER) as String
            val share = map.get(PROP_SHARE) as String
            val user = map.get(PROP_USER) as String
            val password = map.get(PROP_PASSWORD) as String
            val domain = map.get(PROP_DOMAIN) as String?
            val displayName = map.get(PROP_DISPLAYNAME) as String?
            val resolvedAddress = map.get(PROP_RESOLVED_ADDRESS) as String?  // resolved IP address

            return SMBConnection(server, share, user, password, domain ?: "", displayName, resolvedAddress)
        }

        @JvmStatic
        @Throws(JSONException::class)
        fun fromJSON(map: JSONObject) : SMBConnection
        {
            // JSONObject.get throws JSONException for a missing key, so these four keys and domain
            // must all be present.
            val server = map.get(PROP_SERVER) as String
            val share = map.get(PROP_SHARE) as String
            val user = map.get(PROP_USER) as String
            val password = map.get(PROP_PASSWORD) as String
            val domain = map.get(PROP_DOMAIN) as String?
            val displayName = map.optString(PROP_DISPLAYNAME, null)
            val resolvedAddress = map.optString(PROP_RESOLVED_ADDRESS, null)  // resolved IP address

            return SMBConnection(
                server,
                share,
                user,
                password,
                domain ?: "",
                if (!displayName.isNullOrBlank() && displayName != "null") displayName else null,
                if (!resolvedAddress.isNullOrBlank() && resolvedAddress != "null") resolvedAddress else null
            )
        }

        @JvmStatic
        fun toMap(connection: SMBConnection, map: HashMap<String, Any>)
        {
            // The id is "a" followed by server.share.user, e.g. "anas.photos.user", so the same
            // share under two users gets two ids even though equals treats them as one.
            map[PhotoUtils.PROP_ID] = "a" + connection.server + "." + connection.share + "." + connection.user
            map[PROP_SERVER] = connection.server
            map[PROP_SHARE] = connection.share
            map[PhotoUtils.PROP_NAME] = connection.toString()
            map[PhotoUtils.PROP_TITLE] = connection.toString()
            map[PROP_USER] = connection.user
            map[PROP_PASSWORD] = connection.password
            map[PROP_DOMAIN] = connection.domain
            // These two type entries tag the map for code that reads PROP_LOCAL_TYPE and
            // PROP_SMBTYPE.
            map[PhotoUtils.PROP_LOCAL_TYPE] = PhotoUtils.TYPE_NETWORK
            map[LoadSMBPhotos.PROP_SMBTYPE] = LoadSMBPhotos.TYPE_CONNECTION
            // Optional keys are written only when set, so fromMap sees their absence as null.
            connection.serverDisplayName?.let { map[PROP_DISPLAYNAME] = it }
            connection.resolvedAddress?.let { map[PROP_RESOLVED_ADDRESS] = it }  // resolved IP address
        }

        @JvmStatic
        @Throws(JSONException::class)
        fun toJSON(connection: SMBConnection, map: JSONObject)
        {
            // Writes the same keys and values as toMap, so fromJSON and fromMap read both forms
            // alike.
            map.put(PhotoUtils.PROP_ID, ("a" + connection.server + "." + connection.share + "." + connection.user))
            map.put(PROP_SERVER, connection.server)
            map.put(PROP_SHARE, connection.share)
            map.put(PhotoUtils.PROP_NAME, connection.toString())
            map.put(PhotoUtils.PROP_TITLE, connection.toString())
            map.put(PROP_USER, connection.user)
            map.put(PROP_PASSWORD, connection.password)
            map.put(PROP_DOMAIN, connection.domain)
            map.put(PhotoUtils.PROP_LOCAL_TYPE, PhotoUtils.TYPE_NETWORK)
            map.put(LoadSMBPhotos.PROP_SMBTYPE, LoadSMBPhotos.TYPE_CONNECTION)
            connection.serverDisplayName?.let { map.put(PROP_DISPLAYNAME, it) }
            connection.resolvedAddress?.let { map.put(PROP_RESOLVED_ADDRESS, it) }  // resolved IP address
        }

        @JvmStatic
        fun addNetwork(activity: Activity, localTabHelper: LocalTabHelper, edit:SMBConnection?)
        {
            // Declared before the builder so the listeners below can reach the built dialog; the
            // show listener uses !! because it only runs after show(), when dialog is already
            // assigned.
            var dialog: MaterialDialog? = null
            dialog = MaterialDialog.Builder(activity)
                .customView(R.layout.add_network, true)
                .positiveText(R.string.ok)
                .positiveFocus(true)
                .showListener {
                    val cb = dialog!!.findViewById<CheckBox>(R.id.specify_domain)
                    // Checking the box reveals the domain field and hides the box itself, so the
                    // field stays visible for the rest of the dialog's life.
                    cb.setOnCheckedChangeListener { buttonView, isChecked ->
                        if (isChecked) {
                            dialog?.findViewById<View>(R.id.network_domain_layout)?.visibility = View.VISIBLE
                            dialog?.findViewById<View>(R.id.specify_domain)?.visibility = View.GONE
                        }
                        else {
                            dialog?.findViewById<View>(R.id.network_domain_layout)?.visibility = View.GONE
                        }
                    }

                    // When editing, each field is pre-filled from the existing entry so the user
                    // changes values in place.
                    if (edit != null) {
                        dialog?.findViewById<EditText>(R.id.network_hostname)?.text = Editable.Factory.getInstance().newEditable(edit.server)
                        dialog?.findViewById<EditText>(R.id.network_share)?.text = Editable.Factory.getInstance().newEditable(edit.share)
                        dialog?.findViewById<EditText>(R.id.network_user)?.text = Editable.Factory.getInstance().newEditable(edit.user)
                        dialog?.findViewById<EditText>(R.id.network_password)?.text = Editable.Factory.getInstance().newEditable(edit.password)
                        // A stored domain skips the checkbox and shows the domain field directly.
                        if (!edit.domain.isNullOrBlank())
                        {
                            dialog!!.findViewById<CheckBox>(R.id.specify_domain).visibility = View.GONE
                            dialog?.findViewById<View>(R.id.network_domain_layout)?.visibility = View.VISIBLE

                            dialog?.findViewById<EditText>(R.id.network_domain)?.text = Editable.Factory.getInstance().newEditable(edit.domain)
                        }
                    }
                    dialog?.findViewById<View>(R.id.network_hostname)?.requestFocus()
                }
                .onPositive { dialog, which ->
                    val hostnameText = dialog.findViewById<EditText>(R.id.network_hostname)
                    val shareText = dialog.findViewById<EditText>(R.id.network_share)
                    val userText = dialog.findViewById<EditText>(R.id.network_user)
                    val passwordText = dialog.findViewById<EditText>(R.id.network_password)
                    val domainText = dialog.findViewById<EditText>(R.id.network_domain)

                    val hostname: String = hostnameText.text.toString().trim()
                    var connection = LoadSMBPhotos.findSMBConnection(activity, hostname, shareText.text.toString().trim())
                    // Fails when a connection with this hostname and share already exists and this
                    // is not an edit; an edit may keep its own server and share.
                    if (!(connection == null || edit != null))
                    {
                        SharedConstants.okDialog(
                            dialog.context,
                            activity.resources.getString(R.string.error_title),
                            activity.resources.getString(R.string.connection_exists, connection.toString())
                        )
                        return@onPositive
                    }

                    // Each failed check shows an error and returns, and because autoDismiss is
                    // false the input dialog stays open for correction.
                    if ((hostname.isNullOrBlank() || shareText.text.isNullOrBlank()))
                    {
                        SharedConstants.okDialog(dialog.context, activity.resources.getString(R.string.error_title), activity.resources.getString(R.string.error_no_hostname))
                        return@onPositive
                    }

                    // The hostname was trimmed, so only inner spaces fail, e.g. "my nas".
                    if (hostname.contains(" ")) {
                        SharedConstants.okDialog(dialog.context, activity.resources.getString(R.string.error_title), activity.resources.getString(R.string.error_server_spaces))
                        return@onPositive
                    }

                    // The hostname must be a bare name, so forms like \\nas or nas/photos are
                    // rejected; the share field gets the same slash test below.
                    if (hostname.contains("\\") || hostname.contains("/"))
                    {
                        SharedConstants.okDialog(dialog.context, activity.resources.getString(R.string.error_title), activity.resources.getString(R.string.error_server_slash))
                        return@onPositive
                    }

                    if (shareText.text.contains("\\") || shareText.text.contains("/"))
                    {
                        SharedConstants.okDialog(dialog.context, activity.resources.getString(R.string.error_title), activity.resources.getString(R.string.error_share_slash))
                        return@onPositive
                    }
                    
                    // The progress dialog cannot be cancelled or dismissed by the user; it is
                    // handed to TestSMBConnectionTask together with the input dialog.
                    val progress = MaterialDialog.Builder(dialog.context)
                                        .content(R.string.testing_connection)
                                        .cancelable(false)
                                        .canceledOnTouchOutside(false)
                                        .autoDismiss(false)
                                        .build()
                    SharedConstants.roundCorners(progress)
                    progress.show()

                    val passwd = passwordText.text.toString().trim()
                    // Built from trimmed fields with no display name; the domain field's text is
                    // read even when that field is hidden.
                    connection = SMBConnection(hostname, shareText.text.toString().trim(), userText.text.toString().trim(), passwd, domainText.text.toString().trim())
                    
                    // Resolve the hostname and keep its IP address when it differs from the hostname
                    try {
                        val inetAddress = InetAddress.getByName(hostname)
                        val ipAddress = inetAddress.getHostAddress()
                        if (!ipAddress.isNullOrBlank() && ipAddress != hostname) {
                            connection.resolvedAddress = ipAddress
                        }
                    }
                    catch (e: Throwable) {
                        // Resolution errors are only logged; the hostname is kept as entered
                        Logger.log("Sam - unable to resolve SMB server during addNetwork: $hostname", e)
                    }
                    
                    // The task receives the original entry, null for a new one, alongside the
                    // newly built connection.
                    TestSMBConnectionTask(dialog, localTabHelper, connection, progress, edit).execute()
                }
                .onNegative { dialog, which ->
                    dialog.dismiss()
                }
                .cancelListener { di ->
                    dialog?.dismiss()
                }
                .negativeText(R.string.cancel)
                .autoDismiss(false)
                .cancelable(true)
                .build()
            SharedConstants.roundCorners(dialog)
            // With autoDismiss(false) neither button closes the dialog by itself, so the negative
            // and cancel listeners dismiss it explicitly.
            dialog!!.show()
        }
    }
}
