/*
 * Reads and deletes entries in the Android contacts provider through one shared instance that
 * holds the application context. Most readers query one provider table (Data rows picked by MIME
 * type, Contacts, or RawContacts), walk the cursor, and fold the rows into a map from contact id
 * to a value. When a contact has several rows, the string readers join them with "; " and
 * getDbVersions adds them up. Each map stays null until its first value is stored, so a caller
 * gets null, not an empty map, when nothing matched or the query returned no cursor.
 * getAllContacts instead builds a list of FtsContact filtered by the settings and account choices,
 * and the delete methods act on one id or a list of ids; the only state between calls is the
 * cached instance.
 */
package com.milavio.model.helpers.local

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract
import android.util.Log
import com.orhanobut.logger.Logger
import com.milavio.logic.AccountsLogic
import com.milavio.logic.SettingsLogic
import com.milavio.model.data.FtsContact

/**
 * One shared instance. The application context of the first getInstance call is kept and used for
 * every later query; later contexts are ignored.
 */
class ContactListHelper private constructor(private val context: Context) {
    private val tag = "ContactListHelper"

    companion object {
        /**
         * Cached helper, created on the first getInstance call and returned unchanged by every
         * later call.
         */
        private var instance : ContactListHelper? = null

        /**
         * Wraps the application context rather than the caller's context, so the cached helper
         * does not hold on to the context object it was first given.
         */
        fun getInstance(context: Context): ContactListHelper {
            if (instance == null) {
                instance = ContactListHelper(context.applicationContext)
            }
            return instance!!
        }
    }

    /**
     * Queries Contacts for rows with this _ID, and for each row deletes through a lookup URI built
     * from that row's LOOKUP_KEY, with the same _ID selection. It returns false only when the
     * query gives no cursor. It returns true when no row matched and also when a delete threw,
     * since exceptions are only logged.
     */
    fun deleteContact(id: Long) : Boolean {
        val contentResolver: ContentResolver = context.getContentResolver()

        val cursor: Cursor? = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null,
            ContactsContract.Contacts._ID + "=" + id, null, null)
        cursor?.let {
            while (cursor.moveToNext()) {
                try {
                    val lookupKey: String? = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY))
                    val uri: Uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey)
                    contentResolver.delete(uri, ContactsContract.Contacts._ID + "=" + id, null)
                } catch (e: Exception) {
                    Logger.e("deleteContact: ${e.message}")
                }
            }
            // Reached only when the cursor is non-null; the null case falls to the run block,
            // which returns false.
            cursor.close()
        } ?: run {
            return false
        }
        return true
    }

    /**
     * Deletes the ids in list order and ignores each deleteContact result, so it returns true for
     * every input, including an empty list.
     */
    fun deleteContacts(ids: ArrayList<Long>) : Boolean {
        ids.forEach {
            deleteContact(it)
        }
        return true
    }

    /**
     * Queries every StructuredPostal Data row and filters by ids in memory, so a null ids array
     * keeps all contacts. Each kept row runs ids.contains, a linear scan of the array. The result
     * maps each contact id to its formatted addresses.
     */
    fun getAddresses(ids: Array<Long> ? = null) : HashMap<Long, String>? {
        Log.d(tag, "getAddresses")
        val uri = ContactsContract.Data.CONTENT_URI
        val projection = arrayOf(
            ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID,
            ContactsContract.CommonDataKinds.StructuredPostal.DATA
        )
        val selection = "${ContactsContract.Data.MIMETYPE} = ?"
        val selectionArgs = arrayOf(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)

        var addresses: HashMap<Long, String>? = null
        val cursor = context.contentResolver.query(uri, projection, selection, selectionArgs, null)
        cursor.use {
            // A null cursor makes this comparison false, so the loop never runs and the method
            // returns null; use on a null cursor does nothing.
            while (cursor?.moveToNext() == true) {
                // Column 0 is CONTACT_ID and column 1 is DATA, following the order of the
                // projection.
                val contactId = cursor.getLong(0)
                if (ids == null || ids.contains(contactId)) {
                    val address = cursor.getString(1)
                    if (!address.isNullOrEmpty()) {
                        if (addresses == null) {
                            addresses = HashMap()
                        }
                        // A value is appended after "; " only when the stored text does not
                        // already contain it, ignoring case; one already there is skipped. For
                        // example, "12 Oak St" then "3 Elm Rd" gives "12 Oak St; 3 Elm Rd". The
                        // check is a substring match, not an exact match.
                        if (addresses!!.containsKey(contactId) && addresses!![contactId] != null
                            && !addresses!![contactId]!!.contains(address, true)) {
                            addresses!![contactId] =
                                "${addresses!![contactId]}; $address"
                        } else if (!addresses!!.containsKey(contactId)) {
                            addresses!![contactId] = address
                        }
                    }
                }
            }
        }
        return addresses
    }

    /**
     * Reads _ID, DISPLAY_NAME and PHOTO_URI from Contacts and returns one FtsContact per kept row.
     * A row is dropped when its name is null or empty, or when the display setting rejects its
     * account. The result is an empty list, not null, when nothing is kept.
     */
    fun getAllContacts(): List<FtsContact> {
        Log.d(tag, "getAllContacts'")
        val lista = ArrayList<FtsContact>()
        val people = context.contentResolver
        val allContacts = arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_URI)
        // The settings' "show only contacts with phones" and "contacts to display" choices.
        val selection = if (SettingsLogic.getInstance().showOnlyContactsWithPhones) ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1" else null
        val shown = SettingsLogic.getInstance().contactsToDisplay
        // The contact-to-account map is built only when contactsToDisplay is set. A null map skips
        // the account check in the row test below.
        val accounts = if (shown != null) AccountsLogic.getInstance().getContactToAccountMap(context) else null
        val cursor = people.query(ContactsContract.Contacts.CONTENT_URI, allContacts, selection, null, null)
        cursor.use {
            // moveToFirst with a do/while handles the first row before advancing; a null or empty
            // cursor leaves the list empty.
            if (cursor?.moveToFirst() == true) {
                do {
                    val name = cursor.getString(cursor.getColumnIndex(allContacts[1]))
                    val id: Long = cursor.getLong(cursor.getColumnIndex(allContacts[0]))
                    // accounts[id] is null for an id missing from the map, and that null is what
                    // isContactDisplayed receives.
                    if (!name.isNullOrEmpty() && (accounts == null || SettingsLogic.isContactDisplayed(shown, accounts[id]))) {
                        val imageUriString = cursor.getString(cursor.getColumnIndex(allContacts[2]))
                        lista.add(FtsContact(id, name = name, photo = imageUriString))
                    }
                } while (cursor.moveToNext())
            }
        }
        return lista
    }

    fun getAllEmails(ids: Array<Long> ? = null) : HashMap<Long, String>? {
        Log.d(tag, "getAllEmails")
        val uri = ContactsContract.Data.CONTENT_URI
        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Email.CONTACT_ID,
            ContactsContract.CommonDataKinds.Email.DATA
        )
        val selection = "${ContactsContract.Data.MIMETYPE} = ?"
        val selectionArgs = arrayOf(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)

        var emails: HashMap<Long, String>? = null
        val cursor = context.contentResolver.query(uri, projection, selection, selectionArgs, null)
        cursor.use {
            while (cursor?.moveToNext() == true) {
                val contactId = cursor.getLong(0)
                if (ids == null || ids.contains(contactId)) {
                    val email = cursor.getString(1)
                    if (!email.isNullOrEmpty()) {
                        if (emails == null) {
                            emails = HashMap()
                        }
                        if (emails!!.containsKey(contactId) && emails!![contactId] != null
                            && !emails!![contactId]!!.contains(email, true)) {
                            emails!![contactId] =
                                "${emails!![contactId]}; $email"
                        } else if (!emails!!.containsKey(contactId)) {
                            emails!![contactId] = email
                        }
                    }
                }
            }
        }
        return emails
    }

    /**
     * Filters in SQL instead of in memory. Ids [5, 9] give the selection "_id IN (?,?)" with the
     * arguments ["5", "9"]. A null or empty list sends no selection and returns names for every
     * contact.
     */
    fun getAllNames(ids: List<Long> ? = null) : HashMap<Long, String>? {
        Log.d(tag, "getAllNames")
        val uri = ContactsContract.Contacts.CONTENT_URI
        val projection = arrayOf(
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME
        )
        val selection = if (!ids.isNullOrEmpty()) "${ContactsContract.Contacts._ID} IN (${ids.joinToString(",") { "?" }})" else null
        val selectionArgs = if (!ids.isNullOrEmpty()) ids.map { it.toString() }.toTypedArray() else null

        var names: HashMap<Long, String>? = null
        val cursor = context.contentResolver.query(uri, projection, selection, selectionArgs, null)
        cursor.use {
            while (cursor?.moveToNext() == true) {
                val contactId = cursor.getLong(0)
                val name = cursor.getString(1)
                if (!name.isNullOrEmpty()) {
                    if (names == null) {
                        names = HashMap()
                    }
                    // The else branch below stores the name when the id is new. It also stores it
                    // when the stored text already contains the name, and then the new name
                    // replaces the stored text.
                    if (names!!.containsKey(contactId) && names!![contactId] != null
                        && !names!![contactId]!!.contains(name, true)) {
                        names!![contactId] = "${names!![contactId]}; $name"
                    } else {
                        names!![contactId] = name
                    }
                }
            }
        }
        return names
    }

    /**
     * Same flow as getAddresses over Phone NUMBER rows. Numbers are compared as plain text, so
     * "555 1234" and "5551234" for one contact are both kept, joined by "; ".
     */
    fun getAllPhone(ids: Array<Long> ? = null) : HashMap<Long, String>? {
        Log.d(tag, "getAllPhones")
        val uri = ContactsContract.Data.CONTENT_URI
        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.NUMBER
        )
        val selection = "${ContactsContract.Data.MIMETYPE} = ?"
        val selectionArgs = arrayOf(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)

        var phones: HashMap<Long, String>? = null
        val cursor = context.contentResolver.query(uri, projection, selection, selectionArgs, null)
        cursor.use {
            while (cursor?.moveToNext() == true) {
                val contactId = cursor.getLong(0)
                if (ids == null || ids.contains(contactId)) {
                    val phone = cursor.getString(1)
                    if (!phone.isNullOrEmpty()) {
                        if (phones == null) {
                            phones = HashMap()
                        }
                        if (phones!!.containsKey(contactId) && phones!![contactId] != null
                            && !phones!![contactId]!!.contains(phone, true)) {
                            phones!![contactId] =
                                "${phones!![contactId]}; $phone"
                        } else if (!phones!!.containsKey(contactId)) {
                            phones!![contactId] = phone
                        }
                    }
                }
            }
        }
        return phones
    }

    /**
     * Ids arrive as strings and become the IN arguments unchanged. A null or empty list reads
     * every contact. Only rows with a non-empty PHOTO_URI are stored.
     */
    fun getAllPhotos(ids: List<String>?) : HashMap<Long, String>? {
        Log.d(tag, "getAllPhotos")
        val uri = ContactsContract.Contacts.CONTENT_URI
        val projection = arrayOf(
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.PHOTO_URI
        )
        val selection = if (!ids.isNullOrEmpty()) "${ContactsContract.Contacts._ID} IN (${ids.joinToString(",") { "?" }})" else null
        // One "?" placeholder per id keeps the argument count equal to the placeholder count, so a
        // list of three ids gives "IN (?,?,?)" with three arguments.
        val selectionArgs = if (!ids.isNullOrEmpty()) ids.toTypedArray() else null

        var photos: HashMap<Long, String>? = null
        val cursor = context.contentResolver.query(uri, projection, selection, selectionArgs, null)
        cursor.use {
            while (cursor?.moveToNext() == true) {
                val contactId = cursor.getLong(0)
                val photo = cursor.getString(1)
                if (!photo.isNullOrEmpty()) {
                    if (photos == null) {
                        photos = HashMap()
                    }
                    if (photos!!.containsKey(contactId) && photos!![contactId] != null
                        && !photos!![contactId]!!.contains(photo, true)) {
                        photos!![contactId] = "${photos!![contactId]}; $photo"
                    } else {
                        photos!![contactId] = photo
                    }
                }
            }
        }
        return photos
    }

    /**
     * Reads CONTACT_ID and VERSION from every raw contact, since no selection is sent, then
     * filters by ids in memory. A contact's value is the total of the versions of its raw
     * contacts.
     */
    fun getDbVersions(ids: Array<Long> ? = null) : HashMap<Long, Int>? {
        Log.d(tag, "getDbVersions")
        val uri = ContactsContract.RawContacts.CONTENT_URI
        val projection = arrayOf(
            ContactsContract.RawContacts.CONTACT_ID,
            ContactsContract.RawContacts.VERSION
        )
        val selection: String? = null
        val selectionArgs: Array<String>? = null

        var versions: HashMap<Long, Int>? = null
        val cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null)
        cursor.use {
            while (cursor?.moveToNext() == true) {
                // Columns are looked up by name here, while most other readers use fixed
                // positions.
                val contactId = cursor.getLong(cursor.getColumnIndex(projection[0]))
                if (ids == null || ids.contains(contactId)) {
                    var version = cursor.getInt(cursor.getColumnIndex(projection[1]))
                    if (versions == null) {
                        versions = HashMap()
                    }
                    // A contact's version is the sum of its raw contacts' versions
                    if (versions!!.containsKey(contactId)) {
                        // For example, raw contacts of one contact with versions 3 and then 5
                        // store 3, then 3 + 5 = 8.
                        version += versions!![contactId] ?: 0
                    }
                    versions!![contactId] = version
                }
            }
        }
        return versions
    }

    /**
     * Reads Organization rows and builds one label per row: title and company give "Engineer,
     * Acme", and a row with only one of them gives that one alone. Rows where both are empty are
     * skipped. Labels of one contact are merged by the rule in the comment below.
     */
    fun getJobTitles(ids: Array<Long> ? = null) : HashMap<Long, String>? {
        Log.d(tag, "getJobTitles")
        val uri = ContactsContract.Data.CONTENT_URI
        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Organization.CONTACT_ID,
            ContactsContract.CommonDataKinds.Organization.COMPANY,
            ContactsContract.CommonDataKinds.Organization.TITLE
        )
        val selection = "${ContactsContract.Data.MIMETYPE} = ?"
        val selectionArgs = arrayOf(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)

        var jobTitles: HashMap<Long, String>? = null
        val cursor = context.contentResolver.query(uri, projection, selection, selectionArgs, null)
        cursor.use {
            while (cursor?.moveToNext() == true) {
                val contactId = cursor.getLong(0)
                if (ids == null || ids.contains(contactId)) {
                    val title = cursor.getString(2)
                    val company = cursor.getString(1)
                    if (!title.isNullOrEmpty() || !company.isNullOrEmpty()) {
                        var jobTitle: String
                        if (!title.isNullOrEmpty() && !company.isNullOrEmpty()) {
                            jobTitle = "$title, $company"
                        } else if (!title.isNullOrEmpty()) {
                            jobTitle = title
                        } else {
                            // Reaching this branch means the title is empty, and the check above
                            // required title or company to be non-empty, so company is non-empty
                            // here.
                            jobTitle = company!!
                        }
                        if (jobTitles == null) {
                            jobTitles = HashMap()
                        }

                        if (jobTitles!!.containsKey(contactId) && jobTitles!![contactId] != null) {
                            // A job title not already in the stored text, ignoring case, is
                            // appended after "; "; one already there leaves the text as it is.
                            if (!jobTitles!![contactId]!!.contains(jobTitle, true)) {
                                jobTitle = "${jobTitles!![contactId]}; $jobTitle"
                            } else {
                                // The label is already in the stored text, so the assignment below
                                // writes back the stored text unchanged.
                                jobTitle = jobTitles!![contactId]!!
                            }
                        }
                        jobTitles!![contactId] = jobTitle
                    }
                }
            }
        }

        return jobTitles
    }

    /**
     * Same flow as getAddresses over Note rows. A contact's separate notes are joined with "; ",
     * and a note already contained in the stored text, ignoring case, is not added again.
     */
    fun getNotes(ids: Array<Long> ? = null) : HashMap<Long, String>? {
        Log.d(tag, "getNotes")
        val uri = ContactsContract.Data.CONTENT_URI
        val projection = arrayOf(
            ContactsContract.Data.CONTACT_ID,
            ContactsContract.CommonDataKinds.Note.NOTE
        )
        val selection = "${ContactsContract.Data.MIMETYPE} = ?"
        val selectionArgs = arrayOf(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)

        var notes: HashMap<Long, String>? = null
        val cursor = context.contentResolver.query(uri, projection, selection, selectionArgs, null)
        cursor.use {
            while (cursor?.moveToNext() == true) {
                val contactId = cursor.getLong(0)
                if (ids == null || ids.contains(contactId)) {
                    val note = cursor.getString(1)
                    if (!note.isNullOrEmpty()) {
                        if (notes == null) {
                            notes = HashMap()
                        }
                        if (notes!!.containsKey(contactId) && notes!![contactId] != null
                            && !notes!![contactId]!!.contains(note, true)) {
                            notes!![contactId] = "${notes!![contactId]}; $note"
                        } else if (!notes!!.containsKey(contactId)) {
                            notes!![contactId] = note
                        }
                    }
                }
            }
        }
        return notes
    }


}
