// Stands in for AnyVersion's VersionParser (com.github.yoojia.anyversion): turns the fetched body into a Version.
package com.github.yoojia.anyversion;

public interface VersionParser {
	Version onParse(String response);
}
