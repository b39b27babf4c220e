// The example host: does the CrushFTP server's part in loading and calling a plug-in, and no more.
//   Host <Name> run username=... password=... [request.FIELD=...] [ServerGroup=...] [other info keys=...]
//   Host <Name> test... [key=value ...]
// Loads <Name>.Start by name, overlays example/<Name>.properties on its getDefaults(), calls setSettings,
// then the method named, and prints the login's info (run) or what the method returns.
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.TreeSet;

public class Host {
	public static void main(String[] args) throws Exception {
		System.setProperty("crushftp.plugins", "./"); // the server's own folder, set before it loads a plug-in
		Object plugin = Class.forName(args[0] + ".Start").getDeclaredConstructor().newInstance();
		Properties settings = (Properties) plugin.getClass().getMethod("getDefaults").invoke(plugin);
		try (FileInputStream in = new FileInputStream("example/" + args[0] + ".properties")) {
			settings.load(in);
		}
		plugin.getClass().getMethod("setSettings", Properties.class).invoke(plugin, settings);
		Properties p = new Properties();
		for (int x = 2; x < args.length; x++)
			p.put(args[x].substring(0, args[x].indexOf("=")), args[x].substring(args[x].indexOf("=") + 1));
		if (args[1].equals("run")) {
			Properties info = login(p);
			plugin.getClass().getMethod("run", Properties.class).invoke(plugin, info);
			for (Object key : new TreeSet<Object>(info.keySet()))
				System.out.println(key + "=" + info.get(key));
			return;
		}
		for (Method m : plugin.getClass().getMethods())
			if (m.getName().equals(args[1]))
				System.out.println(m.getParameterTypes().length == 0 ? m.invoke(plugin) : m.invoke(plugin, p));
	}

	/** the info the server hands in for a login */
	static Properties login(Properties p) {
		Properties info = new Properties();
		Properties user_info = new Properties();
		Properties request = new Properties();
		Properties server_item = new Properties();
		for (String key : p.stringPropertyNames())
			if (key.startsWith("request."))
				request.put(key.substring("request.".length()), p.getProperty(key));
			else
				info.put(key, p.getProperty(key));
		info.put("action", "login");
		info.put("username", p.getProperty("username", ""));
		info.put("password", p.getProperty("password", ""));
		info.put("ServerGroup", p.getProperty("ServerGroup", "MainUsers"));
		info.put("user", new Properties());
		user_info.put("user_name", info.getProperty("username"));
		user_info.put("request", request);
		info.put("user_info", user_info);
		server_item.put("linkedServer", info.getProperty("ServerGroup"));
		info.put("server_item", server_item);
		return info;
	}
}
