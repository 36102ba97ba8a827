/*
 * Stores string, int and boolean values in one private SharedPreferences file named by
 * KEY_STORE_NAME, opened through App.applicationContext() on every call. Setters write with
 * apply(), which updates the in-memory copy at once and saves to disk in the background.
 */
package com.dorbezo.videodownloader.sharedpreferences

import android.content.Context

import com.dorbezo.videodownloader.App

class SharedPreferencesHelper
{
    companion object
    {
        private const val KEY_STORE_NAME = "com.dorbezo.videodownloader"

        fun setString(key:String , value:String?)
        {
            val editor = App.applicationContext().getSharedPreferences(KEY_STORE_NAME,Context.MODE_PRIVATE).edit()
            editor.putString(key , value)
            editor.apply()
        }

        // A missing key reads as an empty string, and setString(key, null) removes the key, so it
        // reads back as empty too.
        fun getString(key: String ):String?
        {
            return App.applicationContext().getSharedPreferences(KEY_STORE_NAME,Context.MODE_PRIVATE).getString(key , "")
        }

        fun setInt( key:String , value:Int)
        {
            val editor = App.applicationContext().getSharedPreferences(KEY_STORE_NAME,Context.MODE_PRIVATE).edit()
            editor.putInt(key , value)
            editor.apply()
        }

        // An unset key reads as 1, not 0; unset booleans read as false.
        fun getInt( key:String):Int
        {
            return App.applicationContext().getSharedPreferences(KEY_STORE_NAME,Context.MODE_PRIVATE).getInt(key , 1)

        }

        fun setBoolean(key:String , value:Boolean)
        {
            val editor = App.applicationContext().getSharedPreferences(KEY_STORE_NAME,Context.MODE_PRIVATE).edit()
            editor.putBoolean(key , value)
            editor.apply()
        }

        fun getBoolean( key:String):Boolean
        {
            return App.applicationContext().getSharedPreferences(KEY_STORE_NAME,Context.MODE_PRIVATE).getBoolean(key , false)
        }

    }

}
