/*
 * Reads and writes the signed-in user as one Gson string in the preferences; obtain parses it back
 * and save replaces it or passes null.
 */
package com.belnenor.wallpapers.models;

import unnamed.CreationFileUtils;
import unnamed.PrefsStore;

/** The signed-in user, stored as JSON in the app's preferences. */
public class UserModel {
    private static final String KEY = "signed_in_user";
    public String name;
    public String profile_pic;
    public String user_id;

    public static UserModel obtain() {
        // Null when nothing is stored or the stored text is not a user object.
        return (UserModel) CreationFileUtils.fromJson(PrefsStore.getString(KEY, null), UserModel.class);
    }

    public static void save(UserModel user) {
        PrefsStore.putString(KEY, user == null ? null : CreationFileUtils.toJson(user));
    }
}
