package com.milavio.logic

import android.os.Bundle
import com.facebook.AccessToken
import com.facebook.GraphRequest
import com.milavio.comparator.NameComparator
import com.milavio.data.contact.FullContact
import com.milavio.utils.FilesUtils
import java.io.File
import java.util.Locale

object FacebookLogic {

    /** The friends the last request read, by Facebook id. */
    private var friends = HashMap<Long, FullContact>()

    @JvmStatic
    fun getInstance(): FacebookLogic = this

    /**
     * Facebook login is offered only when the package is the backup app.
     */
    fun isFacebookEnable(): Boolean {
        return PackageLogic.getInstance().isBackupApp()
    }

    /**
     * Reads the signed-in user's friends (name and picture) and keeps them; blocks, so it runs off
     * the main thread. Empty, never null, when nobody is signed in to Facebook.
     */
    fun requestFriendsListNetwork(): HashMap<Long, FullContact> {
        val result = HashMap<Long, FullContact>()
        val token = AccessToken.getCurrentAccessToken()
        if (token != null) {
            val request = GraphRequest.newMyFriendsRequest(token) { objects, _ ->
                for (i in 0 until (objects?.length() ?: 0)) {
                    val item = objects!!.optJSONObject(i) ?: continue
                    val id = item.optString("id").toLongOrNull() ?: continue
                    val friend = FullContact()
                    friend.id = id
                    friend.displayName = item.optString("name", null)
                    friend.facebookImageUrl = item.optJSONObject("picture")?.optJSONObject("data")?.optString("url", null)
                    result[id] = friend
                }
            }
            request.setParameters(Bundle().apply { putString("fields", "id,name,picture.type(large)") })
            request.executeAndWait()
        }
        synchronized(this) { friends = HashMap(result) }
        return result
    }

    /** The friends the last request read, by name. */
    @Synchronized
    fun getAllFacebookFriends(): ArrayList<FullContact> {
        val list = ArrayList(friends.values)
        list.sortWith(NameComparator())
        return list
    }

    /**
     * Gives each local contact the picture of the friend it matches: the same name is a sure match
     * (2, chosen by default) unless the contact has a photo already; a friend bearing one of the
     * names the server knows for the contact, or the same first and last name, is a possible one (1).
     */
    fun addFacebookDetailsToLocalMap(localContacts: HashMap<Long, FullContact>, facebookFriends: HashMap<Long, FullContact>,
                                     updates: HashMap<Long, FullContact>) {
        val byName = HashMap<String, FullContact>()
        for (friend in facebookFriends.values) friend.displayName?.let { byName[normalize(it)] = friend }
        for (contact in localContacts.values) {
            val name = contact.displayName ?: continue
            var friend = byName[normalize(name)]
            var matchType = if (contact.hasPhoto()) 1 else 2
            if (friend == null) {
                matchType = 1
                val firstAndLast = firstAndLast(name)
                friend = updates[contact.id]?.alternativeNames?.firstNotNullOfOrNull { byName[normalize(it)] }
                        ?: facebookFriends.values.firstOrNull { firstAndLast != null && firstAndLast(it.displayName) == firstAndLast }
            }
            val imageUrl = friend?.facebookImageUrl ?: continue
            contact.facebookMatchType = matchType
            contact.facebookImageUrl = imageUrl
            contact.facebookPhotoFilePath = File(FilesUtils.getTempFacebookFullSizeImagesPath(), "${contact.id}.jpg").path
        }
    }

    private fun normalize(name: String): String = name.trim().lowercase(Locale.getDefault()).split(Regex("\\s+")).joinToString(" ")

    /** "first last" of a name of two words or more, else null. */
    private fun firstAndLast(name: String?): String? {
        val words = normalize(name ?: return null).split(" ")
        return if (words.size < 2) null else words.first() + " " + words.last()
    }
}
