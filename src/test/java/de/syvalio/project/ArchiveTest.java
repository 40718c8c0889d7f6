/*
 * Tests three helpers of Archive, each working in a fresh JUnit temporary folder: the callback
 * passed to zip and unzip, opening a zip file as an NIO file system, and reading a boolean system
 * property with a default value.
 */
package de.syvalio.project;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiveTest {

	@TempDir
	Path temp;

	@Test
	void keepAliveIsCalled() throws IOException {
		Path src = Files.createDirectory(temp.resolve("src"));
		Files.write(src.resolve("a.xml"), new byte[]{1});
		Path zip = temp.resolve("a.zip");
		Archive archive = new Archive(false);
		AtomicInteger zipCalls = new AtomicInteger();
		// The last argument is a callback that counts its calls; the test needs only at least one
		// call, not a fixed number.
		archive.zip(zip.toString(), src.toString(), new String[]{"*.xml"}, zipCalls::incrementAndGet);
		assertTrue(zipCalls.get() > 0);
		AtomicInteger unzipCalls = new AtomicInteger();
		archive.unzip(zip.toString(), temp.resolve("dest").toString(), unzipCalls::incrementAndGet);
		assertTrue(unzipCalls.get() > 0);
	}

	@Test
	void openZipFileSystemReadsEntry() throws IOException {
		Path zip = temp.resolve("x.zip");
		// The zip is written by hand, so this test does not depend on Archive.zip; closing both
		// streams finishes the archive before it is opened.
		try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream zipOut = new ZipOutputStream(out)) {
			zipOut.putNextEntry(new ZipEntry("dir/x.txt"));
			zipOut.write("x".getBytes(StandardCharsets.UTF_8));
		}
		try (FileSystem fileSystem = Archive.openZipFileSystem(zip)) {
			// The entry was stored as "dir/x.txt" but is reached from the zip file system's root,
			// hence the leading slash.
			assertEquals("x", new String(Files.readAllBytes(fileSystem.getPath("/dir/x.txt")), StandardCharsets.UTF_8));
		}
	}

	@Test
	void getBoolean() {
		String name = "de.syvalio.project.ArchiveTest";
		// Cleared first so that only the default argument decides the first two results.
		System.clearProperty(name);
		assertTrue(Archive.getBoolean(name, true));
		assertFalse(Archive.getBoolean(name, false));
		// A null name also falls back to the default.
		assertTrue(Archive.getBoolean(null, true));
		try {
			// "TRUE" counts as true whatever its case, while "yes" gives false even with default
			// true, so a set property wins over the default.
			System.setProperty(name, "TRUE");
			assertTrue(Archive.getBoolean(name, false));
			System.setProperty(name, "yes");
			assertFalse(Archive.getBoolean(name, true));
		} finally {
			System.clearProperty(name);
		}
	}

}
