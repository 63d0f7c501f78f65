// Stands in for AnyVersion's Version (com.github.yoojia.anyversion): a published version of the app.
package com.github.yoojia.anyversion;

public class Version {
	public final String name;
	public final String note;
	public final String url;
	public final int code;

	public Version(String name, String note, String url, int code) {
		this.name = name;
		this.note = note;
		this.url = url;
		this.code = code;
	}
}
