/*
 * Exercises HandleFiles, ZipUtil, FileKeyFactory and TempFile against real files on disk. Each
 * test gets a fresh JUnit temp folder. The setup points FileKeyFactory at a keys subfolder of that
 * folder, so every generated key path lands inside it. The zip test checks how an archive is built
 * from a map, and how its entries come back from bytes, from a file and by name.
 */
package tool;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilesTest
{
	/**
	 * JUnit injects a new empty folder for each test and removes it afterwards.
	 */
	@TempDir
	Path dir;

	private String path;

	@BeforeEach
	void setUp()
	{
		// The trailing separator lets each test build paths by plain concatenation.
		path = dir.toString() + File.separator;
		// The keys folder under the temp folder is the same "keys" entry the first test counts
		// among the folder's four entries.
		FileKeyFactory.setPath(path + "keys");
	}

	@Test
	void filesAreWrittenCopiedMovedRenamedAndDeleted()
	{
		assertTrue(HandleFiles.writeToFile(path + "a.txt", "line one", true, false));
		// The expected text shows that this second write adds to the first. The two lines end up
		// joined by one platform line separator, with none at the end.
		assertTrue(HandleFiles.writeToFile(path + "a.txt", "line two", false, true));
		assertEquals("line one" + System.lineSeparator() + "line two", HandleFiles.readToString(path + "a.txt"));

		// The copy succeeds although sub/dir does not exist yet, so the copy creates the missing
		// parent folders.
		assertTrue(HandleFiles.copy(path + "a.txt", path + "sub/dir/b.txt", false));
		assertEquals(HandleFiles.readToString(path + "a.txt"), HandleFiles.readToString(path + "sub/dir/b.txt"));
		assertTrue(HandleFiles.moveFile(path + "sub/dir/b.txt", path + "c.txt"));
		assertFalse(HandleFiles.isExists(path + "sub/dir/b.txt"));
		assertTrue(HandleFiles.renameFile(path + "c.txt", path + "d.txt"));
		// Renaming onto an existing file fails, and so does renaming into a missing folder. In
		// both cases d.txt stays where it was.
		assertFalse(HandleFiles.renameFile(path + "d.txt", path + "a.txt"));
		assertFalse(HandleFiles.renameFile(path + "d.txt", path + "no/such/dir/e.txt"));
		assertTrue(HandleFiles.isExists(path + "d.txt"));

		assertEquals(4, HandleFiles.getFileList(path).length); // a.txt, d.txt, sub and keys
		// sub still holds the empty dir folder left behind by the move, so this deletes a
		// non-empty tree.
		assertTrue(HandleFiles.deleteDir(path + "sub"));
		assertTrue(HandleFiles.deleteFile(path + "d.txt"));
		assertTrue(HandleFiles.createDir(path + "empty"));
		assertTrue(HandleFiles.isDirEmpty(path + "empty"));
		// a.txt already exists, so a create with the last flag false returns null instead of a
		// file.
		assertNull(HandleFiles.createFile(path + "a.txt", "x", false));

		// a bare name is a file in the working folder
		try
		{
			assertEquals("bare", HandleFiles.readToString(HandleFiles.createFile("bare_FilesTest.txt", "bare", true)));
			assertTrue(HandleFiles.copy(path + "a.txt", "copy_bare_FilesTest.txt", true));
			assertEquals(HandleFiles.readToString(path + "a.txt"), HandleFiles.readToString("copy_bare_FilesTest.txt"));
		}
		finally
		{
			// These files live in the working folder, outside the temp folder, so they are deleted
			// here even when an assertion fails.
			new File("bare_FilesTest.txt").delete();
			new File("copy_bare_FilesTest.txt").delete();
		}
	}

	@Test
	void bytesAreReadExactly()
	{
		HandleFiles.writeToFile(new File(path + "three.bin"), new byte[] {1, 2, 3}, false);
		assertArrayEquals(new byte[] {1, 2, 3}, HandleFiles.readToByteArray(path + "three.bin"));
		HandleFiles.writeToFile(new File(path + "empty.bin"), new byte[0], false);
		// An empty file reads back as a zero-length array, not as null.
		assertEquals(0, HandleFiles.readToByteArray(path + "empty.bin").length);

		HandleFiles.writeToFile(path + "page.html", "<html/>", false, false);
		// The request path is resolved against the given file: "docs/../page.html" stays at the
		// file's level and returns its text. The extra ".." climbs above it, so the second call
		// returns an empty string.
		assertEquals("<html/>", HandleFiles.getHTTPLocalStringFile(path + "page.html", "docs/../page.html"));
		assertEquals("", HandleFiles.getHTTPLocalStringFile(path + "page.html", "docs/../../page.html"));
	}

	@Test
	void aFolderIsZippedWithoutItsIgnoredSubfolders() throws Exception
	{
		HandleFiles.createFile(path + "tree/top.txt", "top", true);
		HandleFiles.createFile(path + "tree/keep/inner.txt", "inner", true);
		HandleFiles.createFile(path + "tree/skip/hidden.txt", "hidden", true);
		File zip = new File(path + "tree.zip");
		// The vector lists the subfolder names to leave out, so the archive must lack
		// skip/hidden.txt.
		assertTrue(HandleFiles.zipDirRecursive(new File(path + "tree"), zip, true, new Vector(List.of("skip"))));

		List<String> names = new java.util.ArrayList<String>();
		try (ZipFile zipFile = new ZipFile(zip))
		{
			for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements();)
				names.add(new File(e.nextElement().getName()).getName());
		}
		// Zip entry order is not relied on, so the names are sorted before comparing.
		Collections.sort(names);
		assertEquals(List.of("inner.txt", "top.txt"), names);
	}

	@Test
	void tempFilesDeleteThemselvesAndKeysAreUnique() throws Throwable
	{
		FileKey key = FileKeyFactory.getFileKey(this);
		String first = key.getFullPathKey();
		assertNotEquals(first, key.getFullPathKey());
		assertNotEquals(FileKeyFactory.getFileKey(this).getKey(), FileKeyFactory.getFileKey(this).getKey());
		// The prefix matches the owner's Class.toString(), "class tool.FilesTest", with the space
		// and the dot turned into underscores.
		assertTrue(first.startsWith(path + "keys" + File.separator + "class_tool_FilesTest_"));

		TempFile temp = new TempFile(first);
		HandleFiles.writeToFile(temp, "data", false);
		// Calling finalize directly deletes the temp file right away, without waiting for garbage
		// collection.
		temp.finalize();
		assertFalse(temp.exists());

		TempFile moved = new TempFile(first);
		HandleFiles.writeToFile(moved, "data", false);
		File target = new File(path + "kept.txt");
		// After the rename, the TempFile no longer deletes its path. The file written again at the
		// old path survives finalize, next to the renamed target.
		assertTrue(moved.renameTo(target));
		HandleFiles.writeToFile(moved, "again", false);
		moved.finalize();
		assertTrue(moved.exists());
		assertTrue(target.exists());
	}

	@Test
	void zipsAreBuiltAndUnzipped() throws Exception
	{
		// A TreeMap iterates in key order, so "b.txt" comes before "docs/a.txt". That is why entry
		// 0 reads "beta" and entry 1 reads "alpha".
		Map<String, File> named = new TreeMap<String, File>();
		named.put("docs/a.txt", HandleFiles.createFile(path + "a.txt", "alpha", true));
		named.put("b.txt", HandleFiles.createFile(path + "b.txt", "beta", true));
		ZipUtil zip = new ZipUtil();
		TempFile archive = zip.getIndexZip(named);

		Vector fromBytes = zip.getUnzippedEntries(HandleFiles.readToByteArray(archive.getPath()));
		Vector fromFile = zip.getUnzippedEntries(archive);
		for (Vector entries : List.of(fromBytes, fromFile))
		{
			assertEquals("beta", HandleFiles.readToString((File) entries.get(0)));
			assertEquals("alpha", HandleFiles.readToString((File) entries.get(1)));
		}

		StringBuffer entryPath = new StringBuffer();
		// The name "A.TXT" matches the entry docs/a.txt by base name regardless of case, and the
		// buffer receives the entry's folder part "docs/".
		assertEquals("alpha", HandleFiles.readToString(zip.getUnzippedEntryByName(archive, "A.TXT", entryPath)));
		assertEquals("docs/", entryPath.toString());
		// When nothing matches the result is null, and a null buffer is accepted.
		assertNull(zip.getUnzippedEntryByName(archive, "c.txt", null));
		assertEquals("beta", HandleFiles.readToString((File) zip.getUnzippedEntriesForImport(archive).get("b.txt")));

		// Bytes that are not a zip give an empty vector, while a null array gives null.
		assertEquals(0, zip.getUnzippedEntries("not a zip".getBytes()).size());
		assertNull(zip.getUnzippedEntries((byte[]) null));
	}
}
