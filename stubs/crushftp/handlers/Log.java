// Stand-in for the CrushFTP server's crushftp.handlers.Log: writes to standard output.
package crushftp.handlers;

public class Log {
	public static void log(String tag, int level, Object o) {
		if (o instanceof Throwable) {
			java.io.StringWriter sw = new java.io.StringWriter();
			((Throwable) o).printStackTrace(new java.io.PrintWriter(sw));
			o = sw;
		}
		System.out.println(tag + "|" + level + "|" + o);
	}
}
