/*
 * Extracts zip archives into directories and builds zip archives from glob-matched files, using
 * the JDK zip file system opened through "jar:" URIs. Both directions walk a file tree and copy
 * each file either at once or, by default, later through a map that waitForCopies runs on a thread
 * pool, calling KeepAlive.now() between short waits. Before extracting, unzip copies a source that
 * lies on another root into the instance's temp directory. When useTempDir is set, zip writes a
 * numbered temp zip there and then moves it to the target.
 */
package de.syvalio.project;

import de.syvalio.util.ThreadFactories;

import java.io.IOException;
import java.net.URI;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Archive {

	private static final Logger logger = LoggerFactory.getLogger(Archive.class);

	/**
	 * zipPool runs the deferred copies of zip; unzipPool, sized to the processor count with named
	 * daemon threads, runs unzip's temp copy and its deferred entry copies.
	 */
	private static final ExecutorService zipPool = Executors.newWorkStealingPool();

	private static final ExecutorService unzipPool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), ThreadFactories.newNamedDaemonThreadFactory("unzip"));

	/**
	 * Static, so each temp zip name is used once per JVM even across instances.
	 */
	private static final AtomicInteger PROJECT_COUNTER = new AtomicInteger();

	/**
	 * <em>Read-only</em> variant for getting the {@linkplain System#getProperties() system property}s
	 * {@code de.syvalio.project.useTempFile}, falling back to {@code true} (default), and
	 * {@code de.syvalio.project.copyImmediately}, falling back to {@code false} (default).
	 */
	private static final boolean USE_TEMP_FILE = getBoolean("de.syvalio.project.useTempFile", true);

	/**
	 * When true, copyImmediatelyOrDefer copies every file inline on the walking thread and the
	 * pools get no work.
	 */
	private static final boolean COPY_IMMEDIATELY = getBoolean("de.syvalio.project.copyImmediately", false);

	/**
	 * <li>1 byte = 8 bit
	 * <li>1 MB   = 2^20 bytes = 1024 kilobytes
	 */
	private static final double MEGABYTES = 1024*1024;

	/**
	 * Two decimals, e.g. 1572864 bytes / MEGABYTES = 1.5 is logged as "1.50".
	 */
	private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.00");

	/**
	 * When true, zip writes to a temp zip under tempPath, and cleanUp may delete it afterwards.
	 */
	private final boolean useTempDir;
	/**
	 * Per-instance directory for temp copies and temp zips; its root also decides in isOnTempRoot
	 * whether unzip copies the source first.
	 */
	private final Path    tempPath;

	public Archive() {
		// Boolean.getBoolean gives true only if the property equals "true", ignoring case.
		this(Boolean.getBoolean("de.syvalio.project.USE_TEMP_DIR"));
	}

	Archive(boolean useTempDir) {
		logger.trace("useTempDir {}", useTempDir);

		this.useTempDir = useTempDir;
		Path tempDir;
		try {
			tempDir = Files.createTempDirectory("WUFIproject-");
			// deleteOnExit removes the directory only if it is empty when the JVM exits.
			tempDir.toFile().deleteOnExit();
		} catch (IOException e) {
			// Fallback to the relative working directory; its getRoot() is null, so isOnTempRoot
			// then answers true for every source.
			tempDir = Paths.get(".");
		}
		tempPath = tempDir;
	}

	/**
	 * @see CompletableFuture#get(long, TimeUnit)
	 * @see KeepAlive keepAlive.now()
	 */
	static final int REFRESH_RATE = Integer.getInteger("de.syvalio.project.REFRESH_RATE", 30);

	public static FileSystem openZipFileSystem(Path path) throws IOException {
		return openZipFileSystem(path, Collections.emptyMap());
	}

	/**
	 * A file system that is already open for the same URI is returned as is, so closing the result
	 * closes it for every other holder too.
	 */
	public static FileSystem openZipFileSystem(Path path, Map<String, ?> env) throws IOException {
		URI uri = asJarUri(path);
		String zipFilename = path.toString();
		logger.trace("opening {}", zipFilename);
		FileSystem fileSystem = asFileSystem(uri, env);
		logger.trace("opened {}", zipFilename);
		return fileSystem;
	}

	/**
	 * Synchronized so the lookup and the creation happen as one step; two unsynchronized callers
	 * could both reach newFileSystem for the same URI.
	 */
	private synchronized static FileSystem asFileSystem(URI uri, Map<String, ?> env) throws IOException {
		try {
			FileSystem fileSystem = FileSystems.getFileSystem(uri);
			if (fileSystem.isOpen())
				return fileSystem;
		} catch (FileSystemNotFoundException e) {
			logger.trace(e.getMessage(), e);
		}
		// fileSystem is not found or not open
		return FileSystems.newFileSystem(uri, env);
	}

	@NotNull
	private static URI asJarUri(Path path) {
		return URI.create("jar:" + path.toUri());
	}

	/**
	 * An absent property keeps defaultValue; any present value other than "true" (any case) yields
	 * false.
	 */
	static boolean getBoolean(String name, boolean defaultValue) {
		boolean result = defaultValue;
		try {
			String property = System.getProperty(name);
			if (property != null)
				result = Boolean.parseBoolean(property);
		} catch (IllegalArgumentException | NullPointerException e) {
			// ignore
		}
		return result;
	}

	private FileSystem createZipFileSystem(Path path) throws IOException {
		URI uri = asJarUri(path);
		Map<String, Object> env = new HashMap<>();
		// "create" lets the provider make the archive if it does not exist; useTempFile passes
		// USE_TEMP_FILE to the provider's option of the same name.
		env.put("create", "true");
		env.put("useTempFile", USE_TEMP_FILE);
		return asFileSystem(uri, env);
	}

	public void unzip(String zipFilename, String destDirname, KeepAlive keepAlive) throws IOException {
		logger.trace("Extracting {} to {}", zipFilename, destDirname);

		long startTime = System.currentTimeMillis();
		@Nullable Path tempCopy = null;
		keepAlive.now();
		Path source = Paths.get(zipFilename);/* nothing happened so far */
		try {
			// Only the roots are compared: a source on D:\ with tempPath on C:\ is first copied
			// into tempPath, and extraction then reads that copy.
			if (!isOnTempRoot(source)) {
				// file is not on the same drive, create temp file
				tempCopy = Files.createTempFile(tempPath, null, ".w6p");
				tempCopy.toFile().deleteOnExit();
				Map<Path, Path> copy = Collections.singletonMap(source, tempCopy);
				// A one-entry map lets the copy run on unzipPool while keepAlive keeps firing.
				waitForCopies(keepAlive, copy, unzipPool);
				source = tempCopy;
			}

			final Path destDir = Paths.get(destDirname);
			if (Files.notExists(destDir)) {
				logger.debug("{} does not exist. Creating...", destDir);
				// Create Output Directory
				Files.createDirectories(destDir);
			}

			try (final FileSystem zipFileSystem = openZipFileSystem(source)) {
				final Map<Path, Path> copyFiles = new ConcurrentHashMap<>();
				// Walk the file tree and copy files to destination folder
				keepAlive.now();
				Path root = zipFileSystem.getPath("/");
				Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
					@Override
					public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
						// Throws for an entry whose path would leave destDir, which ends the walk
						// and the extraction.
						final Path destFile = resolveInside(destDir, file);
						logger.debug("Extracting file {} to {}", file, destFile);
						keepAlive.now();
						copyImmediatelyOrDefer(file, destFile, copyFiles);
						return FileVisitResult.CONTINUE;
					}

					@Override
					public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
						Path dirToCreate = resolveInside(destDir, dir);
						if (Files.notExists(dirToCreate)) {
							logger.debug("Creating directory {}", dirToCreate);
							Files.createDirectory(dirToCreate);
						}
						return FileVisitResult.CONTINUE;
					}
				});
				// Deferred copies run only after the walk, when every directory exists, and before
				// the zip file system closes at the end of the try.
				waitForCopies(keepAlive, copyFiles, unzipPool);
			}
		} catch (InterruptedException e) {
			logger.error(e.getMessage(), e);
			throw new RuntimeException(e);
		} finally {
			// Logs the size of source, which is the temp copy if one was made.
			logger.debug("Extracting file {} ({} MB) took {} ms", zipFilename, loggerDebugFileSize(source), System.currentTimeMillis() - startTime);
		}
		// Reached only without an exception; otherwise the temp copy stays until deleteOnExit.
		deleteTemp(tempCopy);
	}

	/**
	 * Joins the strings, so a leading "/" in entry is not absolute: destDir "out" and entry
	 * "/a/../../x" give "out/a/../../x", which normalizes outside out and throws.
	 */
	private static Path resolveInside(Path destDir, Path entry) throws IOException {
		Path target = Paths.get(destDir.toString(), entry.toString());
		Path base = destDir.toAbsolutePath().normalize();
		if (!target.toAbsolutePath().normalize().startsWith(base))
			throw new IOException("Entry " + entry + " is outside of " + destDir);
		return target;
	}

	/**
	 * A null root, as with the "." fallback, counts as the same root, so no temp copy is made.
	 */
	boolean isOnTempRoot(Path source) {
		@Nullable Path root = tempPath.getRoot();
		return root == null || source.startsWith(root);
	}

	private static void deleteTemp(Path tempCopy) {
		if (tempCopy != null) {
			try {
				Files.deleteIfExists(tempCopy);
			} catch (IOException e) {
				logger.info(e.getMessage(), e);
			}
		}
	}

	/**
	 * @param keepAlive call {@linkplain KeepAlive#now() keepAlive.now()} in every {@linkplain CompletableFuture#get(long, TimeUnit) timeout cycle}
	 * @see CompletableFuture#allOf(CompletableFuture[]) CompletableFuture.allOf(completableFutures)
	 */
	private void waitForCopies(KeepAlive keepAlive, Map<Path, Path> copyFiles, Executor executor) throws InterruptedException, IOException {
		// allOf completes once every copy has ended; a failed copy carries its IOException wrapped
		// in a CompletionException.
		CompletableFuture<Void> taskFinished = CompletableFuture.allOf(
			copyFiles.entrySet()
				.stream()
				.map(entry -> CompletableFuture.<Void>supplyAsync(() -> {
						try {
							copy(entry.getKey(), entry.getValue());
						} catch (IOException e) {
							throw new CompletionException(e);
						}
						return null;
					}, executor)
				)
				.toArray(CompletableFuture[]::new)
		);

		// Loops until done; each pass waits at most REFRESH_RATE ms, so keepAlive.now() runs about
		// every 30 ms by default.
		do {
			try {
				keepAlive.now();
				/*
				 * Wait a short time only, so keepAlive is called regularly
				 * while the copies are still running.
				 */
				taskFinished.get(REFRESH_RATE, TimeUnit.MILLISECONDS);
			} catch (ExecutionException e) {
				// Thrown once all copies have ended and at least one failed; the cause is that
				// copy's IOException.
				throw new IOException(e.getCause());
			} catch (TimeoutException e) {
				// Happens frequently, but we don't care about it at this place.
			}
		} while (!taskFinished.isDone());
	}

	public void zip(String zipFilename, String sourceFolder, String[] fileNames, KeepAlive keepAlive) throws IOException {
		logger.debug("Archiving files from {} into {}", sourceFolder, zipFilename);
		logger.trace("that apply to {}", Arrays.toString(fileNames));
		long startTime = System.currentTimeMillis();

		keepAlive.now();
		final Path tempZipPath = resolveZipFile(zipFilename);
		logger.trace("using {} to compress files", tempZipPath);
		try {
			final Path sourcePath = Paths.get(sourceFolder);
			try (final FileSystem zipFileSystem = createZipFileSystem(tempZipPath)) {
				Path root = zipFileSystem.getPath("/");
				final Map<Path, Path> copyFiles = new ConcurrentHashMap<>();

				// Iterate over the list of file names
				for (String filename : fileNames) {
					// Iterate over the list of file names that match current file name
					keepAlive.now();
					// Each pattern is matched against direct children of sourcePath only, not
					// deeper levels.
					try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(sourcePath, filename)) {
						keepAlive.now();
						// Iterate over the matching files
						for (final Path src : dirStream) {
							keepAlive.now();
							if (!Files.isDirectory(src)) {
								// A matching plain file goes to the archive root under its own
								// name, dropping its folder.
								final Path dest = zipFileSystem.getPath(root.toString(), src.getFileName().toString());
								Path parent = dest.getParent();
								if (Files.notExists(parent)) {
									logger.debug("Creating directory {}", parent);
									Files.createDirectories(parent);
								}
								// The map is keyed by source, so a file matched by several
								// patterns is copied once.
								copyImmediatelyOrDefer(src, dest, copyFiles);
							} else {
								Files.walkFileTree(src, new SimpleFileVisitor<Path>() {
									@Override
									public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
										// Files under a matching directory keep their path
										// relative to sourcePath. E.g. "<sourcePath>/proj/data/a.txt"
										// becomes "/proj/data/a.txt".
										final Path dest = zipFileSystem.getPath(root.toString(), sourcePath.relativize(file).toString());
										keepAlive.now();
										copyImmediatelyOrDefer(file, dest, copyFiles);
										return FileVisitResult.CONTINUE;
									}

									@Override
									public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
										// Mirrors the directory's path relative to sourcePath,
										// e.g. <sourcePath>/proj becomes /proj.
										Path dirToCreate = zipFileSystem.getPath(root.toString(), sourcePath.relativize(dir).toString());
										if (Files.notExists(dirToCreate)) {
											logger.debug("Creating directory {}", dirToCreate);
											Files.createDirectories(dirToCreate);
										}
										return FileVisitResult.CONTINUE;
									}
								});
							}
						}
					}
				}
				// Still inside the try-with-resources, so entries are written before the zip file
				// system is closed and flushed.
				waitForCopies(keepAlive, copyFiles, zipPool);
			} catch (InterruptedException e) {
				logger.error(e.getMessage(), e);
				throw new RuntimeException(e);
			}

			final Path target = Paths.get(zipFilename);
			// Without useTempDir the archive was written straight to the target, so nothing moves.
			if (!Objects.equals(tempZipPath, target)) {
				logger.trace("moving {} to {}", tempZipPath, target);
				// Runs after the zip file system is closed, so the moved file is the complete
				// archive.
				Files.move(tempZipPath, target, StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			// Logs the size at the target path; a missing file counts as 0 MB since File.length
			// returns 0.
			logger.debug("Archiving files to {} ({} MB) took {} ms", zipFilename, loggerDebugFileSize(Paths.get(zipFilename)), System.currentTimeMillis() - startTime);
			// After a successful move the temp zip no longer exists; after a failure it is deleted
			// here.
			cleanUp(tempZipPath);
		}
	}

	/**
	 * File size in MB for debug logging; empty if debug logging is disabled.
	 */
	private static String loggerDebugFileSize(Path path) {
		if (logger.isDebugEnabled())
			return DECIMAL_FORMAT.format(fileSizeInMB(path));
		else
			return "";
	}

	private static double fileSizeInMB(Path path) {
		if (path == null) {
			return 0;
		} else {
			long length = path.toFile()
				.length();
			return length / MEGABYTES;
		}
	}

	private void cleanUp(Path tempZipPath) {
		// The prefix check restricts deletion to files inside tempPath; without useTempDir the
		// target zip is kept.
		if (useTempDir && tempZipPath.startsWith(tempPath)) {
			try {
				Files.deleteIfExists(tempZipPath);
			} catch (IOException e) {
				logger.warn("Cleaning up {} failed", tempZipPath);
			}
		}
	}

	@NotNull
	private Path resolveZipFile(String zipFilename) {
		if (useTempDir) {
			// to avoid file system mix up (zip vs. file system) we use a different folder
			return tempPath.resolve(PROJECT_COUNTER.getAndIncrement() + ".zip");
		} else {
			return Paths.get(zipFilename);
		}
	}

	private static void copy(Path source, Path destination) throws IOException {
		logger.trace("copying file {} to {}", source, destination);
		try {
			// REPLACE_EXISTING lets extraction overwrite files already in the destination.
			Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);
			logger.trace("copied file {} to {}", source, destination);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			throw e;
		}
	}

	private static void copyImmediatelyOrDefer(Path source, Path destination, Map<Path, Path> deferredExecution) throws IOException {
		// Files that isImportant matches are always copied inline, before any deferred file.
		if (COPY_IMMEDIATELY || isImportant(source)) {
			copy(source, destination);
		} else {
			logger.trace("deferring to copy {} to {}", source, destination);
			deferredExecution.put(source, destination);
		}
	}

	/**
	 * Path.endsWith compares whole name elements, so "a/wufi1d.xml" matches but "xwufi1d.xml" does
	 * not.
	 */
	private static boolean isImportant(Path file) {
		return file != null && (
			file.endsWith("wufi1d.xml") ||
			file.endsWith("~Checksum")
		);
	}

}
