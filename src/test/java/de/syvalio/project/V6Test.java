/*
 * Tests V6's zip and unzip against a small source tree that is rebuilt before each test: a.xml,
 * b.txt, c.log and proj/data/d.txt. zipSource packs that tree with two file patterns and the
 * folder name "proj", and the unzip and failure tests reuse its archive. One test builds V6 from
 * two Archive instances to see which one is current after the first fails.
 */
package de.syvalio.project;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class V6Test {

	@TempDir
	Path temp;
	Path src;

	@BeforeEach
	void createSource() throws IOException {
		src = temp.resolve("src");
		Files.createDirectories(src.resolve("proj/data"));
		write(src.resolve("a.xml"), "<a/>");
		write(src.resolve("b.txt"), "b");
		write(src.resolve("c.log"), "c");
		write(src.resolve("proj/data/d.txt"), "d");
	}

	static void write(Path file, String text) throws IOException {
		Files.write(file, text.getBytes(StandardCharsets.UTF_8));
	}

	static String read(Path file) throws IOException {
		return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
	}

	Path zipSource() throws IOException {
		Path zip = temp.resolve("project.zip");
		// "proj" matches a folder, so its whole subtree is stored; c.log matches no pattern.
		V6.zip(zip.toString(), src.toString(), new String[]{"*.xml", "*.txt", "proj"});
		return zip;
	}

	static Set<String> entries(Path zip) throws IOException {
		// The names go into a set, so the order of entries in the zip does not affect the
		// comparison.
		try (ZipFile zipFile = new ZipFile(zip.toFile())) {
			return zipFile.stream().map(ZipEntry::getName).collect(Collectors.toSet());
		}
	}

	/**
	 * The expected set holds directory entries with a trailing slash and leaves out c.log.
	 */
	@Test
	void zip() throws IOException {
		// src is absolute, the matching folder's files are still stored relative to it
		assertEquals(new HashSet<>(Arrays.asList("a.xml", "b.txt", "proj/", "proj/data/", "proj/data/d.txt")), entries(zipSource()));
	}

	@Test
	void unzip() throws IOException {
		Path zip = zipSource();
		// The folder "new" does not exist yet, so unzip has to create the missing parents.
		Path dest = temp.resolve("new/dest");
		V6.unzip(zip.toString(), dest.toString());
		assertEquals("<a/>", read(dest.resolve("a.xml")));
		assertEquals("b", read(dest.resolve("b.txt")));
		assertEquals("d", read(dest.resolve("proj/data/d.txt")));
		assertFalse(Files.exists(dest.resolve("c.log")));
	}

	@Test
	void fallbackIsTriedOnceAndThenFirst() throws IOException {
		// Writing straight into an existing file that is no zip fails; via the temp dir it is
		// replaced.
		Archive direct = new Archive(false);
		Archive viaTempDir = new Archive(true);
		// The first Archive writes straight to the zip and the second goes through the temporary
		// folder; doZip is the instance form of the static zip.
		V6 v6 = new V6(direct, viaTempDir);
		Path zip = temp.resolve("broken.zip");
		write(zip, "no zip");
		v6.doZip(zip.toString(), src.toString(), new String[]{"*.xml"});
		assertEquals(Collections.singleton("a.xml"), entries(zip));
		// After the second Archive succeeded, asking for CURRENT returns it.
		assertSame(viaTempDir, v6.getCurrentOrSwap(V6.Fallback.CURRENT));
	}

	@Test
	void missingZipFailsAfterRetry() {
		Path missing = temp.resolve("missing.zip");
		// A zip that does not exist ends in an IOException for the caller.
		assertThrows(IOException.class, () -> V6.unzip(missing.toString(), temp.resolve("dest").toString()));
	}

	@Test
	void failedCopyFailsUnzip() throws IOException {
		Path zip = zipSource();
		Path dest = temp.resolve("dest");
		// a folder that is not empty cannot be replaced by the file b.txt
		write(Files.createDirectories(dest.resolve("b.txt")).resolve("x"), "x");
		// The IOException from the failed copy reaches the caller of unzip.
		assertThrows(IOException.class, () -> V6.unzip(zip.toString(), dest.toString()));
	}

}
