// Stands in for AnyVersion's Callback (com.github.yoojia.anyversion).
package com.github.yoojia.anyversion;

public interface Callback {
	void onVersion(Version version);
}
