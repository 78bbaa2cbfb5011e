/*
 * Runs the plugin end to end under Robolectric with a JSON array read from the options system
 * property. It posts one notification per array object, then prints what the NotificationManager
 * holds for it. Permission is requested while still ungranted and only then granted. After that,
 * the first action of each posted notification is tapped and consumed twice, and at the end every
 * recorded id is cancelled.
 */
package uts.sdk.modules.xsdDownloadNotifyVia

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import io.dcloud.uts.UTSAndroid
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Does the uni-app x host's part: hands the plugin an activity, turns each object of -Doptions into a
 * DownloadNotificationOptionsJSONObject and calls the *ByJs functions with it.
 */
@RunWith(RobolectricTestRunner::class)
class DownloadNotifyExample {
  @Test
  fun run() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val manager = activity.getSystemService(NotificationManager::class.java)!!
    // This is registered before any plugin call because the plugin reaches the activity through
    // UTSAndroid. IndexTest expects show to return false when no activity is set.
    UTSAndroid.setUniActivity(activity)
    // This is asked while POST_NOTIFICATIONS is still ungranted, so the next line can print the
    // request. IndexTest expects no request once the grant exists.
    requestNotificationPermissionByJs()
    println("permission asked for: ${shadowOf(activity).lastRequestedPermission?.requestedPermissions?.joinToString()}")
    // The grant comes only after the request, so the shows below are posted rather than refused.
    shadowOf(activity.application).grantPermissions(POST_NOTIFICATIONS)

    // This defaults to an empty array. Without -Doptions, the loops do nothing and only the
    // permission line and a count of zero print.
    val options = JSONArray(System.getProperty("options", "[]"))
    val ids = mutableListOf<Int>()
    for (i in 0 until options.length()) {
      val json = options.getJSONObject(i)
      try {
        // As the runtime's bridge does, each field present goes through its setter; a missing one stays unset.
        val js = DownloadNotificationOptionsJSONObject()
        json.keys().forEach { key ->
          js.javaClass.methods.first { it.name == "set" + key.replaceFirstChar { it.uppercase() } }.invoke(js, json.get(key))
        }
        println("show #$i returned ${showDownloadNotificationByJs(js)}")
        // The id is recorded only after show returns without throwing, even if nothing was posted,
        // so the tap and cancel loops still visit it.
        val id = js.notificationId.toInt()
        ids += id
        // If no notification is active under the id, the printout is skipped but the id stays in
        // ids.
        val n = manager.activeNotifications.firstOrNull { it.id == id }?.notification ?: continue
        val e = n.extras
        println("  id=$id channel=${n.channelId} title=${e.getCharSequence(Notification.EXTRA_TITLE)}" +
          " text=${e.getCharSequence(Notification.EXTRA_TEXT)} subText=${e.getCharSequence(Notification.EXTRA_SUB_TEXT)}" +
          " bigText=${e.getCharSequence(Notification.EXTRA_BIG_TEXT)} progress=${e.getInt(Notification.EXTRA_PROGRESS)}" +
          " max=${e.getInt(Notification.EXTRA_PROGRESS_MAX)} indeterminate=${e.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE)}" +
          " ongoing=${n.flags and Notification.FLAG_ONGOING_EVENT != 0} actions=${n.actions?.map { it.title }}")
      } catch (e: Exception) {
        println("show #$i threw: ${e.message}")
      }
    }

    for (id in ids) {
      // Only the first action is tapped. Ids with no active notification or no actions are
      // skipped.
      val action = manager.activeNotifications.firstOrNull { it.id == id }?.notification?.actions?.firstOrNull() ?: continue
      // A tap on the button: the host's onNewIntent hands the started intent to the activity.
      action.actionIntent.send()
      activity.intent = shadowOf(activity.application).nextStartedActivity
      // consume is called twice to show that a tap is returned once. IndexTest expects an empty
      // string on the second call.
      println("tap on '${action.title}' of $id: consume gives '${consumeNotificationActionByJs()}', then '${consumeNotificationActionByJs()}'")
    }

    // Every recorded id is cancelled, including ids whose show posted nothing.
    ids.forEach { cancelDownloadNotificationByJs(it) }
    println("after cancel: ${manager.activeNotifications.size} notifications left")
  }
}
