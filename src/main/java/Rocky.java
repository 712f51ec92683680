/*
 * Runs the MIDlet's lifecycle and holds the game's shared static state: sound playback, a packed
 * resource file, palette-swapped PNG images, operator settings read from JAD properties, and the
 * profile and save records. startApp builds the display, canvas and random source once, then
 * initGame loads fonts, registers the six sounds, reads operator properties and picks the first
 * FrontEndScreen depending on whether the profile and saved game could be read. Sound playback
 * works as a small state machine: playSound either starts a Player or queues one request, and
 * player events pass through Display.callSerially into handlePlayerEvent, which clears the player
 * on "closed" and starts the queued sound. The profile and the save each live as record 1 of their
 * own RecordStore, written and read field by field in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * Its static fields are shared by every screen; app, display and mainScreen stay null until the
 * first startApp call, and sound playback needs app to be set.
 */
public class Rocky extends MIDlet implements PlayerListener
{
	/**
	 * Language indices used as slots in the seven-element operator string arrays built by
	 * loadOperatorProps; each JAD key suffix (en, fr, it, de, es, pt, gn) is stored at its
	 * constant's index.
	 */
	public static final int LANG_DEUTSCH = 0;
	public static final int LANG_ENGLISH = 1;
	public static final int LANG_SPANISH = 2;
	public static final int LANG_FRENCH = 3;
	public static final int LANG_ITALIAN = 4;
	public static final int LANG_PORT = 5;
	public static final int LANG_GUARANI = 6;
	/**
	 * Sound data cache with one slot per sound index, sized by setup and filled lazily by
	 * ensureSound.
	 */
	private static byte[][] m_audio;
	/**
	 * The single active Player, set by playSound and cleared either by the "closed" event or by
	 * releasePlayer.
	 */
	private static Player m_player;
	private static String[] m_audioLocations;
	private static String[] m_audioTypes;
	/**
	 * Together with m_nextaudio and m_pendingloops this forms a queue of depth one, describing the
	 * sound that waits for the current player to close; a newer request overwrites an older one.
	 */
	private static boolean m_pendingaudio = false;
	/**
	 * True from a successful start until the "closed" event arrives.
	 */
	private static boolean m_playing = false;
	/**
	 * Set while a close has been requested, so that a second queued request does not close the
	 * player again.
	 */
	private static boolean m_stopping = false;
	/**
	 * Loop mode of the current player; at end of media, handlePlayerEvent closes the player only
	 * when this is false.
	 */
	private static boolean m_repeat = false;
	private static int m_nextaudio = 0;
	private static int m_pendingloops = 1;
	/**
	 * Millisecond timestamps used to drop playSound calls made within 500 ms of the last accepted
	 * one.
	 */
	private static long m_currentMS = 0L;
	private static long m_lastplayedMS = 0L;

	public static Display display;
	public static GameCanvas mainScreen;
	public static Rocky app;
	public static Random random;
	/**
	 * The whole packed resource file, loaded on the first openResource call; m_nreses, m_resname,
	 * m_resofs and m_ressize hold its parsed directory.
	 */
	private static byte[] m_resources = null;
	private static int m_nreses;
	private static String[] m_resname;
	private static int[] m_resofs;
	private static int[] m_ressize;
	/**
	 * The CRC table is built lazily by the first crc32 call.
	 */
	private static boolean m_crcTableReady = false;
	private static int[] m_crcTable = new int[256];
	public static GlyphTable updater;
	public static ScreenManager screenManager;
	public static int lastSelection;
	public static int returnScreen = 0;
	public static int requestFlags = 0;
	public static String requestUrl;
	public static String playerName;
	public static String leaderboardText;
	public static boolean musicPlaying = false;
	public static EventSink stringStore;
	public static FrontEndScreen currentScreen;
	/**
	 * Three-slot tables stored in the profile, interleaved per slot (score, best, time, count);
	 * resetSettings zeroes them.
	 */
	public static int[] scores = new int[3];
	public static int[] bests = new int[3];
	public static int[] times = new int[3];
	public static int[] counts = new int[3];
	/**
	 * initGame sets each cap to 10 once a profile has loaded.
	 */
	public static byte powerCap;
	public static byte staminaCap;
	public static byte defenceCap;
	public static byte storyDefence;
	/**
	 * Story stats are stored in the save record and zeroed by resetSettings, but resetProgress
	 * leaves them alone.
	 */
	public static byte storyStamina;
	public static byte storyPower;
	public static byte challengeDefence;
	public static byte challengeStamina;
	public static byte challengePower;
	/**
	 * Run progress fields are stored in the save record and cleared by resetProgress.
	 */
	public static byte progress;
	public static int bestLevel;
	public static int bestCombo;
	public static byte lives;
	public static byte rank;
	public static int coins;
	public static byte power;
	public static byte bestKnockouts;
	public static int bestSeconds;
	public static int steps;
	public static int characterSlot;
	public static int timeLimit;
	public static int runSeconds;
	public static int runKnockouts;
	public static byte speed = 0;
	public static boolean profileLoaded = false;
	public static boolean soundOn = false;
	public static boolean hintShown = false;
	public static boolean tutorialDone = false;
	// Kept in the profile beside soundOn, which is the sound setting; nothing else reads it.
	public static boolean soundEnabled = false;
	/**
	 * The profile layout holds this flag twice, after the four booleans and again after the score
	 * table, and loadProfile keeps the later copy; initGame reads it to decide whether to call
	 * loadGame.
	 */
	public static boolean gameSaved = false;

	public Rocky() {}

	/**
	 * Registers sound paths and MIME types by index; the two arrays must be parallel and at least
	 * audio long. Replacing m_audio drops any cached data, so later plays reload from the paths.
	 */
	public static void setup(int audio, String[] locations, String[] mimetypes) {
		m_audioLocations = locations;
		m_audioTypes = mimetypes;
		m_audio = new byte[audio] [];
	}

	/**
	 * Loads a sound's bytes on first use only; later calls reuse the cached array.
	 */
	private static void ensureSound(int audio) {
		if(m_audio[audio] == null)
			m_audio[audio] = EventSink.loadBytes(m_audioLocations[audio]);
	}

	/**
	 * Requests are throttled first. When a player is active, the request is queued and the active
	 * player is closed; otherwise the sound is loaded and a Player is created over an in-memory
	 * stream, then realized, given a loop count of -1 (endless) or 1, and started. Any failure
	 * releases the player and leaves m_playing false.
	 */
	public static void playSound(int audio, boolean repeat) {
		m_currentMS = System.currentTimeMillis();
		// For example, a call at 1200 ms after one accepted at 1000 ms gives 200 < 500 and returns
		// without queueing anything.
		if((m_currentMS - m_lastplayedMS) < 500L) return;
		// The timestamp is updated before the queue check, so a queued request also restarts the
		// throttle window.
		m_lastplayedMS = m_currentMS;
		if (m_playing) {
			// queue the sound; it starts once the current player reports "closed"
			if(!m_stopping) {
				m_stopping = true;
				// stopPlayer closes the player but keeps m_player set; the "closed" event later
				// clears it and starts the queued sound.
				stopPlayer();
			}
			// Only the latest request is remembered; it replaces any earlier queued one.
			m_pendingaudio = true;
			m_nextaudio = audio;
			m_pendingloops = ((repeat == true) ? -1 : 1);
			return;
		}
		try {
			ensureSound(audio);
			ByteArrayInputStream bais = new ByteArrayInputStream(m_audio[audio]);
			m_player = Manager.createPlayer(new DataInputStream(bais), m_audioTypes[audio]);
			// The listener is this MIDlet, so Rocky.app must already be set by startApp.
			m_player.addPlayerListener(Rocky.app);
			// The loop count is set after realize and before start, because the Player API rejects
			// setLoopCount on a started player.
			m_player.realize();
			if(repeat) {
				m_repeat = true;
				m_player.setLoopCount(-1);
			} else {
				m_repeat = false;
				m_player.setLoopCount(1);
			}
			m_player.start();
			m_playing = true;
		}
		catch(Exception e) {
			// A failed start closes and drops the half-built player, so the next call starts from
			// nothing.
			releasePlayer();
		}
	}

	/**
	 * Unlike stopPlayer, this nulls m_player at once instead of waiting for the "closed" event.
	 */
	private static void releasePlayer() {
		if(m_player != null) {
			m_player.close();
			m_player = null;
		}
	}

	/**
	 * Closing raises the "closed" event, which resets the playback flags; m_player stays set until
	 * that event arrives.
	 */
	public static void stopPlayer() {
		if(m_player != null)
			m_player.close();
	}

	/**
	 * Only a false argument stops playback; true leaves the current player running.
	 */
	public static void stopUnlessLooping(boolean repeat) {
		if(!repeat)
			stopPlayer();
	}

	/**
	 * The first call, when display is still null, reads the language prompt, creates the shared
	 * display, canvas and Random, and runs initGame; later calls, such as the resume after a
	 * pause, only call GameCanvas.exitPause.
	 */
	public void startApp() throws MIDletStateChangeException {
		if(null != display) {
			GameCanvas.exitPause();
		} else {
			try {
				// A missing JAD property makes decodeEscapes return null; that null is turned into
				// an exception so the English default is used.
				AppConfig.languageSelect = decodeEscapes(this.getAppProperty("Select-your-language"));
				if(AppConfig.languageSelect == null) throw new Exception("languages select");
			}
			catch(Exception _ex) {
				System.out.println("couldnt read language select on jad");
				AppConfig.languageSelect = "Select your Language:";
			}
			// app must be set before initGame runs and before any sound plays, because playSound
			// registers it as the listener.
			app = this;
			display = Display.getDisplay(this);
			mainScreen = new GameCanvas(this);
			random = new Random();
			display.setCurrent(mainScreen);
			EventSink.bgColor = 0xc6ffff;
			initGame();
		}
	}

	/**
	 * Only requests garbage collection; no profile or game state is saved here.
	 */
	public void destroyApp(boolean unconditional) {
		collectGarbage();
	}

	public void pauseApp()
	{
	}

	public final void exitApp() {
		destroyApp(false);
		notifyDestroyed();
	}

	/**
	 * Adds a leading "/" to the name and returns null on any failure instead of throwing, so
	 * callers must check the result.
	 */
	public static Image loadImage(String name) {
		try {
			return Image.createImage((new StringBuffer()).append("/").append(name).toString());
		}
		catch(Exception _ex) {
			return null;
		}
	}

	/**
	 * Returns a value in [low, high] inclusive; the sign bit is masked off so the remainder is
	 * never negative. For low 3 and high 5 the range size is 3, so a raw 10 gives 10 % 3 + 3 = 4.
	 */
	public static int randomInt(int low, int high) {
		return (random.nextInt() & 0x7fffffff) % ((1 + high) - low) + low;
	}

	// Each palette entry takes 4 bytes: index, then R, G, B.
	public static void loadPalette(String name, byte[] palettemap) {
		// p is declared outside the try so that, after an IOException, the fallback loop fills
		// black entries from the failing index onward and keeps the entries already read.
		int p = 0;
		DataInputStream dis;
		try {
			dis = openResource(name);
			// palettemap must hold 1024 bytes, because entry p starts at p * 4 and entry 255 ends
			// at byte 1023; the resource supplies 3 bytes per entry, 768 in all.
			while(p < 256) {
				palettemap[(p * 4)] = (byte)p;
				dis.read(palettemap, 1 + (p * 4), 3);
				p++;
			}
		}
		catch(IOException e) {
			while(p < 256) {
				palettemap[(p * 4)] = (byte)p;
				palettemap[(1 + (p * 4))] = 0;
				palettemap[(2 + (p * 4))] = 0;
				palettemap[(3 + (p * 4))] = 0;
				p++;
			}
		}
	}

	/**
	 * Both names get a leading "/", which openResource strips again before its lookup. Returns
	 * null if anything throws along the way.
	 */
	public static Image loadPaletteImage(String imageName, String paletteName) {
		try {
			// 256 entries of 4 bytes each; loadPngWithPalette reads the first byte of each entry
			// as its target palette index.
			byte[] map = new byte[1024];
			loadPalette((new StringBuffer()).append("/").append(paletteName).toString(), map);
			return loadPngWithPalette((new StringBuffer()).append("/").append(imageName).toString(), map, 256);
		}
		catch(Exception _ex) {
			return null;
		}
	}

	/**
	 * Returns a stream over just one entry's bytes, or null when no stored name matches. The first
	 * character of the name is dropped, and the rest must equal the stored name exactly.
	 */
	public static DataInputStream openResource(String name) {
		if(null == m_resources) {
			m_resources = EventSink.loadBytes("/rockpal.muk");
			// The first 4 bytes give the entry count; the 24-byte directory entries follow.
			m_nreses = readInt32(m_resources, 0);
			m_resname = new String[m_nreses];
			m_resofs = new int[m_nreses];
			m_ressize = new int[m_nreses];
			// directory entries: 16-byte name, offset, size
			for(int i = 0, po = 4; i < m_nreses; po += 24, i++) {
				m_resname[i] = readString(m_resources, po, 16);
				m_resofs[i] = readInt32(m_resources, po + 16);
				m_ressize[i] = readInt32(m_resources, po + 20);
			}
		}
		if(null == m_resources)
			return null;
		// Removes the "/" that callers prepend, since the directory stores bare names.
		name = name.substring(1);
		for(int i = 0; i < m_nreses; i++)
			if(0 == m_resname[i].compareTo(name)) {
				// The stream covers only this entry's slice, so reads stop at its stored size.
				ByteArrayInputStream bais = new ByteArrayInputStream(m_resources, m_resofs[i], m_ressize[i]);
				DataInputStream dis = new DataInputStream(bais);
				return dis;
			}
		return null;
	}

	/**
	 * Reads up to len bytes, stops at the first zero byte, and decodes with the platform default
	 * encoding; a 16-byte field holding a 9-character name padded with zeros yields those 9
	 * characters.
	 */
	public static String readString(byte[] data, int start, int len) {
		int i = 0;
		while((i < len) && (data[start + i] != 0))
			i++;
		return new String(data, start, i);
	}

	// little-endian 32-bit integer
	public static int readInt32(byte[] data, int offset) {
		// The bytes 0x78 0x56 0x34 0x12 give 0x12345678. Each shifted byte is masked because Java
		// bytes are signed and would otherwise sign-extend over the higher bits.
		int rt;
		rt = (data[offset + 3] << 24) & 0xff000000;
		rt |= (data[offset + 2] << 16) & 0xff0000;
		rt |= (data[offset + 1] << 8) & 0xff00;
		rt |= data[offset + 0] & 0xff;
		return rt;
	}

	// Loads a PNG, replaces its PLTE entries from palettemap and recomputes the chunk CRC.
	public static Image loadPngWithPalette(String imgnm, byte[] palettemap, int n) {
		// Makes two passes over the resource: the first walks chunk headers to find the total
		// length and where the PLTE data starts, and the second reads the whole file into a buffer
		// of that size.
		byte[] buf = null;
		int bufsize = 0;
		int pltestart = 0;
		int pltesize = 0;
		try {
			InputStream is = imgnm.getClass().getResourceAsStream(imgnm);
			DataInputStream dis = new DataInputStream(is);
			// The first 8 bytes are the PNG signature. Each chunk then has a 4-byte length, a
			// 4-byte type, its data and a 4-byte CRC, hence len + 12 per chunk.
			bufsize += 8;
			is.skip(8L);
			do {
				int len = dis.readInt();
				int name = dis.readInt();
				// "PLTE"
				if(name == 1347179589) {
					// pltestart points at the palette data, just past the length and type fields.
					// If the first chunk is a 13-byte IHDR, bufsize is 8 + 25 = 33 when PLTE is
					// reached, so its data starts at 41.
					pltestart = bufsize + 8;
					pltesize = len;
				}
				bufsize += len + 4 + 4 + 4;
				// Skips the data and the CRC, because the length and type were already read.
				is.skip(len + 4);
				// "IEND"
				if(1229278788 == name)
					break;
			} while(true);
			dis.close();
			buf = new byte[bufsize];
			is = imgnm.getClass().getResourceAsStream(imgnm);
			dis = new DataInputStream(is);
			// bufsize becomes the count actually read, and createImage below uses that count.
			bufsize = dis.read(buf, 0, bufsize);
			dis.close();
		}
		catch(IOException _ex) {}
		catch(Exception e) {}
		// Without a PLTE chunk the bytes pass through unchanged.
		if(0 != pltestart) {
			if(null != palettemap) {
				for(int c = 0; c < n; c++) {
					int ws, bs;
					// Entries whose RGB triple would run past the PLTE data end the loop; for
					// palette index 5 the triple goes to pltestart + 15.
					if((bs = (palettemap[4 * c] & 0xff) * 3) + 3 > pltesize)
						break;
					ws = bs + pltestart;
					buf[ws] = palettemap[(4 * c) + 1];
					buf[ws + 1] = palettemap[(4 * c) + 2];
					buf[ws + 2] = palettemap[(4 * c) + 3];
				}
			}
			// The CRC covers the 4 type bytes plus the data, which is why it starts at pltestart -
			// 4. It is stored big-endian right after the data, as PNG requires, so the edited
			// image still decodes.
			int crc = crc32(buf, pltestart - 4, pltesize + 4);
			buf[pltestart + pltesize + 0] = (byte) ((crc >> 24) & 0xff);
			buf[pltestart + pltesize + 1] = (byte) ((crc >> 16) & 0xff);
			buf[pltestart + pltesize + 2] = (byte) ((crc >> 8) & 0xff);
			buf[pltestart + pltesize + 3] = (byte) (crc & 0xff);
		}
		// If the resource could not be read, buf stays null and createImage throws;
		// loadPaletteImage turns that into a null result.
		Image image = Image.createImage(buf, 0, bufsize);
		return image;
	}

	/**
	 * Builds the standard reflected CRC-32 table, with polynomial 0xedb88320, that PNG chunk CRCs
	 * use.
	 */
	private static void buildCrcTable() {
		for(int n = 0; n < 256; n++) {
			int c = n;
			for(int b = 0; b < 8; b++)
				c = ((c & 1) == 1) ? 0xedb88320 ^ (c >>> 1) : (c >>> 1);
			m_crcTable[n] = c;
		}
		m_crcTableReady = true;
	}

	private static int crc32(byte[] buf, int offset, int len) {
		if(!m_crcTableReady) {
			buildCrcTable();
		}
		// The register starts as all ones and is inverted at the end, as CRC-32 requires.
		int c = -1;
		int i = offset + len;
		for(int n = offset; n < i; n++) {
			c = m_crcTable[(c ^ buf[n]) & 0xff] ^ (c >>> 8);
		}
		c = ~c;
		return c;
	}

	/**
	 * Fonts and sounds are set up first, the string file is chosen from the language index in
	 * AppConfig, and operator properties are read before the first screen is created.
	 */
	private void initGame() {
		EventSink.loadFonts("/smlFont.png", 13, 14, 1, smallFontWidths,
		                         "/lrgFont.png", 17, 19, 0, largeFontWidths);
		setup(6, m_audioLibraryFiles, m_audioLibraryMimes);
		EventSink.bgColor = 0xc6ffff;
		// For language index 1 this opens "/Rocky1.rsg".
		stringStore = new EventSink((new StringBuffer()).append("/Rocky").append(AppConfig.languageMenu().index()).append(".rsg").toString(), "RockyStrings");
		loadOperatorProps();
		// loadProfile returns false only when reading failed and the rewrite failed too; that case
		// opens screen 5 without loading the save or setting the caps. A first run with no store
		// also lands in that catch, writes defaults and returns true.
		if(!loadProfile()) {
			System.out.println("not load user prefs");
			currentScreen = new FrontEndScreen(5);
		} else {
			if(gameSaved) {
				if(!loadGame()) {
					System.out.println("not load game");
					resetProgress();
				}
			} else {
				System.out.println("else");
				resetProgress();
			}
			// After a profile loads, the last selection is cleared, the caps are set to 10 and
			// screen 0 opens with screen 4 as the return target.
			lastSelection = -1;
			powerCap = 10;
			staminaCap = 10;
			defenceCap = 10;
			returnScreen = 4;
			currentScreen = new FrontEndScreen(0);
		}
	}

	/**
	 * Each group is filled inside its own try, so a failure in one group nulls only that array. A
	 * missing key leaves a null slot, since decodeEscapes returns null for null.
	 */
	private void loadOperatorProps() {
		try {
			AppConfig.operatorUrls = new String[7];
			AppConfig.operatorUrls[LANG_ENGLISH] = getAppProperty((new StringBuffer()).append("Operator-URL-").append("en").toString());
			AppConfig.operatorUrls[LANG_FRENCH] = getAppProperty((new StringBuffer()).append("Operator-URL-").append("fr").toString());
			AppConfig.operatorUrls[LANG_ITALIAN] = getAppProperty((new StringBuffer()).append("Operator-URL-").append("it").toString());
			AppConfig.operatorUrls[LANG_DEUTSCH] = getAppProperty((new StringBuffer()).append("Operator-URL-").append("de").toString());
			AppConfig.operatorUrls[LANG_SPANISH] = getAppProperty((new StringBuffer()).append("Operator-URL-").append("es").toString());
			AppConfig.operatorUrls[LANG_PORT] = getAppProperty((new StringBuffer()).append("Operator-URL-").append("pt").toString());
			AppConfig.operatorUrls[LANG_GUARANI] = getAppProperty((new StringBuffer()).append("Operator-URL-").append("gn").toString());
		}
		catch(Exception _ex) {
			System.out.println("couldnt create urls strings");
			AppConfig.operatorUrls = null;
		}
		try {
			AppConfig.operatorMenus = new String[7];
			AppConfig.operatorMenus[LANG_ENGLISH] = decodeEscapes(getAppProperty((new StringBuffer()).append("Operator-Menu-").append("en").toString()));
			AppConfig.operatorMenus[LANG_FRENCH] = decodeEscapes(getAppProperty((new StringBuffer()).append("Operator-Menu-").append("fr").toString()));
			AppConfig.operatorMenus[LANG_ITALIAN] = decodeEscapes(getAppProperty((new StringBuffer()).append("Operator-Menu-").append("it").toString()));
			AppConfig.operatorMenus[LANG_DEUTSCH] = decodeEscapes(getAppProperty((new StringBuffer()).append("Operator-Menu-").append("de").toString()));
			AppConfig.operatorMenus[LANG_SPANISH] = decodeEscapes(getAppProperty((new StringBuffer()).append("Operator-Menu-").append("es").toString()));
			AppConfig.operatorMenus[LANG_PORT] = decodeEscapes(getAppProperty((new StringBuffer()).append("Operator-Menu-").append("pt").toString()));
			AppConfig.operatorMenus[LANG_GUARANI] = decodeEscapes(getAppProperty((new StringBuffer()).append("Operator-Menu-").append("gn").toString()));
		}
		catch(Exception _ex) {
			System.out.println("couldnt create menu strings");
			AppConfig.operatorMenus = null;
		}
		try {
			// A missing logo property falls back to "gmg.png".
			AppConfig.operatorLogo = getAppProperty("Operator-Logo");
			if(AppConfig.operatorLogo == null) throw new Exception("operator logo exception");
		}
		catch(Exception _ex) {
			System.out.println("couldnt create operator string");
			AppConfig.operatorLogo = "gmg.png";
		}
		try {
			// A missing or non-numeric property, or a value outside 0 to 5, falls back to mode 2.
			AppConfig.gameMode = Integer.parseInt(getAppProperty("Operator-Mode"));
			if(AppConfig.gameMode > 5 || AppConfig.gameMode < 0) throw new Exception("mode exception"); }
		catch (Exception _ex) {
			System.out.println("couldnt create mode integer");
			AppConfig.gameMode = 2;
		}
		try {
			AppConfig.quitBrowseTexts = new String[7];
			AppConfig.quitBrowseTexts[Rocky.LANG_ENGLISH] = decodeEscapes(getAppProperty((new StringBuffer()).append("Quit-Browse-").append("en").toString()));
			AppConfig.quitBrowseTexts[Rocky.LANG_FRENCH] = decodeEscapes(getAppProperty((new StringBuffer()).append("Quit-Browse-").append("fr").toString()));
			AppConfig.quitBrowseTexts[Rocky.LANG_ITALIAN] = decodeEscapes(getAppProperty((new StringBuffer()).append("Quit-Browse-").append("it").toString()));
			AppConfig.quitBrowseTexts[Rocky.LANG_DEUTSCH] = decodeEscapes(getAppProperty((new StringBuffer()).append("Quit-Browse-").append("de").toString()));
			AppConfig.quitBrowseTexts[Rocky.LANG_SPANISH] = decodeEscapes(getAppProperty((new StringBuffer()).append("Quit-Browse-").append("es").toString()));
			AppConfig.quitBrowseTexts[Rocky.LANG_PORT] = decodeEscapes(getAppProperty((new StringBuffer()).append("Quit-Browse-").append("pt").toString()));
			AppConfig.quitBrowseTexts[Rocky.LANG_GUARANI] = decodeEscapes(getAppProperty((new StringBuffer()).append("Quit-Browse-").append("gn").toString()));
		}
		catch(Exception _ex) {
			System.out.println("couldnt create quit browser strings");
			AppConfig.quitBrowseTexts = null;
		}
		try {
			AppConfig.browserUnderJvm = new String[7];
			AppConfig.browserUnderJvm[LANG_ENGLISH] = decodeEscapes(getAppProperty((new StringBuffer()).append("Browser-under-JVM-").append("en").toString()));
			AppConfig.browserUnderJvm[LANG_FRENCH] = decodeEscapes(getAppProperty((new StringBuffer()).append("Browser-under-JVM-").append("fr").toString()));
			AppConfig.browserUnderJvm[LANG_ITALIAN] = decodeEscapes(getAppProperty((new StringBuffer()).append("Browser-under-JVM-").append("it").toString()));
			AppConfig.browserUnderJvm[LANG_DEUTSCH] = decodeEscapes(getAppProperty((new StringBuffer()).append("Browser-under-JVM-").append("de").toString()));
			AppConfig.browserUnderJvm[LANG_SPANISH] = decodeEscapes(getAppProperty((new StringBuffer()).append("Browser-under-JVM-").append("es").toString()));
			AppConfig.browserUnderJvm[LANG_PORT] = decodeEscapes(getAppProperty((new StringBuffer()).append("Browser-under-JVM-").append("pt").toString()));
			AppConfig.browserUnderJvm[LANG_GUARANI] = decodeEscapes(getAppProperty((new StringBuffer()).append("Browser-under-JVM-").append("gn").toString()));
		}
		catch(Exception _ex) {
			System.out.println("couldnt create quit browser string");
			AppConfig.browserUnderJvm = null;
		}
	}

	private static void collectGarbage() {
		System.gc();
	}

	/**
	 * loadProfile calls this first, so a store that is missing or fails partway is rewritten from
	 * these defaults plus any fields read before the failure. It always returns true.
	 */
	public static boolean resetSettings() {
		profileLoaded = true;
		soundOn = true;
		hintShown = false;
		tutorialDone = false;
		soundEnabled = true;
		gameSaved = false;
		for(int i = 0; i < 3; i++) {
			scores[i] = 0;
			bests[i] = 0;
			times[i] = 0;
			counts[i] = 0;
		}
		storyPower = 0;
		storyStamina = 0;
		storyDefence = 0;
		return true;
	}

	/**
	 * Clears run progress and the saved flag; story stats, rank and the profile score tables are
	 * left unchanged.
	 */
	public static void resetProgress() {
		gameSaved = false;
		lives = 0;
		progress = 0;
		coins = 0;
		bestLevel = 0;
		bestCombo = 0;
		bestKnockouts = 0;
		bestSeconds = 0;
	}

	/**
	 * The layout is 5 booleans, 12 ints, a boolean, then the name in modified UTF-8 (a 2-byte
	 * length plus its bytes): 5 + 48 + 1 + 2 = 56 bytes for an empty name. The 97 below is only
	 * the stream's starting capacity.
	 */
	public static boolean saveProfile() {
		DataOutputStream dos;
		ByteArrayOutputStream baus;
		String s;
		try {
			baus = new ByteArrayOutputStream(97);
			dos = new DataOutputStream(baus);
			dos.writeBoolean(soundOn);
			dos.writeBoolean(hintShown);
			dos.writeBoolean(tutorialDone);
			dos.writeBoolean(soundEnabled);
			dos.writeBoolean(gameSaved);
			for(int i = 0; i < 3; i++) {
				dos.writeInt(scores[i]);
				dos.writeInt(bests[i]);
				dos.writeInt(times[i]);
				dos.writeInt(counts[i]);
			}
			dos.writeBoolean(gameSaved);
			// A null name is stored as an empty string, and loadProfile turns it back into null.
			if(null != playerName)
				s = playerName;
			else
				s = "";
			dos.writeUTF(s);
			RecordStore rs = RecordStore.openRecordStore("profile", true);
			// The first addRecord in a new store gets ID 1, which is the ID that setRecord and
			// loadProfile use afterwards.
			if(0 == rs.getNumRecords())
				rs.addRecord(baus.toByteArray(), 0, baus.size());
			else
				rs.setRecord(1, baus.toByteArray(), 0, baus.size());
			rs.closeRecordStore();
		}
		catch(Exception _ex) {
			return false;
		}
		return true;
	}

	public final boolean loadProfile() {
		RecordStore rs = null;
		try {
			resetSettings();
			// false means the store is not created, so a missing store throws and goes to the
			// catch, which rewrites defaults.
			rs = RecordStore.openRecordStore("profile", false);
			if(0 != rs.getNumRecords()) {
				ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(1));
				DataInputStream dis = new DataInputStream(bais);
				soundOn = dis.readBoolean();
				// profileLoaded simply follows the stored soundOn flag.
				profileLoaded = soundOn;
				hintShown = dis.readBoolean();
				tutorialDone = dis.readBoolean();
				soundEnabled = dis.readBoolean();
				gameSaved = dis.readBoolean();
				for(int i = 0; i < 3; i++) {
					scores[i] = dis.readInt();
					bests[i] = dis.readInt();
					times[i] = dis.readInt();
					counts[i] = dis.readInt();
				}
				gameSaved = dis.readBoolean();
				playerName = dis.readUTF();
				if(playerName.compareTo("") == 0) playerName = null;
				dis.close();
			}
			rs.closeRecordStore();
		}
		catch(Exception _ex) {
			// On any read failure the store is closed and the current settings are written back.
			// The result of that save becomes the return value.
			closeStore(rs);
			return saveProfile();
		}
		return true;
	}

	/**
	 * The layout is 6 bytes, 3 ints, a byte and an int: 6 + 12 + 1 + 4 = 23 bytes, while 27 is
	 * only the starting capacity. loadGame must read the same fields in the same order and widths.
	 */
	public static boolean saveGame() {
		DataOutputStream dos;
		ByteArrayOutputStream baus;
		try {
			baus = new ByteArrayOutputStream(27);
			dos = new DataOutputStream(baus);
			dos.writeByte(lives);
			dos.writeByte(storyPower);
			dos.writeByte(storyStamina);
			dos.writeByte(storyDefence);
			dos.writeByte(progress);
			dos.writeByte(bestKnockouts);
			dos.writeInt(bestSeconds);
			dos.writeInt(bestLevel);
			dos.writeInt(bestCombo);
			dos.writeByte(rank);
			dos.writeInt(coins);
			RecordStore rs = RecordStore.openRecordStore("save", true);
			if(0 == rs.getNumRecords())
				rs.addRecord(baus.toByteArray(), 0, baus.size());
			else
				rs.setRecord(1, baus.toByteArray(), 0, baus.size());
			rs.closeRecordStore();
			// gameSaved changes only in memory here; saveProfile must run to keep it for
			// initGame's check on the next start.
			gameSaved = true;
		}
		catch(Exception _ex) {
			gameSaved = false;
			return false;
		}
		return true;
	}

	/**
	 * Returns false when the store is missing, empty or unreadable; fields read before a failure
	 * keep their new values.
	 */
	public static boolean loadGame() {
		boolean loaded = false;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("save", false);
			if(0 != rs.getNumRecords()) {
				ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(1));
				DataInputStream dis = new DataInputStream(bais);
				lives = dis.readByte();
				storyPower = dis.readByte();
				storyStamina = dis.readByte();
				storyDefence = dis.readByte();
				progress = dis.readByte();
				bestKnockouts = dis.readByte();
				bestSeconds = dis.readInt();
				bestLevel = dis.readInt();
				bestCombo = dis.readInt();
				rank = dis.readByte();
				coins = dis.readInt();
				loaded = true;
				dis.close();
			}
			rs.closeRecordStore();
		}
		catch(Exception _ex) {
			closeStore(rs);
			return false;
		}
		return loaded;
	}

	// Closes a store that a failed read left open. A store that is already closed is left alone.
	private static void closeStore(RecordStore rs) {
		try {
			if(rs != null)
				rs.closeRecordStore();
		}
		catch(Exception _ex) {
		}
	}

	/**
	 * Fills the control's rectangle with a fixed colour and adds a white border when the FOCUSED
	 * bit is set; it always returns false.
	 */
	public static boolean drawButton(Graphics g, EventSink control) {
		g.setColor(0x845800);
		g.fillRect(control.x, control.y, control.width, control.height);
		if(EventSink.FOCUSED == (control.flags & EventSink.FOCUSED))
			FrontEndScreen.drawBorder(g, control.x, control.y, control.width, control.height, 0xffffff);
		return false;
	}

	/**
	 * Player events arrive on a media thread; callSerially moves their handling onto the display's
	 * event thread, in order with other serial calls.
	 */
	public void playerUpdate(final Player player, final String event, final Object data) {
		Display display = Display.getDisplay(this);
		display.callSerially(new Runnable() {

			public final void run() {
				forwardPlayerEvent(player, event, data);
			}
		}
		                     );
	}

	/**
	 * At end of media a non-looping player is closed, which later raises "closed". On "closed" the
	 * player and its flags are cleared, and any queued sound is started with the loop mode it was
	 * queued with.
	 */
	private static void handlePlayerEvent(Player player, String event) {
		if(event == "endOfMedia" && !m_repeat)
			player.close();
		else if(event == "closed") {
			m_player = null;
			m_playing = false;
			if(m_stopping)
				m_stopping = false;
			if(m_pendingaudio) {
				m_pendingaudio = false;
				// The queued request was already let through the 500 ms throttle, so it is cleared
				// for the restart.
				m_lastplayedMS = 0L;
				playSound(m_nextaudio, m_pendingloops == -1);
			}
		}
	}

	// Replaces "\\uXXXX" sequences from JAD properties with the matching character.
	private String decodeEscapes(String s) {
		int ofs;
		String s2;
		s2 = s;
		ofs = 0;
		// Null is passed back for missing properties, and callers use that to detect absence.
		if(s == null) return null;
		while((ofs = s2.indexOf("\\")) >= 0 ) {
			String w1 = s2.substring(0, ofs);
			String w2 = s2.substring(ofs + 6, s2.length());
			s2 = s2.substring(ofs + 2, ofs + 6);
			s2 = insertAccented(w1, s2, w2);
		}
		return s2;
	}

	/**
	 * Maps each recognised four-digit code to a single character and joins w1, that character and
	 * w2; an unrecognised code is dropped, leaving w1 + w2.
	 */
	private static String insertAccented(String w1, String code, String w2) {
		if(code.equals("00e1")) {
			return(new StringBuffer())
			      .append(w1)
			      .append("\341")
			      .append(w2).toString();
		} else if(code.equals("00e9")) {
			return(new StringBuffer())
			      .append(w1)
			      .append("\351")
			      .append(w2).toString();
		} else if(code.equals("00ed")) {
			return(new StringBuffer())
			      .append(w1)
			      .append("\355")
			      .append(w2).toString();
		} else if(code.equals("00f3")) {
			return(new StringBuffer())
			      .append(w1)
			      .append("\363")
			      .append(w2).toString();
		} else if(code.equals("00fa")) {
			return(new StringBuffer())
			      .append(w1)
			      .append("\372")
			      .append(w2).toString();
		} else if(code.equals("00f1")) {
			return(new StringBuffer())
			      .append(w1)
			      .append("\361")
			      .append(w2).toString();
		} else if(code.equals("00e4")) {
			return(new StringBuffer())
			      .append(w1)
			      .append("\344")
			      .append(w2).toString();
		} else if(code.equals("00ef")) {
			return(new StringBuffer())
			      .append(w1)
			      .append("\357")
			      .append(w2).toString();
		} else if(code.equals("00f6")) {
			return(new StringBuffer())
			      .append(w1)
			      .append("\366")
			      .append(w2).toString();
		} else if(code.equals("00fc")) {
			return(new StringBuffer())
			      .append(w1)
			      .append("\374")
			      .append(w2).toString();
		} else if(code.equals("00c4")) {
			return(new StringBuffer())
			      .append(w1)
			      .append("\304")
			      .append(w2).toString();
		} else if(code.equals("00e8")) {
			return(new StringBuffer())
			      .append(w1)
			      .append("\350")
			      .append(w2).toString();
		} else if(code.equals("00c8")) {
			return(new StringBuffer())
			      .append(w1)
			      .append("\310")
			      .append(w2).toString();
		} else if(code.equals("00ea")) {
			return(new StringBuffer())
			      .append(w1)
			      .append("\352")
			      .append(w2).toString();
		} else if(code.equals("00ee")) {
			return(new StringBuffer())
			      .append(w1)
			      .append("\356")
			      .append(w2).toString();
		} else if(code.equals("00fb")) {
			return(new StringBuffer())
			      .append(w1)
			      .append("\373")
			      .append(w2).toString();
		} else if(code.equals("00f9")) {
			return(new StringBuffer())
			      .append(w1)
			      .append("\371")
			      .append(w2).toString();
		} else if(code.equals("00e0")) {
			return(new StringBuffer())
			      .append(w1)
			      .append("\340")
			      .append(w2).toString();
		} else if(code.equals("00f2")) {
			return(new StringBuffer())
			      .append(w1)
			      .append("\362")
			      .append(w2).toString();
		} else if(code.equals("00e2")) {
			return(new StringBuffer())
			      .append(w1)
			      .append("\342")
			      .append(w2).toString();
		} else if(code.equals("00e7")) {
			return(new StringBuffer())
			      .append(w1)
			      .append("\347")
			      .append(w2).toString();
		} else if(code.equals("00c7")) {
			return(new StringBuffer())
			      .append(w1)
			      .append("\307")
			      .append(w2).toString();
		} else if(code.equals("02c7")) {
			return(new StringBuffer())
			      .append(w1)
			      .append("\241")
			      .append(w2).toString();
		} else if(code.equals("00df")) {
			return(new StringBuffer())
			      .append(w1)
			      .append("\337")
			      .append(w2).toString();
		} else if(code.equals("00dc")) {
			return(new StringBuffer())
			      .append(w1)
			      .append("\334")
			      .append(w2).toString();
		} else if(code.equals("017c")) {
			return(new StringBuffer())
			      .append(w1)
			      .append("\277")
			      .append(w2).toString();
		} else if(code.equals("00ec")) {
			return(new StringBuffer())
			      .append(w1)
			      .append("\354")
			      .append(w2).toString();
		} else if(code.equals("00c9")) {
			return(new StringBuffer())
			      .append(w1)
			      .append("\311")
			      .append(w2).toString();
		} else if(code.equals("00c0")) {
			return(new StringBuffer())
			      .append(w1)
			      .append("\300")
			      .append(w2).toString();
		} else if(code.equals("00ca")) {
			return(new StringBuffer())
			      .append(w1)
			      .append("\312")
			      .append(w2).toString();
		} else if(code.equals("00f4")) {
			return(new StringBuffer())
			      .append(w1)
			      .append("\364")
			      .append(w2).toString();
		} else {
			return(new StringBuffer())
			      .append(w1)
			      .append("")
			      .append(w2).toString();
		}
	}

	/**
	 * The event data argument is ignored; only the player and the event name are handled.
	 */
	public static void forwardPlayerEvent(Player player, String event, Object obj) {
		handlePlayerEvent(player, event);
	}

	/**
	 * Sound paths and MIME types are parallel arrays indexed by the sound number passed to
	 * playSound; initGame's setup(6, ...) matches their length.
	 */
	private static final String[] m_audioLibraryFiles = {
		"/intro.mid", "/bell.amr", "/block.amr", "/jab.amr", "/body.amr", "/ko.amr"
	};
	private static final String[] m_audioLibraryMimes = {
		"audio/midi", "audio/AMR", "audio/AMR", "audio/AMR", "audio/AMR", "audio/AMR"
	};
	/**
	 * Per-glyph widths passed to EventSink.loadFonts together with the small font image.
	 */
	private static byte[] smallFontWidths = {
		2, 6, 10, 8, 9, 8, 3, 7, 7, 3, 3, 4, 5, 2, 4, 5,
		3, 5, 5, 7, 6, 6, 6, 6, 6, 2, 3, 6, 6, 6,
		5, 11, 10, 5, 7, 7, 5, 5, 7, 7, 2,
		5, 7, 5, 10, 7, 7, 7, 8,
		7, 6, 7, 7, 10, 12, 9, 6,
		5, 5, 5, 4, 5, 5, 5, 5,
		5, 2, 3, 5, 2, 7, 5, 5,
		5, 5, 5, 4, 4, 7, 7, 7,
		7, 7, 6, 10, 7, 3, 7, 10,
		5, 5, 7, 5, 5, 5, 5, 5, 5,
		3, 5, 5, 7, 4, 5, 5, 3, 3,
		7, 5, 7, 7, 10, 2, 5, 4, 4, 5, 7, 10, 7, 7, 5, 5, 7, 7, 7
	};
	/**
	 * Per-glyph widths passed to EventSink.loadFonts together with the large font image.
	 */
	private static byte[] largeFontWidths = {
		5, 10, 13, 10,
		13, 0, 6, 12,
		8, 6, 6, 8,
		9, 5, 8, 12,
		8, 10, 10, 10,
		10, 10, 10, 10,
		10, 5, 6, 10,
		10, 10, 10, 16,
		13, 10, 10, 12,
		10, 9, 12, 10,
		5, 9, 12, 10,
		13, 10, 12, 12,
		12, 10, 10, 11,
		10, 13, 16, 13,
		13, 9, 10, 10,
		9, 10, 10, 7,
		10, 10, 5, 6,
		9, 5, 13, 10,
		10, 10, 10, 8,
		9, 7, 11, 10,
		13, 9, 9, 9,
		10, 10, 5, 10,
		0, 10, 0, 0,
		0, 0, 0, 0,
		0, 0, 0, 0,
		0, 0, 0, 0,
		0, 0, 0, 0,
		0, 0, 0, 0,
		0, 0, 7,
		0, 0, 10, 10,
		0, 0, 0, 0, 0, 10, 0
	};
}
