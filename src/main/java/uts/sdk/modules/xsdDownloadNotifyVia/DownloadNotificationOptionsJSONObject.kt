/*
 * JSON-object form of the same options, filled field by field; nulls mean unset, and reading a
 * lateinit required field before it is assigned throws.
 */
package uts.sdk.modules.xsdDownloadNotifyVia

import io.dcloud.uts.UTSJSONObject

open class DownloadNotificationOptionsJSONObject(): UTSJSONObject() {
	open lateinit var notificationId: Number
	open lateinit var title: String
	open lateinit var text: String
	open var taskId: String? = null
	open var progress: Number? = null
	open var indeterminate: Boolean? = null
	open var playSound: Boolean? = null
	open var ongoing: Boolean? = null
	open var actionText: String? = null
}
