/*
 * Extension functions that show and hide one app-wide progress dialog, kept in Progress, from an
 * activity or a fragment. Each show first dismisses any dialog still held, then creates a new one
 * and shows it through the activity's fragment manager. Each hide dismisses the held dialog and
 * prints and swallows any exception.
 */
package com.dorbezo.videodownloader.util.progress

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

fun AppCompatActivity.show(){
    hide()
    Progress.dialogProgress = ProgressDialogMain()
    Progress.dialogProgress?.show(supportFragmentManager, ProgressDialogMain::class.java.simpleName)
}


fun AppCompatActivity.hide(){
    try{
        Progress.dialogProgress?.dismiss()
    }catch (e:Exception){
        e.printStackTrace()
    }
}

fun Fragment.show(){
    try{
        hide()
        Progress.dialogProgress = ProgressDialogMain()
        Progress.dialogProgress?.show(activity!!.supportFragmentManager, ProgressDialogMain::class.java.simpleName)
    }catch (e:Exception){
        e.printStackTrace()
    }

}


fun Fragment.hide(){
    try{
        Progress.dialogProgress?.dismiss()
    }catch (e:Exception){
        e.printStackTrace()
    }
}
