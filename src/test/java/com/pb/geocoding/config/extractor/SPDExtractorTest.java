/*
 * Zips small .spd archives, each optionally holding a metadata.json, and runs SPDExtractor.main
 * with three arguments: a number, a comma-separated list of source folders and an output folder.
 * The assertions show that each archive is unpacked into a folder named after its qualifier and
 * vintage. An archive whose folder is already complete is left alone, but a partly extracted one
 * is redone. Archives without metadata are not extracted, and neither is an archive whose name
 * would land outside the output folder. The tests also check that archives are closed afterwards
 * and that a wrong argument count is refused.
 */
package com.pb.geocoding.config.extractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SPDExtractorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Writes an spd holding metadata.json (when given), a file at the top and one in a subfolder. */
	private void spd(Path spd, String metadata) throws IOException {
		// Closing the stream writes the zip's central directory, which must exist before the
		// extractor can read the archive.
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(spd))) {
			if (metadata != null) {
				entry(zip, "metadata.json", metadata);
			}
			entry(zip, "top.txt", "top");
			// An entry under a subfolder checks that folders inside the archive are recreated.
			entry(zip, "sub/x.txt", "x");
		}
	}

	private void entry(ZipOutputStream zip, String name, String content) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(content.getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
	}

	private static String metadata(String qualifier, String vintage) {
		// The values are concatenated into the JSON unescaped, so they must not contain quotes or
		// backslashes.
		return "{\"name\":\"n\",\"qualifier\":\"" + qualifier + "\",\"vintage\":\"" + vintage + "\"}";
	}

	private static String read(Path path) throws IOException {
		return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
	}

	@Test
	public void extractsSpdsFromSourceFolders() throws Exception {
		Path a = tmp.newFolder("a").toPath();
		Path b = tmp.newFolder("b").toPath();
		Path out = tmp.newFolder("out").toPath();
		spd(a.resolve("one.spd"), metadata("qa", "2026"));
		spd(b.resolve("two.spd"), metadata("qb", "2025"));

		// Folder names join qualifier and vintage with an underscore: qa and 2026 give qa_2026.
		SPDExtractor.main(new String[]{"2", a + "," + b, out.toString()});

		assertEquals("top", read(out.resolve("qa_2026/top.txt")));
		assertEquals("x", read(out.resolve("qa_2026/sub/x.txt")));
		assertEquals("x", read(out.resolve("qb_2025/sub/x.txt")));
	}

	@Test
	public void skipsExtractedInvalidAndEscapingSpds() throws Exception {
		Path source = tmp.newFolder("source").toPath();
		Path out = tmp.newFolder("out").toPath();
		spd(source.resolve("one.spd"), metadata("qa", "2026"));
		// A qualifier of ../esc would yield ../esc_1, a folder beside out rather than inside it.
		spd(source.resolve("escape.spd"), metadata("../esc", "1"));
		// Without metadata the name parts are null, and the assertion below shows no null_null
		// folder may appear.
		spd(source.resolve("nometa.spd"), null);
		SPDExtractor.main(new String[]{"1", source.toString(), out.toString()});
		// Altering an extracted file lets the second run show whether it rewrote the folder.
		Files.write(out.resolve("qa_2026/top.txt"), "changed".getBytes(StandardCharsets.UTF_8));

		// a second run over the same folders leaves what is extracted as it is
		SPDExtractor.main(new String[]{"1", source.toString(), out.toString()});

		assertEquals("changed", read(out.resolve("qa_2026/top.txt")));
		assertFalse(Files.exists(tmp.getRoot().toPath().resolve("esc_1")));
		assertFalse(Files.exists(out.resolve("null_null")));
	}

	/** Whether this process holds a file descriptor on file. */
	private static boolean isOpen(Path file) throws IOException {
		// On Linux, each entry under /proc/self/fd is a link to a file this process has open. The
		// file's real path is compared because those links hold resolved paths.
		try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for (Path fd : fds) {
				if (Files.isSymbolicLink(fd) && file.toRealPath().equals(Files.readSymbolicLink(fd))) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void redoesUnfinishedExtractionAndReleasesSpds() throws Exception {
		// Skips the test where /proc/self/fd does not exist.
		Assume.assumeTrue(Files.isDirectory(Paths.get("/proc/self/fd")));
		Path source = tmp.newFolder("source").toPath();
		Path out = tmp.newFolder("out").toPath();
		spd(source.resolve("one.spd"), metadata("qa", "2026"));
		// left by an extraction that stopped midway
		Files.createDirectories(out.resolve("qa_2026"));
		Files.write(out.resolve("qa_2026/top.txt"), "part".getBytes(StandardCharsets.UTF_8));

		SPDExtractor.main(new String[]{"1", source.toString(), out.toString()});

		// Unlike the changed file in the previous test, this content is overwritten, so the folder
		// was extracted again.
		assertEquals("top", read(out.resolve("qa_2026/top.txt")));
		assertEquals("x", read(out.resolve("qa_2026/sub/x.txt")));
		// The archive must no longer be held open after extraction.
		assertFalse(isOpen(source.resolve("one.spd")));
	}

	@Test
	public void refusesWrongArgumentCount() {
		try {
			// Two arguments instead of three make main throw with the message invalid args.
			SPDExtractor.main(new String[]{"1", "source"});
			fail("expected invalid args");
		} catch (Exception e) {
			assertEquals("invalid args", e.getMessage());
		}
	}
}
