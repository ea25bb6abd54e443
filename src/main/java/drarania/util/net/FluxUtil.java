package drarania.util.net;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Hashtable;
import java.util.Random;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import drarania.util.Logger;

/**
 * Fluxing: every client derives the same pronounceable domain name for the
 * day, and reads the configuration string (device, port and protocol, as in
 * "a4430u.x") from that domain's DNS TXT record.
 */
public class FluxUtil {
	private static final Logger log = Logger.getDefaultLogger();

	/**
	 * These stay null until initializePhoneticTables is called, and until then generateDomainName
	 * returns null.
	 */
	private static String[] consonants = null;
	private static String[] vowels = null;
	private static String suffix = "";
	private static String domainName = null;

	/**
	 * Sets up the consonant and vowel tables the names are built from.
	 * 
	 * @param verbose log what is done
	 */
	public static void initializePhoneticTables(boolean verbose) {
		consonants = new String[] { "b", "c", "d", "f", "g", "h", "j", "k", "l", "m", "n", "p", "r", "s", "t",
				"v", "w", "z", "br", "ch", "cr", "dr", "fl", "gr", "pl", "sh", "st", "th", "tr" };
		vowels = new String[] { "a", "e", "i", "o", "u", "ai", "ea", "ee", "io", "oo", "ou" };
		if (verbose) {
			log.println("FluxUtil: phonetic tables of " + consonants.length + " consonants and " + vowels.length + " vowels");
		}
	}

	/**
	 * @param s suffix appended to generated names, such as ".net"
	 */
	public static void setSuffix(String s) {
		suffix = s;
	}

	/**
	 * Generates the domain name of the current UTC day from consonant-vowel
	 * syllables, and keeps it for the calls given a null domain.
	 * 
	 * @param verbose log what is done
	 * @return the domain name, null when the phonetic tables are not initialized
	 */
	public static String generateDomainName(boolean verbose) {
		if (consonants == null || vowels == null) {
			return null;
		}
		// java.util.Random is the same on every platform, so the day alone decides the name
		Random random = new Random(LocalDate.now(ZoneOffset.UTC).toEpochDay());
		// A name has 3 or 4 syllables of 2 to 4 letters each, so 6 to 16 letters before the
		// suffix. Changing either table, its order or the order of the draws changes every name,
		// and all clients must match.
		int syllables = 3 + random.nextInt(2);
		StringBuilder name = new StringBuilder();
		for (int i = 0; i < syllables; i++) {
			name.append(consonants[random.nextInt(consonants.length)]);
			name.append(vowels[random.nextInt(vowels.length)]);
		}
		// The suffix is appended as given, so it carries its own dot. With the default "" the name
		// has no top-level domain.
		domainName = name + suffix;
		if (verbose) {
			log.println("FluxUtil: generated domain " + domainName);
		}
		return domainName;
	}

	/**
	 * Reads the configuration string from the domain's DNS TXT record.
	 * 
	 * @param domain the domain to ask, null for the generated one
	 * @param verbose log what is done
	 * @return the configuration string, null when there is none
	 */
	public static String getConfigurationString(String domain, boolean verbose) {
		// A null domain takes the last generated name, which is null before any generation.
		if (domain == null) domain = domainName;
		if (domain == null) return null;
		try {
			Hashtable<String, String> env = new Hashtable<String, String>();
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
			DirContext ctx = new InitialDirContext(env);
			Attribute txt;
			try {
				txt = ctx.getAttributes(domain, new String[] { "TXT" }).get("TXT");
			} finally {
				ctx.close();
			}
			if (txt == null) {
				if (verbose) log.println("FluxUtil: no TXT record for " + domain);
				return null;
			}
			// Only the first value of the TXT attribute is used, and its quote marks are removed.
			String cfg = ((String) txt.get()).replace("\"", "");
			if (verbose) log.println("FluxUtil: configuration string of " + domain + ": " + cfg);
			return cfg;
		} catch (NamingException e) {
			if (verbose) log.println("FluxUtil: could not read TXT record of " + domain + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * @param domain the domain to check, null for the generated one
	 * @return true when the domain resolves
	 */
	public static boolean validateDomainName(String domain) {
		if (domain == null) domain = domainName;
		if (domain == null) return false;
		try {
			// Any address is enough, and a lookup may block until the resolver times out.
			InetAddress.getByName(domain);
			return true;
		} catch (UnknownHostException e) {
			return false;
		}
	}
}
