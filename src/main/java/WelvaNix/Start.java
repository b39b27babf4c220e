/*
 * Handles server "login" events for a single-sign-on and directory login plugin. run first checks
 * the listening server item and the connection group against the configured lists. It then hands
 * off to loadUser, which validates a signed token (MD5 over timestamp, shared secret and user),
 * may run other auth plugins, and gathers groups either from SAML groups or from directory
 * searches in getRoles. It maps configured role lines to linked VFS names, resolves home folders,
 * and builds VFS items and a path-to-privilege map that it puts back into the info Properties.
 * Per-user lookups are cached in loginCache under the upper-cased username until an expiry set
 * from cache_minutes, and Windows ACL listings from external tools are parsed into privilege
 * strings. setSettings must be called before run, because get and msg read the stored settings
 * directly.
 */
package WelvaNix;

import com.crushftp.client.Base64;
import com.crushftp.client.File_U;
import com.crushftp.client.VRL;

import crushftp.handlers.PluginTools;
import crushftp.handlers.UserTools;
import crushftp.server.ServerStatus;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Plugin entry class; every method reads its configuration from the settings field, so one
 * instance serves one configuration.
 */
public class Start extends PelnoNo.Start{
	/**
	 * Live plugin configuration; replaced by setSettings with the caller's own object, so get and
	 * msg see later edits to it.
	 */
	Properties settings = new Properties();
	String version = "6.1";
	/**
	 * Per-user cache keyed by UPPER-CASE username. Each entry holds a cloned ldapUser and, once
	 * loadUser finishes, cloned VFSItems, permissions and an expire_time in epoch milliseconds.
	 */
	Properties loginCache = new Properties();
	
	/**
	 * Builds the default configuration. Every value is a String except user_home_config, which is
	 * a nested Properties handed to PluginTools.makeFolder when home folders are created.
	 */
	public Properties getDefaults(){
		Properties p = new Properties();
		
		p.put("enabled", "false");
		p.put("debug", "false");
		
		p.put("usernameTemplate", "default");
		p.put("homeDirFields", "");
		p.put("createFolder", "true");
		p.put("appendUsername", "true");
		
		p.put("server_item", "All");
		p.put("user_connection_groups", "All");
		
		// Kept in encoded form; validateSSO calls decode_pass on it before it goes into any hash.
		p.put("sharedSecret", ServerStatus.thisObj.common_code.encode_pass("abc123", "DES"));
		p.put("return_url", "http://127.0.0.1:8080/");
		p.put("sso_url", "");
		
		p.put("version", version);
		p.put("user_multi_role_lookup", "false");
		p.put("authenticationOnly", "false");
		p.put("additional_paths", "");
		p.put("create_local_user", "false");
		p.put("create_local_user_template", "");
		p.put("create_local_user_template_task", "");
		p.put("overwrite_vfs", "true");
		p.put("domain", "doamin.local");
		p.put("randomize_home_name", "false");
		p.put("UserHome", "");
		p.put("homeDirectory", "homeDirectory");
		// Minutes a cache entry lives, multiplied by 60000 when the entry is stamped (20 gives
		// 1,200,000 ms); the special value "-1" also switches loadUser to SAML-group mode.
		p.put("cache_minutes", "20");
		p.put("groupquerydirect", "false");
		p.put("searchBase", "DC=domain,DC=com");
		p.put("key_mappings", "");
		p.put("useLocalDirectory", "false");
		p.put("ldap_roles", "");
		p.put("memberOf", "member");
		p.put("adminUsername", "ldapSearch");
		p.put("adminPassword", "fakepassword");
		p.put("ldapURL", "ldap://ldap.company.com/");
		p.put("auth_method", "simple");
		p.put("searchFilter", "sAMAccountName");
		p.put("addon_privs", "(share)(slideshow)");
		p.put("privs", "(read)(write)(view)(delete)(deletedir)(makedir)(rename)(resume)");
		p.put("createHomeDirectory", "false");
		p.put("follow_referral", "follow");
		p.put("acceptAnyCert", "false");
		p.put("timeout", "30");
		p.put("retry_fullusername_login", "true");
		p.put("simple_username_login_first", "false");
		p.put("allow_reverse", "true");
		p.put("allow_forward", "true");
		Properties pp = new Properties();
		pp.put("holder", "true");
		// Holder Properties so the key exists as an object; it is passed untouched as the
		// folder-creation config.
		p.put("user_home_config",pp);
		p.put("show_error_message", "false");
		p.put("validate_before_other_plugins", "false");
		
		return p;
	}


	public static void main(String args[]){
	}


	/**
	 * Lets the superclass see the settings first, then keeps the same reference rather than a
	 * copy.
	 */
	public void setSettings(Properties p) throws Exception {
		super.setSettings(p);
		settings = p;
	}
	
	/**
	 * Overwrites the stored version on every read so saved settings always report this code's
	 * version.
	 */
	public Properties getSettings(){
		settings.put("version", version);
		return settings;
	}
	
	/**
	 * Always returns null; the login outcome is written into info, chiefly as action "success", by
	 * loadUser. The "enabled" key must exist, or getProperty returns null and equalsIgnoreCase
	 * throws.
	 */
	public Object run(Properties info){
		if(!settings.getProperty("enabled").equalsIgnoreCase("true"))
			return null;
		if(info.getProperty("action", "").equals("login")){
			Properties user_info = (Properties)info.get("user_info");
			if(user_info==null)
				user_info = new Properties();
			boolean found_server_item = false;
			// Comma list of server items; an entry matches when it is "All", blank, or equal to
			// bind_ip_config + "_" + bind_port. For example, bind_ip_config "A" with port "21"
			// matches the entry "A_21", and an empty setting splits to one blank entry, which
			// matches everything.
			String[] server_items = get("server_item").trim().split(",");
			for(int x=0;x<server_items.length;x++){
				String s = server_items[x];
				if(s.trim().equalsIgnoreCase("All") || s.trim().length()==0 || (user_info.getProperty("bind_ip_config", "")+"_"+user_info.getProperty("bind_port","")).equals(s.trim()))
					found_server_item = true;
			}
			// Same rule for connection groups, compared against the ServerGroup value of the
			// login; entries are trimmed but the comparison is case-sensitive.
			server_items = get("user_connection_groups").trim().split(",");
			boolean found_connection_group = false;
			for(int x=0;x<server_items.length;x++){
				String s = server_items[x];
				if(s.trim().equalsIgnoreCase("All") || s.trim().length()==0 || info.getProperty("ServerGroup","").equals(s.trim()))
					found_connection_group = true;
			}
			msg("WELVANIX:found matching server config ("+get("user_connection_groups")+"):"+found_server_item+":"+found_connection_group);
			// Both lists must match before any lookup or token check happens; otherwise the login
			// is left untouched for other handlers.
			if(info.getProperty("action","").equals("login") && found_server_item && found_connection_group){
				loadUser(info);
			}
		}
		return null;
	}


	/*
	 * return all the mapped roles for a specifc user in string format
	 */
	public String roleCheck(String username, String ldap_roles) throws Exception{
		Properties info = getRoles(username, ldap_roles, new Properties());
		if(info.size()>0)
			return info.toString();
		return "";
	}
	/**
	 * Works in two phases. First it walks nested group membership outward from username, breadth
	 * first. Then, for each non-blank ldap_roles line, it runs object-scope searches to see
	 * whether the group named by that line lists any collected membership. Attributes of every
	 * matching group are appended into info as Vectors, matched lines build the "roles" text, and
	 * the membership list is stored under "memberships".
	 */
	public Properties getRoles(String username, String ldap_roles, Properties info) throws Exception{
		Vector memberships = new Vector();
		InitialDirContext ctxGC = null;
        try
        {
            SearchControls searchCtls = new SearchControls();
            // Requests the configured home-directory attribute explicitly, plus "*" for every user
            // attribute.
            String returnedAtts[] = { get("homeDirectory"), "*"};
            searchCtls.setReturningAttributes(returnedAtts);
            searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            String roles = "";
            // Binds with the admin credentials from settings; the context is closed in the finally
            // block whatever happens.
            ctxGC = this.getInitialDirContext(settings.getProperty("adminUsername"), settings.getProperty("adminPassword"));
            
            // A blank ldap_roles skips both phases, so the result then holds only an empty
            // memberships Vector.
            if(!ldap_roles.trim().equals("")){
    			Vector newMemeberships = new Vector();
    			Vector tempMemeberships;
    			newMemeberships.addElement(username);
    			int depth = 0;
    			// find all group membership for main user
    			while(newMemeberships.size()>0){
    				depth++;
    				tempMemeberships = new Vector();
    				while(newMemeberships.size()>0){
    					String mem = newMemeberships.remove(0).toString();
    					// Builds the filter. When memberOf contains "?", every "?" is replaced by
    					// the escaped value, so "(member=?)" with "u1" gives "(member=u1)".
    					// Otherwise the result is "memberOf=value", giving "member=u1" with the
    					// default setting.
    					String searchingFor = (get("memberOf").indexOf("?")>=0)?com.crushftp.client.Common.replace_str(get("memberOf"),"?",filterValue(mem)):get("memberOf")+"="+filterValue(mem);
    					NamingEnumeration answer = ctxGC.search(get("searchBase"), searchingFor, searchCtls);
    					while(answer.hasMoreElements()){
    						SearchResult o = (SearchResult)answer.nextElement();
    						tempMemeberships.addElement(o.getNameInNamespace());
    					}
    					answer.close(); 
    					// Records the name that was searched for, not its results, so the list
    					// starts with the username and repeated DNs are stored once.
    					if(memberships.indexOf(mem)<0)
    						memberships.addElement(mem);
    				}
    				newMemeberships.addAll(tempMemeberships);
    				if(depth>10)
    					break;
    			}
    			// now check each configured role line against the memberships
    			BufferedReader br = new BufferedReader(new StringReader(ldap_roles));
    			String groupLocation = "";
    			// Switches to OBJECT_SCOPE so the second phase only tests the single group entry
    			// named by each role line.
    			searchCtls.setSearchScope(SearchControls.OBJECT_SCOPE);
    			// Role lines have the form "groupDN:vfs names"; only the text before the first ":"
    			// is used as the search base, while the full line is what gets appended to roles.
    			while((groupLocation = br.readLine())!=null){
    				if(groupLocation.trim().equals(""))
    					continue;
    				for(int loop=0;loop<memberships.size();loop++){
    					String mem = memberships.elementAt(loop).toString();
    					String searchingFor = (get("memberOf").indexOf("?")>=0)?com.crushftp.client.Common.replace_str(get("memberOf"),"?",filterValue(mem)):get("memberOf")+"="+filterValue(mem);
    					String groupLocation2 = groupLocation;
    					if(groupLocation2.indexOf(":")>=0)
    						groupLocation2 = groupLocation2.split(":")[0];
        				msg("searchname:        "+mem);
        				msg("groupLocation:   "+groupLocation2);
        				msg("searchingFor:    "+searchingFor);
        				try{
        					// A hit means the group entry at that DN satisfies the membership
        					// filter. Because this runs once per membership, a line can be
        					// appended to roles more than once when several memberships match.
        					NamingEnumeration answer = ctxGC.search(groupLocation2, searchingFor, searchCtls);
        					if(answer.hasMoreElements()){
        						roles+= groupLocation+"\r\n";
        						/*
        						 * if a match is found, get any Vector attributes and add them to the info object
        						 */
        						SearchResult sr = (SearchResult)answer.next();
    							Attributes attrs = sr.getAttributes();
    							if (attrs != null)
    				            {
    				                Enumeration ee = attrs.getIDs();
    				                while (ee.hasMoreElements())
    				                {
    				                    String key = ee.nextElement().toString();
    				                    // Multi-valued attributes add all their values and
    				                    // single-valued ones add one. Both extend any Vector
    				                    // already stored under that key, so values from several
    				                    // matching groups accumulate.
    				                    if(attrs.get(key).size()>1){
        									Vector v = (Vector)info.get(key);
        									if(v==null)
        										v = new Vector();
    				                    	for(int x=0;x<attrs.get(key).size();x++){
	        				                    String val = attrs.get(key).get(x).toString();
	    					                	v.addElement(val);
	    					                }
	    					                info.put(key, v);
    				                    }else{
	        								Vector v = (Vector)info.get(key);
	        								if(v==null)
	        									v = new Vector();
				                    		v.addElement(attrs.get(key).get());
				                    		info.put(key, v);
				                    	}
    				                }
    							}
        						info.put("roles", roles);
        					
        					}
        				}catch(Exception e){msg("Warn:"+e);}
    				}
    			}
            }
        }catch(javax.naming.NamingException e){
        	msg(e);
        }finally{
        	if(ctxGC!=null)
        		ctxGC.close();
        }
		msg("Group lookup success:"+info);
		// Put last, so it replaces any directory attribute that happens to be named "memberships".
		info.put("memberships", memberships);
		return info;
	}
	

	/**
	 * Returns the MD5 digest as upper-case hex. BigInteger.toString(16) drops leading zeros, so a
	 * digest whose first byte is 0x0A yields 31 characters rather than 32.
	 */
	public String md5(String s) throws Exception{
		java.security.MessageDigest md5 = java.security.MessageDigest.getInstance("MD5");
	    md5.update(s.getBytes("UTF8"));
	    s = new java.math.BigInteger(1, md5.digest()).toString(16).toUpperCase();
	    return s;
	}
	
	/**
	 * Returns true only for a token whose hash matches and whose timestamp is within five minutes
	 * of now. On success it replaces the login name in info and user_info with the token's user.
	 * For the "SSO_UNI" placeholder login without an auth parameter, it instead stores a
	 * redirect_url and returns false.
	 */
	public boolean validateSSO(Properties info) throws Exception{
		Properties user_info = (Properties)info.get("user_info");
		if(user_info==null)
			return false;
	    
		Properties request = (Properties)user_info.get("request");
		if(request==null)
			return false;
		
		String sharedSecret = ServerStatus.thisObj.common_code.decode_pass(settings.getProperty("sharedSecret"));
		
		// The redirect carries the return path Base64- then URL-encoded, plus the lower-case MD5
		// of path + secret. It is joined to sso_url with "&", so sso_url must already contain a
		// query string.
		if(request.getProperty("auth", "").equals("") && user_info.getProperty("user_name", "").equalsIgnoreCase("SSO_UNI")){
			// redirect to sso connection page if auth is not specified!
			String url = settings.getProperty("sso_url");
			String path = settings.getProperty("return_url")+"?u=SSO_UNI&p=none";
			String path64enc = com.crushftp.client.Common.url_encode(Base64.encodeBytes(path.getBytes("UTF8")));
			info.put("redirect_url", url+"&path="+path64enc+"&auth="+md5(path+sharedSecret).toLowerCase());
			return false;
		}
		
		// Expected token is MD5(timestamp + decoded secret + user). A missing timestamp or user
		// simply becomes the text "null" in the hashed string.
		String auth = request.getProperty("timestamp")+sharedSecret+request.getProperty("user");
	    auth = md5(auth);
	    // Accepts the hash either as computed or left-padded with zeros to 32 characters, so
	    // senders that keep leading zeros also match; the comparison ignores case.
	    if(!auth.equalsIgnoreCase(request.getProperty("auth")) && !String.format("%32s", auth).replace(' ', '0').equalsIgnoreCase(request.getProperty("auth")))
			return false;
	    // a token is good for five minutes either side of its timestamp, in seconds (or milliseconds) since 1970
	    long timestamp = Long.parseLong(request.getProperty("timestamp"));
	    // Values below 100000000000 are treated as seconds and multiplied by 1000; a 10-digit
	    // value such as 1700000000 is scaled this way, while a 13-digit millisecond value is used
	    // as is. A non-numeric timestamp throws from parseLong instead of returning false.
	    if(Math.abs(System.currentTimeMillis()-(timestamp<100000000000L?timestamp*1000:timestamp))>5*60000)
			return false;
		
		// loadUser re-reads info's username right after this call, so the token's user replaces
		// whatever name was typed.
		info.put("username", request.getProperty("user"));
		
		user_info.put("user_name", request.getProperty("user"));
		user_info.put("username", request.getProperty("user"));
		user_info.put("user_name_original", request.getProperty("user"));
		return true;
	}
	
	/**
	 * Registers with the server's stored registration values, then reads access level "E". A level
	 * of zero or less, or any exception such as a non-numeric level, is logged and gives false.
	 */
	public boolean isEnterprise(){
		try{
			crushftp.handlers.Common common_code = new crushftp.handlers.Common();
			String name = ServerStatus.SG("registration_name");
			String email = ServerStatus.SG("registration_email");
			String code = ServerStatus.SG("registration_code");
			common_code.register(name, email, code);
			int enterpriseLevel = Integer.parseInt(common_code.getRegistrationAccess("E", ServerStatus.SG("registration_code")));
			if(enterpriseLevel<=0)
				throw new Exception("Not enterprise:"+enterpriseLevel);
			return true;
		}catch(Exception ee){
			msg(ee);
		}
		return false;
	}
	
	/**
	 * Runs the whole login flow and reports success only by setting action to "success"; on
	 * rejection the action is usually left as it was. In DMZ mode it sets "failure", and when
	 * another auth plugin fails it keeps that plugin's action.
	 */
	public void loadUser(Properties info){
		if(!isEnterprise()){
			msg("License is not enterprise license!  Plugin cannot operate.");
			return;
		}
		msg("SSO_loadUser...starting.");
		boolean found_user = false;
		// The server's user record; username, userpass, root_dir and ldap_ attributes are written
		// into it only on accepting paths.
		Properties user = (Properties)info.get("user");
		
		// get users login information from the user object
		String username = info.getProperty("username");
		String password = info.getProperty("password");
		
		/*
		 * ignore anonymous login attempts
		 */
		if(username.trim().equals("") || username.equalsIgnoreCase("anonymous"))
			return;
		// True only when this call created a fresh cache entry. It gates the cache stamping at the
		// end, the ACL refresh for the home folder and the more verbose logging.
		boolean cacheNow = false;
		try{
			msg("Checking login information for user:"+username);
			// An empty password skips every check, so no result is written.
			if(!password.trim().equals("")){
				msg("Looking up user's information..."+username);
    		
				// verify user account and get any ldap properties
				boolean ok = false;
				
				// ok starts true only for a valid signed token. Later it can also become true
				// through checkLogin against the directory, SAML group matching, another plugin,
				// or the NTLM hash check.
				if(this.validateSSO(info))
					ok = true;
				
				username = info.getProperty("username");
    		
				// Only logs the case; it neither accepts nor rejects the login.
				if(!ok && UserTools.checkPassword(password)){
					msg("Validating login, ignored because it IS a DMZ token.");
				}
				
	    		// Inside the DMZ process no lookup is done here; the login is marked failed and
	    		// the work is left to the internal server.
	    		if(com.crushftp.client.Common.System2.get("crushftp.dmz.queue.sock")!=null || com.crushftp.client.Common.dmz_mode){
	    			info.put("action", "failure");
	    			return;
	    		}
				
				// SAML-group mode is signalled by cache_minutes "-1" and uses saml_groups passed
				// in info instead of directory role lookups.
				boolean SAML_groups = settings.getProperty("cache_minutes", "5").equals("-1");
				Properties ldapUser = null;
				// Names starting with "SSO_" bypass all lookups, so the placeholder login cannot
				// reach the directory or the cache.
				if(!username.startsWith("SSO_") && !username.equalsIgnoreCase("") && !username.equalsIgnoreCase("ANONYMOUS")){
					if(com.crushftp.client.Common.System2.get("crushftp.dmz.queue.sock")!=null || com.crushftp.client.Common.dmz_mode){
		    			return;
			    	}
					
					// remove user from cache if not authenticated anymore
					if(loginCache.containsKey(username.toUpperCase())){
						Properties cache = (Properties)loginCache.get(username.toUpperCase());
						if(System.currentTimeMillis()>Long.parseLong(cache.getProperty("expire_time","0"))){
							// expire cache!
							loginCache.remove(username.toUpperCase());
						}
					}
					// check whether the local user exists when only authenticating
					msg("authenticationOnly="+get("authenticationOnly"));
					// Stores "true" or "false" depending on whether a local user with this name
					// exists in the login's server group; the later acceptance branches key off
					// this string.
					if(get("authenticationOnly").equals("true"))
						info.put("authenticationOnlyExists", (UserTools.ut.getUser(info.getProperty("ServerGroup"), username, false)!=null)+"");
					// get ldap user if we have a cached user
					if(loginCache.containsKey(username.toUpperCase()) && !get("authenticationOnly").equals("true")){
						Properties cache = (Properties)loginCache.get(username.toUpperCase());
						msg("Using cache for user:"+username+" expires in:"+new java.util.Date(Long.parseLong(cache.getProperty("expire_time","0"))));
						
						// get cached ldapUser info
						ldapUser = (Properties)com.crushftp.client.Common.CLONE(cache.get("ldapUser"));
						if(!password.startsWith("NTLM:") && !ok)
    						ok = checkLogin(ldapUser.getProperty("fullUsernamePath"), username, ServerStatus.thisObj.common_code.encode_pass(password, "DES"), null);
					}else if(ok && (!get("authenticationOnly").equals("true") || SAML_groups)){
						
						// Run other Auth plugins if selected
		    			String prior_action = info.getProperty("action","");
		    			crushftp.handlers.Common.runOtherPlugins(info, true, settings);
		    			msg("Ran other plugin:"+info.getProperty("ran_other_plugin", "false"));
		    			if(info.getProperty("ran_other_plugin", "false").equals("true")){
		    				msg("Ran other plugin result:"+info.getProperty("action", ""));
		    				if(!info.getProperty("action","").equals("success"))
		    					return;
		    				info.put("ran_other_plugin", "false");
		    				info.put("action", prior_action);

		    				ldapUser = new Properties();
		    				found_user = true;
		    			}
		    			// get group info from the SAML groups
		    			if(SAML_groups){
		    				ldapUser = new Properties();
							String roles = "";
		    				boolean found = true;
							try{
								BufferedReader br = new BufferedReader(new StringReader(get("ldap_roles")));
								if(!get("ldap_roles").trim().equals(""))
									found = false;
								// Removed from info so the raw SAML group list is not carried any
								// further into the session.
								Vector groups = (Vector)info.remove("saml_groups");
								if(groups!=null){
								String data = "";
								while((data=br.readLine())!=null){
									if(groups.indexOf(data.trim().split(":")[0].trim())>=0){
										found = true;
										roles+=data + "\r\n";
									}
								}
								}
							}catch(Exception e){msg(e);}
		    				ldapUser.put("roles", roles);
		    				ldapUser.put("username", username);
		    				if(found)
		    					ok = true;
		    			}
		    			msg("saml_provider_url:"+get("saml_provider_url")+"  for username:"+username);
		    			// A directory lookup happens only outside SAML mode, and only when
		    			// saml_provider_url is unset or no ldapUser exists yet; a plugin-provided
		    			// empty ldapUser therefore still triggers a lookup when no provider URL is
		    			// set.
		    			if(!SAML_groups && (get("saml_provider_url")==null || ldapUser==null))
	    					ldapUser = lookupUser(username);	    			
		    			msg("ldapUser:"+((ldapUser!=null)?ldapUser.size()+"":"null"));
						if(ldapUser!=null && ldapUser.size()>0 && !SAML_groups){
        					
							msg("Getting LDAP roles:"+ldapUser.getProperty("fullUsernamePath")+" / "+username);
            				// look up the mapped roles
        					String roles = roleCheck(ldapUser.getProperty("fullUsernamePath"), get("ldap_roles"), true);
        					if(roles.trim().equals(""))
	            				roles = roleCheck(username, get("ldap_roles"), true);

	            			// add the user multi-role lookup (if configured)
    						roles = getMultiRoles(ldapUser, roles);
	            			ldapUser.put("roles", roles);
	            			ldapUser.put("username", username);
	            		
    						// add cached ldapUser info
							Properties cache = new Properties();
							cache.put("ldapUser", com.crushftp.client.Common.CLONE(ldapUser));
							loginCache.put(username.toUpperCase(), cache);
							cacheNow = true;
            			
    						// authentication login
    						if(!password.startsWith("NTLM:") && !ok)
	        					ok = checkLogin(ldapUser.getProperty("fullUsernamePath"), username, ServerStatus.thisObj.common_code.encode_pass(password, "DES"), null);
    					}else if(!SAML_groups)
    						ok = false;
					}
					// Passwords prefixed "NTLM:" are not sent to checkLogin; they get one last
					// check as an MD4 hash against the stored user.
					if(ldapUser!=null && !ok && password.startsWith("NTLM:")){
						try{
							if(UserTools.ut.validateMd4(username, password, ""))
								ok = true;
						}catch(Exception e){msg(e);}
					}
				}
            
				msg("authenticationOnlyExists="+info.getProperty("authenticationOnlyExists",""));
				
				// Authentication-only with an existing local user: the server loads that local
				// account, and the plugin only supplies the credentials.
				if(ok && get("authenticationOnly").equals("true") && info.getProperty("authenticationOnlyExists","").equals("true")){
					user.put("username", username);
					user.put("userpass", password);
					found_user = true;
					info.put("authenticationOnly", "true");
				}else if(ok && get("authenticationOnly").equals("true") && get("create_local_user").equals("true") && !get("create_local_user_template").equals("") && info.getProperty("authenticationOnlyExists","").equals("false")){
					user.put("username", username);
					user.put("userpass", password);
					user.put("email", username);
					found_user = true;
					info.put("authenticationOnly", "true");
					
					// set info for create local user sub-routines
					info.put("create_local_user", "true");
					info.put("create_local_user_template", get("create_local_user_template"));
					info.put("create_local_user_template_task", get("create_local_user_template_task"));
				}
				
				// reject the login if the local user is missing and may not be created
				if(ok && get("authenticationOnly").equals("true") && info.getProperty("authenticationOnlyExists","").equals("false") && get("create_local_user").equals("false")){
					found_user = false;
					ok = false;
				}else if(ok && !get("authenticationOnly").equals("true")){
					user.put("username", lower_check(username));
					user.put("userpass", password);
					found_user = true;
							    		
					// add ldapUser info to session
            		if(ldapUser!=null){
            			// Copies each directory attribute to the user as "ldap_" + key, unwrapping
            			// up to two nested Vectors to their first element; cn stored as ["Sales"]
            			// becomes ldap_cn = "Sales". Values of 200 characters or more are logged
            			// cut to 50.
            			Enumeration keys = ldapUser.keys();
            			while(keys.hasMoreElements()){
            				String key = keys.nextElement().toString();
            				try{
            					Object o = ldapUser.get(key);
            					if(o!=null && o instanceof Vector && ((Vector)o).size()>0)
            						o = ((Vector)o).elementAt(0);
            					if(o!=null && o instanceof Vector && ((Vector)o).size()>0)
                					o = ((Vector)o).elementAt(0);
            					user.put("ldap_"+key, ""+o);
            					String str_o = o+"";
            					if(cacheNow && str_o.length()<200)
            						msg("LDAP Property:ldap_"+key+":"+str_o);
                				else if(cacheNow)
                					msg("LDAP Property:ldap_"+key+":"+str_o.substring(0,50)+"........");
            				}catch(Exception e){}
            			}
            		}
					// load ACL permissions if any exist
            		Vector VFSItems = new Vector();
		    		Properties permissions = new Properties();
		    		permissions.put("acl_permissions", "true");
		    		if(get("saml_provider_url")!=null){
		    			// remove ACL permissions for SAML users if using a SAML provider
		    			msg("Removing ACL for SAML login and using folder access rules.");
		    			permissions.remove("acl_permissions");
		    		}
		    		// Reuses cached VFS and permissions only for an entry made by an earlier
		    		// login; a fresh entry has none yet.
		    		if(loginCache.containsKey(username.toUpperCase()) && !cacheNow){
		    			Properties cache = (Properties)loginCache.get(username.toUpperCase());
		    			// get cached VFS and permissions
		    			VFSItems = (Vector)com.crushftp.client.Common.CLONE(cache.get("VFSItems"));
		    			permissions = (Properties)com.crushftp.client.Common.CLONE(cache.get("permissions"));
		    		}
		    		info.put("VFSItems", VFSItems);
		    		info.put("permissions", permissions);
		    		info.put("templateUser", get("usernameTemplate"));
		    		// set root_dir
		    		user.put("root_dir", "/");
            		// update VFS for UNI
		    		info.put("uVFS", System.getProperty("crushftp.plugins")+"plugins/SSO_VFS/"+username);
		    		info.put("overwrite_vfs", "false");
		    		
            		// get full list of roles for the user
            		String roles = "";
            		if(ldapUser!=null)
            			roles = ldapUser.getProperty("roles", "");
            		msg("Creating file system for user..."+roles);
	    			// "automap" mode: each memberOf value becomes a role line. Each line's first
	    			// RDN value, the text between the first "=" and the first ",", is then matched
	    			// case-insensitively against the server's user list. "CN=Sales,OU=G" gives
	    			// "Sales"; if a user "sales" exists, the line "CN=Sales,OU=G : sales" is
	    			// appended. The reader works on the text as it was before the loop, so
	    			// appended lines are not read again.
	    			if(settings.getProperty("ldap_roles", "").trim().equals("automap")){
	    				Vector memberOf = (Vector)ldapUser.get(get("memberOf"));
	    				if(memberOf==null)
	    					memberOf = new Vector();
	    				for(int x=0;x<memberOf.size();x++){
	    					roles+=(((String)memberOf.get(x)).trim()+"\r\n");
	    				}
	    				Vector v_lower = new Vector();
	    				UserTools.refreshUserList(((Properties)info.get("server_item")).getProperty("linkedServer"), v_lower);
	    				Vector v_normal = (Vector)v_lower.clone();
	    				for(int x=0;x<v_lower.size();x++){
	    					v_lower.setElementAt(v_lower.elementAt(x).toString().toLowerCase(), x);
	    				}
	    				BufferedReader br = new BufferedReader(new StringReader(roles));
	    				String data = "";
	    				while((data=br.readLine())!=null){
	    					String data2 = data.substring(data.indexOf("=")+1,(data.indexOf(",")>0)?data.indexOf(","):data.length()).trim();
	    					int pos = v_lower.indexOf(data2.toLowerCase());
	    					if(pos>=0){
	    						roles+=(data+" : "+v_normal.elementAt(pos)+"\r\n");
	    					}
	    				}
	    			}
	    			// also keep a list of all linked mappings we have access to which should always be the last entry
	    			Vector linked_vfs = new Vector();
	    			boolean negative_role = false;
            		// For each role line with ":", the part after the first colon is split on ";"
            		// into linked VFS names, so "CN=G:vfsA;vfsB" adds vfsA and vfsB. The Vector is
            		// already placed in info, so the additions are visible there.
            		if(roles.indexOf(":")>=0){
            			msg("Going through role entries:"+roles);
            			info.put("linked_vfs", linked_vfs);
						BufferedReader br = new BufferedReader(new StringReader(roles));
						String data = "";
						while((data=br.readLine())!=null){
							if(data.indexOf(":")>=0){
								String s = data.split(":")[1].trim();
								msg("Role entry:"+data.split(":")[0].trim()+" with VFS user:"+data.split(":")[1].trim());
		    					for(int x=0;x<s.split(";").length;x++){
		    						// A "DISABLED" entry sets negative_role, and the inner loop
		    						// then breaks before adding anything, for this line and for
		    						// every later one; the flag clears found_user after the loop.
		    						if(s.split(";")[x].trim().equalsIgnoreCase("DISABLED")){
		    							msg("User is being blocekd due to a negative role that disabled their access.");
		    							negative_role = true;
		    						}if(negative_role)
		    							break;
		    						linked_vfs.addElement(s.split(";")[x].trim());
		    					}
							}
						}
            		}
            		if(negative_role)
            			found_user = false;

	    	        			    		
		    		if(this.get("domain")!=null){
		    			Vector memberships = (Vector)permissions.get("acl_group_memberships");
		    			if(memberships==null){
		    				memberships = new Vector();
		    				
		    				memberships.addElement(this.get("domain").toUpperCase()+"\\"+ldapUser.getProperty("username"));
		    				memberships.addElement("BUILTIN\\Users");
		    				
		    				Process proc = Runtime.getRuntime().exec(("CMD;/C;groups.bat;"+ldapUser.getProperty("username")).split(";"), null, new File_U("./"));
				    		BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
				    		String data = ""; 
				    		try{
				    			while(data!=null){
				    				data = br.readLine();
				    				msg("SSO: Group memberships dsquery:" + data);
				    				// Skips blank lines and echoed command lines so only group
				    				// names are prefixed with the domain.
				    				if(data!=null && !data.trim().startsWith("dsget") && !data.trim().startsWith("samid") && !data.trim().equals("") && data.trim().indexOf("dsquery")<0){
				    					memberships.addElement(this.get("domain")+"\\"+data.trim());
				    				}
				    			}
				    		}finally{
				    			br.close();
				    		}
		    				permissions.put("acl_group_memberships", memberships);
		    			}
		    			
		    			permissions.put("acl_domain", this.get("domain"));
		    		}
	    	        			    		
	    			// homeDirFields wins when set; otherwise homeDirectory is used. Both are comma
	    			// lists of "attribute[:alias[:suffix]]" entries.
	    			String []homeDirs = null;
	    			if(get("homeDirFields")!=null && !get("homeDirFields").equals(""))
	    				homeDirs = get("homeDirFields").split(",");
	    			else
	    				homeDirs = get("homeDirectory").split(",");

	    	        			    		
	    			int home_dirs_found = 0;
	    			
	    			for(int x=0;x<homeDirs.length;x++){
	    				if(cacheNow)
	    					msg("Getting homedir field:"+homeDirs[x].trim());
	    				String homeDirVal = homeDirs[x].trim();
	    				String homeDirAlias = "";
	    				String addOn = "";
	    				// "homeDirectory:H:/docs" gives attribute homeDirectory, VFS alias H and
	    				// suffix "/docs", which is appended to every value of the attribute.
	    				if(homeDirVal.indexOf(":")>=0){
	    					homeDirAlias = homeDirVal.split(":")[1].trim();
	    					if(homeDirVal.split(":").length>2){
	    						addOn = homeDirVal.split(":")[2].trim();
	    					}
	    					homeDirVal = homeDirVal.split(":")[0].trim();
	    				}
	    				Vector vals = null;
	    				if(ldapUser!=null)
	    					vals = (Vector)ldapUser.get(homeDirVal);
	    				if(cacheNow)
	    					msg("Got homedir field:"+vals);
	    				// A missing or empty attribute becomes one "null" placeholder, so the loop
	    				// still runs once and reaches the userHome or local-folder fallbacks.
	    				if(vals==null || vals.size()==0){
	    					vals = new Vector();
	    					vals.addElement("null");
	    				}
		    			for(int xx=0;xx<vals.size();xx++){
			    			boolean foundHomeDir = false;
			    			String localPath = vals.elementAt(xx).toString().trim()+addOn;
			    			// Backslashes become slashes, and a two-slash UNC start is doubled:
			    			// "\\srv\home" becomes "//srv/home" and then "////srv/home"; paths
			    			// already starting with four slashes are left alone.
			    			localPath = com.crushftp.client.Common.replace_str(localPath, "\\", "/");
			    			if(localPath.startsWith("//") && !localPath.startsWith("////"))
			    				localPath = "//"+localPath;
			    			if(localPath.equals("null"))
			    				localPath = null;
		    				if(localPath==null && !info.getProperty("homeDirectory_userHome","").equals(""))
		    					localPath = info.getProperty("homeDirectory_userHome","");
		    				if(localPath!=null)
		    					localPath = replace_user_vars(localPath,lower_check(username),password,false,user);

			    			msg("Found HomeDir record of:"+localPath);
			    			
			    			// Only file-protocol paths are created, and only when missing and
			    			// createHomeDirectory is "true"; remote URLs are never touched here.
			    			if(localPath!=null && new VRL(localPath).getProtocol().toUpperCase().equals("FILE") && !new File_U(new VRL(localPath).getPath()).exists() && get("createHomeDirectory").equals("true")){
			    				msg("Making HomeDir:"+localPath);
			    				new File_U(new VRL(localPath).getPath()).mkdirs();
			    			}

			    			// Non-file URLs count as found without any check; a file path counts
			    			// only if it exists.
			    			if(localPath!=null && (!new VRL(localPath).getProtocol().toUpperCase().equals("FILE") || new File_U(new VRL(localPath).getPath()).exists()))
			    				foundHomeDir = true;
			    			else{
				    			// look to see if we should use local homedir
				    			msg("Homedir cannot be accessed, looking for local folder for user.");
			    				localPath = null;
			    				// Local fallback. getDefaults stores UserHome as "", so the
			    				// plugins-folder default applies only when the key is missing
			    				// entirely. The username is appended when appendUsername is
			    				// "true", and the folder is created when createFolder is "true".
			    				if(settings.getProperty("useLocalDirectory").equalsIgnoreCase("true")){
									localPath = settings.getProperty("UserHome", System.getProperty("crushftp.plugins")+"plugins/CrushLDAPUsers/");
									if(!localPath.endsWith("/"))
										localPath+="/";
									if(settings.getProperty("appendUsername", "true").equals("true"))
										localPath+=lower_check(username)+"/";
									
					            	localPath = replace_user_vars(localPath,lower_check(username),password,false,user);
					    			if(settings.getProperty("createFolder", "true").equals("true"))
					    				PluginTools.makeFolder(localPath, (Properties)settings.get("user_home_config"),  new Properties());
					    		
									if(new VRL(localPath).getProtocol().toUpperCase().equals("FILE"))
										foundHomeDir = new File_U(new VRL(localPath).getPath()).exists();
									else
										foundHomeDir = true;
				    				
				    				msg("Local folder exists:"+foundHomeDir);
					    			
				    				msg("Using local folder:"+localPath);
				    				if(foundHomeDir){
				    					home_dirs_found++;
				    				}
			    				
			    				}
			    			}
	                    	
				            // include any additional paths
				    		if(foundHomeDir){
			    				// Each additional_paths line is relative to the home folder, with
			    				// one leading slash dropped. A line "reports:(read)" with home
			    				// "/home/u1" adds permission "/U1/REPORTS/" = "(read)" and creates
			    				// "/home/u1/reports"; lines without ":" only create the folder.
			    				BufferedReader br = new BufferedReader(new StringReader(get("additional_paths")));
					    		String line = "";
					    		while((line=br.readLine())!=null){
					    			if(line.replace('\\','/').startsWith("/"))
					    				line = line.substring(1);
					    			if(line.indexOf(":")>=0){
					    				String priv = line.substring(line.indexOf(":")+1).trim();
					    				line = line.substring(0, line.indexOf(":")).replace('\\','/'); 
					    				if(line.endsWith("/"))
					    					line = line.substring(0,line.length()-1);
					    				permissions.put("/"+new File_U(localPath).getName().toUpperCase()+"/"+line.toUpperCase()+"/", priv);
					    			}
					    			line = localPath+"/"+line;
					    			line = replace_user_vars(line,lower_check(username),password,false,user);
					    			PluginTools.makeFolder(line, (Properties)settings.get("user_home_config"),  new Properties());
					    		}
				    		}
			        		// add VFS info to session
		
				    		info.put("VFSItems", VFSItems);
				    		info.put("permissions", permissions);
				    		info.put("templateUser", get("usernameTemplate"));
				    		// set root_dir
				    		user.put("root_dir", "/");

				    		// add homedirectory to VFS for SAML logins
				    		if(localPath!=null && get("saml_provider_url")!=null){
				    			// remove ACL permissions for SAML users if using a SAML provider
				    			msg("Removing ACL for SAML login and using folder access rules.");
				    			permissions.remove("acl_permissions");
				    			permissions.remove("acl_group_memberships");
				    			permissions.remove("acl_domain");
				    		
				    			if(!get("authenticationOnly").equals("true")){
					    			String unique_name = new VRL(localPath).getName();
				    				String url = new VRL(localPath).toString();
				    				if(!url.endsWith("/"))
				    					url+="/";
				            		if(!new VRL(localPath).getProtocol().toUpperCase().equals("FILE"))
				            			url = new VRL(localPath).getOriginalUrl();
				            		else
				            			url = VRL.fileFix(url);
					    			// Adds a four-character random suffix so two users whose homes
					    			// share a final folder name get distinct entry names.
					    			if(settings.getProperty("randomize_home_name", "false").equals("true"))
					    				unique_name+="_"+com.crushftp.client.Common.makeBoundary(4);
				            		// set default permissions
				            		String buildPrivs = this.replace_user_vars(this.get("privs"), username, password, false, user);
				            		permissions.put("/"+unique_name.toUpperCase()+"/", buildPrivs);
				        			
				            		Properties dir_item = new Properties();
				            		dir_item.put("url", url);
				            		dir_item.put("type", "dir");
				            		Vector v = new Vector();
				            		v.addElement(dir_item);
				            		Properties p = new Properties();
				            		p.put("dir", "/");
				            		p.put("name", unique_name);
				            		p.put("data", v);
				            		VFSItems.addElement(p);
				    				msg("Configuring VFS SAML.");
				            	
				    				home_dirs_found++;
		
				        			// update VFS for SAML
				    	            info.put("uVFS", System.getProperty("crushftp.plugins")+"plugins/SSOUsers/");
				    			}
				            	info.put("overwrite_vfs", get("overwrite_vfs"));
				    		}
				    		
				    		// disable users login if their roles were not found
				    		if(roles.trim().equals("") && get("saml_provider_url")!=null){
				    			if(settings.getProperty("ldap_roles", "").trim().indexOf("-ALL_ROLES-")>=0){
				    				msg("No roles found, but we have the accept all roles configured, allowing login."+settings.getProperty("ldap_roles", "").trim());
				    			}else if(!settings.getProperty("ldap_roles", "").trim().equals("")){
					    			msg("No matching roles found for SAML user, blocking login attempt! Possible roles:"+settings.getProperty("ldap_roles", "").trim());
					    			found_user = false;
				    			}
				    		}
				    		
				    		// Non-SAML path: ACLs are read from disk only when there was no cache
				    		// entry or this call just made one.
				    		if(foundHomeDir && get("saml_provider_url")==null){
					    		try{
					    			String homeFolderName = new VRL(localPath).getName();
				    				String url = new VRL(localPath).toString();
				    				if(!url.endsWith("/"))
				    					url+="/";
				            		if(!new VRL(localPath).getProtocol().toUpperCase().equals("FILE"))
				            			url = new VRL(localPath).getOriginalUrl();
				            		else
				            			url = VRL.fileFix(url);
				            		
				            		if(!loginCache.containsKey(username.toUpperCase()) || cacheNow){
						    			getAclPermissions_accesschk(ldapUser, permissions, new File_U(localPath).getCanonicalPath(), this.get("domain"));
						    			Enumeration keys = permissions.keys();
						    			while(keys.hasMoreElements()){
						    				String key = keys.nextElement().toString();
						    				// Renames keys under the home folder to the alias: for
						    				// folder "u1" and alias "H", "/U1/DOCS/" becomes "/H/"
						    				// + "DOCS/" = "/H/DOCS/", because the cut skips the
						    				// name plus its two slashes.
						    				if(!homeDirAlias.equals("") && key.startsWith("/"+homeFolderName.toUpperCase()+"/")){
						    					Object priv = permissions.remove(key);
						    					key = "/"+homeDirAlias.toUpperCase()+"/"+key.substring(homeFolderName.length()+2);
						    					permissions.put(key, priv);
							    				msg("Using permission:"+key+":"+priv);
						    				}
						    			}
						    		
						        		Properties dir_item = new Properties();
						        		dir_item.put("url", url);
						        		dir_item.put("type", "dir");
						        		Vector v = new Vector();
						        		v.addElement(dir_item);
						        		Properties p = new Properties();
						        		p.put("dir", "/");
						        		if(homeDirAlias.equals(""))
						        			p.put("name", homeFolderName);
						        		else
						        			p.put("name", homeDirAlias);
						        		p.put("data", v);
						        		VFSItems.addElement(p);
						        		msg("Configuring VFS UNI.");
				            		}
					    			home_dirs_found++;
					    		}catch(Exception e){msg(e);}
				    		}
			    		}
		    		}
		    		// With no reachable home folder and no linked VFS entries, the user has
		    		// nothing to log into and is rejected.
		    		if(home_dirs_found==0 && linked_vfs.size()==0)
		    			found_user = false;
				}
			}
		}catch(Exception e){
			msg(e);
		}
		
		// create a cached item for the session
		if(cacheNow){
			Properties cache = (Properties)loginCache.get(username.toUpperCase());
			cache.put("VFSItems", com.crushftp.client.Common.CLONE(info.get("VFSItems")));
			cache.put("permissions", com.crushftp.client.Common.CLONE(info.get("permissions")));
			cache.put("expire_time", (System.currentTimeMillis()+(60000*Integer.parseInt(settings.getProperty("cache_minutes","5"))))+"");
		}
		
		// undo authentication if we only want authentication
		info.put("authenticationOnly", get("authenticationOnly"));
		
		if(cacheNow)
			msg("found_user:"+found_user);
		if(cacheNow)
			msg("authenticationOnlyExists:"+info.getProperty("authenticationOnlyExists",""));
		
		// Only success is ever written here; a rejected login leaves the action as the caller set
		// it.
		if(found_user){
			info.put("action", "success");
		}
	}
	
	
	/**
	 * Runs accesschk.exe on the folder, adding the "s" flag when the path ends with a backslash,
	 * and parses its listing. A line not starting with a space or tab names an object and begins a
	 * record. Lines starting with a space carry a header in the first four characters and an
	 * account name after it; tab-indented lines carry single rights for that account. Rights are
	 * merged only for accounts in acl_group_memberships, which must already be in permissions.
	 */
	public Properties getAclPermissions_accesschk(Properties ldapUser, Properties permissions, String localPath, String domain) throws Exception{
		Vector memberships = (Vector)permissions.get("acl_group_memberships");
		msg("SSO: Group memberships:" + memberships);
		Process proc = Runtime.getRuntime().exec(("accesschk.exe;-accepteula;-"+(localPath.endsWith("\\")?"s":"")+"dqvu;"+localPath).split(";"));
		BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
		String data = ""; 
		long start = System.currentTimeMillis();
		try{
		
			Properties rec = null;
			String ug = "";
			String ug_header = "";
			boolean foundAccess = false;
			while(true){
				data = br.readLine();
				crushftp.handlers.Common.debug(3, "SSO: ACL"+data);
				// When the tool reports no matching objects, the folder itself gets "(resume)"
				// only and parsing stops.
				if(data!=null && data.toUpperCase().indexOf("NO MATCHING OBJECTS")>=0){
					String path = localPath.replace('\\', '/');
					if(!path.startsWith("/"))
						path = "/"+path;
					if(path.endsWith("/"))
						path = path.substring(0,path.length()-1);
					permissions.put("/"+com.crushftp.client.Common.last(path).toUpperCase()+"/", "(resume)");
					break;
				}
				if(data!=null && (data.startsWith(" ")||data.startsWith("\t"))){
					// Integrity-level lines are skipped so they are not read as an account entry.
					if(data.trim().startsWith("Medium Mandatory"))
						continue;
					if(!data.startsWith("\t")){
						ug = data.substring(4).trim();
						ug_header = data.substring(0,4).trim();
						continue;
					}else{
						data = data.trim();
						String privs = data.toUpperCase();
						// lookup to see if the user is the owner or in a configured group
						if(memberships.indexOf(ug)>=0){
							foundAccess = true;
							String s = rec.getProperty("priv", "");
							if(ug_header.equals("R"))
								s += ap(s,"(read)")+ap(s,"(resume)")+ap(s,"(view)")+ap(s,"(slideshow)");
							
							if(ug_header.equals("RW"))
								s += ap(s,"(read)")+ap(s,"(rename)")+ap(s,"(resume)")+ap(s,"(view)")+ap(s,"(write)")+ap(s,"(makedir)")+ap(s,"(slideshow)");

							if(ug_header.equals("W"))
								s += ap(s,"(resume)")+ap(s,"(rename)")+ap(s,"(write)")+ap(s,"(makedir)");

							if(privs.equals("FILE_ADD_FILE"))
								s += ap(s,"(resume)")+ap(s,"(rename)")+ap(s,"(write)")+ap(s,"(makedir)");
							if(privs.equals("FILE_ADD_SUBDIRECTORY"))
								s += ap(s,"(resume)")+ap(s,"(rename)")+ap(s,"(write)")+ap(s,"(makedir)");
							
							if(privs.equals("FILE_DELETE_CHILD"))
								s += ap(s,"(delete)")+ap(s,"(deletedir)");
							
							if(privs.equals("DELETE"))
								s += ap(s,"(delete)")+ap(s,"(deletedir)");
							
							if(privs.equals("FILE_ALL_ACCESS"))
								s += ap(s,"(read)")+ap(s,"(rename)")+ap(s,"(resume)")+ap(s,"(view)")+ap(s,"(write)")+ap(s,"(makedir)")+ap(s,"(delete)")+ap(s,"(deletedir)")+ap(s,"(slideshow)");
							
							// An account line with no header letters overrides everything gathered
							// for it with "(invisible)".
							if(ug_header.equals(""))
								s = "(invisible)"; 
							
							rec.put(ug.toUpperCase(), s);
							rec.put("priv", s);
						}
					}
				}else{
					// When the next object line, or the end of output, arrives, the finished
					// record is written under its path relative to localPath's parent, upper-cased
					// and ending with "/".
					if(rec!=null && rec.getProperty("path")!=null){
						
						// add access and remove mapped drive from path
						
						String path2 = rec.getProperty("path");
						if(!path2.endsWith("/"))
							path2+="/";
						
						String path = localPath.replace('\\','/');
						if(!path.startsWith("/"))
							path = "/"+path;
						if(!path.endsWith("/"))
							path+="/";
						path = com.crushftp.client.Common.all_but_last(path);
						path2 = path2.substring(path.length()-1).toUpperCase();
						
						// A path with no matching account is hidden. A matching one is skipped
						// when the nearest ancestor already in the map has exactly the same
						// privileges; otherwise it is written with addon_privs appended.
						if(!foundAccess)
							permissions.put(path2, "(invisible)");
						boolean add = true;
						String path3 = path2;
						while(!path3.equals("") && foundAccess){
							path3 = com.crushftp.client.Common.all_but_last(path3);
							if(permissions.containsKey(path3)){
								add = true;
								if(permissions.getProperty(path3).equals(rec.getProperty("priv")))
									add = false;
								break;
							}
						}
						
						
						if(add && foundAccess){
							msg("Adding permission:"+path2+":"+rec.getProperty("priv"));
							permissions.put(path2, rec.getProperty("priv")+settings.getProperty("addon_privs", ""));
						}
					}
					
					// Reaching the end of output happens here, after the last record has been
					// flushed.
					if(data==null)				
						break;
					foundAccess = false;
					rec = new Properties();
					// start a new record for this path
					String path = data.trim().replace('\\','/');
					if(!path.startsWith("/"))
						path = "/"+path;
					if(!path.endsWith("/"))
						path+="/";
					rec.put("path", path);
				}
			}
		}finally{
			br.close();
			proc.destroy();
		}
		// Prints the parse time in milliseconds to standard output.
		System.out.println(System.currentTimeMillis()-start);
		return permissions;
	}


	public Properties getAclPermissions_icacls(Properties ldapUser, Properties permissions, String localPath, String domain) throws Exception{
		Vector memberships = (Vector)ldapUser.get("memberships");
		for(int x=0;x<memberships.size();x++){
			String s = memberships.elementAt(x).toString();
			if(s.indexOf("\\")<0){
				s = domain+"\\"+s.substring(s.indexOf("=")+1,s.indexOf(",")).toUpperCase().trim(); 
				memberships.setElementAt(s, x);
			}
		}
		memberships.addElement(domain.toUpperCase()+"\\"+ldapUser.getProperty("username"));
		Process proc = Runtime.getRuntime().exec(("icacls;"+localPath+";/T").split(";"));
		BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
		String data = ""; 
		long start = System.currentTimeMillis();
		try{
		
			boolean inRecord = false;
			Properties rec = null;
			boolean foundPriv = true;
			boolean added = false;
			boolean isDir = false;
			boolean inheritPrivs = false;
			boolean continueAfterAdd = false;
			// mark/reset allows peeking at the following line; the peek only works while no more
			// than 1000 characters have been read since the mark.
			br.mark(1000);
			int offset = 0;
			while((data=br.readLine())!=null){
				// see if we are at the end of this record
				if(data.trim().equals("") || data.indexOf(";")>=0){
					inRecord = false;
					br.mark(1000);
					continueAfterAdd = true;
				}
				// is this a site specific entry or a sub-folder entry
				if(!inRecord){
					if(rec!=null && rec.getProperty("path")!=null){
						
						// add access and remove mapped drive from path
						
						String path2 = rec.getProperty("path");
						if(!path2.endsWith("/") && isDir)
							path2+="/";
						
						String path = localPath.replace('\\','/');
						if(!path.startsWith("/"))
							path = "/"+path;
						if(!path.endsWith("/") && isDir)
							path+="/";
						path = com.crushftp.client.Common.all_but_last(path);
						// A record with a matching entry is written with addon_privs added. A
						// record with none is hidden with "(invisible)" unless an ancestor already
						// covered it by inheritance.
						if(added)
							permissions.put(path2.substring(path.length()-1).toUpperCase(), rec.getProperty("priv")+settings.getProperty("addon_privs", ""));
						else if(!inheritPrivs)
							permissions.put(path2.substring(path.length()-1).toUpperCase()+"/", "(invisible)");
					}
					rec = new Properties();
					if(continueAfterAdd){
						continueAfterAdd = false;
						continue;
					}
					inheritPrivs = false;
					inRecord = true;
					added = false;
					foundPriv = false;
					isDir = false;
					// peek at the next line to find where the path column ends
					String line2 = br.readLine();
					br.reset();
					br.readLine();
					offset = 0;
					while(line2.charAt(offset++)==' '){
					}
					offset--;
					
					String path = data.substring(0, offset).trim().replace('\\','/');
					if(!path.startsWith("/"))
						path = "/"+path;
					rec.put("path", path);
				}
				
				// The account is the text between the path column and the last ":", and the rights
				// are the rest, including that colon.
				String ug = data.substring(offset,data.lastIndexOf(":")).trim();
				String privs = data.substring(data.lastIndexOf(":")).trim().toUpperCase();
				
				// Turns "(OI)(CI)(F)" into ",:,OI,,CI,,F,," so each right can be found as ",X,"
				// without matching inside longer codes.
				privs = ","+privs.replace('(',',').replace(')',',').replace(' ',',')+",";
				// lookup to see if the user is the owner or in a configured group
				if(memberships.indexOf(ug)>=0 && data.indexOf(domain+"\\")>=0){
					boolean needPriv = true;
					// An inherited entry (",I,") is skipped when some ancestor path already has a
					// permission, and inheritPrivs then stops the record from being hidden;
					// without such an ancestor it is processed like an explicit right.
					if(privs.indexOf(",I,")>=0){
						needPriv = false;
						boolean found = false;
						String path2 = rec.getProperty("path");
						if(!path2.endsWith("/") && isDir)
							path2+="/";
						
						String path = localPath.replace('\\','/');
						if(!path.startsWith("/"))
							path = "/"+path;
						if(!path.endsWith("/") && isDir)
							path+="/";
						path = com.crushftp.client.Common.all_but_last(path);
						path2 = path2.substring(path.length()-1).toUpperCase();
						
						if(path2==null)
							return permissions;
						
						while(!path2.equals("")){
							path2 = com.crushftp.client.Common.all_but_last(path2);
							if(permissions.containsKey(path2)){
								inheritPrivs = true;
								found = true;
								break;
							}
						}
						if(!found){
							needPriv = true;
						}
					}
					if(needPriv){
						// process each priv 
						// if new item, reset information, otherwise add to the Properties object			
						if(!added)
							foundPriv = true;
						String s = rec.getProperty("priv", "");
						//(RX)
						//(OI)(CI)(F)
						//(OI)(CI)(IO)(DE,WD)
						//(CI)(RD,AD,REA,IA,RA,X)
						//DENY(OI)(CI)(IO)(RD,WA,REA,RA,D,Rc,DC)
						
						if(privs.indexOf(",R,")>=0)
							s += ap(s,"(read)")+ap(s,"(resume)")+ap(s,"(view)");
						if(privs.indexOf(",RX,")>=0)
							s += ap(s,"(read)")+ap(s,"(resume)")+ap(s,"(view)");
						if(privs.indexOf(",GR,")>=0)
							s += ap(s,"(read)")+ap(s,"(resume)")+ap(s,"(view)");
						if(privs.indexOf(",RD,")>=0)
							s += ap(s,"(read)")+ap(s,"(resume)")+ap(s,"(view)");
						if(privs.indexOf(",M,")>=0)
							s += ap(s,"(read)")+ap(s,"(resume)")+ap(s,"(view)")+ap(s,"(write)")+ap(s,"(makedir)");
						if(privs.indexOf(",GA,")>=0)
							s += ap(s,"(read)")+ap(s,"(resume)")+ap(s,"(view)")+ap(s,"(write)")+ap(s,"(makedir)");

						
						if(privs.indexOf(",W,")>=0)
							s += ap(s,"(resume)")+ap(s,"(write)")+ap(s,"(makedir)");
						if(privs.indexOf(",WD,")>=0)
							s += ap(s,"(resume)")+ap(s,"(write)");
						if(privs.indexOf(",AD,")>=0)
							s += ap(s,"(resume)")+ap(s,"(write)")+ap(s,"(makedir)");

						if(privs.indexOf(",GW,")>=0)
							s += ap(s,"(resume)")+ap(s,"(write)")+ap(s,"(makedir)");

						
						if(privs.indexOf(",D,")>=0)
							s += ap(s,"(delete)")+ap(s,"(deletedir)");
						if(privs.indexOf(",DE,")>=0)
							s += ap(s,"(delete)")+ap(s,"(deletedir)");

						if(privs.indexOf(",F,")>=0)
							s += ap(s,"(read)")+ap(s,"(resume)")+ap(s,"(view)")+ap(s,"(write)")+ap(s,"(makedir)")+ap(s,"(delete)")+ap(s,"(deletedir)");

						// N or DENY replaces everything gathered so far with "(invisible)".
						if(privs.indexOf(",N,")>=0)
							s = ("(invisible)");
						if(privs.indexOf(",DENY,")>=0)
							s = ("(invisible)");
	
						
						// Object, container or inherit-only flags mark the record as a directory,
						// so its key gets a trailing "/".
						if(privs.indexOf(",OI,")>=0)
							isDir = true;
						if(privs.indexOf(",IO,")>=0)
							isDir = true;
						if(privs.indexOf(",CI,")>=0)
							isDir = true;
						
						rec.put(ug.toUpperCase(), s);
						rec.put("priv", s);
					}
				}
				if(foundPriv && !added){
					added = true;
				}
			}
		}finally{
			br.close();
			proc.destroy();
		}
		System.out.println(System.currentTimeMillis()-start);
		return permissions;
	}


	/**
	 * Returns s2 only when s1 does not already contain it, so chained appends never repeat a
	 * token; with s = "(read)", ap(s,"(read)") is "" and ap(s,"(view)") is "(view)".
	 */
	public String ap(String s1, String s2){
		if(s1.indexOf(s2)<0)
			return s2;
		return "";
	}

	/**
	 * Returns null for absent keys; loadUser relies on this, treating a non-null saml_provider_url
	 * as SAML mode.
	 */
	public String get(String key){
		return settings.getProperty(key);
	}
	/**
	 * Logs only when debug is "true"; the key must exist, since a null value would throw here.
	 */
	public void msg(String s){
		if(settings.getProperty("debug").equals("true"))
			crushftp.handlers.Common.debug(0, "WelvaNix:"+s);
	}
	public void msg(Exception e){
		if(settings.getProperty("debug").equals("true"))
			crushftp.handlers.Common.debug(0, e);
	}
	/**
	 * Lower-cases the name only when the JVM property crushftp.lowercase_usernames is "true".
	 */
	public static String lower_check(String username){
		return (System.getProperty("crushftp.lowercase_usernames", "false").equals("true") ? username.toLowerCase() : username);
	}

}
