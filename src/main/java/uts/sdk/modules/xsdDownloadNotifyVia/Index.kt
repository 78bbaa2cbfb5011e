/*
 * Exposes the native download-notification calls as module functions, plus ByJs variants that take
 * JSON-object options. Each ByJs function calls the matching lambda, so both paths behave the
 * same.
 */
package uts.sdk.modules.xsdDownloadNotifyVia

import uts.xsd.downloadnotifyvia.DownloadNotificationNative

val requestNotificationPermission = fun() {
	DownloadNotificationNative.requestNotificationPermission();
}
val showDownloadNotification = fun(options: DownloadNotificationOptions) : Boolean {
	// Nulls become defaults before crossing to native: empty task id and label, progress 0 and all
	// flags false, so options with only id, title and text give a silent, tap-dismissible bar at
	// 0%.
	return DownloadNotificationNative.showNotification(options.notificationId, options.title, options.text, (options.taskId ?: ""), (options.progress ?: 0), (options.indeterminate ?: false), (options.playSound ?: false), (options.ongoing ?: false), (options.actionText ?: ""));
}
val cancelDownloadNotification = fun(notificationId: Number) {
	DownloadNotificationNative.cancelNotification(notificationId);
}
val consumeNotificationAction = fun() : String {
	return DownloadNotificationNative.consumePendingAction();
}
fun requestNotificationPermissionByJs(): Unit {
    return requestNotificationPermission()
}
fun showDownloadNotificationByJs(options: DownloadNotificationOptionsJSONObject): Boolean {
    // Copies each field into typed options; an unassigned required field throws here, before
    // anything is posted.
    return showDownloadNotification(DownloadNotificationOptions(notificationId = options.notificationId, title = options.title, text = options.text, taskId = options.taskId, progress = options.progress, indeterminate = options.indeterminate, playSound = options.playSound, ongoing = options.ongoing, actionText = options.actionText))
}
fun cancelDownloadNotificationByJs(notificationId: Number): Unit {
    return cancelDownloadNotification(notificationId)
}
fun consumeNotificationActionByJs(): String {
    return consumeNotificationAction()
}
