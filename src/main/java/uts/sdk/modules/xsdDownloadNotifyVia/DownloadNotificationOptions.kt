/*
 * Typed options for one download notification: id, title and text are required, and each optional
 * field stays null when unset, leaving the default to the caller.
 */
package uts.sdk.modules.xsdDownloadNotifyVia

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class DownloadNotificationOptions (
	@JsonNotNull
	open var notificationId: Number,
	@JsonNotNull
	open var title: String,
	@JsonNotNull
	open var text: String,
	open var taskId: String? = null,
	open var progress: Number? = null,
	open var indeterminate: Boolean? = null,
	open var playSound: Boolean? = null,
	open var ongoing: Boolean? = null,
	open var actionText: String? = null,
) : UTSObject()
