// Stand-in for the uni-app x runtime, the host program that loads this plugin: only the members
// the plugin uses. The host hands it its activity.
package io.dcloud.uts

import android.app.Activity

annotation class JsonNotNull

open class UTSObject

open class UTSJSONObject

object UTSAndroid {
	private var uniActivity: Activity? = null

	fun getUniActivity(): Activity? {
		return uniActivity
	}

	fun setUniActivity(activity: Activity?) {
		uniActivity = activity
	}
}
