/*
 * Keeps a SQLite FTS4 virtual table of contacts in step with the contact list read through
 * ContactListHelper, and answers text searches over it ranked by OkapiBM25. Indexing compares the
 * stored per-contact db versions with the current ones. It reinserts changed and new rows with
 * name, T9 name and photo, then fills phones, emails, job titles, addresses, notes and versions in
 * parallel coroutines, and finally tells an optional listener whether every fill step succeeded.
 * Rows use the contact id as rowid, so each update and delete targets rowid = id. Reads go through
 * getFtsContactsList, which picks a capped listing, a full listing or a ranked MATCH search.
 */
package com.milavio.model.local.repositories

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import android.util.Log

import com.milavio.model.data.FtsContact
import com.milavio.model.helpers.fts.DBHelper
import com.milavio.model.helpers.fts.OkapiBM25
import com.milavio.model.helpers.local.ContactListHelper
import com.milavio.utils.T9Utils

import java.nio.ByteBuffer
import java.nio.ByteOrder

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class FtsContactsRepository(private val context: Context) {
    private val logTag = javaClass.simpleName
    private val tableName = "contacts"
    private val rowIdColumn = "rowid"
    private val idColumn = "id"
    private val nameColumn = "name"
    private val t9NameColumn = "t9Name"
    private val phoneColumn = "phone"
    private val emailColumn = "email"
    private val jobTitleColumn = "jobTitle"
    private val addressColumn = "address"
    private val noteColumn = "note"
    private val dbVersionColumn = "dbVersion"
    private val photoColumn = "photo"
    private val tagsColumn = "tags"

    /**
     * Property initializers and init blocks run in source order, so the column-name fields above
     * must stay before this block; placed after it, they would not yet be set when the probe query
     * is built.
     */
    init {
        // the table is created when it can't be queried yet
        var c: Cursor? = null
        try {
            c = readableDb.rawQuery("SELECT $idColumn FROM $tableName", null)
        } catch (e: Throwable) {
            // Any Throwable from the probe leads to creation; creating a table that already exists
            // throws out of the constructor.
            createContactsTable()
        } finally {
            c?.close()
        }
    }

    /**
     * Gets true only when all six column-fill steps in loadOtherContactsData succeed, and is
     * called from a background coroutine rather than the caller's thread.
     */
    interface OnActionCompletedListener {
        fun onActionCompleted(success: Boolean)
    }

    /**
     * For each contact whose id is in ids, deletes and reinserts the base row (name, T9 name,
     * photo); with a null ids it inserts every contact. It then hands the same ids to
     * loadOtherContactsData for the remaining columns.
     */
    private fun indexBasicContacts(ids: Array<Long>?, listener: OnActionCompletedListener?) {
        Log.d(logTag, "start Indexed Contacts")
        // An empty array means nothing changed: the method returns before loading contacts, and
        // the listener is never called.
        if (ids?.isEmpty() == true) return

        val basicContacts = ContactListHelper.getInstance(context).getAllContacts()

        var indexedCnt = 0
        basicContacts.forEach { basicContact ->
            if (ids == null || basicContact.id in ids) {
                // Changed contacts are removed first because the insert reuses the contact id as
                // rowid; a null ids, which means a full index into an empty table, deletes
                // nothing.
                if (ids != null && ids.isNotEmpty()) deleteContact(basicContact.id)
                insertContact(basicContact.id, basicContact.name, basicContact.t9Name, basicContact.photo)
                indexedCnt++
            }
        }
        Log.d(logTag, "complete basic Indexed Contacts - $indexedCnt")
        // Runs even when no contact matched, and returns at once because the column fill happens
        // in a coroutine.
        loadOtherContactsData(ids, listener)
    }

    /**
     * Lists stored rows without ranking. A limit of -1 or lower drops the LIMIT clause, so
     * getFtsContactsList("-1") returns every row, while the default caps the list at 100.
     */
    private fun queryAllContacts(limit: Int = 100): ArrayList<FtsContact> {
        Log.d(logTag, "allContacts")
        val contacts = ArrayList<FtsContact>()

        val selectFields = "$nameColumn, $idColumn, $phoneColumn, $emailColumn, $jobTitleColumn, $addressColumn, $noteColumn, $dbVersionColumn, $photoColumn, $tagsColumn"
        val allQuery = "SELECT $selectFields FROM $tableName "
        val query = if (limit > -1) {
            "$allQuery LIMIT $limit"
        } else {
            allQuery
        }

        val cursor = readableDb.rawQuery(query, null)

        if (cursor.moveToNext()) {
            do {
                val name = cursor.getString(0)
                val id = cursor.getLong(1)
                val phone = cursor.getString(2)
                val email = cursor.getString(3)
                val jobTitle = cursor.getString(4)
                val address = cursor.getString(5)
                val note = cursor.getString(6)
                val dbVersion = cursor.getInt(7)
                val photo = cursor.getString(8)
                val tags = cursor.getString(9)

                // The fourth constructor argument is null here; search passes the user's query in
                // that position and also adds a score.
                contacts.add(FtsContact(id, name, phone, null, email, jobTitle, address, note, dbVersion, photo, tags))
            } while (cursor.moveToNext())
        }
        cursor.close()

        return contacts
    }

    /**
     * Both getters ask DBHelper for a database on every access instead of caching it, and the !!
     * throws if getInstance returns null.
     */
    private val writableDb: SQLiteDatabase get() = DBHelper.getInstance(context)!!.writableDatabase
    private val readableDb: SQLiteDatabase get() = DBHelper.getInstance(context)!!.readableDatabase

    /**
     * Puts '*' after every character except the last, and never next to an existing '*'; for
     * example "abc" becomes "a*b*c" and "a*b" stays "a*b".
     */
    fun addWildcards(text: String): String {
        Log.d(logTag, "addWildcards")
        val b = StringBuilder()
        for (i in text.indices) {
            // Checking the length first keeps text[i + 1] in range on the last character.
            if (i + 1 >= text.length || text[i + 1] == '*' || text[i] == '*') {
                b.append(text[i])
            } else {
                b.append(text[i]).append("*")
            }
        }
        return b.toString()
    }

    /**
     * Returns ids present in the index but absent from the current versions, or null when either
     * map is null or empty or when no id qualifies; indexed {1:3, 2:5} against current {1:3} gives
     * [2].
     */
    private fun getDeletedIds(
        indexedDbVersionMap: HashMap<Long, Int>?,
        dbVersionMap: HashMap<Long, Int>?
    ): Array<Long>? {
        Log.d(logTag, "checkForDeleted")
        if (dbVersionMap.isNullOrEmpty() || indexedDbVersionMap.isNullOrEmpty()) return null

        var deletedIds: ArrayList<Long>? = null

        for (key in indexedDbVersionMap.keys) {
            // Id 0 is never reported as deleted.
            if (key != 0L && !dbVersionMap.containsKey(key)) {
                if (null == deletedIds) {
                    deletedIds = ArrayList()
                }
                deletedIds.add(key)
            }
        }

        return deletedIds?.toTypedArray()
    }

    /**
     * Returns ids whose current version differs from the indexed one or that are not indexed yet,
     * so new contacts are included; indexed {1:3} against current {1:4, 7:1} gives [1, 7].
     */
    private fun getUpdatedIds(indexedDbVersionMap: HashMap<Long, Int>?, dbVersionMap: HashMap<Long, Int>?): Array<Long>? {
        Log.d(logTag, "checkForUpdate")
        if (dbVersionMap.isNullOrEmpty() || indexedDbVersionMap.isNullOrEmpty()) return null

        val updatedIds = ArrayList<Long>()

        for (key in dbVersionMap.keys) {
            if (key == 0L) continue
            val indexedVersion = indexedDbVersionMap[key]
            if (indexedVersion == null || dbVersionMap[key] != indexedVersion) {
                updatedIds.add(key)
            }
        }
        // When nothing changed this is an empty array, which makes indexBasicContacts return
        // early; the null from the guard above instead makes it index every contact.
        return updatedIds.toTypedArray()
    }

    /**
     * FTS4 makes every column full-text searchable unless it is listed as notindexed. Here id,
     * dbVersion, photo and note are only stored for reading back, so MATCH looks at name, phone,
     * email, t9Name, jobTitle, address and tags.
     */
    private fun createContactsTable() {
        Log.d(logTag, "createContactsTable")
        writableDb.execSQL(
            "CREATE VIRTUAL TABLE $tableName USING FTS4($nameColumn, " +
                    "$idColumn, $phoneColumn, $emailColumn, $t9NameColumn, $jobTitleColumn, " +
                    "$addressColumn, $noteColumn, $dbVersionColumn, $photoColumn, $tagsColumn, notindexed=$idColumn, " +
                    "notindexed=$dbVersionColumn, notindexed=$photoColumn, notindexed=$noteColumn)"
        )
    }

    fun deleteAllContacts() {
        writableDb.execSQL("DELETE FROM $tableName")
    }

    /**
     * Matches on rowid, which every insert sets to the contact id; deleting an id that is not
     * stored changes nothing.
     */
    fun deleteContact(id: Long) {
        writableDb.execSQL("DELETE FROM $tableName WHERE $rowIdColumn=$id")
    }

    /**
     * Deletes the rows whose rowid is in ids and returns true if at least one was removed; null or
     * empty input deletes nothing and returns false.
     */
    fun deleteContacts(ids: Array<String>?): Boolean {
        val deleteCounts = if (ids.isNullOrEmpty()) {
            0
        } else {
            // Builds one ? per id, so three ids give "?,?,?" and the ids are bound as arguments to
            // the IN list.
            val placeholders = TextUtils.join(",", ids.map { "?" })
            writableDb.delete(tableName, "$rowIdColumn IN ($placeholders)", ids)
        }
        Log.d("ContactsRepository", "deleteContacts - i: $deleteCounts")

        return deleteCounts > 0
    }

    private fun deleteContactsByIds(ids: Array<Long>?) {
        if (ids.isNullOrEmpty()) return

        ids.forEach {
            deleteContact(it)
        }
    }

    /**
     * Reads every stored contact id with its db version. Returns null when the table has no rows,
     * which index treats as needing a full index; query errors propagate after the cursor is
     * closed.
     */
    private fun getAllDbVersions(): HashMap<Long, Int>? {
        Log.d(logTag, "getAllDbVersions")
        // key -> contact id
        // value -> db version
        var idVersionMap: HashMap<Long, Int>? = null

        var c: Cursor? = null
        try {
            c = readableDb.rawQuery("SELECT $idColumn, $dbVersionColumn FROM $tableName", null)
            c?.apply {
                if (moveToNext()) {
                    idVersionMap = HashMap<Long, Int>()
                    do {
                        idVersionMap?.put(getLong(0), getInt(1))
                    } while (moveToNext())
                }
            }
        } finally {
            c?.close()
        }
        return idVersionMap
    }

    /**
     * A null or empty text gives the first 100 rows, the literal "-1" gives all rows, and any
     * other text goes to the ranked search.
     */
    fun getFtsContactsList(text: String? = null): List<FtsContact>? {
        Log.d(logTag, "getFtsContactsList query: $text")
        return if (text.isNullOrEmpty()) {
            queryAllContacts()
        } else if ("-1" == text){
            queryAllContacts(-1)
        } else {
            search(text)
        }
    }

    /**
     * An empty index triggers a full insert of every contact. Otherwise changed and new ids are
     * reindexed first, and rows for removed contacts are deleted afterwards.
     */
    fun index(listener: OnActionCompletedListener? = null) {
        Log.d(logTag, "index check")
        val indexedDbVersionMap = getAllDbVersions()

        if (indexedDbVersionMap != null) {
            val dbVersionMap = ContactListHelper.getInstance(context).getDbVersions()

            val updatedIds = getUpdatedIds(indexedDbVersionMap, dbVersionMap)
            Log.d(logTag, "index updates size: " + updatedIds?.size)
            // The column fill started here runs in a coroutine, so the deletions below happen on
            // the calling thread without waiting for it, and the listener may fire before or after
            // them.
            indexBasicContacts(updatedIds, listener)

            val deletedIds = getDeletedIds(indexedDbVersionMap, dbVersionMap)
            Log.d(logTag, "index delete size: " + deletedIds?.size)
            deleteContactsByIds(deletedIds)
        } else {
            Log.d(logTag, "index all contacts")
            indexBasicContacts(null, listener)
        }
    }

    /**
     * Writes only the base columns; phones, emails and the other fields stay NULL until
     * loadOtherContactsData fills them by rowid. An empty T9 name or photo is stored as NULL.
     */
    fun insertContact(id: Long, name: String, t9Name: String?, photo: String? = null): Boolean {
        val escaped = name.replace("'", "'", true)
        val contentValues = ContentValues(6).apply {
            // Both rowid and the id column carry the contact id, so updates keyed on rowid and
            // reads of the id column agree.
            put(rowIdColumn, id)
            put(idColumn, id)
            put(nameColumn, escaped)

            if (t9Name.isNullOrEmpty()) {
                putNull(t9NameColumn)
            } else {
                put(t9NameColumn, t9Name)
            }

            if (photo.isNullOrEmpty()) {
                putNull(photoColumn)
            } else {
                put(photoColumn, photo)
            }
        }

        // insert returns the new rowid, or -1 on failure, so a positive result counts as success.
        val insertResult = writableDb.insert(tableName, null, contentValues)
        return insertResult > 0
    }

    fun updateAddress(id: Long, address: String): Boolean {
        return updateStringColumn(id, address.replace("'", "'", true), addressColumn)
    }

    /**
     * Fetches addresses for ids from ContactListHelper and writes each non-empty one. It returns
     * false only when nothing came back, and true even if some single updates changed no row; the
     * other updateAll methods follow the same pattern.
     */
    private fun updateAllAddresses(ids: Array<Long>?): Boolean {
        Log.d(logTag, "updateAllAddress")
        val addresses = ContactListHelper.getInstance(context).getAddresses(ids)
        if (addresses.isNullOrEmpty()) return false

        for (key in addresses.keys) {
            val value = addresses[key]
            if  (null != value && value.isNotEmpty())  updateAddress(key, value)
        }
        return true
    }

    /**
     * Writes the current db version for each contact; getAllDbVersions reads these on the next
     * index call to decide which contacts changed.
     */
    private fun updateAllDbVersions(ids: Array<Long>?): Boolean {
        Log.d(logTag, "updateAllDbVersion")
        val versions = ContactListHelper.getInstance(context).getDbVersions(ids)
        if (versions.isNullOrEmpty()) return false

        for (key in versions.keys) {
            val value = versions[key]
            if  (null != value)  updateDbVersion(key, value)
        }
        return true
    }

    private fun updateAllEmails(ids: Array<Long>?): Boolean {
        Log.d(logTag, "updateAllEmails")
        val emails = ContactListHelper.getInstance(context).getAllEmails(ids)
        if (emails.isNullOrEmpty()) return false

        for (key in emails.keys) {
            val value = emails[key]
            if  (null != value && value.isNotEmpty())  updateEmail(key, value)
        }
        return true
    }

    private fun updateAllJobTitles(ids: Array<Long>?): Boolean {
        Log.d(logTag, "updateAllJobTitle")
        val jobTitles = ContactListHelper.getInstance(context).getJobTitles(ids)
        if (jobTitles.isNullOrEmpty()) return false

        for (key in jobTitles.keys) {
            val value = jobTitles[key]
            if  (null != value && value.isNotEmpty())  updateJobTitle(key, value)
        }
        return true
    }

    private fun updateAllNotes(ids: Array<Long>?): Boolean {
        Log.d(logTag, "updateAllNote")
        val notes = ContactListHelper.getInstance(context).getNotes(ids)
        if (notes.isNullOrEmpty()) return false

        notes.keys.forEach {id ->
            val value = notes[id]
            if  (null != value && value.isNotEmpty())  updateNote(id, value)
        }
        return true
    }

    private fun updateAllPhones(ids: Array<Long>?): Boolean {
        Log.d(logTag, "updatePhones")
        val phones = ContactListHelper.getInstance(context).getAllPhone(ids)

        if (phones.isNullOrEmpty()) return false

        for (key in phones.keys) {
            val value = phones[key]
            if  (null != value && value.isNotEmpty()) updatePhone(key, value)
        }
        return true
    }

    /**
     * Values are bound in placeholder order, and the id comes last for the rowid condition. The
     * organization joins the job title as "title, organization", the form the index stores.
     */
    fun updateContact(id: Long, name: String, phone: String, email: String, t9Name: String, jobTitle: String, organization: String, address: String, note: String, dbVersion: Int, photo: String, tags: String) {
        val command = "UPDATE $tableName SET $nameColumn = ?, $phoneColumn = ?, $emailColumn = ?, $t9NameColumn = ?, $jobTitleColumn = " +
                "?, $addressColumn = ?, " +
                "$noteColumn = ?, $dbVersionColumn = ?, $photoColumn = ?, $tagsColumn = ? WHERE $rowIdColumn = ?"

        // execSQL binds the array in order, so the values must follow the SET clause column by
        // column with the id last. An empty organization leaves the job title alone: ("Engineer",
        // "") gives "Engineer".
        writableDb.execSQL(
            command,
            arrayOf<Any>(
                name.replace("'", "'", true), phone, email, t9Name,
                listOf(jobTitle, organization).filter { it.isNotEmpty() }.joinToString(", ").replace("'", "'", true),
                address.replace("'", "'", true), note.replace("'", "'", true),
                dbVersion, photo, tags, id
            )
        )
    }

    /**
     * The version is widened to Long so that it can share updateLongColumn.
     */
    fun updateDbVersion(id: Long, dbVersion: Int): Boolean = updateLongColumn(id, dbVersion.toLong(), dbVersionColumn)

    fun updateEmail(id: Long, email: String): Boolean = updateStringColumn(id, email, emailColumn)

    fun updateJobTitle(id: Long, jobTitle: String): Boolean = updateStringColumn(id, jobTitle.replace("'", "'", true), jobTitleColumn)

    /**
     * The T9 name is recomputed from the new name and written only when the name update hit a row;
     * the result is that of the T9 write.
     */
    fun updateName(id: Long, name: String): Boolean {
        val escapedName = name.replace("'", "'", true)
        return if (updateStringColumn(id, escapedName, nameColumn)) {
            val t9name = T9Utils.getT9Name(escapedName)
            updateStringColumn(id, t9name, t9NameColumn)
        } else {
            false
        }
    }

    fun updateNote(id: Long, note: String): Boolean {
        return updateStringColumn(id, note.replace("'", "'", true), noteColumn)
    }

    fun updatePhone(id: Long, phone: String): Boolean = updateStringColumn(id, phone, phoneColumn)

    fun updatePhoto(id: Long, photo: String): Boolean {
        return updateStringColumn(id, photo, photoColumn)
    }

    /**
     * Sets one column on the row whose rowid is id and returns true when a row changed, so an
     * unknown id gives false.
     */
    private fun updateStringColumn(id: Long, data: String, columnName: String): Boolean {
        val contentValues = ContentValues(1).apply {
            put(columnName, data)
        }

        val updateCounts = writableDb.update(tableName, contentValues, "$rowIdColumn=$id", null)
        return updateCounts > 0
    }

    private fun updateLongColumn(id: Long, data: Long, columnName: String): Boolean {
        val contentValues = ContentValues(1).apply {
            put(columnName, data)
        }

        val updateCounts = writableDb.update(tableName, contentValues, "$rowIdColumn=$id", null)
        return updateCounts > 0
    }

    /**
     * The overload below takes the name before the id, so the arguments are reordered here.
     */
    fun insertContact(contact: FtsContact): Boolean {
        return  insertContact(
            contact.name, contact.id, contact.phone,
            contact.email, contact.t9Name, contact.jobTitle,
            contact.address, contact.note, contact.dbVersion,
            contact.photo, contact.tags)
    }

    /**
     * Writes a full row in one insert; null or empty strings, and a null dbVersion, become SQL
     * NULL rather than empty values.
     */
    fun insertContact(name: String, id: Long, phone: String?, email: String?, t9Name: String?, jobTitle: String?, address: String?, note: String?, dbVersion: Int?, photo: String?, tags: String?): Boolean {
        Log.d(logTag, "insertContact")
        val nameEscaped = name.replace("'", "'", true)
        val jobTitleEscaped = jobTitle?.replace("'", "'", true)
        val addressEscaped = address?.replace("'", "'", true)
        val noteEscaped = note?.replace("'", "'", true)

        val contentValues = ContentValues(12).apply {
            put(rowIdColumn, id)
            put(idColumn, id)
            put(nameColumn, nameEscaped)
            if (t9Name.isNullOrEmpty()) putNull(t9NameColumn) else put(t9NameColumn, t9Name)

            if (phone.isNullOrEmpty()) putNull(phoneColumn) else put(phoneColumn, phone)
            if (email.isNullOrEmpty()) putNull(emailColumn) else put(emailColumn, email)
            if (jobTitleEscaped.isNullOrEmpty()) putNull(jobTitleColumn) else put(jobTitleColumn, jobTitleEscaped)
            if (addressEscaped.isNullOrEmpty()) putNull(addressColumn) else put(addressColumn, addressEscaped)
            if (noteEscaped.isNullOrEmpty()) putNull(noteColumn) else put(noteColumn, noteEscaped)
            if (dbVersion == null) putNull(dbVersionColumn) else put(dbVersionColumn, dbVersion)
            if (photo.isNullOrEmpty()) putNull(photoColumn) else put(photoColumn, photo)
            if (tags.isNullOrEmpty()) putNull(tagsColumn) else put(tagsColumn, tags)
        }

        val insertResult = writableDb.insert(tableName, null, contentValues)

        return insertResult > 0
    }

    private fun loadOtherContactsData(ids: Array<Long>?, listener: OnActionCompletedListener?) {
        Log.d(logTag, "getOtherContactsData")
        // Starts the six fill steps as concurrent async tasks inside a GlobalScope coroutine, so
        // this method returns immediately and the work continues after the caller moves on.
        GlobalScope.launch {
            val startAt = System.currentTimeMillis()
            val phonesUpdateSuccess = async { updateAllPhones(ids) }
            val emailUpdateSuccess = async { updateAllEmails(ids) }
            val jobTitleUpdateSuccess = async { updateAllJobTitles(ids) }
            val addressUpdateSuccess = async { updateAllAddresses(ids) }
            val noteUpdateSuccess = async { updateAllNotes(ids) }
            val dbVersionUpdateSuccess = async { updateAllDbVersions(ids) }

            // The && chain stops awaiting at the first false, but all six tasks have already
            // started and keep running. The listener gets true only if every step returned true,
            // so an empty email lookup alone makes it report false.
            val isIndexed = phonesUpdateSuccess.await() &&
                    emailUpdateSuccess.await() && jobTitleUpdateSuccess.await() &&
                    addressUpdateSuccess.await() && noteUpdateSuccess.await() &&
                    dbVersionUpdateSuccess.await()
            // Elapsed time in seconds, so 2350 ms logs 2.35.
            val duration = (System.currentTimeMillis() - startAt) / 1000.0
            Log.d(logTag, "duration: $duration")
            listener?.onActionCompleted(isIndexed)
        }
    }

    /**
     * Splits the matchinfo blob into 32-bit ints read as little-endian; a 40-byte blob yields 10
     * values, and trailing bytes short of four are dropped.
     */
    private fun parseMatchInfo(matchInfo: ByteArray): Array<Int> {
        val buffer = ByteBuffer.wrap(matchInfo).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer()
        val matchInfoInt = IntArray(buffer.remaining())
        buffer.get(matchInfoInt)

        return matchInfoInt.toTypedArray()
    }

    /**
     * Runs an FTS MATCH over the indexed columns and returns the hits sorted by BM25 score,
     * highest first, with the original query stored on each result.
     */
    private fun search(query: String): ArrayList<FtsContact> {
        Log.d(logTag, "search")

        // The 'pcnalx' flags ask SQLite for the phrase and column counts, the row count, average
        // and per-row column lengths, and per-phrase hit counts; this blob is the eleventh
        // selected value and is read at index 10.
        val selectFields = "$nameColumn, $idColumn, $phoneColumn, $emailColumn, $jobTitleColumn, $addressColumn, $noteColumn, $dbVersionColumn, $photoColumn, $tagsColumn, matchinfo(contacts, 'pcnalx')"
        val projection = "SELECT $selectFields FROM contacts WHERE contacts MATCH"

        // spaces, quotes and minus signs (full-text operators) become wildcards
        val newQuery = query.replace(' ', '*').replace("'", "*", true).replace('"', '*').replace('-', '*')
        // For example "Ann Lee" becomes "*Ann*Lee*".
        val wrappedQuery = "*$newQuery*"

        val searchResult = ArrayList<FtsContact>()
        // The pattern is bound as an argument, so it never becomes part of the SQL text.
        val cursor = readableDb.rawQuery("$projection ?", arrayOf(wrappedQuery))

        try {
            if (cursor != null && cursor.moveToNext()) {
                do {
                    val matchInfoBlob = cursor.getBlob(10)
                    val parsedMatch = parseMatchInfo(matchInfoBlob)
                    // Passes the parsed ints and 0 to OkapiBM25.score; the returned value is the
                    // sort key used below.
                    val score = OkapiBM25.score(parsedMatch, 0)

                    val name = cursor.getString(0)
                    val id = cursor.getLong(1)
                    val phone = cursor.getString(2)
                    val email = cursor.getString(3)
                    val jobTitle = cursor.getString(4)
                    val address = cursor.getString(5)
                    val note = cursor.getString(6)
                    val dbVersion = cursor.getInt(7)
                    val photo = cursor.getString(8)
                    val tags = cursor.getString(9)

                    val contact = FtsContact(
                        id,
                        name,
                        phone,
                        query,
                        email,
                        jobTitle,
                        address,
                        note,
                        dbVersion,
                        photo,
                        tags,
                        score
                    )
                    Log.d(logTag, "name: ${contact.name} phone number: ${contact.phone}")
                    searchResult.add(contact)
                } while (cursor.moveToNext())
            }
        } finally {
            cursor?.close()
        }

        // sortedByDescending returns a new list, which is copied into an ArrayList to match the
        // return type; the sort is stable, so equal scores keep cursor order.
        val sorted = searchResult.sortedByDescending { it.score }

        return ArrayList(sorted)
    }
}
