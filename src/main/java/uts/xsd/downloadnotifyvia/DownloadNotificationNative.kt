/*
 * Posts, updates and cancels download notifications through the uni activity, and hands back a tap
 * on a notification's button. showNotification checks for the activity and, on API 33+, the
 * notification permission, then ensures two channels exist and builds either a silent progress
 * notification or an alerting completion one, chosen by playSound. A pause or resume button writes
 * its action and task id as extras on the app's launch intent, and consumePendingAction later
 * reads them from the activity's intent once. On API 33+, requestNotificationPermission must be
 * granted before showNotification returns true.
 */
package uts.xsd.downloadnotifyvia

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import io.dcloud.uts.UTSAndroid

object DownloadNotificationNative {
  /**
   * Once a channel exists, its importance and sound stay as first created, so changing them here
   * needs a new channel id.
   */
  private const val PROGRESS_CHANNEL_ID = "xsd_download_progress_via_v1"
  private const val COMPLETE_CHANNEL_ID = "xsd_download_complete_via_v1"
  private const val REQUEST_CODE = 31035
  /**
   * Written by showNotification and read then removed by consumePendingAction.
   */
  private const val EXTRA_ACTION = "xsd_download_action"
  private const val EXTRA_TASK_ID = "xsd_download_task_id"

  fun requestNotificationPermission() {
    val activity = UTSAndroid.getUniActivity()
    // Below API 33 no runtime permission exists, and without an activity there is nothing to ask
    // from.
    if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      return
    }
    if (ActivityCompat.checkSelfPermission(
        activity,
        android.Manifest.permission.POST_NOTIFICATIONS
      ) == PackageManager.PERMISSION_GRANTED
    ) {
      return
    }
    ActivityCompat.requestPermissions(
      activity,
      arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
      REQUEST_CODE
    )
  }

  fun showNotification(
    notificationId: Number,
    title: String,
    text: String,
    taskId: String,
    progress: Number,
    indeterminate: Boolean,
    playSound: Boolean,
    ongoing: Boolean,
    actionText: String
  ): Boolean {
    // False tells the caller nothing was posted: no activity, or the permission is missing on API
    // 33+.
    val activity = UTSAndroid.getUniActivity() ?: return false
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.POST_NOTIFICATIONS) !=
      PackageManager.PERMISSION_GRANTED
    ) {
      return false
    }

    // Runs on every call; re-creating an existing channel keeps its sound and importance.
    createChannels(activity)

    // 点击通知时直接拉起主界面
    val contentIntent = PendingIntent.getActivity(
      activity,
      notificationId.toInt(),
      createLaunchIntent(activity),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    // text 约定：正文||详细说明||阶段文本
    val parts = text.split("||")
    // For "Done||Saved||Step 2", contentText is Done, body Saved and phase Step 2; if the first
    // part is empty, as in "||x", the whole raw text is shown instead.
    val contentText = if (parts.isNotEmpty() && parts[0].length > 0) parts[0] else text
    val body = if (parts.size > 1) parts[1] else ""
    val phase = if (parts.size > 2) parts[2] else ""

    // Priority only matters below API 26, where channels are not used. setOnlyAlertOnce stops
    // repeated progress updates under one id from re-alerting.
    val builder = NotificationCompat.Builder(
      activity,
      if (playSound) COMPLETE_CHANNEL_ID else PROGRESS_CHANNEL_ID
    ).setSmallIcon(activity.applicationInfo.icon)
      .setContentTitle(title)
      .setContentText(contentText)
      .setContentIntent(contentIntent)
      .setOngoing(ongoing)
      .setAutoCancel(!ongoing)
      .setOnlyAlertOnce(!playSound)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setPriority(if (playSound) NotificationCompat.PRIORITY_DEFAULT else NotificationCompat.PRIORITY_LOW)
      .setWhen(System.currentTimeMillis())

    if (phase.length > 0) {
      builder.setSubText(phase)
    }

    if (body.length > 0) {
      val style = NotificationCompat.BigTextStyle()
        .setBigContentTitle(contentText)
        .bigText(body)
        .setSummaryText(phase)
      builder.setStyle(style)
    }

    // An indeterminate bar ignores the progress value.
    if (indeterminate) {
      builder.setProgress(0, 0, true)
    } else {
      // 对小数百分比做取整，避免负数或超过范围导致系统进度条异常。
      val safeProgress = progress.toInt().coerceIn(0, 100)
      // 42.9 truncates to 42, -5 becomes 0, and 150 becomes 100, which falls to the full bar
      // below.
      if (safeProgress in 0..99) {
        builder.setProgress(100, safeProgress, false)
      } else {
        builder.setProgress(100, 100, false)
      }
    }

    if (playSound) {
      // 完成通知允许声音和震动
      builder.setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE)
    } else {
      // 进行中通知尽量静默
      builder.setSound(null)
      // Clearing defaults also silences builds below API 26, which ignore channels.
      builder.setDefaults(0)
    }

    // A button needs an ongoing notification with both a task id and a label.
    if (ongoing && taskId.length > 0 && actionText.length > 0) {
      val intent = createLaunchIntent(activity).apply {
        // Only the label "继续" maps to resume; any other label sends pause.
        putExtra(EXTRA_ACTION, if (actionText == "继续") "resume" else "pause")
        putExtra(EXTRA_TASK_ID, taskId)
      }
      // The offset keeps this request code apart from the content intent's (id 5 gives 5 and
      // 200005); otherwise both intents match and FLAG_UPDATE_CURRENT would copy these extras onto
      // a plain tap.
      val actionIntent = PendingIntent.getActivity(
        activity,
        notificationId.toInt() + 200000,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )
      builder.addAction(0, actionText, actionIntent)
    }

    // Posting under an existing id replaces that notification, which is how progress updates are
    // shown.
    NotificationManagerCompat.from(activity).notify(notificationId.toInt(), builder.build())
    return true
  }

  fun cancelNotification(notificationId: Number) {
    val activity = UTSAndroid.getUniActivity() ?: return
    NotificationManagerCompat.from(activity).cancel(notificationId.toInt())
  }

  fun consumePendingAction(): String {
    val activity = UTSAndroid.getUniActivity() ?: return ""
    val intent = activity.intent ?: return ""
    val action = intent.getStringExtra(EXTRA_ACTION)
    val taskId = intent.getStringExtra(EXTRA_TASK_ID)
    // A plain launch or a content tap carries neither extra and yields an empty string.
    if (action.isNullOrEmpty() || taskId.isNullOrEmpty()) {
      return ""
    }

    // 读取一次后清除，避免重复触发。
    intent.removeExtra(EXTRA_ACTION)
    intent.removeExtra(EXTRA_TASK_ID)
    // Returns e.g. "pause||abc"; a second call returns "" since the extras are gone.
    return "${action}||${taskId}"
  }

  private fun createLaunchIntent(context: Context): Intent {
    // Falls back to the activity's own class when the package has no launcher entry.
    val launchIntent = context.packageManager
      .getLaunchIntentForPackage(context.packageName)
      ?: Intent(context, context.javaClass)
    // Assigning replaces any flags the launch intent carried; SINGLE_TOP with CLEAR_TOP reuses an
    // existing instance instead of stacking a new one.
    launchIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or
      Intent.FLAG_ACTIVITY_CLEAR_TOP
    return launchIntent
  }

  private fun createChannels(context: Context) {
    // Channels exist only from API 26.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return
    }
    val manager =
      context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    // 进行中通道：静默更新，只更新进度
    val progressChannel = NotificationChannel(
      PROGRESS_CHANNEL_ID,
      "下载进度通知",
      NotificationManager.IMPORTANCE_LOW
    )
    progressChannel.enableVibration(false)
    progressChannel.setSound(null, null)
    manager.createNotificationChannel(progressChannel)

    // 完成通道：需要提醒并带声音
    val completeChannel = NotificationChannel(
      COMPLETE_CHANNEL_ID,
      "下载完成提醒",
      NotificationManager.IMPORTANCE_DEFAULT
    )
    completeChannel.enableVibration(true)
    completeChannel.setSound(
      RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
      AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
    )
    manager.createNotificationChannel(completeChannel)
  }
}
