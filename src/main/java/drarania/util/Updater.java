/*
 * Checks an update server for newer program archives and configuration files and stages them in a
 * local folder. checkUpdates uses a timestamp file to limit how often it runs, then starts a
 * thread that downloads a gzipped XML list. getItems filters the list entries by platform, version
 * and path, and each kept file is downloaded and checked against its checksum. Archives are
 * unpacked into a dist folder and leave an updates-pending marker, while config files are saved in
 * dist and named in config-list. Only when something was staged are rtconfig push entries written
 * into the configuration and the listener told the update is ready.
 */
package drarania.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import drarania.Constant;
import drarania.VersionUtil;
import drarania.config.ConfigurationManager;
import drarania.updates.UpdateConfirmationListener;
import drarania.updates.util.FileDigestVerifier;
import drarania.updates.util.FileDownloader;
import drarania.updates.util.GzipXMLFileReader;
import drarania.updates.util.Unzipper;

public class Updater extends Constant {
	/**
	 * Selects how a list entry is staged: ARCHIVE entries are unpacked into dist, CONFIG entries
	 * are downloaded straight into dist and recorded in config-list.
	 */
	enum DownloadType {
		ARCHIVE, CONFIG
	}
	
	/**
	 * One item from the update list, holding the item's attributes plus the URL base taken from
	 * its parent element's source attribute.
	 */
	static class DownloadListEntry {
		public String name;
		public DownloadType type;
		public String size;
		public String hash;
		public String version;
		public String target;
		public String source;
		
		@Override
		public String toString() {
			// Only name, type, target and version are printed, for the log line in getItems; hash
			// and source are left out.
			StringBuilder b = new StringBuilder();
			
			b.append("name="+name+", ");
			b.append("type="+type+", ");
			b.append("target="+target+", ");
			b.append("version="+version+", ");
			
			return b.toString();
		}
	}
	
    private static final Logger log = Logger.getDefaultLogger();
    private final File updatesLocation;
    private final String currentVersion;
    private final String updateServer;
    private final boolean runAsDaemon;
	
    /**
     * Default setup for the running application: files go under the updates folder of the home
     * directory, and the version and server come from the application. The worker thread is a
     * daemon, so it won't keep the JVM alive.
     */
    public Updater() {
		this.updatesLocation = new File(Environment.getDraraniaHome(), "updates");
		this.currentVersion = VersionUtil.getVersion();
		this.updateServer = ConfigurationManager.getInstance().getUpdatesServer();
		this.runAsDaemon = true;
	}
    
	/**
	 * Setup with the folder, version and server given by the caller; the worker is a non-daemon
	 * thread, so the JVM waits for a started check to finish.
	 */
	public Updater(File downloadLocation, String currentVersion, String updateServer) {
		this.updatesLocation = downloadLocation;
		this.currentVersion = currentVersion;
		this.updateServer = updateServer;
		this.runAsDaemon = false;
	}

	/**
	 * Does the work only when at least UPDATES_PERIOD has passed since the stored check time, with
	 * both times in seconds since the epoch. A missing timestamp file is created with the current
	 * time but leaves lastCheck at 0, so the first run checks at once. The listener may be asked
	 * to confirm the download and is told when files are staged.
	 */
	public void checkUpdates(final UpdateConfirmationListener confirmer) {
    	final String updatesList = "upd-list.xml.gz";
    	// Seconds, to match the value stored in the timestamp file and the UPDATES_PERIOD
    	// comparison.
    	long currentTime = System.currentTimeMillis()/1000;
    	File timestamp = new File(updatesLocation, "timestamp");
    	
    	try {
    		// let's see when we last checked for new version
    		long lastCheck = 0;
    		
    		// create or read the timestamp
			if (!timestamp.exists()) {
				log.println("Creating timestamp file");
				FileWriter timestampWriter = new FileWriter(timestamp);
				timestampWriter.write(String.valueOf(currentTime));
				timestampWriter.close();
			} else {
				log.println("Found timestamp file");
				FileReader timestampReader = new FileReader(timestamp);
				BufferedReader timestampBuffer = new BufferedReader(timestampReader);
				
				String savedTime = timestampBuffer.readLine();
				try {
					if (savedTime != null) {
						// An empty file gives a null line and leaves lastCheck at 0, which forces
						// a check.
						lastCheck = Long.parseLong(savedTime.trim());
					}
					timestampBuffer.close();
					timestampReader.close();
				} catch (NumberFormatException n) {
					// A corrupt value is treated like no previous check; the file is deleted here
					// and written again when the check thread is started.
					lastCheck = 0;
					log.println("Error reading time value. Deleting timestamp file.");
					timestampBuffer.close();
					timestampReader.close();
					timestamp.delete();
				}
			}
			
    		// check if it's time to look for updates
			// (twice per day - every 12 hours)
    		if (currentTime - lastCheck >= UPDATES_PERIOD) {
				
				log.println("Starting update check thread");
    			// Runs the download and staging work off the caller's thread; an IOException,
    			// SAXException or ParserConfigurationException inside it is printed and ends that
    			// check.
    			Thread updater = new Thread("updater") {
    				@Override
    				public void run() {
    					log.println("Updating");
    					
    					FileDownloader dl = new FileDownloader();
    					FileDigestVerifier verifier = new FileDigestVerifier();
    					List<DownloadListEntry> dlList = new LinkedList<DownloadListEntry>();
    					
    					try {
        					// download the default list 
    						dl.download(updatesLocation+System.getProperty("file.separator")+updatesList, 
        							updateServer+"/"+updatesList);
        					
        					// parse the list
        					File updateList = new File(updatesLocation, updatesList);
        					// The list is a gzipped XML document, read from the local copy just
        					// downloaded into the updates folder.
        					GzipXMLFileReader reader = new GzipXMLFileReader(updateList.getAbsolutePath());
        					Document list = reader.parse();
        					
        					NodeList nodes;
        					Node node;
        					NamedNodeMap attrMap;
        					
        					// see if we have any archive files to upgrade
        					if ((nodes = list.getElementsByTagName("dist")) != null) {
    							// Only the first dist element is read, and only when its type
    							// attribute is archive; its source attribute becomes the URL base
    							// of every item below it.
    							if ((node = nodes.item(0)) != null) {
    								attrMap = node.getAttributes();
    								
    								// check the archives type
    								if (attrMap.getNamedItem("type") != null && attrMap.getNamedItem("type").getNodeValue().equals("archive")) {
    									String source = attrMap.getNamedItem("source").getNodeValue();
    									
    									dlList.addAll(getItems(node, attrMap, source, DownloadType.ARCHIVE));
    								}
    							}
        					}
        					
        					// see if we have any config files to download
        					if ((nodes = list.getElementsByTagName("config")) != null) {
        						// Only the first config element is read; unlike dist it has no
        						// type check.
        						if ((node = nodes.item(0)) != null) {
        							attrMap = node.getAttributes();
        							String source = attrMap.getNamedItem("source").getNodeValue();

        							dlList.addAll(getItems(node, attrMap, source, DownloadType.CONFIG));

        						}
        					}
        					
        					// if we have any files to download
        					if (dlList.size() > 0) {
        						// check load mode
            					if (ConfigurationManager.getInstance().getUpdatesMode().equals("ask")) {
            						// ask the UI whether the update should be downloaded
        							if (!confirmer.confirmUpdateDownload()) {
        								// abort
        								return;
        							}
            					}
            					
            					// the list of configuration files is opened on first use
            					FileWriter configList = null;
            					
            					// download
            					try {
            					// Entries are handled in list order, archives from dist before
            					// configs. A failed checksum returns at once: files already staged
            					// stay, but push statements, deleting the list and the
            					// updateDownloaded call are skipped.
            					for (DownloadListEntry entry:dlList) {
            						if (entry.type == DownloadType.ARCHIVE) {
                						// The archive is saved directly in the updates folder
                						// under its item name and fetched from source + "/" +
                						// name.
                						File downloadLocation = new File(updatesLocation, entry.name);
            							dl.download(downloadLocation.getAbsolutePath(),
               								 entry.source+"/"+entry.name);
            						
            							// check file
            							if (verifier.verify(downloadLocation.getAbsolutePath(), 
            									entry.hash)) {

                							// unpack the archive
                							Unzipper unzipper = new Unzipper();
                							// Each verified archive is unpacked into the shared
                							// dist folder, which is created on first use, so
                							// several archives unpack into the same place.
                							File distLocation = new File(updatesLocation, "dist");
                							
                							if (!distLocation.exists()) distLocation.mkdir();
                							unzipper.unpack(distLocation.getAbsolutePath(), 
                									downloadLocation.getAbsolutePath());
                							
                							// delete archive file
                							downloadLocation.delete();
                							
                							// put marker file (indicating a pending unpacked update)
                							File pendingFlag = new File(updatesLocation, "updates-pending");
                							
                							// The marker tells that dist holds unpacked files
                							// waiting to be applied; since it is created only when
                							// missing, several archives leave one marker.
                							if (!pendingFlag.exists()) pendingFlag.createNewFile();
            							} else {
            								return;
            							}
            							
            						} else if (entry.type == DownloadType.CONFIG) {
            							// config-list is opened only when the first config entry
            							// is reached, and the FileWriter overwrites any list left
            							// from an earlier run.
            							if (configList == null) {
                							configList = new FileWriter(updatesLocation+
                									System.getProperty("file.separator")+"config-list");	
            							}
            							
            							// download current file, then check
        								String downloadLoc = updatesLocation+System.getProperty("file.separator")+
        										"dist"+System.getProperty("file.separator")+entry.name;
        								
            							// Config files go straight into dist rather than the
            							// updates folder, the same path getItems tested with
            							// isInside.
            							dl.download(downloadLoc,
            									entry.source+"/"+entry.name);
            							
            							// check file - if it is not ok, just bail out
            							if (verifier.verify(downloadLoc,
            									entry.hash)) {
            								// if it is OK, we write the file to the list
            								configList.write(entry.name+"\n");	
            							} else {
            								// if the file doesn't check out, we finish and return here
            								// so that the files already added won't be available for update
            								configList.close();
            								// Removing config-list means none of this run's config
            								// files are listed, even those that did verify; the
            								// files themselves stay in dist.
            								new File(updatesLocation, "config-list").delete();
            								return;
            							}
            						}
            					}
            					
            					} finally {
            					// close the list of configuration files, if necessary
            					if (configList != null) configList.close();
            					}
            					
            					// process push statements
            					processPushStatements(list);
            					
            					// delete list
            					updateList.delete();
            					
            					// signal updates available
            					confirmer.updateDownloaded(); 
        					}
        					
    					} catch (IOException e) {
    						e.printStackTrace();
    					} catch (SAXException e) {
    						e.printStackTrace();
    					} catch (ParserConfigurationException e) {
    						e.printStackTrace();
    					}
    				}
    			};

    			// The timestamp is written again before the thread starts, so the next check waits
    			// a full period counted from the start of this one, whether or not the download
    			// succeeds.
    			FileWriter timestampWriter = new FileWriter(timestamp);
				timestampWriter.write(String.valueOf(currentTime));
				timestampWriter.close();
    			
    			updater.setDaemon(runAsDaemon);
    			updater.start();
    		}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
    }

	/**
	 * Applies rtconfig push entries: each push child carries a parameter attribute and a target
	 * attribute, with the value as its text. A target of * applies everywhere, while windows,
	 * linux and macosx match the WINDOWS, UNIX and MACOS environments. Matching values are set by
	 * name, and the configuration is stored once after all children of the first rtconfig element
	 * are handled, even when none matched.
	 */
	private void processPushStatements(Document list) {
		// parse push arguments
		NodeList nodes;
		Node node;
		
		if ((nodes = list.getElementsByTagName("rtconfig")) != null) {
			if ((node = nodes.item(0)) != null) {
				for (int i = 0;i < node.getChildNodes().getLength();i++) {
					// Only element children named push count; whitespace text nodes between them
					// fail the node type test and are passed over.
					if (node.getChildNodes().item(i).getNodeType() == Node.ELEMENT_NODE &&
							node.getChildNodes().item(i).getNodeName().equals("push")) {
						// process push tag
						String parameter = node.getChildNodes().item(i).getAttributes().getNamedItem("parameter").getNodeValue();
						String value = node.getChildNodes().item(i).getTextContent();
						
						boolean push = false;
						
						if (node.getChildNodes().item(i).getAttributes().getNamedItem("target").getNodeValue().equals("*")) {
							push = true;
						} else {
						switch (Environment.getEnv()) {
						case WINDOWS:
							if (node.getChildNodes().item(i).getAttributes().getNamedItem("target").getNodeValue().equals("windows")) push = true;
							break;
						case UNIX:
							if (node.getChildNodes().item(i).getAttributes().getNamedItem("target").getNodeValue().equals("linux")) push = true;
							break;
						case MACOS:
							if (node.getChildNodes().item(i).getAttributes().getNamedItem("target").getNodeValue().equals("macosx")) push = true;
							break;
						}
						}
						
						if (push) {
							// execute push - store parameter
							ConfigurationManager.getInstance().setParamByName(parameter, value);
							log.println("Update: got push for ["+parameter+"]: "+value);
						}
					}
				}
			
				// OK at this point, we are pretty much done, so we store the values
				ConfigurationManager.getInstance().storeConfiguration();
			}
		}
	}

	/**
	 * Builds the download entries for one dist or config element. Each child named item gives
	 * target, version and checksum attributes, with the file name as its text, and the source
	 * passed in is shared by all of them. An item is kept only if its target fits this platform,
	 * checkVersions finds its version newer than currentVersion, and its file name stays inside
	 * its folder.
	 */
	private List<DownloadListEntry> getItems(Node parentNode, NamedNodeMap attrMap, String source, DownloadType type) throws DOMException, IOException {
		List<DownloadListEntry> filesToDownload = new LinkedList<DownloadListEntry>();
		
		for (int i = 0;i < parentNode.getChildNodes().getLength();i++) {
			DownloadListEntry entry = new DownloadListEntry();
			
			// current child node
			Node item = parentNode.getChildNodes().item(i);
			
			if (item.getNodeName().equals("item")) {
				entry.target = item.getAttributes().getNamedItem("target").getNodeValue();
				entry.name = item.getTextContent();
				entry.version = item.getAttributes().getNamedItem("version").getNodeValue();
				entry.hash = item.getAttributes().getNamedItem("checksum").getNodeValue();
				entry.type = type;
				entry.source = source;
				
				// test if target is OK, then if version is OK
				log.println("Testing file: "+entry.toString());
				
				boolean fileApplies = false;
				
				// Both * and an empty target mean every platform.
				if ("*".equals(entry.target) || "".equals(entry.target)) {
					// it's good for all environments
					fileApplies = true;
				} else {
					// it's OK for a particular environment
					switch (Environment.getEnv()) {
					case WINDOWS:
						if (entry.target.equals("windows")) fileApplies = true;
						break;
					case UNIX:
						if (entry.target.equals("linux")) fileApplies = true;
						break;
					case MACOS:
						if (entry.target.equals("macosx")) fileApplies = true;
						break;
					}
				}
				
				// see if the version applies
				fileApplies = fileApplies && checkVersions(currentVersion, entry.version);
				
				// see if the file name stays within its download folder
				if (fileApplies) {
					File base;
					File target;
					// The paths mirror where checkUpdates will write: config files in dist,
					// archives in the updates folder itself. For example an archive named ../x.zip
					// resolves outside the updates folder, so the item is dropped.
					if (type == DownloadType.CONFIG) {
						base = new File(updatesLocation, "dist");
						target = new File(updatesLocation+System.getProperty("file.separator")+
								"dist"+System.getProperty("file.separator")+entry.name);
					} else {
						base = new File(updatesLocation, ".");
						target = new File(updatesLocation, entry.name);
					}
					
					if (!isInside(base, target)) {
						log.println("File name outside of the download folder, skipping.");
						fileApplies = false;
					}
				}
				
				// if OK
				if (fileApplies) {
					// we add the file to the list of files to download
					log.println("Matched, adding for download.");
					filesToDownload.add(entry);
				}
			}
		}
		
		return filesToDownload;
	}
	
	/**
	 * Compares canonical paths, so .. segments and symbolic links are resolved first. The
	 * separator added to the base stops a sibling such as updates2 from matching a base of
	 * updates, and the base folder itself never matches.
	 */
	private static boolean isInside(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) basePath += File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}
	
	/**
	 * Returns true only when candidateVer is strictly newer, comparing dot-separated segments as
	 * integers from the left. For example, current 1.2 against candidate 1.10 gives true since 10
	 * > 2, and current 1.2.1 against candidate 1.2 gives false. A non-numeric segment makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	public static boolean checkVersions(String curVer, String candidateVer) {
		StringTokenizer newTokens, oldTokens;
		String nSeg;
		
		// basic checks
		if (curVer == null) 
			return false;
		
		if (candidateVer == null) 
			return false;
		
		// Equal strings are never an update, and this returns before any segment is parsed.
		if (curVer.equals(candidateVer)) 
			return false;
		
		newTokens = new StringTokenizer(candidateVer, ".");
		oldTokens = new StringTokenizer(curVer, ".");
		
		while (newTokens.hasMoreTokens() && oldTokens.hasMoreTokens()) {
			nSeg = newTokens.nextToken();
			
			int oldNum = Integer.parseInt(oldTokens.nextToken());
			int newNum = Integer.parseInt(nSeg);
			
			if (newNum > oldNum) 
				return true;
			else if (newNum < oldNum) 
				return false;
		}

		// Reached only when all shared segments are equal, so the candidate wins only if it has
		// more segments: current 2.0 against candidate 2.0.1 gives true.
		return newTokens.hasMoreTokens();
	}
}
