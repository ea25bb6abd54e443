package drarania.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;

import drarania.util.Environment;
import drarania.util.Logger;

/**
 *
 * This class process configuration template stored in serverFile.
 * 
 */
public class ConfigurationPatch {	
	private String templateFile = null;
	private String configString = null;
	private Hashtable<String, String> parameters;
	private boolean noAuth = true;
	private final char DELIMITER = ' ';
	
	// Configuration string definition
	private final int UNDEFINED = -1;
	private final int IFDEV_TUN = 0;
	private final int IFDEV_TAP = 1;
	private final int PROTO_TCP = 0;
	private final int PROTO_UDP = 1;
	private int DEV_OFFSET = 0;
	private int protoOffset = 4;
	
	private boolean patchAvailable;
	private String cmdl;
	
	// Spawn constants
	private final int SPAWN_CAFILE = 0;
	private final int SPAWN_CERTFILE = 1;
	private final int SPAWN_KEYFILE = 2;
	
	private String certFile = null;
	private String keyFile = null;
	private String caFile = null;

	/**
	 * UNDEFINED (-1) marks that no configuration string was processed. The dev, proto and port
	 * values then keep their previous values on later calls.
	 */
	private int srv_port = UNDEFINED;
	private int dev = UNDEFINED;
	private int proto = UNDEFINED;
	
	/** Tells whether the patcher is available or not
     * @return true when patch is available, otherwise false
     */
	public boolean isPatchAvailable() { return patchAvailable; }
	
	private void initialize(String t, String cfg) {
		patchAvailable = false;
		this.templateFile = t;
		this.configString = cfg;
		cmdl = null;
		parameters = new Hashtable<String, String>(); 
	}
	
	public ConfigurationPatch(String template) {
		initialize(template, null);
	}
	
	/** Creates a new instance of ConfigurationPatcher
     * @param template full path to the template file i.e. /home/user/.drarania/template.tmp
     * @param cfg full configuration string as stored in .conf.spf file
     */
	public ConfigurationPatch(String template, String cfg) {
		initialize(template, cfg);
	}
	
	/** Saves a new configuration string. This is important as this patcher can
     * be reused accross connection i.e. in case of connection flap.
     * @param c configuration sting
     */	
	public void setConfigurationString(String c) {
		this.configString = c;
	}
	
	private boolean isVowel(char c) {
		char x = Character.toLowerCase(c);
		return (x == 'a' || x == 'e' || x == 'i' ||
				x == 'o' || x == 'u');
	}
	
	private void processConfigurationString(String c) {
		if (c == null)
			return;

		// To retrieve endpoint, we need to know protocol offset
		protoOffset = c.substring(0, c.indexOf('.')).length() - 1;

		// Retrieve TAP/TUN device
		if (Character.isDigit(c.charAt(DEV_OFFSET))) { // even - tun, odd - tap
			// The device is decided by the first character, as a digit's parity or vowel versus
			// other. In "a4430u.x", 'a' is a vowel, which gives tun.
			if ((Character.getNumericValue(c.charAt(DEV_OFFSET)) % 2) == 0)
				dev = IFDEV_TUN;
			else
				dev = IFDEV_TAP;
		}
		else { // consonants - tap, vowels - tun
			if (isVowel(c.charAt(DEV_OFFSET)))
				dev = IFDEV_TUN;
			else
				dev = IFDEV_TAP;
		}
	
		// Retrieve protocol
		if (Character.isDigit(c.charAt(protoOffset))) { // odd - tcp, even - udp
			// In "a4430u.x", the character at offset 5 is 'u', a vowel, which gives tcp.
			if ((Character.getNumericValue(c.charAt(protoOffset)) % 2) == 0)
				proto = PROTO_UDP;
			else
				proto = PROTO_TCP;
		}
		else { // consonants - udp, vowels - tcp
			if (isVowel(c.charAt(protoOffset)))
				proto = PROTO_TCP;
			else
				proto = PROTO_UDP;
		}

		// Retrieve ENDPOINT port
		srv_port = Integer.valueOf(c.substring(DEV_OFFSET+1, protoOffset));
	}

	/** Tells whether authentication credentials are required or not
     * @return true when required, otherwise false
     */
	public boolean isAuthenticationRequired() { return !noAuth; }
	
	/** Performs pre-processing of the template file
     */
	public void processTemplate() {
		try {
			String l;
			
			FileWriter writer = null;
			String tagEnd = null;
			boolean tagBegin = false;
			
			FileReader reader = new FileReader(templateFile);
			BufferedReader buffer = new BufferedReader(reader);
			
			processConfigurationString(configString);
			// The remote endpoints are read anew from the template on each run.
			parameters.remove("remote");
		    while ((l = buffer.readLine()) != null) {
		    	// Blank lines and lines starting with '#' or ';' are skipped, including inside ca,
		    	// cert and key blocks.
		    	if ((l.isEmpty()) || (l.charAt(0) == '#') || (l.charAt(0) == ';'))
		    		continue;
		    	
		    	// Inside a tag block, every line up to the matching closing tag goes to the
		    	// spawned file instead of being parsed as a parameter.
		    	if (tagBegin && tagEnd != null) {
		    		if (l.startsWith(tagEnd)) {
		    			tagBegin = false;
		    			tagEnd = null;

		    			// Nothing to save at the moment
		    			
		    			writer.close();
		    		} else
		    			writer.write(l + "\n");
		    		continue;
		    	}
		    			    	
		    	// Check for tags
		    	File spawned;
		    	// If the temporary file cannot be created, the opening tag line falls through and
		    	// is parsed as an ordinary parameter.
		    	if (l.startsWith("<ca>")) {
		    		if ((spawned = spawnTempConfigurationFile("ca.crt", SPAWN_CAFILE)) != null) {
		    			tagBegin = true;
		    			tagEnd = "</ca>";
		    			writer = new FileWriter(spawned);

		    			// continue with next line
		    			continue;
		    		}
		    	} else if (l.startsWith("<cert>")) {
		    		if ((spawned = spawnTempConfigurationFile("cert.crt", SPAWN_CERTFILE)) != null) {
		    			tagBegin = true;
		    			tagEnd = "</cert>";
		    			writer = new FileWriter(spawned);

		    			// continue with next line
		    			continue;
		    		}
		    	} else if (l.startsWith("<key>")) {
		    		if ((spawned = spawnTempConfigurationFile("host.key", SPAWN_KEYFILE)) != null) {
		    			tagBegin = true;
		    			tagEnd = "</key>";
		    			writer = new FileWriter(spawned);

		    			// continue with next line
		    			continue;
		    		}
		    	}
		    	
		    	String name = "";
		    	String value = "";
		    	int idx = l.indexOf(DELIMITER);
		    	
		    	if (idx > 0) {
		    		name = l.substring(0, idx).trim();
		    		value = l.substring(idx+1).trim();
			    	// Remove inline comment
			    	if ((value.indexOf('#') != -1) || (value.indexOf(';') != -1)) {
			    		// The value is cut at the first '#' if there is one, otherwise at the
			    		// first ';'. For "1194 ; a # b", the cut is at '#', leaving "1194 ; a".
			    		int k = value.indexOf('#');
			    		if (k < 0) k = value.indexOf(';');
			    		value = value.substring(0, k).trim();
			    	}
			    	
			    	// Several remote lines are joined with commas and split apart again after
			    	// parsing.
			    	if (name.equals("remote")) {
			    		// Yes, there may be multiple remote endpoints
			    		if (parameters.containsKey("remote"))
			    			value = parameters.get("remote") + "," + value;
			    	}
			    	
			    	parameters.put(name, value);
		    	} else {
		    		// Name only parameter
		    		parameters.put(l.trim(), "");
		    	}
		    	
		    	// Any line that is exactly auth-user-pass marks credentials as required. The flag
		    	// is never reset to true afterwards.
		    	if (l.trim().equals("auth-user-pass"))
		    		noAuth = false;
		    }
		    // A block the template does not close is closed here.
		    if (tagBegin) writer.close();
		    buffer.close();
		    
		}
		catch(FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
		// We have to take care of dev, proto and remote parameters
		if (dev != UNDEFINED) {
			switch (dev) {
				case IFDEV_TUN:
					parameters.put("dev", "tun");
					break;
				case IFDEV_TAP:
					parameters.put("dev", "tap");
					break;
			}
		}
		
		if (proto != UNDEFINED) {
			switch (proto) {
				case PROTO_TCP:
					parameters.put("proto", "tcp");
					break;
				case PROTO_UDP:
					parameters.put("proto", "udp");
					break;					
			}
		}
		
		if (srv_port != UNDEFINED && parameters.containsKey("remote")) {
			String[] p = parameters.get("remote").split(",");
			StringBuffer b = new StringBuffer();

			// Build new entry, we retain original host IP address
			// and replace the port
			b.append(p[0].split("\\s")[0] + " " + srv_port);
			
			for (int i = 1; i < p.length; ++i)
				b.append(" --remote " + p[i].split("\\s")[0] + " " + srv_port); 
			
			parameters.put("remote", b.toString());
		}

		// patchAvailable is set even after a read error. Clearing cmdl forces the command line to
		// be rebuilt from the new parameters.
		patchAvailable= true;
		cmdl = null;
	}
	
	/** Returns an iterator over the parameter names parsed from template file
	 * @return iterator of parameter names
	 */
	public Iterator<String> getParametersList() { return parameters.keySet().iterator(); }
	
	/** Returns string that can be used as command line display. This applies
	 * to some probably non-portable call operations that may be applied
	 * when calling OpenVPN client.
	 * @return build command line
	 */
	public String buildCommandLineParametersString() {
		// The result is cached until processTemplate runs again. Option order follows Hashtable
		// iteration and is unspecified.
		if (cmdl != null)
			return cmdl;
		
		if (parameters.isEmpty())
			return null;
		
		Iterator<String> i = getParametersList();
		StringBuffer sb = new StringBuffer();
		while (i.hasNext()) {
			String n = i.next();
			// An entry with an empty name is skipped. Name-only options are emitted as a bare
			// flag, for example "--auth-user-pass ".
			if (n.isEmpty())
				continue;
			String s = parameters.get(n);
			n = "--" + n + " ";
			if (s.isEmpty())
				sb.append(n);
			else
				sb.append(n + s + " ");
		}

		cmdl = sb.toString();
		return cmdl;
	}
	
	/** Creates a temporary configuration file in temp location.
	 * @param name Name of the file to be created
	 * @param spawnType SPAWN_CAFILE = 0, SPAWN_CERTFILE = 1, SPAWN_KEYFILE = 2  
	 * @return Newly created file
	 */
	private File spawnTempConfigurationFile(String name, int spawnType) {
		// Each spawn type uses a fixed file name, so processing the template again replaces the
		// earlier file at the same path.
		String fileName = Environment.getTempFileLocation() + System.getProperty("file.separator") + "spwnd" + name; 
		File spawned = new File(fileName);
		if (spawned.exists())
			spawned.delete();
	
		// Create file
		try {
			spawned.createNewFile();
		} catch (IOException e) {
			return null;
		}
		
		// Make sure that the file gets deleted on exit
		spawned.deleteOnExit();
		Logger.getDefaultLogger().println("ConfigurationPatcher: spawn file " + fileName);
		
		switch (spawnType) {
			case SPAWN_CAFILE:
				caFile = fileName;
				break;
			case SPAWN_CERTFILE:
				certFile = fileName;
				break;
			case SPAWN_KEYFILE:
				keyFile = fileName;
				break;
		}
		
		return spawned;
	}
	
	public String getCertFileName() {
		return certFile;
	}

	public String getCAFileName() {
		return caFile;
	}

	public String getKeyFileName() {
		return keyFile;
	}
	
	public int getProto() {
		return proto;
	}
}
