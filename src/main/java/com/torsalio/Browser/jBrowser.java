/*
 * Runs a WAP browser on a MIDP device: menus, forms and lists turn user commands into requests,
 * loadUrl records each request and starts a thread whose run method answers it from the "cache"
 * record store or fetches it over HTTP, and handleResponse passes the body to the WML parser and
 * renderer or to the image path. Every response body travels through the one shared charBuffer,
 * while savedChars keeps the last accepted deck so a failed, oversized or rejected load can be
 * replaced by it. The "jBrowser" record store holds the homepage in record 1, bookmark lines in
 * record 4 and the install time in record 5, and cookies that carry an expiry go to the "Cookies"
 * store. A history vector with a static index drives Back, and the loading flag keeps one request
 * at a time: loadUrl refuses new work until a load ends or cancelLoad clears it.
 */
package com.torsalio.Browser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import com.torsalio.codec.Base64Codec;
import com.torsalio.pool.ObjectPool;
import com.torsalio.wml.WmlElement;
import com.torsalio.wml.WmlItem;
import com.torsalio.wml.WmlParser;

/**
 * Acts as the MIDlet, as the command listener of every screen it builds and as the Runnable of
 * each load thread; ActionCodes provides constants such as NONE_CODE, used in handleHttpResponse.
 */
public class jBrowser extends MIDlet implements Runnable, CommandListener, ActionCodes {

	/**
	 * MAX_BOOKMARKS caps the entries in bookmark record 4 and sizes the arrays its parsers fill;
	 * LINE_BUFFER_SIZE is the char capacity for one name=url line read from that record.
	 */
	private static final int FIRST_INDEX = 0, SECOND_INDEX = 1, MAX_BOOKMARKS = 10, LINE_BUFFER_SIZE = 300;

	/**
	 * The request types of loadUrl.
	 */
	public static final int REQUEST_GET = 1, REQUEST_POST = 2;

	private Display display = null;
	private BrowserCanvas mainCanvas = null;	
	private List menuList = null, bookmarkList = null, bookmarkOptionsList = null, cacheList = null;
	private Form  settingsForm = null, authForm = null, goUrlForm = null, confirmForm = null, editBookmarkForm = null, addBookmarkForm = null, aboutForm = null;
	private Screen dataEntryBox = null;
	private Alert alert =null;
	/**
	 * Used to request garbage collection at start-up and after each WML parse.
	 */
	private static Runtime runtime = Runtime.getRuntime();


	private static final Command
	menuCommand = new Command("Menu",Command.SCREEN,0),
	exitCommand = new Command("Exit",Command.SCREEN,1),
	backCommand = new Command("Back",Command.BACK,1);

	public static final Command
	saveCommand = new Command("Save",Command.SCREEN,0),
	cancelCommand = new Command("Cancel",Command.SCREEN,1);

	private static final Command
	goCommand = new Command("Go",Command.SCREEN,0),
	okCommand = new Command("Ok",Command.SCREEN,0),
	deleteCommand = new Command("Delete",Command.SCREEN,0),
	addCommand = new Command("Add",Command.SCREEN,0);


	/**
	 * Both stores are static and reopened on demand: pauseApp closes them and clears the
	 * references, and the cache methods open cacheStore for each operation and close it again
	 * before returning.
	 */
	private static RecordStore mainStore = null, cacheStore = null;
	/**
	 * Created once by the init methods and read back by commandAction when the command of their
	 * form fires.
	 */
	private static TextField urlField, homepageField, usernameField, passwordField, bookmarkNameField, bookmarkUrlField, newBookmarkNameField, newBookmarkUrlField;
	private static Ticker ticker = new Ticker("Acme Wireless Inc. Unwiring the Internet........."); 	
	/**
	 * Mirrors the first entry of cacheList after OK; run, addToCache and findCacheIndex skip the
	 * cache while it is false.
	 */
	private boolean cacheEnabled = true;
	/**
	 * requestType with currentUrl and postData below hold the latest request set by loadUrl, so
	 * reload and the authorization retry can send it again unchanged.
	 */
	private int  requestType;
	private String currentUrl, postData, homepage;

	/**
	 * historyNavigation marks a load started from Back, so pushHistory does not add it again and
	 * the renderer is told; historyLocked blocks pushes while renderWml replays the saved deck.
	 */
	private boolean  historyNavigation = false, historyLocked = false;
	/**
	 * Index of the history entry on screen; -1 while the history is empty, so the first push makes
	 * it 0. restorePreviousUrl and navigateHistory read it.
	 */
	private static int historyIndex = -1;
	
	/**
	 * Created on the first push; holds NameValuePair entries of url and post data, where null data
	 * means the page was a GET.
	 */
	private Vector history = null;

	public String authUser = null, authPassword = null, authRealm = null;

	/**
	 * True from loadUrl until the load ends, fails or is cancelled; loadUrl, goBack, reload and
	 * the Back menu entry do nothing while it is set.
	 */
	private boolean loading = false;
	private WmlRenderer renderer = null;
	/**
	 * cancelled is set by cancelLoad so the interrupted load ends without an alert; reloading
	 * makes run bypass the cache and pushHistory skip the entry, and run clears it when done.
	 */
	private boolean cancelled = false, reloading = false;

	/**
	 * Set through setReferer and sent as the Referer header by the next fetch only, which clears
	 * it.
	 */
	private String referer = null;


	/**
	 * Pools filled in initPools: the WML parser takes elements and links from pageElements and
	 * linkPool, and slotPool goes to the renderer; pageCards and pageLinks receive each parse.
	 */
	private ObjectPool pageElements = null, linkPool = null, slotPool = null;
	private Vector pageCards = null, pageLinks = null;
	private Vector renderSlots = null;

	/**
	 * charBuffer receives every response body and cache hit, up to 6000 chars; savedChars with
	 * savedCharCount, savedContentType and savedUrl holds the last deck accepted, so a failed load
	 * can be rendered from it again.
	 */
	private char[] charBuffer = null, savedChars = null;
	/**
	 * Holds image bytes for renderer.loadDeck, either converted from charBuffer or filled directly
	 * by readFromCache.
	 */
	private byte[] byteBuffer = null;
	private int savedCharCount = 0;
	private String savedContentType = null, savedUrl = null;

	/**
	 * Kept in a field so cancelLoad, on the UI thread, can close the connection that fetch is
	 * blocked on.
	 */
	private HttpConnection httpConnection = null;
	private Thread thread = null;

	private StringItem confirmText = null;
	/**
	 * Five rows of {url prefix, cookie} for cookies without an expiry, filled in order by
	 * storeCookie and read by getCookie.
	 */
	private String [][] cookieCache = null;

	/**
	 * Builds all screens, pools and stores at construction, so startApp only has to show the
	 * canvas and check the install time.
	 */
	public jBrowser() {
		initComponents();
	}

	/**
	 * Shows the canvas, then reads the install time from record 5: when none is stored the current
	 * time is written, and once more than 60 days (60 * 24 * 60 * 60 * 1000 ms) have passed the
	 * confirm form takes over the display and both of its commands exit.
	 */
	public void startApp() {
		display.setCurrent(mainCanvas);
		long installTime = readInstallTime();
		if (installTime <= 0) 
			storeInstallTime();		
		else {
			if ((System.currentTimeMillis() - installTime)  > (60 * 24 * 60 * 60 * 1000L))
				showConfirm(2);
		}
	}

	/**
	 * Opens mainStore when start-up or pauseApp left it null, then reads record 5 as the 8-byte
	 * long written by storeInstallTime. An empty record or any exception, such as a missing record
	 * 5, yields 0, which callers treat as no install time.
	 */
	private long  readInstallTime() {
		long installed = 0L;
		ByteArrayInputStream bin = null; DataInputStream din = null;
		try {
			if (mainStore == null)
				mainStore = RecordStore.openRecordStore("jBrowser", true);
			if (mainStore != null) {
				byte [] binstall = mainStore.getRecord(5);
				if (binstall != null && binstall.length > 0) {
					bin = new ByteArrayInputStream(binstall);
					din = new DataInputStream(bin);
					installed = din.readLong();
					din.close(); din = null;
					bin.close(); bin = null;
				}									
			}					
		}catch(Exception e) {System.out.println("Exception in getInstallation time "+e);}
		finally {
			try {
				if (bin != null) {bin.close(); bin = null; }
				if (din != null) {din.close(); din = null; }
			}catch(Exception e) {}
		}
		return installed;
	}

	/**
	 * Writes the current time as an 8-byte long into record 5. It relies on mainStore being open
	 * and on record 5 existing, which readInstallTime and initRecordStore arrange; otherwise the
	 * exception is only printed and nothing is stored.
	 */
	private void storeInstallTime() {
		try {
			if (mainStore != null) {
				long installed = System.currentTimeMillis();
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				DataOutputStream dout = new DataOutputStream(bout);
				dout.writeLong(installed);
				byte [] binstall = bout.toByteArray();
				mainStore.setRecord(5, binstall, 0, binstall.length);
				dout.close(); dout = null;
				bout.close(); bout = null;
			}
		}catch(Exception e) {System.out.println("Exception in store installation time : "+e);}
	}

	/**
	 * The order matters: the text fields and bookmark list exist before initRecordStore fills
	 * them, and initPools creates the pools and buffers before the renderer receives them.
	 */
	private void initComponents() {
		runtime.gc();
		display = Display.getDisplay(this);
		initHomeScreen();
		initMenu();
		initSettingsForm();
		initGoUrlForm();
		initConfirmForm();		
		initBookmarkList();
		initBookmarkOptions();
		initBookmarkForms();
		initCacheList();
		initAboutForm();
		initTextBox();
		initAlert();		
		initRecordStore();
		initAuthForm();	
		initPools();
		// Room for five session cookies, each row {url prefix, cookie}.
		cookieCache = new String [5][2];
		renderer = new WmlRenderer(this, slotPool, renderSlots, charBuffer, byteBuffer);
		runtime.gc();                
	}

	/**
	 * The pools are filled up front so parsing and rendering reuse objects instead of allocating
	 * per page; the three 6000-element buffers also bound the largest response that can be shown.
	 */
	private void initPools() {
		int count = 125;
		pageElements = new ObjectPool(count);
		linkPool = new ObjectPool(120);
		slotPool = new ObjectPool(120);
		pageCards = new Vector();
		pageLinks = new Vector();
		
		charBuffer = new char [6000];
		savedChars = new char [6000];
		byteBuffer = new byte[6000];
		
		
		// Each pass adds one WmlElement, and the first 120 passes also add one WmlItem and one
		// PageItem, so the pools hold 125, 120 and 120 objects.
		for(int j=0;j<count;j++) {
			pageElements.push(new WmlElement());
			if (j < 120) 
				{linkPool.push(new WmlItem(-1,"temp")); slotPool.push(new PageItem()); }
		
		}
		renderSlots = new Vector();
	}

	/**
	 * Record layout of the "jBrowser" store: record 1 homepage, record 4 bookmark lines, record 5
	 * install time. Missing records are appended empty until there are five, because setRecord on
	 * ids 4 and 5 fails for ids that do not exist. Exceptions are swallowed, leaving the defaults
	 * in the fields.
	 */
	private void initRecordStore() {
		byte []  data = null;		
		try {
			if (mainStore != null)
				mainStore = RecordStore.openRecordStore("jBrowser", true);

			int count = mainStore.getNumRecords();
			if (count > 0 && count <= 5) {
				data = mainStore.getRecord(1);
				if ( data != null && data.length > 0)  {
					if (data != null && data.length > 2) {
						homepageField.setString(new String(data, 2, (data.length - 3)));
					}
					data = null;
				}
				// Each count gets exactly the empty records it lacks, so five exist afterward;
				// only with four or five records is record 4 already present, so only then are
				// bookmarks loaded.
				data = new byte[0];
				if (count == 1)  {
					mainStore.addRecord(data, 0, data.length);
					mainStore.addRecord(data, 0, data.length);
					mainStore.addRecord(data, 0, data.length);
					mainStore.addRecord(data, 0, data.length);
				}else if (count == 2) {
					mainStore.addRecord(data, 0, data.length);
					mainStore.addRecord(data, 0, data.length);
					mainStore.addRecord(data, 0, data.length);
					
				} else if (count == 3) {
					mainStore.addRecord(data, 0, data.length);
					mainStore.addRecord(data, 0, data.length);
				} else if (count == 4) {
					mainStore.addRecord(data, 0, data.length);
					loadBookmarks(mainStore.getRecord(4));
					data = null;
				} else if (count == 5) {
					loadBookmarks(mainStore.getRecord(4));
					data = null;
				} 
			} else {
				data = new byte[0];
				// A new store gets five empty records, giving ids 1 to 5.
				if (count == 0) {
					mainStore.addRecord(data, 0, data.length);
					mainStore.addRecord(data, 0, data.length); 
					mainStore.addRecord(data, 0, data.length); 						
					mainStore.addRecord(data, 0, data.length); 						
					mainStore.addRecord(data, 0, data.length); 						
				}
			}
		}catch(Exception e) {}
	}

	/**
	 * Parses record 4 as lines of name=url and appends each name to a freshly created
	 * bookmarkList, so the list matches the record. initBookmarkList replaces the List object, so
	 * screens shown afterward must use the field, as deleteBookmark and the save handlers do.
	 */
	private void loadBookmarks(byte [] record) {
		if ( record == null || record.length <= 0) {
			initBookmarkList(); return;
		}
		String key = null, value = null;
		String [] keys = new String[MAX_BOOKMARKS], values = new String[MAX_BOOKMARKS];
		char [] lineBuffer = new char[LINE_BUFFER_SIZE];
		int i = 0, j = 0, k = 0, in = 0, eqpos = 0, lstart = 0, lend = 0;
		initBookmarkList();
		for(int ir=0;ir<record.length;ir++) {
			lstart = 0; lend = 0; eqpos = 0;
			while(ir < record.length) {
				if ((record[ir] & 0xff) ==  '\n') break;
				lineBuffer[lstart] = (char) record[ir];
				// Only the first '=' ends the name, so a URL may hold '=' in its query.
				if (lineBuffer[lstart] == '=' && eqpos == 0) { key = new String(lineBuffer, 0, lstart); key = key.trim();
				bookmarkList.append(key, null); keys[k] = key; eqpos = lstart + 1; }
				lstart++; ir++;
			}
			key = null;
			if (eqpos != 0) { values[k++] = new String(lineBuffer, eqpos, lstart - eqpos); values[k - 1] = values[k-1].trim(); }
		}
		record = null;
	}

	/**
	 * Adds a bookmark when updateIndex is -1, or replaces the entry at list position updateIndex.
	 * Returns -1 when a field is empty, the name already exists on add, or the limit is reached; 1
	 * otherwise, including when a store exception is only printed.
	 */
	private int saveBookmark(String name, String url, int updateIndex) {
		int result = 1;
		if (name != null && name.length() > 0 && url != null && url.length() > 0) {
			try {
				byte [] record = mainStore.getRecord(4);
				int k = 0, size = 0;
				if (record != null && (size = record.length) > 0) {
					String key = null, value = null;
					String [] keys = new String[MAX_BOOKMARKS], values = new String[MAX_BOOKMARKS];
					char [] lineBuffer = new char[LINE_BUFFER_SIZE];
					int i = 0, j = 0, eqpos = 0, lstart = 0, lend = 0;
					boolean update = false;

					// Same line parse as loadBookmarks, collecting names and urls in record order
					// into keys and values, with k counting the lines that held '='.
					for(int ir=0;ir<record.length;ir++) {
						lstart = 0; lend = 0; eqpos = 0;
						while(ir < record.length) { 
							if ((record[ir] & 0xff) ==  '\n') break;
							lineBuffer[lstart] =  (char) record[ir];
							if (lineBuffer[lstart] == '=' && eqpos == 0) { key = new String(lineBuffer, 0, lstart); key = key.trim(); keys[k] = key; eqpos = lstart + 1; }
							lstart++; ir++;
						}
						key = null;
						if (eqpos != 0) { values[k++] = new String(lineBuffer, eqpos, lstart - eqpos); values[k - 1] = values[k - 1].trim(); }
					}
					record = null;
					for(int ir=0;ir<k;ir++) {
						// The duplicate test runs only on add and compares names exactly, case
						// included; on update the row at updateIndex is overwritten in place.
						if (updateIndex == -1 && keys[ir].compareTo(name) == 0) {
							showError("Shortcut for bookmark already exists, bookmark can't be saved.");
							result = -1; update = true; break;
						} else {
							if (updateIndex >=0 &&  ir == updateIndex) {
								keys[ir] = name;
								values[ir] = url;
							}
						}
					}
					// On add, i becomes the new row's index: with 10 entries, i + 1 = 11 exceeds
					// MAX_BOOKMARKS and the save is refused. On update, i is the last existing
					// index so every row is written back.
					if (updateIndex < 0 && update == false) { i = k;
					if (MAX_BOOKMARKS < (i + 1))  {
						showError("Maximum of "+MAX_BOOKMARKS+" bookmark items are allowed"); return -1; }
						else { keys[i] = name; values[i] = url;} }
					else  {i = k - 1;}  
					if (update == false) 
						writeBookmarks(keys, values, i);					
					keys = null;
					values = null;
				} else {
					// An empty record needs no parse or checks: the single line name=url\n becomes
					// record 4 and the list is rebuilt from it.
					StringBuffer sb = new StringBuffer(); sb.append(name); sb.append('=');
					sb.append(url); sb.append('\n'); byte [] newStore =  sb.toString().getBytes();
					mainStore.setRecord(4, newStore, 0, newStore.length); loadBookmarks(newStore); newStore = null; sb = null;
				}
				record = null;
			} catch(Exception e) {System.out.println("Exception in saveBookmark : "+e);}
		} else { 
			showError("One of the bookmark field is missing or it is invalid."); return -1; }
		return result;
	}

	/**
	 * Rebuilds record 4 from rows 0 to length inclusive, then reloads the list from the new bytes.
	 * Example: keys {A, B}, values {u1, u2} and length 1 give "A=u1\nB=u2\n".
	 */
	private void writeBookmarks(String [] keys, String [] values, int length) {
		StringBuffer sb = new StringBuffer();
		for(int ir=0;ir<=length;ir++) {
			sb.append(keys[ir]); sb.append('=');
			sb.append(values[ir]); sb.append('\n');
		}
		byte [] newStore =  sb.toString().getBytes();
		try { mainStore.setRecord(4, newStore, 0, newStore.length); loadBookmarks(newStore); }
		catch(Exception e) {System.out.println("Exception in bookmarksToStorage : "+e);}
		newStore = null;
		sb = null;
	}

	/**
	 * Removes the first occurrence of the exact line name=value\n from record 4 and rebuilds the
	 * list. When no line matches, the record and the current screen stay as they are.
	 */
	private void deleteBookmark(String name, String value) {
		try {
			byte [] record = mainStore.getRecord(4);
			int i = 0, size = 0, index = -1;
			String text = null;
			if (record != null && (size = record.length) > 0) {
				text = new String(record, 0, size);
				StringBuffer sb = new StringBuffer(text);
				StringBuffer linesb = new StringBuffer();
				linesb.append(name);linesb.append("=");linesb.append(value);linesb.append("\n");
				int linelength = linesb.toString().length();
				index = text.indexOf(linesb.toString());
				if (index >= 0) {
					record = sb.delete(index, index + linelength).toString().getBytes();
					sb = null; mainStore.setRecord(4, record, 0, record.length);
					loadBookmarks(record); record = null;  text = null;
					display.setCurrent(bookmarkList);
				} 
				text = null; sb = null; linesb = null;
			}
			record = null;
		} catch(Exception e) {System.out.println("Excepition in deleteBookmark : "+e);}
	}

	/**
	 * Returns {{name, url}} for the num-th line that holds '=', both trimmed, or null when num is
	 * negative or past the last such line. Counting only lines with '=' keeps num in step with
	 * bookmarkList positions, since loadBookmarks appends a name only for those lines.
	 */
	private String [][] getBookmark(int num) {
		String [][] values = null;
		try {
			if (num >=0) {
				byte[] record = mainStore.getRecord(4);
				int lineno = 0, ch = 0, index = -1, size=0, i =0, j =0, k =0, in = 0, eqpos = 0, lstart = 0, lend = 0, linelength = 0;
				if (record!= null && (size = record.length) >= 0) {
					String key = null, value = null;
					char [] lineBuffer = new char[LINE_BUFFER_SIZE];
					for(int ir=0;ir<record.length;ir++) {
						lstart = 0; lend = 0; eqpos = 0;
						while(ir < record.length) {
							if ((record[ir] & 0xff) ==  '\n')		break;
							lineBuffer[lstart] = (char) record[ir];
							if (lineBuffer[lstart] == '=' && eqpos == 0) { 
								if (lineno == num) {
									values = new String[1][2];
									values[0][0] = new String(lineBuffer, 0, lstart); values[0][0] = values[0][0].trim();} eqpos = lstart + 1;
							}
							lstart++;
							ir++;
						}
						// A line counts toward lineno only when it had '='; the matching line
						// fills the url and ends the scan.
						if (eqpos != 0)  {
							if (lineno == num)  {
								values[0][1] = new String(lineBuffer, eqpos, lstart - eqpos);
								values[0][1] = values[0][1].trim(); 
								break;
							} else 
								lineno++;
						}
					}
					key = null;
					record = null;
				}
			}
		} catch(Exception e) {System.out.println("Exception in getBookmark () : "+e);}
		return values;
	}

	private void initHomeScreen(){
		mainCanvas = new BrowserCanvas(this);
		mainCanvas.addCommand(menuCommand);
		mainCanvas.addCommand(exitCommand);
		mainCanvas.setCommandListener(this);    		
	}

	/**
	 * The entry order is part of the contract: commandAction switches on these indexes and
	 * handleKey preselects them, so inserting an entry means updating both.
	 */
	private void initMenu() {
		menuList = new List("Select Menu",Choice.IMPLICIT);
		menuList.append("Settings",null);
		menuList.append("Go",null);
		menuList.append("Stop",null);
		menuList.append("Back",null);
		menuList.append("Refresh",null);
		menuList.append("Home",null);	
		menuList.append("Bookmarks",null);
		menuList.append("Cache",null);	
		menuList.append("About",null);
		menuList.append("Exit",null);		

		menuList.addCommand(okCommand);
		menuList.addCommand(backCommand);
		menuList.setCommandListener(this);
		menuList.setTicker(ticker);
	}

	private void initSettingsForm() {
		settingsForm = new Form("Settings");
		homepageField = new TextField("Homepage : ","http://",100,TextField.URL);
		settingsForm.append(homepageField);
		settingsForm.addCommand(cancelCommand);
		settingsForm.addCommand(okCommand);
		settingsForm.setCommandListener(this);
	}

	private void initGoUrlForm() {
		goUrlForm = new Form("Go Url");
		urlField = new TextField("Enter Url : ","http://",255,TextField.URL);
		goUrlForm.append(urlField);
		goUrlForm.addCommand(goCommand);	
		goUrlForm.addCommand(cancelCommand);
		goUrlForm.setCommandListener(this);
	}

	/**
	 * Shared by three prompts; commandAction tells them apart by words in the text that
	 * showConfirm sets.
	 */
	private void initConfirmForm() {
		confirmForm = new Form("jBrowser");
		confirmText = new StringItem("","");
		confirmForm.append(confirmText);
		confirmForm.addCommand(okCommand);
		confirmForm.addCommand(cancelCommand);
		confirmForm.setCommandListener(this);
	}

	/**
	 * Called again by loadBookmarks on every reload, so each call builds a new, empty List with
	 * its commands.
	 */
	private void initBookmarkList() {
		bookmarkList = new List("Bookmarks", List.IMPLICIT);
		bookmarkList.addCommand(addCommand);
		bookmarkList.addCommand(backCommand);
		bookmarkList.setCommandListener(this);
	}

	private void initBookmarkOptions() {
		bookmarkOptionsList = new List("Bookmark Options", Choice.IMPLICIT);
		bookmarkOptionsList.append("Go", null);
		bookmarkOptionsList.append("Edit", null); 
		bookmarkOptionsList.append("Delete", null);
		bookmarkOptionsList.addCommand(backCommand);
		bookmarkOptionsList.setCommandListener(this);
	}

	private void initBookmarkForms() {
		editBookmarkForm = new Form("Edit Bookmark");
		bookmarkNameField = new TextField("Bookmark Name : ",null, 50, TextField.ANY);
		editBookmarkForm.append(bookmarkNameField);
		bookmarkUrlField = new TextField("Bookmark Url : ",null, 255, TextField.URL);
		editBookmarkForm.append(bookmarkUrlField);
		editBookmarkForm.addCommand(saveCommand);
		editBookmarkForm.addCommand(cancelCommand);
		editBookmarkForm.setCommandListener(this);		
		addBookmarkForm = new Form("Add Bookmark");
		newBookmarkNameField = new TextField("Bookmark Name : ",null, 50, TextField.ANY);
		addBookmarkForm.append(newBookmarkNameField);
		newBookmarkUrlField = new TextField("Bookmark Url : ",null, 255, TextField.URL);
		addBookmarkForm.append(newBookmarkUrlField);
		addBookmarkForm.addCommand(saveCommand);
		addBookmarkForm.addCommand(cancelCommand);
		addBookmarkForm.setCommandListener(this);
	}

	private void initCacheList() {
		// A MULTIPLE list: entry 0 is the lasting cache switch, entry 1 a one-time request to
		// empty the cache that commandAction unchecks after OK or Cancel.
		cacheList = new List("Cache", Choice.MULTIPLE);
		cacheList.append("Enable Cache", null); cacheList.append("Empty Cache", null);
		cacheList.setSelectedIndex(0, true); 		
		cacheList.addCommand(okCommand);
		cacheList.addCommand(cancelCommand);
		cacheList.setCommandListener(this);
	}

	/**
	 * Built once at construction, so the remaining-days figure is fixed at that moment.
	 */
	private void initAboutForm() {
		aboutForm = new Form("About Us");
		Image image = null;							
		try {	
			image = Image.createImage("/icons/torsalio.png");
			ImageItem imageItem = new ImageItem("", image, Item.LAYOUT_CENTER, "");
			aboutForm.append(imageItem);
			imageItem = null;
			image = null;
		} catch (Exception ex) {}
		aboutForm.append("\njBrowser");
		aboutForm.append("\nEvaluation");
		aboutForm.append("\nVersion 1.0.4");
		aboutForm.append("\n(C)Acme Wireless Inc.");
		long installTime = readInstallTime();
		// Remaining days of the 60-day period: 60 with no install time or within the first day,
		// the whole days left when between one and 59 days have passed, and 1 from 59 days on.
		// Example: 10.5 days after install, remaining is 49.5 days and the int division gives 49.
		int remainingDays = 1;
		if (installTime > 0) {
			long expiryTime = installTime + 60 * 24 * 3600 * 1000L;			
			long difference = System.currentTimeMillis() - installTime;
			if (difference > 86400000L && difference < (expiryTime - installTime - 86400000L)) {
				long remaining = (expiryTime - installTime) - difference;
				remainingDays = (int) (remaining  / 86400000L);
			} else {
				if (difference < 86400000L) 
					remainingDays = 60;
			}
		} else
			remainingDays = 60;
		aboutForm.append("\nRemaining days : "+remainingDays);
		aboutForm.addCommand(backCommand);
		aboutForm.setCommandListener(this);		
	}       

	private void initTextBox() {
		dataEntryBox = new TextBox("Enter data : ", null, 255, TextField.ANY);
		dataEntryBox.addCommand(saveCommand);
		dataEntryBox.addCommand(cancelCommand);
		dataEntryBox.setCommandListener(this);
	}

	private void initAlert() {
		// An error alert with no timeout, so the user dismisses it; showError then returns to the
		// screen that was current.
		alert = new Alert("jBrowser","",null,AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
	}

	/**
	 * The values typed here are read when OK is pressed, and the last request is then sent again
	 * with them.
	 */
	private void initAuthForm() {
		authForm = new Form(" Authorization");
		usernameField = new TextField("Username : ",null,256,TextField.ANY);
		authForm.append(usernameField);    
		passwordField = new TextField("Password : ",null,256,TextField.PASSWORD);
		authForm.append(passwordField);    
		authForm.addCommand(okCommand);  
		authForm.addCommand(cancelCommand);
		authForm.setCommandListener(this);
	}    

	/**
	 * Delegates to Display.isColor.
	 */
	public boolean supportsColor() {
		return display.isColor();
	}

	/**
	 * The references are dropped with the stores, so startApp's readInstallTime and the cache
	 * code open them again on resume.
	 */
	public void pauseApp() {
		try {
			if (mainStore != null)
				{ mainStore.closeRecordStore(); mainStore = null; }
			if (cacheStore != null)
				{ cacheStore.closeRecordStore(); cacheStore = null; }
		}catch(Exception e) {  }
	}

	public void refresh() {	}

	/**
	 * Closes both stores only when the flag is true; otherwise nothing is released.
	 */
	public void destroyApp(boolean yes) {
		if (yes == true) {			
			try {
				if (mainStore != null) 
					mainStore.closeRecordStore();
				if (cacheStore != null) 
					cacheStore.closeRecordStore();
			}catch(Exception e) {   }    
		}    
	}

	/**
	 * Dispatches on the kind of displayable and then on its identity, since one listener serves
	 * every screen.
	 */
	public void commandAction(javax.microedition.lcdui.Command c, javax.microedition.lcdui.Displayable d){ 
		if(d instanceof Canvas) { 
			if(d == mainCanvas) { 
				if(c == menuCommand)
					display.setCurrent(menuList); 
				else if(c == exitCommand)
					notifyDestroyed();   
			}
		}else if(d instanceof List) { 
			List currentList = (List)d;
			if (currentList == menuList) { 
				// The selected index follows the initMenu order, from 0 Settings to 9 Exit.
				if (c == List.SELECT_COMMAND || c == okCommand) {   
					int index = currentList.getSelectedIndex(); 
					NameValuePair backPage = null; 
					String url = null;
					switch(index) {
					case 0: 
						display.setCurrent(settingsForm); 
						break;
					case 1: 
						display.setCurrent(goUrlForm); 
						break; 
					case 2: 
						// The canvas is shown only when a load was actually cancelled.
						if (cancelLoad() > 0)					
							display.setCurrent(mainCanvas);
						break;
					case 3:
						// historyNavigation keeps the revisited page from being pushed again. An
						// entry with post data is sent again as a POST. Nothing moves while loading.
						if (loading) break;
						backPage = navigateHistory(0); 
						if (backPage != null) { 
							url = backPage.getKey();
							if (url != null) {							
								display.setCurrent(mainCanvas);
								String postData = backPage.getValue();
								historyNavigation = true;
								if (postData == null)                               
									loadUrl(REQUEST_GET, url, postData);
								else
									loadUrl(REQUEST_POST, url, postData);
								postData = null;
							}   
						} 
						url = null;
						backPage = null;          
						break;
					// reload sends the last request again and bypasses the cache.
					case 4:	display.setCurrent(mainCanvas); reload();	
						break;
					case 5:  		
						// Uses the current text of the settings field, so an edit that was never
						// saved is followed too.
						String urlString = homepageField.getString(); 
						if (urlString != null && urlString.trim().length() > 0) {
							if (loadUrl(REQUEST_GET, homepageField.getString(), null) > 0) 
								display.setCurrent(mainCanvas); 
						} else 
							showError("HomePage not set");
						break;
					case 6:display.setCurrent(bookmarkList); break;
					case 7: display.setCurrent(cacheList); break;
					case 8: display.setCurrent(aboutForm); break;
					case 9: notifyDestroyed(); break;      
					}
				} else if(c == backCommand) 
					display.setCurrent(mainCanvas); 
			} else if (currentList == bookmarkList) {
				// Only opens the options; the selected position is read again later through
				// bookmarkList.getSelectedIndex.
				if (c == List.SELECT_COMMAND) { 
					int index = bookmarkList.getSelectedIndex();
					display.setCurrent(bookmarkOptionsList);
				} else if (c == addCommand) {
					newBookmarkNameField.setString(""); newBookmarkUrlField.setString("");
					display.setCurrent(addBookmarkForm);
				}
				else if (c == backCommand) display.setCurrent(menuList);
			}else if (currentList == bookmarkOptionsList) {
				if (c == List.SELECT_COMMAND) {
					int index = currentList.getSelectedIndex(); switch(index) {
					// Go loads the stored url trimmed; the canvas is shown only when loadUrl
					// accepted the request.
					case 0: String [][] values = getBookmark(bookmarkList.getSelectedIndex());
						if (values != null) {
							String url = values[0][1]; int flg = 1;
							if (url != null && url.trim().length() > 0)          
								flg = loadUrl(REQUEST_GET, url.trim(), null);
							else {flg = -1; showError("Bookmark url not set, or it is invalid"); }
							if (flg > 0) display.setCurrent(mainCanvas);
							values = null; url = null;
						}
						break;
					// Edit fills the edit form with the stored name and url; saving then replaces
					// the row at the same list position.
					case 1: values = getBookmark(bookmarkList.getSelectedIndex());
						if (values != null) {
							bookmarkNameField.setString(values[0][0]);
							bookmarkUrlField.setString(values[0][1]);
							values = null;
							display.setCurrent(editBookmarkForm);
						}
						values = null;
						break;
					// Delete asks first; the confirm handler performs it.
					case 2:  showConfirm(3);break;
					}
				} else if (c == backCommand)
					display.setCurrent(bookmarkList);						
			} else if (currentList == cacheList) {
				if (c == okCommand) {
					// Entry 0 sets cacheEnabled; entry 1 asks for confirmation to empty the cache
					// and is unchecked so the request does not stick.
					boolean selections[] = new boolean[2];
					cacheList.getSelectedFlags(selections);
					if (selections[0]) {
						if (!cacheEnabled)
							cacheEnabled = true;
					} else {
						if (cacheEnabled)
							cacheEnabled = false;
					}
					if (selections[1]) {
						showConfirm(1);
						cacheList.setSelectedIndex(1, false);
					} else 
						display.setCurrent(menuList);
					selections = null;
				} else if (c == cancelCommand) {
					// Cancel resets the checkboxes to the current state, dropping unconfirmed
					// changes.
					if (cacheEnabled)
						cacheList.setSelectedIndex(0, true);
					else
						cacheList.setSelectedIndex(0, false);
					cacheList.setSelectedIndex(1, false);
					display.setCurrent(menuList);
				}
			}  
		} else if (d instanceof Form) {
			Form current = (Form)d;
			if (current == settingsForm) {
				if (c == cancelCommand)
					display.setCurrent(menuList);
				else if (c == okCommand) {
					// Saves record 1 as "2\n" + homepage + "\n", the layout initRecordStore reads
					// by skipping two bytes and dropping the last. With no records yet it is
					// appended, which makes it record 1.
					homepage = homepageField.getString();
					int total = -1; try { total = mainStore.getNumRecords(); } catch(Exception e) {}
					StringBuffer sb = new StringBuffer(1);
					sb.append(2);
					sb.append('\n');
					if (homepage != null) { sb.append(homepage); sb.append('\n'); }
					byte [] recordData = sb.toString().getBytes();
					try {
						if (total >= 1) {
							mainStore.setRecord(1, recordData, 0, recordData.length);
						} else
							mainStore.addRecord(recordData, 0, recordData.length);
						sb = null;
						recordData = null;
					}catch(Exception e) { showError("HomePage can't be saved"); return; }
					display.setCurrent(menuList);                                                
				}
			} else if (current == goUrlForm) {
				if (c == goCommand) {
					// The canvas is shown only when loadUrl started a load; a refusal leaves the
					// form up behind an alert.
					int flg = 1; try { 
						String url = urlField.getString();
						if (url != null && url.trim().length() > 0)          
							flg = loadUrl(REQUEST_GET, url, null);
						else { flg = -1; showError("Url not specified ");}
					}catch(Exception e) { } if (flg > 0) display.setCurrent(mainCanvas);
				} else if (c == cancelCommand)
					display.setCurrent(menuList);
			} else if (current == editBookmarkForm) {
				if (c == saveCommand) { 		              
					// The selected list position is the updateIndex, matching the row the edit
					// form was filled from.
					int flg = 1; flg = saveBookmark(bookmarkNameField.getString(), bookmarkUrlField.getString(), bookmarkList.getSelectedIndex());
					if (flg > 0) display.setCurrent(bookmarkList); 						
				} else if (c == cancelCommand) {
					display.setCurrent(bookmarkOptionsList);
				}
			} else if (current == addBookmarkForm) {
				if (c == saveCommand) { 		              
					int flg = 1; flg = saveBookmark(newBookmarkNameField.getString(), newBookmarkUrlField.getString(), -1);
					if (flg > 0) display.setCurrent(bookmarkList); 						
				} else if (c == cancelCommand) {
					display.setCurrent(bookmarkList);
				}
			} else if (current == authForm) {
				if (c == okCommand) {              
					// Stores the credentials and a realm taken from currentUrl, then resends the
					// request that got 401; fetch adds the Authorization header for urls inside
					// that realm.
					authUser = usernameField.getString();
					authPassword = passwordField.getString();
					char [] chars = currentUrl.toCharArray();
					int slash = 0, index = 0;
					if (chars  == null || chars.length <= 0) { }
					else {
						// the realm is the url up to its third '/'
						while(index < chars.length && slash != 3) {
							if (chars[index] == '/') slash++; index++;
						}
					}
					authRealm = new String(chars, 0, (slash == 3) ? index - 1 : index);
					chars = null;
					display.setCurrent(mainCanvas); loadUrl(requestType, currentUrl, postData); 
				}else if(c == cancelCommand)
					display.setCurrent(mainCanvas);
			} else if (current == aboutForm) {
				if(c == backCommand)
					display.setCurrent(menuList);					
			} else if (current == confirmForm) {
				if (c == okCommand) {
					// The prompt set by showConfirm decides the action: "cache" empties the cache
					// store, "expired" exits, "bookmark" deletes the selected bookmark. None of
					// these words begins its prompt, so the > 0 tests match.
					String string = confirmText.getText();
					if (string != null) {
						int index = -1;
						if (( index = string.indexOf("cache") )  > 0) {
							try {
								// Emptying means deleting and recreating the "cache" store. When
								// it is not open, it is opened to see whether it has records
								// before deciding.
								if (cacheStore != null && cacheStore.getSize () > 0) { 
									cacheStore.closeRecordStore(); RecordStore.deleteRecordStore("cache");
									cacheStore =  RecordStore.openRecordStore("cache", true);																										
								} else {
									if (cacheStore != null) {showError("Cache is already empty"); return; }
									try {
										cacheStore =  RecordStore.openRecordStore("cache", true);
										if (cacheStore.getNumRecords() > 0) {
											cacheStore.closeRecordStore(); RecordStore.deleteRecordStore("cache");
											cacheStore =  RecordStore.openRecordStore("cache", true);
										} else {showError("Cache is already empty");}
									} catch( Exception e) {}
								}																                        
							}catch(Exception e) {}
							display.setCurrent(mainCanvas);
						} else if ((index = string.indexOf("expired")) > 0) {
							notifyDestroyed();
						} else if ((index = string.indexOf("bookmark")) > 0) {
							String [][] bookmark = getBookmark(bookmarkList.getSelectedIndex());
							if (bookmark != null) {
								deleteBookmark(bookmark[0][0], bookmark[0][1]);
							}
							display.setCurrent(bookmarkList); }
					} 
				}else if (c == cancelCommand) { String string = confirmText.getText(); int index = -1;
					if ((index = string.indexOf("cache")) > 0) {
						display.setCurrent(menuList);
					} else if ((index = string.indexOf("expired")) > 0) {
						notifyDestroyed();
					} else if ((index = string.indexOf("bookmark")) > 0) {
						display.setCurrent(bookmarkList);
					}
				}
			}
		}
	}	

	/**
	 * Plays the error sound and shows the alert, returning to the screen that was current when it
	 * is dismissed.
	 */
	public void showError(String message) {
		Displayable current = display.getCurrent();
		alert.setString(message);
		AlertType.ERROR.playSound(display);
		display.setCurrent(alert,current);
	}


	/**
	 * Family 1 asks to empty the cache, 2 reports the expired period, 3 asks to delete a bookmark;
	 * each text carries the word that the confirm handler searches for.
	 */
	public void showConfirm(int family) {
		if (family == 1) {
			confirmText.setText("Do you want to delete cache ?");
			display.setCurrent(confirmForm);
		} else if (family == 2) {
			confirmText.setText("Evaluation period of jBrowser expired, exiting....");
			display.setCurrent(confirmForm);
		} else if (family == 3) {
			confirmText.setText("Do you want to delete selected bookmark ?");
			display.setCurrent(confirmForm);
		}
	}

	public int loadUrl(int requestType, String url, String postData) {
		int result = -1;
		if (loading == false) { 
			if (url != null) {
				if ((url.startsWith("http://") || url.startsWith("https://")) && url.trim().length() >= 8) {
					int index = -1;
					// Any http(s) URL that contains "mailto:" or "wtai://" anywhere is refused with an
					// alert, as a link resolves either against the page's URL.
					if ((index = url.indexOf("mailto:")) >= 0) {
						showError("Service of using \"mailto:\" is not available in the current version !");
						return -1;
					}else if ((index = url.indexOf("wtai://")) >= 0) {
						showError("Access to WAP Telephony applicaions by \"wtai:\\\\\" is not supported in the current version !");
						return -1;
					} 
				} else {
					showError("Invalid url found. Request can't be processed");
					return -1;
				}
			} 
			mainCanvas.startSpinner();
			this.requestType = requestType;
			currentUrl = url;
			this.postData = postData;
			// Set here, not only in run, so a second request before the thread starts is refused.
			loading = true;
			thread = new Thread(this);		
			thread.start();
			result = 1;
		}
		return result;
	}

	/**
	 * Runs on the load thread. A cache hit is rendered from charBuffer, or byteBuffer for images;
	 * a miss goes to fetch. Any exception ends the load with currentUrl put back to the page on
	 * screen.
	 */
	public void run() {
		try {
			loading = true; cancelled = false;   
			int cacheLength = 0;
			StringBuffer sb = new StringBuffer();
			if (cacheEnabled == true && reloading == false) {
				String urlString = currentUrl;
				int index = -1;
				if((index = urlString.indexOf('#')) > 0) //removing local ref
					urlString = urlString.substring(0,index);
				// readFromCache reopens and closes the store itself; when the store is closed it
				// is opened here first only to check for records.
				if (cacheStore != null) {
					cacheLength = readFromCache(sb, urlString, postData);
				} else if (cacheStore == null) {
					try {
						cacheStore =  RecordStore.openRecordStore("cache", true);
						if (cacheStore.getNumRecords() > 0) {
							cacheLength = readFromCache(sb, urlString, postData);
						}
					} catch(Exception e) { } finally {
						if (cacheStore != null) {
							try {
								cacheStore.closeRecordStore(); cacheStore = null;
							} catch(Exception e) {}
						}                                        
					}
				}
			}	
			// The content type comes back through sb, and a hit passes cached true so the page is
			// not written to the cache again.
			if (cacheLength > 0) {
				String contentType = sb.toString(); sb = null;
				handleResponse(contentType, charBuffer, cacheLength, currentUrl, postData, true);
			} else {
				sb = null;
				fetch(requestType, currentUrl, postData, null);
			}
		} catch (Exception e) { 
			// A cancel also closes the connection, so an IOException is expected in that case and
			// no alert is shown. A runtime exception, such as a refused network permission, ends
			// the load the same way.
			httpConnection = null;                       
			restorePreviousUrl(); loading = false;
			if (cancelled == false) {
				showError("There was no response. Server could be down or is not responding "); 
			} else
				cancelled = false;
		}
		if (reloading == true) reloading = false;
	}

	/**
	 * Synchronized with renderWml on this object. Builds the request url, adds authorization,
	 * headers, cookie, referer and post body, then reads a 200 or 100 body into charBuffer and
	 * hands it on according to the status.
	 */
	private synchronized void fetch(int requestType, String url, String postData, String referer) throws IOException {
		InputStream is = null;
		OutputStream os = null;
		int index = 0, total = 0;
		int maxLength = charBuffer.length;                       
		String location = null;
		String contentType = null;
		int code = -1;
		try {                                        
			String  urlString = url;
			try { 
				index = url.indexOf('#');        
				if (index > 0) {
					urlString = url.substring(0, index);
					String urlCopy = url.substring(index + 1);
					index = urlCopy.indexOf('?');
					if (index > 0) {
						String queryString = urlCopy.substring(index);
						urlString = urlString.concat(queryString);
					}
				}   
			} catch(Exception ex) {} 
			try { 
				if (urlString.indexOf('/', 7)	< 0) urlString = urlString.concat("/");
			} catch(Exception ex) {}
			try {                                        
				if ((index = urlString.indexOf('?')) > 0 && urlString.endsWith("?") == true)
					urlString = urlString.substring(0, index);
			} catch(Exception ex) {}                        	
			httpConnection = (HttpConnection) Connector.open(urlString);
			// Credentials go only to urls within the stored realm, as HTTP Basic: "Basic "
			// followed by the Base64 of user:password.
			if (authRealm != null && isWithinRealm(url, authRealm) && authUser != null && authPassword != null) {	
				StringBuffer credentials = new StringBuffer(1);
				credentials.append(authUser);
				credentials.append(':');
				credentials.append(authPassword);
				byte [] codedBytes = Base64Codec.encode(credentials.toString().getBytes());
				String encodedString = new String(codedBytes, 0, codedBytes.length);
				credentials.delete(0, credentials.length());
				credentials.append("Basic ");
				credentials.append(encodedString);
				String credString = credentials.toString();
				credentials = null; encodedString = null;
				httpConnection.setRequestProperty("Authorization",credString);
			}          
			// Announces the WML and image types that handleResponse can show; Connection Close
			// asks the server to end the connection after this response.
			httpConnection.setRequestProperty("Accept", "text/vnd.wap.wml, application/vnd.wap.wmlc, image/vnd.wap.wbmp, image/png");
			httpConnection.setRequestProperty("Accept-Charset", "iso-8859-1, utf-8");
			httpConnection.setRequestProperty("User-Agent","jBrowser-WAP/1.0.4");
			httpConnection.setRequestProperty("Connection", "Close"); 
			// Cookies are kept for the url cut at its first '/' after the scheme, as storeCookie
			// keys them.
			try {
				String cookie = getCookie((index = url.indexOf('/', 8)) > 0 ? url.substring(0, index) : url);
				if (cookie != null) httpConnection.setRequestProperty("Cookie", cookie);
			} catch(Exception ex) {}

			if (this.referer != null) {					
				httpConnection.setRequestProperty("Referer", this.referer);				
				this.referer = null;									
			}		
			// The body is written only for POST with data; a POST request with null data is sent
			// without a body.
			if (requestType == REQUEST_POST) {
				if (postData != null) {
					httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					httpConnection.setRequestProperty("Content-Length", ""+postData.length());
					httpConnection.setRequestMethod(HttpConnection.POST);
					os = ((OutputConnection) httpConnection).openOutputStream();
					os.write(postData.getBytes());
				}							
			}									
			// getType and getResponseCode send the request; the type is later compared by exact
			// string in handleResponse.
			contentType = HttpUtil.stripParams(((ContentConnection) httpConnection).getType());
			code = httpConnection.getResponseCode();
			try {
				// Cookies from any response, redirects included, are stored before the status is
				// handled.
				String cookie = httpConnection.getHeaderField("Set-Cookie");
				if (cookie != null) storeCookie(url, cookie);
			} catch(Exception ex) {}
			// Status 100 is read like 200, since its body is parsed again as a complete HTTP
			// response further down. Only these open the body, so other codes reach their
			// branches below.
			if (code == HttpConnection.HTTP_OK || code == 100 ) {
				is = ((InputConnection) httpConnection).openInputStream();
				// A declared length over 6000 chars stops the load before reading; the last
				// accepted deck is copied back so charBuffer again holds the page on screen.
				int length = (int) ((ContentConnection) httpConnection).getLength();
				if (length > 0 && length  > maxLength) {
					closeConnection(httpConnection, is, os);
					if (savedCharCount > 0) {
						System.arraycopy(savedChars, 0, charBuffer, 0, savedCharCount);
					}	
					loading = false;							
					showError("Received response is too large to process, and can't be processed.");
					restorePreviousUrl();
					return;
				}
				InputStreamReader in = new InputStreamReader(is);
				int read = -1;
				// Reads until end of stream or until charBuffer is full, so a body of unknown
				// length is limited by the same 6000 chars.
				while((read = in.read(charBuffer, total, maxLength - total)) != -1 && total < maxLength) { total += read; }
				in.close();
				// Stopping with a full buffer and no end of stream seen counts as too large, even
				// for a body of exactly 6000 chars.
				if (read != -1 && total >= maxLength) {
					closeConnection(httpConnection, is, os);
					if (savedCharCount > 0) {
						System.arraycopy(savedChars, 0, charBuffer, 0, savedCharCount);
					}	
					loading = false;							
					showError("Received response is too large to process, and can't be processed.");
					restorePreviousUrl();
					return;
				}
			} else {
				location = httpConnection.getHeaderField("Location");
			}
		} finally { closeConnection(httpConnection, is, os); }
		closeConnection(httpConnection, is, os);
		// The body is handled after the connection is closed. 200 is rendered, 401 opens the
		// authorization form, 301 and 302 start a GET to Location resolved against url, 100 has
		// its body parsed as a full response, and other codes restore the url and report the
		// error.
		if (code == HttpConnection.HTTP_OK) {
			handleResponse(contentType, charBuffer, total, url, postData, false);
		} else if (code == HttpConnection.HTTP_UNAUTHORIZED) {
			loading = false;						
			display.setCurrent(authForm);							
		} else if (code == HttpConnection.HTTP_MOVED_TEMP || code == HttpConnection.HTTP_MOVED_PERM) {
			// loading is cleared first because loadUrl refuses while it is set.
			loading = false;										
			url = HttpUtil.resolveUrl(url, location);
			loadUrl(REQUEST_GET, url, null);
		} else if (code == 100) {
			PageResponse response = HttpUtil.parseHttpResponse(charBuffer, total);
			handleHttpResponse(response); response = null;
		} else {
			httpConnection = null;
			restorePreviousUrl();																		
			handleHttpError(code);
		}
	}

	private static boolean isWithinRealm(String url, String realm) {
		if (url == null || realm == null || realm.length() == 0 || !url.startsWith(realm))
			return false;
		if (url.length() == realm.length())
			return true;
		char next = url.charAt(realm.length());
		return next == '/' || next == '?' || next == '#';
	}

	/**
	 * Closes input, output and the connection in that order; any exception is ignored.
	 */
	private void closeConnection(HttpConnection httpConnection, InputStream is, OutputStream os) {
		try {
			if (is != null) {
				is.close();
				is = null;
			}
			if (os != null) {
				os.close();
				os = null;
			}
			if (httpConnection != null) {
				httpConnection.close();
				httpConnection = null;
			}	            	
		} catch(Exception ex) {}
	}

	/**
	 * Handles a response that fetch parsed out of a status 100 body, with the same outcomes as
	 * fetch for 200, redirects and errors; a NONE_CODE status only restores currentUrl.
	 */
	private void handleHttpResponse(PageResponse response) {
		if (response != null) {
			int code = response.getStatusCode();
			if (code ==HttpConnection.HTTP_OK) {
				String contentType = response.getContentType();
				int contentLength = response.getContentLength();
				handleResponse(contentType, charBuffer, contentLength, currentUrl, postData, false);
				response = null;
			} else if (code == HttpConnection.HTTP_MOVED_TEMP || code == HttpConnection.HTTP_MOVED_PERM) {
				// loading is cleared before loadUrl, which refuses while it is set; a redirect
				// without Location is reported as an error.
				loading = false; String urlString = null;
				urlString = response.getHeader("Location");
				response = null;                                        
				if (urlString != null) {
					urlString = HttpUtil.resolveUrl(currentUrl, urlString);
					loadUrl(REQUEST_GET, urlString, null);
					urlString = null;
				}
				else {      handleHttpError(code);                                  }
			} else if (code == NONE_CODE) {
				restorePreviousUrl();
				response = null;
			} else {
				restorePreviousUrl();                                   
				handleHttpError(code);  			        
			}
		} else {
			restorePreviousUrl(); loading = false; 	showError("There was no response. Server could be down or is not responding NULL HTTPResponse ");
		}
	}

	/**
	 * Routes a body by exact content type: WML to renderWml, PNG and WBMP to renderImage, anything
	 * else to an alert. An empty body or a load cancelled meanwhile ends the load, the latter
	 * without an alert.
	 */
	public void handleResponse(String contentType, char [] data, int length, String url, String currPostData, boolean cached) {
		if ( length > 0 &&  contentType != null && data != null && cancelled == false) {
			contentType = contentType.trim();
			if (contentType.compareTo("text/vnd.wap.wml") == 0) {
				renderWml(contentType, data, length, url, currPostData, cached);
			} else if (contentType.compareTo("image/png") == 0 
					|| contentType.compareTo("image/vnd.wap.wbmp") == 0) {
				renderImage(contentType, data, length, url, cached);                    	           
			} else {
				restorePreviousUrl(); loading = false;
				if (contentType != null) 
					showError("Data with content type '"+contentType+"' can't be displayed."); 
				else 
					showError("Data with unknown content type.");
			}
		} else {
			if (cancelled == true) {
				loading = false; cancelled = false;
			} else {
				loading = false;
				showError("Response received from the server has no contents");
			}
		}
	}

	/**
	 * Parses the deck into pageCards and pageLinks, then hands them to the renderer; a parse
	 * failure replays the saved deck instead. Synchronized with fetch on this object.
	 */
	private synchronized void renderWml(String contentType, char [] data, int length, String url, String currPostData, boolean cached) {
		boolean error = false;
		try {
			// Cleared first so the vectors hold only the new deck's cards and links.
			if (pageCards !=null) { pageCards.removeAllElements(); }
			if (pageLinks !=null) { pageLinks.removeAllElements(); }
			WmlParser.parseDocument(pageCards, pageLinks, data, length, pageElements, linkPool);                                        
			runtime.gc();
		} catch(Exception ex) { error = true;
			restorePreviousUrl(); loading = false;
			showError("Received Document is not a valid xml document and can't be rendered !");			
		}
		int cardSize = pageCards.size();
		int linkSize = pageLinks.size();
		// the parsed objects go back to their pools
		for(int i=0;i<cardSize;i++) {
			WmlElement  temp = (WmlElement) pageCards.elementAt(i);
			pageElements.push(temp); temp = null;
		}
		for(int i=0;i<linkSize;i++) {                                    
			WmlItem  temp = (WmlItem) pageLinks.elementAt(i);
			linkPool.push(temp); temp = null;
		}
		// After a failed parse the saved deck is copied back and rendered as a cached response, so
		// nothing is cached or fetched again.
		if (error == true) {
			int index = 0;
			if ( savedCharCount > 0) {
				System.arraycopy(savedChars, index, charBuffer, index, savedCharCount);
				// The saved deck is already in the history, so it is not pushed again.
				historyLocked = true;
				handleResponse(savedContentType, savedChars, savedCharCount, savedUrl, null, true);
				historyLocked = false;
			}
			return;
		}           
		if (pageCards != null)  {
			if (contentType != null && contentType.trim().compareTo("text/vnd.wap.wml") == 0) {
				// Only a parsed WML deck enters the history and, when it came from the network,
				// the cache as a char record of type 1.
				pushHistory(url, currPostData);             
				if (cached == false && cacheEnabled == true) 
					addToCache(contentType, url, currPostData, data, byteBuffer, length, 1);                        
				// Looks from the second card on for tag index 11 before any tag index 15. Without
				// it the deck becomes the saved fallback at once; with it, the deck is saved only
				// when navigate returns a positive result, and otherwise the earlier saved deck is
				// rendered again.
				int size = pageCards.size(); boolean doFound = false;               
				for(int i=1;i<size;i++) {
					int tagEvent = ((WmlElement)pageCards.elementAt(i)).getTagIndex();
					if (tagEvent == 11) {
						doFound = true; break;
					} else if (tagEvent == 15) break;
				}
				if (doFound == false) {
					System.arraycopy(charBuffer, 0, savedChars, 0, length);
					savedCharCount = length; 
					savedContentType = contentType;
					savedUrl = url;
				}  
				// The renderer gets currentUrl and the history flag, so it knows whether the page
				// was reached through Back.
				int result = renderer.navigate(pageCards, pageLinks, currentUrl, historyNavigation, currPostData);
				if (doFound) {
					if (result > 0) {
						System.arraycopy(charBuffer, 0, savedChars, 0, length);
						savedCharCount = length; 
						savedContentType = contentType;
						savedUrl = url;
					} else {
						if (savedCharCount > 0) {
							System.arraycopy(savedChars, 0, charBuffer, 0, savedCharCount);
							handleResponse(savedContentType, savedChars, savedCharCount, savedUrl, null, true);
						}
					}
				}
			}   else {
				restorePreviousUrl(); loading = false;                                
				if (contentType != null) 
					showError("Data with content type '"+contentType+"' can't be displayed."); 
				else 
					showError("Data with unknown content type.");
			}
		} else { restorePreviousUrl(); }
		// Reached on every path that did not return early, so the load ends here.
		loading = false;
	}

	/**
	 * Image path: for a network response the low 8 bits of each char become one byte in
	 * byteBuffer; a cached image is already in byteBuffer from readFromCache. Network images are
	 * then cached as type 2 records.
	 */
	private void renderImage(String contentType, char [] data, int length, String url, boolean cached) {
		loading = false;
		pushHistory(url, null);
		if (cached == false) {
			for(int i=0;i<length;i++) {
				byteBuffer[i] = (byte) (data[i]&0xff); } }
		renderer.loadDeck(contentType, byteBuffer, length);
		if (cached == false && cacheEnabled == true) addToCache(contentType, url, null, data, byteBuffer, length, 2);
	}

	public void showScreen(Displayable screen) {
		display.setCurrent(screen);	
	}

	public void showHome() {	
		display.setCurrent(mainCanvas);				
	}

	/**
	 * Cache Code.
	 */

	public int addToCache(String contentType, String cardUrl, String currPostData, char [] chars, byte [] bytes, int length,  int recordType) {
		// Stores a page as one record: a type byte (1 for WML chars written as two-byte chars, 2
		// for image bytes), then content type, url and post data as UTF strings, then the payload.
		// Returns -1 when caching is off or an argument is null, else 0, and closes the store
		// before returning.
		if (cacheEnabled == false) return -1;
		java.io.ByteArrayOutputStream bytesOut = null;
		java.io.DataOutputStream out = null;
		if (cardUrl == null || chars == null || contentType == null) return -1;
		try {                      
			int index = -1;             
			// An empty string stands for no post data, which is what readFromCache and
			// findCacheIndex match a request without data against.
			if (currPostData == null) currPostData = "";                           
			bytesOut = new java.io.ByteArrayOutputStream();
			out = new java.io.DataOutputStream(bytesOut);
			out.write(recordType);
			out.writeUTF(contentType);
			out.writeUTF(cardUrl);
			out.writeUTF(currPostData);                                       
			if (recordType == 1) 
				for(int i=0;i<length;i++) { out.writeChar(chars[i]); }
			else if (recordType == 2) 
				for(int i=0;i<length;i++) {  out.write(bytes[i]);}
			byte [] record = bytesOut.toByteArray();
			out.close(); bytesOut.close();
			
			if (cacheStore == null) {
				cacheStore = RecordStore.openRecordStore("cache", true);			                                   
				int freebytes = cacheStore.getSizeAvailable();
				// A record larger than half the free space triggers the alert, but the add is
				// still attempted; a failing add ends in the RecordStoreException handler below.
				// Example: a 4000-byte record with 6000 bytes free shows the alert.
				if (freebytes < (record.length * 2)) {
					showError("There is no enough space available in the cache. To support caching, cache must be cleared");						
				}
				cacheStore.addRecord(record, 0, record.length);                            
				record = null;
				if (cacheStore != null) {
					cacheStore.closeRecordStore(); cacheStore = null;
				}	
			} else {	
				// findCacheIndex closes the store when done, so it is reopened here; an entry with
				// the same url and post data is overwritten, otherwise a new record is added.
				index = findCacheIndex(cardUrl, currPostData);
				if (cacheStore == null) {
					cacheStore = RecordStore.openRecordStore("cache", true);			                                   
				}
				if (index > 0) { cacheStore.setRecord(index, record, 0, record.length); record = null; }
				else {
					int freebytes = cacheStore.getSizeAvailable();
					if (freebytes < (record.length * 2)) {
						showError("There is no enough space available in the cache. To support caching, cache must be cleared");						
					}
					cacheStore.addRecord(record, 0, record.length);                            
					record = null;
				}
				if (cacheStore != null) {
					cacheStore.closeRecordStore(); cacheStore = null;
				}			
			}
														
		}catch(RecordStoreNotOpenException e) { if (cacheStore != null) {
				try {
					if (out != null) out.close();
					if(bytesOut != null)
						bytesOut.close();
					cacheStore.closeRecordStore(); cacheStore = null;
				} catch(Exception ex) {}                    
			}
		} catch(InvalidRecordIDException e) {  if (cacheStore != null) {
				try {
					if (out != null) out.close();
					if(bytesOut != null)
						bytesOut.close();
					cacheStore.closeRecordStore(); cacheStore = null;
				} catch(Exception ex) {}                    
			}
		} catch(RecordStoreException e) { if (cacheStore != null) {
				try { if (out != null) out.close();
					if(bytesOut != null)
						bytesOut.close();
					cacheStore.closeRecordStore(); cacheStore = null;
				} catch(Exception ex) {}                   
			}
		} catch (Exception e) {System.out.println("Exception in addCache : "+e); }
		finally {
			if (cacheStore != null) {
				try {
					if (out != null) out.close();
					if(bytesOut != null)
						bytesOut.close();
					cacheStore.closeRecordStore(); cacheStore = null;
				} catch(Exception ex) {}
			}
		}
		return 0;
	}

	/**
	 * Looks for a record with the same url and post data and copies its payload into charBuffer
	 * (type 1) or byteBuffer (type 2), appending the content type to sb. Returns the payload
	 * length, 0 when nothing matched, and closes the store before returning.
	 */
	public int readFromCache(StringBuffer sb, String cardUrl, String currPostData) {
		int recoveryLength = 0;
		try {
			if (cacheStore == null) {
				cacheStore = RecordStore.openRecordStore("cache", true);
			}
			if (cacheStore != null) {
				int index = -1;
				if (cacheStore.getNumRecords() > 0) {
					byte [] data = null;
					java.io.ByteArrayInputStream bin = null;
					java.io.DataInputStream din = null;
					RecordEnumeration recEnum = cacheStore.enumerateRecords(null, null, true);                                                       			
					while(recEnum.hasNextElement()) {
						try {
							index = recEnum.nextRecordId();
							data  = cacheStore.getRecord(index);
							if (data == null) continue;						
							bin = new java.io.ByteArrayInputStream(data);
							din = new java.io.DataInputStream(bin);
							int type = din.read();
							String contentType = din.readUTF();
							String storedUrl = din.readUTF();
							// A request with post data matches only a non-empty stored body equal
							// to it; a request without post data matches only a record stored with
							// an empty body. The first match ends the scan.
							if (storedUrl.compareTo(cardUrl) == 0) {
								String storedPostData = din.readUTF();
								if (currPostData !=  null) {
									if (storedPostData.length() > 0 && storedPostData.compareTo(currPostData) == 0) {
										recoveryLength = 0;
										if (type == 1) {					    	
											try { char  cCh;
												// The copy ends when readChar reaches the record's
												// end and throws; the catch then leaves
												// recoveryLength at the number of chars copied.
												while ( (cCh = din.readChar() ) != -1)     {                                                                         
													charBuffer[recoveryLength++] = cCh;   }
												data = null;
											}catch(Exception ex) {}
										} else if (type == 2) {
											int length = charBuffer.length;
											try { int cCh;                                    
												// read returns -1 at the record's end, so
												// recoveryLength ends as the byte count.
												while ( (cCh = din.read())!= -1)     {                                                                         
													byteBuffer[recoveryLength++] = (byte) cCh;   }
												data = null;
											} catch(Exception ex) {}
										}
										if (sb != null) sb.append(contentType);
										din.close(); bin.close();
										break;				
									}
								} else {
									if (storedPostData.length() == 0) {
										recoveryLength = 0;
										if (type == 1) {
											try { char  cCh;
												while ( (cCh = din.readChar() ) != -1)     {                                                                         
													charBuffer[recoveryLength++] = cCh;   }
												data = null;
											}catch(Exception ex) {}
										} else if (type == 2) {
											int length = charBuffer.length;
											try { int cCh;                                    
												while ( (cCh = din.read())!= -1)     {                                                                         
													byteBuffer[recoveryLength++] = (byte) cCh;   }
												data = null;
											} catch(Exception ex) {}
										}
										if (sb != null) sb.append(contentType);
										din.close(); bin.close();
										break;     
									}
								}}
							din.close(); bin.close();
						}catch(ArrayIndexOutOfBoundsException e) {
							if (din != null) din.close(); if (bin != null) bin.close();
						}catch(Exception ex) {}                                    
						finally {     if (bin != null) bin.close(); if (din != null) din.close(); }
					}
					recEnum.destroy(); recEnum = null; 
				}   
			}
		} catch(Exception e) { } finally {
			if (cacheStore != null) {
				try {
					cacheStore.closeRecordStore(); cacheStore = null;
				}catch(Exception ex) {}
			}                
		}
		return recoveryLength;
	}

	/**
	 * Returns the record id of the entry with the same url and post data, by the matching rules of
	 * readFromCache, or -1 when none matches or caching is off. The store is closed afterward, so
	 * callers must reopen it.
	 */
	private int findCacheIndex(String cardUrl, String currPostData) {
		if (cacheEnabled == false) return -1;
		int record = -1;
		try {             
			if (cacheStore == null) {
				cacheStore = RecordStore.openRecordStore("cache", true);
			}
			if (cacheStore != null) {
				int index = -1;
				if (cacheStore.getNumRecords() > 0) {
					byte [] data = null;
					java.io.ByteArrayInputStream bin = null;
					java.io.DataInputStream din = null;
					RecordEnumeration recEnum = cacheStore.enumerateRecords(null, null, true);
					while(recEnum.hasNextElement()) {
						try {
							index = recEnum.nextRecordId();
							data  = cacheStore.getRecord(index);
							if (data == null) continue;
							bin = new java.io.ByteArrayInputStream(data);
							din = new java.io.DataInputStream(bin);
							int type = din.read();	                                
							String contentType = din.readUTF();
							String storedUrl = din.readUTF();
							if (storedUrl.compareTo(cardUrl) == 0)  {
								String storedPostData = din.readUTF();
								if (currPostData !=  null) {
									if (storedPostData.length() > 0 && storedPostData.compareTo(currPostData) == 0) 
										record = index;	                                                                        
									else {
										din.close(); bin.close();
										continue;	
									}	
								}  else  {
									if (storedPostData.length() == 0) 
										record = index;	 else {
										din.close(); bin.close();
										continue;		
									}
								}
							} else {
								din.close(); bin.close();
								continue;	
							}
							break;	
						}catch(Exception ex) {}                                    
						finally {
							if (bin != null) bin.close();
							if (din != null) din.close();	
						}
					}
					recEnum.destroy(); recEnum = null; 
				}
			}                  
		} catch(Exception e) {System.out.println("Exception in getCacheIndex : "+e); }
		finally {
			if (cacheStore != null) {
				try {
					cacheStore.closeRecordStore(); cacheStore = null;
				} catch(Exception ex) {}                
			}
		}
		return record;
	}

	/**
	 * History Code.
	 */
	public void pushHistory(String pageUrl, String postData) {                
		int size = -1;
		// Adds the loaded page with its post data, unless it was reached through Back, is a replay
		// of the saved deck, or is a reload of the page already listed.
		if (historyNavigation == false && historyLocked == false) {
			if (reloading == true)return;
			if (history == null) {
				history = new Vector(1,1);
			} else {
				size = history.size();
				// Entries after historyIndex are dropped before the push. Example: [A, B, C] with
				// historyIndex 0 and a new page D gives [A, D] and historyIndex 1.
				if (historyIndex < (size - 1)) { 								
					for(int i= historyIndex+1; i < size;i++)  {                                     
						history.removeElementAt(history.size() - 1); 
					}
				}	
			}	
			NameValuePair backPage = new NameValuePair(pageUrl, postData);
			if (history != null) {
				history.addElement(backPage);
				++historyIndex; 		
			}
		}
	}

	// type 0 steps back in the history, type 1 steps forward
	private NameValuePair navigateHistory(int type) {
		NameValuePair backPage = null;
		int size  = -1;
		if (history != null) {
			size = history.size();
			if (type == 0) {
				// Back needs an entry before the current one: with historyIndex 2 it moves to 1
				// and returns that entry; at 0 it returns null and the index stays.
				if (historyIndex >= 1 && size > 0) { historyIndex--;
					backPage = (NameValuePair) history.elementAt(historyIndex);							
				}
			} else if (type == 1) {
				if (historyIndex >= 0 && size > 0) { 
					historyIndex++;
					if (size > historyIndex)  {
						backPage = (NameValuePair) history.elementAt(historyIndex);
					}
				} 
			}
		}
		return backPage;
	}

	/**
	 * Same steps as the Back menu entry, for callers outside the menu: returns 1 when a history
	 * entry was passed to loadUrl, -1 while loading or at the first entry.
	 */
	public int goBack() {
		int result = -1;
		if (loading == true) return -1;
		NameValuePair 	backPage =	navigateHistory(0);
		if (backPage != null) {
			String url = backPage.getKey();
			if (url != null) { 	String postData = backPage.getValue();
				historyNavigation = true;
				if (postData == null)
					loadUrl(REQUEST_GET, url, postData);
				else	loadUrl(REQUEST_POST, url, postData);
				result = 1;                                
			}
		}
		return result;
	}


	/**
	 * Sets cancelled so run or handleResponse drops the outcome quietly; returns 1 only when a
	 * load was in progress.
	 */
	public int cancelLoad() {
		int result = -1;                        
		if (loading) {
			try {   if (httpConnection != null) httpConnection.close();   }
			catch(Exception e) { }
			loading = false; cancelled = true; 
			result = 1;
		}
		return result;        
	}

	/**
	 * Resends the last request with its method and post data; reloading makes run skip the cache
	 * and pushHistory skip the duplicate entry.
	 */
	public void reload() {
		if (loading == false && currentUrl != null && currentUrl.length() > 0) {
			reloading = true;
			loadUrl(requestType, currentUrl, postData);
		}
	}

	public boolean getHistoryNavigation() {
		return historyNavigation;
	}

	/**
	 * Lets other classes clear the flag that goBack and the Back menu set.
	 */
	public void setHistoryNavigation(boolean hNav) { historyNavigation = hNav; }

	public BrowserCanvas getHomeCanvas() { return mainCanvas; }
	public WmlRenderer getRenderer(){ return renderer; }
	public void showAuthForm() { display.setCurrent(authForm); }        

	public boolean getLoading() {  return loading; } 

	public String getCurrentUrl() {
		return currentUrl;
	}

	public boolean getCacheEnabled() {
		return cacheEnabled;
	}   

	public boolean getReloading() {
		return reloading;
	}

	/**
	 * After a failed load, currentUrl goes back to the history entry at historyIndex, which is the
	 * page still on screen, also after going back. This way a reload does not target the failed
	 * URL.
	 */
	private void restorePreviousUrl() {
		int size = -1;
		if (history != null) {
			size = history.size();
			// With an empty history currentUrl keeps the url of the failed load.
			if (size > 0) {
				NameValuePair current = (NameValuePair) history.elementAt(historyIndex);
				String prevLink = current.getKey();
				if (prevLink != null)
					currentUrl = prevLink;
			}	
		}
	}

	/**
	 * Shortcut keys preselect a menu entry and open the menu, where the user confirms: 0 Home, 3
	 * Bookmarks, 4 Back, 6 Refresh, 8 Exit, 9 Cache, * About, # Settings; 2 opens the Go form
	 * directly and 5 does nothing.
	 */
	public void handleKey(int key) {
		if (key ==  Canvas.KEY_NUM0) { menuList.setSelectedIndex(5,true);
			display.setCurrent(menuList);
		} else if (key  ==  Canvas.KEY_NUM2) display.setCurrent(goUrlForm);
		else if (key  ==  Canvas.KEY_NUM3) { menuList.setSelectedIndex(6,true); display.setCurrent(menuList); }
		else if (key  ==  Canvas.KEY_NUM4) { menuList.setSelectedIndex(3,true);
			display.setCurrent(menuList);
		}
		else if (key  ==  Canvas.KEY_NUM5) {} else if (key  ==  Canvas.KEY_NUM6) { menuList.setSelectedIndex(4,true); display.setCurrent(menuList); }
		else if (key  == Canvas.KEY_NUM8) {  menuList.setSelectedIndex(9,true); display.setCurrent(menuList);  }
		else if (key  ==  Canvas.KEY_NUM9) {  menuList.setSelectedIndex(7,true);  display.setCurrent(menuList); }   
		else if (key  ==  Canvas.KEY_STAR) {  menuList.setSelectedIndex(8,true); display.setCurrent(menuList); }   
		else if (key  ==  Canvas.KEY_POUND) {	menuList.setSelectedIndex(0,true);	display.setCurrent(menuList); }

	}

	/**
	 * Every branch clears loading; 401 opens the authorization form, other codes show the status
	 * in an alert.
	 */
	private void handleHttpError(int code) {		
		if (code == 404) { loading = false; showError("HTTP : 404 - Requested page not found, received from server");                    
		} else if (code == HttpConnection.HTTP_UNAUTHORIZED) { loading = false;
			display.setCurrent(authForm);
		} else { loading = false; 	showError("HTTP : "+code+" - "+" received from server"); }
	}          


	public Display getDisplay() { return display; }     

	/**
	 * Sets the gate that loadUrl checks; while it is true, new requests are refused.
	 */
	public void setLoading(boolean condition) { loading = condition; }

	/**
	 * Returns the live vector that renderWml refills on each parse.
	 */
	public Vector getCards() {
		return pageCards;
	}		

	public Vector getLinks() { return pageLinks; }

	/**
	 * Session cookies are kept in cookieCache as {url, cookie} pairs,
	 * cookies with an expiry date go to the "Cookies" record store.
	 */
	private void storeCookie(String url, String value) throws Exception { 
		int index = 0;
		if ((index = url.indexOf('/', 8)) > 0)
			url = url.substring(0, index);   
		// A cookie without "expires=" is kept only in memory for this run.
		if (value != null && value.indexOf("expires=") < 0) {
			boolean found = false;
			// The slot holding this url is updated, else the first empty slot is taken.
			for(int i=0;i<5 && found == false;i++)  {
				String cachedUrl = cookieCache[i][0];
				if (cachedUrl != null && cachedUrl.equals(url)) { found = true; cookieCache[i][1] = value; } 
				else if (cachedUrl == null) { found = true; cookieCache[i][0] = url;
					cookieCache[i][1] = value;
				}
			}
			// With all five slots taken by other urls, slot 0 is overwritten.
			if (found == false) {
				cookieCache[0][0] = url;cookieCache[0][1] = value; }
		} else  {
			// Cookies with an expiry are stored as a record of two UTF strings, url then value,
			// one record per url.
			RecordStore cookieStore = RecordStore.openRecordStore("Cookies", true);
			if (cookieStore != null) {
				int freeBytes = cookieStore.getSizeAvailable();
				// With 50 bytes or less free, the whole store is dropped and recreated, discarding
				// every stored cookie.
				if (freeBytes <= 50) {
					RecordStore.deleteRecordStore("Cookies");
					cookieStore = RecordStore.openRecordStore("Cookies", true);
				}
				byte [] cookieRecord = null;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream  dos = new DataOutputStream(baos); //Note that if the encoding fails, an IOException is thrown.
				dos.writeUTF(url);
				dos.writeUTF(value);
				cookieRecord = baos.toByteArray();
				baos.close();baos = null;
				dos.close(); dos = null;
				// An existing record for the same url is replaced; otherwise a record is added.
				int recordNum = findCookieRecord(cookieStore, url);
				if (recordNum > 0) {
					cookieStore.setRecord(recordNum, cookieRecord, 0, cookieRecord.length);
				} else {
					cookieStore.addRecord(cookieRecord, 0, cookieRecord.length); }
				cookieRecord = null;
			}
			if (cookieStore != null) {
				cookieStore.closeRecordStore();  cookieStore = null;
			}
		}
	}

	/**
	 * Returns the id of the record whose url equals url exactly, or 0 when none does; 0 can mean
	 * none because record ids start at 1.
	 */
	private int findCookieRecord(RecordStore cookieStore, String url) throws Exception {
		int recordNum = 0;
		if (cookieStore != null && url != null) {
			RecordEnumeration recEnum = cookieStore.enumerateRecords(null, null, true); 
			while(recEnum.hasNextElement()) {
				int id = recEnum.nextRecordId();
				byte [] cookieRecord = cookieStore.getRecord(id);
				if (cookieRecord != null && cookieRecord.length > 0) {
					ByteArrayInputStream bais = new ByteArrayInputStream(cookieRecord);
					cookieRecord = null;
					DataInputStream dis = new DataInputStream(bais);
					String storedUrl = dis.readUTF();
					String cookie = dis.readUTF();
					bais.close(); bais = null; dis.close(); dis = null;
					if (storedUrl.equals(url)) {
						recordNum = id;
						storedUrl = null; cookie = null;
						recEnum.destroy(); recEnum = null; break;					
					}
				}
			}
			if (recEnum != null) { recEnum.destroy(); recEnum = null; }
		}
		return recordNum;	
	}

	/**
	 * Looks first in the in-memory slots for an exact url match, then in the "Cookies" store for
	 * the first record whose url is a prefix of url. Returns null when neither has one.
	 */
	private String getCookie(String url) throws Exception {
		String value = null;
		for(int i=0;i<5;i++) {
			String cachedUrl = cookieCache[i][0];
			// Slots are filled in order, so the first empty one ends the search.
			if (cachedUrl == null) break;
			if (cachedUrl.compareTo(url) == 0) { value = cookieCache[i][1] ; return value; }
		}
		RecordStore cookieStore = RecordStore.openRecordStore("Cookies", true);
		int numRecords = -1;
		if (cookieStore != null && (numRecords =  cookieStore.getNumRecords()) > 0) {
			RecordEnumeration recEnum = cookieStore.enumerateRecords(null, null, true);
			while(recEnum.hasNextElement()) {
				int id = recEnum.nextRecordId();
				byte [] cookieRecord = cookieStore.getRecord(id);
				if (cookieRecord == null || cookieRecord.length <=0) continue;
				ByteArrayInputStream bais = new ByteArrayInputStream(cookieRecord);
				cookieRecord = null;
				DataInputStream dis = new DataInputStream(bais);
				String storedUrl = dis.readUTF();
				String storedCookie = dis.readUTF();
				bais.close(); bais = null; dis.close(); dis = null;
				if (url.startsWith(storedUrl) == true) {    
					recEnum.destroy(); recEnum = null;
					value = storedCookie;
					storedUrl = null; storedCookie = null; 
					break;
				} else {
					storedUrl = null; storedCookie = null; 
					continue; 
				}	
			}                   
			if (recEnum != null) { recEnum.destroy(); recEnum = null; }
			if (cookieStore != null) { cookieStore.closeRecordStore();  cookieStore = null; }
			return value;
		}
		return value;	
	}



	/**
	 * The referer is consumed by the next fetch and then cleared.
	 */
	public void setReferer(String referer) { this.referer = referer; }

	/**
	 * Returns the connection field that fetch sets; it can be closed or null.
	 */
	public HttpConnection getConnection() { return httpConnection; }	

	public Thread getThread() { return thread; }
	
	public void setThread(Thread thread) { this.thread = thread; }
}
