/*
 * Holds one contact row from full-text search, along with derived fields: a T9 form of the name
 * computed at construction, and whether the current search string occurs in the phone. A search
 * string can come through the constructor or be set later; both routes go through setSearchString,
 * which ignores empty input. equals, hashCode and toString cover the same fields, including t9Name
 * and tags, but leave out searchString, groupId, isPhone and score.
 */
package com.milavio.model.data

import com.milavio.utils.T9Utils

data class FtsContact(
        val id: Long,
        val name: String,
        val phone: String? = null,
        private var searchString: String? = null,
        val email: String? = null,
        val jobTitle: String? = null,
        val address: String? = null,
        val note: String? = null,
        val dbVersion: Int? = null,
        val photo: String? = null,
        var tags: String? = null,
        val score: Double = 1.0

) {

    /**
     * Stays true until a non-empty search string is set. After that it is true only when phone
     * contains that string, ignoring case, and false when phone is null.
     */
    var isPhone: Boolean = true
        private set

    var t9Name: String? = null
        private set

    private var groupId: String? = null

    init {
        // Copied into a local because smart casts don't apply to the mutable searchString
        // property.
        val tmpSearchString = searchString
        if (!tmpSearchString.isNullOrEmpty()) {
            setSearchString(tmpSearchString)
        }

        t9Name = T9Utils.getT9Name(name)
    }

    fun getSearchString(): String? = searchString

    fun getGroupId(): String? = groupId

    fun setGroupId(groupId: String) {
        this.groupId = groupId
    }

    fun addTag(tag: String) {
        // Adds a separator only when tags already has text, so "work" plus "home" gives "work,
        // home". Null or empty tags simply become the new tag.
        tags = if (!tags.isNullOrEmpty()) "$tags, " else tags
        tags = if (tags == null) tag else tags!! + tag
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as FtsContact

        if (id != other.id) return false
        if (name != other.name) return false
        if (phone != other.phone) return false
        if (email != other.email) return false
        if (jobTitle != other.jobTitle) return false
        if (address != other.address) return false
        if (note != other.note) return false
        if (dbVersion != other.dbVersion) return false
        if (photo != other.photo) return false
        if (t9Name != other.t9Name) return false
        if (tags != other.tags) return false

        return true
    }

    fun hasPhoto() = !photo.isNullOrEmpty()

    /**
     * Uses exactly the fields that equals compares, with the usual factor of 31 and null fields
     * counted as 0, so equal contacts always hash equally.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + (phone?.hashCode() ?: 0)
        result = 31 * result + (email?.hashCode() ?: 0)
        result = 31 * result + (jobTitle?.hashCode() ?: 0)
        result = 31 * result + (address?.hashCode() ?: 0)
        result = 31 * result + (note?.hashCode() ?: 0)
        result = 31 * result + (dbVersion ?: 0)
        result = 31 * result + (photo?.hashCode() ?: 0)
        result = 31 * result + (t9Name?.hashCode() ?: 0)
        result = 31 * result + (tags?.hashCode() ?: 0)
        return result
    }

    fun setSearchString(searchString: String) {
        // An empty string leaves both searchString and isPhone unchanged.
        if (searchString.isNotEmpty()) {
            isPhone = phone?.contains(searchString, ignoreCase = true) ?: false
            this.searchString = searchString
        }
    }

    override fun toString(): String {
        return "FtsContact(id=$id, name='$name', phone=$phone, email=$email, jobTitle=$jobTitle, address=$address, note=$note, dbVersion=$dbVersion, photo=$photo, t9Name=$t9Name, tags=$tags)"
    }
}
