// Stand-in for the AIDE development tool's ADRT log hook (adrt.ADRTLogCatReader), written here
// because no package registry serves it. The tool streamed logcat to the IDE's debugger; the app
// needs nothing from it, so the hook does nothing.
package adrt;

import android.content.Context;

public class ADRTLogCatReader {
	public static void onContext(Context context, String debuggerPackageName) {
	}
}
