// Stands in for AnyVersion's NotifyStyle (com.github.yoojia.anyversion): what check() does with the version.
package com.github.yoojia.anyversion;

public enum NotifyStyle {
	/** hand every fetched version to the Callback, on the checking thread */
	Callback,
	/** if it is newer than the installed app, offer to download it in a dialog */
	Dialog
}
