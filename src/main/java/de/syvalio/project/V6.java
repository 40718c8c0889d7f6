package de.syvalio.project;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Java native interface. Basis to build a .dll or .so module
 */
public class V6 {

	private static final Logger logger = LoggerFactory.getLogger(V6.class);

	/**
	 * Static fields initialize in textual order, so the logger exists before this instance is
	 * built.
	 */
	private static final V6 instance = new V6();
	private final Map<Fallback, Archive> archiveMap = new EnumMap<>(Fallback.class);

	static {
		logger.trace("USE_TEMP_DIR is {}", useTempDir());
	}

	private V6() {
		// The fallback archive always uses the opposite temp-directory setting to the current one.
		this(new Archive(useTempDir()), new Archive(!useTempDir()));
	}

	V6(Archive current, Archive other) {
		archiveMap.put(Fallback.CURRENT, current);
		archiveMap.put(Fallback.OTHER, other);
	}

	private static boolean useTempDir() {
		return Boolean.getBoolean("de.syvalio.project.USE_TEMP_DIR");
	}

	enum Fallback {CURRENT, OTHER}

	/**
	 * Asking for OTHER returns it and makes it CURRENT for later calls, so an archiver that worked
	 * as fallback is tried first next time.
	 */
	Archive getCurrentOrSwap(Fallback fallback) {
		Archive archive = archiveMap.get(fallback);
		if (fallback == Fallback.OTHER) {
			// swap for the next time
			Archive previous = archiveMap.remove(Fallback.CURRENT);
			archiveMap.put(Fallback.CURRENT, archive);
			archiveMap.put(Fallback.OTHER, previous);
			logger.debug("swapped fallback");
		}
		return archive;
	}

	/**
	 *
	 * @param zipFilename zip file to open
	 * @param destDirname destination directory to unzip into
	 */
	public static void unzip(String zipFilename, String destDirname) throws IOException {
		instance.doUnzip(zipFilename, destDirname);
	}

	/**
	 * JNI part 2
	 */
	void doUnzip(String zipFilename, String destDirname) throws IOException {
		try {
			// On any exception the operation is retried once with the other archive. A second
			// failure propagates to the caller.
			getCurrentOrSwap(Fallback.CURRENT).unzip(zipFilename, destDirname, doProcessMessages()/*keep GUI alive*/);
		} catch (Exception e) {
			logger.info("using fallback archiver for {}/{}", destDirname, zipFilename);
			getCurrentOrSwap(Fallback.OTHER).unzip(zipFilename, destDirname, doProcessMessages()/*keep GUI alive*/);
		}
	}

	/**
	 *
	 * @param zipFilename zip file to create
	 * @param sourcePath folder to be included
	 * @param fileNames array with glob patterns of the files to include
	 */
	public static void zip(String zipFilename, String sourcePath, String[] fileNames) throws IOException {
		instance.doZip(zipFilename, sourcePath, fileNames);
	}

	/**
	 * JNI part 2
	 */
	void doZip(String zipFilename, String sourcePath, String[] fileNames) throws IOException {
		try {
			// Same single retry with the other archive as in doUnzip.
			getCurrentOrSwap(Fallback.CURRENT).zip(zipFilename, sourcePath, fileNames, doProcessMessages());
		} catch (Exception e) {
			logger.info("using fallback archiver for {}/{}", sourcePath, zipFilename);
			getCurrentOrSwap(Fallback.OTHER).zip(zipFilename, sourcePath, fileNames, doProcessMessages());
		}
	}

	/**
	 * JNI part 1
	 * @see Archive#unzip(String, String, KeepAlive)
	 */
	private static native void processMessages();

	/**
	 * UnsatisfiedLinkError is swallowed, so this KeepAlive does nothing when the native library is
	 * not loaded.
	 */
	private static KeepAlive doProcessMessages() {
		return () -> {
			try {
				processMessages();
			} catch (UnsatisfiedLinkError e) {
				// do nothing
			}
		};
	}

}
