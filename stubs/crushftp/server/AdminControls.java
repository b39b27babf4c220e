// Stand-in for the CrushFTP server's crushftp.server.AdminControls: the admin call that makes a folder.
package crushftp.server;

import com.crushftp.client.VRL;

import java.io.File;
import java.util.Properties;

public class AdminControls {
	/** makes folder request.name in request.path */
	public static Object newFolder(Properties request, String site, boolean unused) {
		return new File(new VRL(request.getProperty("path")).getPath(), request.getProperty("name")).mkdirs() + "";
	}
}
