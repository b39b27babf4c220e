// Stand-in for the CrushFTP server's crushftp.handlers.PluginTools: home folders on local paths and file: URLs.
package crushftp.handlers;

import com.crushftp.client.VRL;

import java.io.File;
import java.util.Properties;

public class PluginTools {
	public static boolean home_exists(String path, Properties config, Properties clientCache) {
		VRL vrl = new VRL(path);
		return vrl.getProtocol().equals("FILE") && new File(vrl.getPath()).exists();
	}

	public static void makeFolder(String path, Properties config, Properties clientCache) {
		VRL vrl = new VRL(path);
		if (vrl.getProtocol().equals("FILE"))
			new File(vrl.getPath()).mkdirs();
	}
}
