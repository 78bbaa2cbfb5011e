/*
 * Checks the plugin's public functions under Robolectric against a real activity and the shadowed
 * NotificationManager. Before each test, setUp registers a fresh activity with UTSAndroid and
 * grants POST_NOTIFICATIONS, so each test starts able to post. Tests that need otherwise revoke
 * the grant or clear the activity themselves. Notifications are posted through show and read back
 * through posted. Taps are simulated by sending an action's PendingIntent and setting the started
 * intent on the activity before consumeNotificationActionByJs is called.
 */
package uts.sdk.modules.xsdDownloadNotifyVia

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import io.dcloud.uts.UTSAndroid
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IndexTest {
  private lateinit var activity: Activity
  private lateinit var manager: NotificationManager

  @Before
  fun setUp() {
    activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    manager = activity.getSystemService(NotificationManager::class.java)!!
    UTSAndroid.setUniActivity(activity)
    shadowOf(activity.application).grantPermissions(POST_NOTIFICATIONS)
  }

  /**
   * Arguments go to DownloadNotificationOptions by position, in the order id, title, text, taskId,
   * progress, indeterminate, playSound, ongoing, actionText. That order differs from this helper's
   * parameter order. Omitted options pass null, and the title is always "T" followed by the id.
   */
  private fun show(id: Int, text: String = "a", progress: Number? = null, indeterminate: Boolean? = null,
    playSound: Boolean? = null, ongoing: Boolean? = null, taskId: String? = null, actionText: String? = null) =
    showDownloadNotification(DownloadNotificationOptions(id, "T$id", text, taskId, progress, indeterminate, playSound, ongoing, actionText))

  /**
   * first throws when nothing is active under the id, which fails the test.
   */
  private fun posted(id: Int): Notification = manager.activeNotifications.first { it.id == id }.notification

  @Test
  fun requestNotificationPermissionAsksOnlyWithoutTheGrant() {
    requestNotificationPermissionByJs()
    // With the grant from setUp in place, no request is made.
    assertNull(shadowOf(activity).lastRequestedPermission)
    shadowOf(activity.application).denyPermissions(POST_NOTIFICATIONS)
    requestNotificationPermissionByJs()
    assertArrayEquals(arrayOf(POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions)
  }

  @Test
  fun showDownloadNotificationPostsUnderTheId() {
    // The text is split on "||" into main text, big text and sub text. The progress 42.7 is
    // expected back as 42 with max 100, so the fraction is dropped.
    assertTrue(show(7, "Downloading||2 of 5||Verifying", progress = 42.7))
    val extras = posted(7).extras
    assertEquals("T7", extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    assertEquals("Downloading", extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    assertEquals("2 of 5", extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
    assertEquals("Verifying", extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString())
    assertEquals(42, extras.getInt(Notification.EXTRA_PROGRESS))
    assertEquals(100, extras.getInt(Notification.EXTRA_PROGRESS_MAX))
  }

  @Test
  fun cancelDownloadNotificationRemovesOnlyThatId() {
    show(1)
    show(2)
    cancelDownloadNotificationByJs(1)
    // The other id stays posted, so cancel removes by id only.
    assertEquals(listOf(2), manager.activeNotifications.map { it.id })
  }

  @Test
  fun consumeNotificationActionReturnsATapOnce() {
    show(3, ongoing = true, taskId = "t3", actionText = "暂停")
    posted(3).actions.single().actionIntent.send()
    activity.intent = shadowOf(activity.application).nextStartedActivity
    // The result is the action name and the taskId joined by "||", and this label is expected to
    // give the name pause.
    assertEquals("pause||t3", consumeNotificationActionByJs())
    // A second consume returns an empty string, so each tap is delivered once.
    assertEquals("", consumeNotificationActionByJs())
  }

  @Test
  fun textFallsBackAndSplitsOnlyOnSeparators() {
    show(1, "||more")
    // An empty first part keeps the whole text unsplit, so "||more" stays "||more".
    assertEquals("||more", posted(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    show(2, "plain")
    // Without a separator, neither big text nor sub text is set.
    assertNull(posted(2).extras.getCharSequence(Notification.EXTRA_BIG_TEXT))
    assertNull(posted(2).extras.getCharSequence(Notification.EXTRA_SUB_TEXT))
  }

  @Test
  fun progressIsClampedUnlessIndeterminate() {
    // The progress 150 is clamped to 100, and -5 below is clamped to 0.
    show(1, progress = 150)
    assertEquals(100, posted(1).extras.getInt(Notification.EXTRA_PROGRESS))
    show(2, progress = -5)
    assertEquals(0, posted(2).extras.getInt(Notification.EXTRA_PROGRESS))
    show(3, progress = 50, indeterminate = true)
    // With indeterminate set, only the flag is checked, not the progress value.
    assertTrue(posted(3).extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE))
  }

  @Test
  fun playSoundPicksTheCompleteChannel() {
    show(1, playSound = true)
    // playSound picks the complete channel at default priority. Without it, the progress channel
    // at low priority is used.
    assertEquals("xsd_download_complete_via_v1", posted(1).channelId)
    assertEquals(Notification.PRIORITY_DEFAULT, posted(1).priority)
    show(2)
    assertEquals("xsd_download_progress_via_v1", posted(2).channelId)
    assertEquals(Notification.PRIORITY_LOW, posted(2).priority)
  }

  @Test
  fun actionButtonNeedsOngoingTaskIdAndLabel() {
    show(1, taskId = "t", actionText = "暂停")
    show(2, ongoing = true, actionText = "暂停")
    show(3, ongoing = true, taskId = "t")
    // An action appears only when ongoing, taskId and actionText are all given. If any one is
    // missing, actions stays null.
    listOf(1, 2, 3).forEach { assertNull(posted(it).actions) }
    show(4, ongoing = true, taskId = "t4", actionText = "继续")
    posted(4).actions.single().actionIntent.send()
    activity.intent = shadowOf(activity.application).nextStartedActivity
    // This label gives resume, so the action name follows the label text.
    assertEquals("resume||t4", consumeNotificationActionByJs())
  }

  @Test
  fun withoutPermissionOrActivityNothingIsPosted() {
    shadowOf(activity.application).denyPermissions(POST_NOTIFICATIONS)
    // Without the grant, show returns false. Once the activity is also cleared, consume returns an
    // empty string and nothing is active.
    assertFalse(show(1))
    UTSAndroid.setUniActivity(null)
    assertFalse(show(2))
    assertEquals("", consumeNotificationActionByJs())
    assertEquals(0, manager.activeNotifications.size)
  }

  /**
   * Leaving title unset makes the call throw UninitializedPropertyAccessException, which Kotlin
   * raises when an unassigned lateinit property is read.
   */
  @Test(expected = UninitializedPropertyAccessException::class)
  fun jsOptionsWithoutTitleThrow() {
    showDownloadNotificationByJs(DownloadNotificationOptionsJSONObject().apply { notificationId = 1; text = "a" })
  }
}
