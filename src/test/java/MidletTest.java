/*
 * Tests run the Midlet inside MicroEmulator's headless device and act on its screens as a user
 * would. They select list items, fire commands through the emulator's display access and poll
 * Midlet.dsp until the screen changes. Every test shares the static root c and the running
 * Midlet.mdl, so start must run once before anything else, and home puts the roots list back
 * before each test. The .dat and .pak files are written by hand in the test, and after a save they
 * are read back and checked byte by byte.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives the real Midlet in MicroEmulator's headless device as a user would, on files under
 * the c/ root of a temporary user.home.
 */
public class MidletTest
{
	/**
	 * Folder that the emulator lists as the root c/; every test creates its files here.
	 */
	private static File c;

	@BeforeClass
	public static void start() throws Exception
	{
		File home = Files.createTempDirectory("pakeditor").toFile();
		// This is set before Headless.main so that the emulator's file system is built under the
		// temporary home.
		System.setProperty("user.home", home.getPath());
		c = new File(home, ".microemulator/filesystem/c");
		c.mkdirs();
		// An empty sibling e/ gives a second root, which is why the roots list is exactly c/ then
		// e/.
		new File(c.getParentFile(), "e").mkdirs();
		// With the system class loader, the Midlet class this test reads is the same one the
		// emulator runs, so Midlet.mdl and Midlet.dsp are visible here.
		Headless.main(new String[] {"--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem", "Midlet"});
		// Waits up to 200 × 50 ms = 10 s for startup; a timeout does not fail here, but the later
		// checks will.
		for(int i = 0; i < 200 && (Midlet.mdl == null || Midlet.dsp.getCurrent() == null); i++)
			Thread.sleep(50);
	}

	/** Goes back to the list of roots with "..", as a user would. */
	@Before
	public void home() throws Exception
	{
		Midlet.mdl.startApp();
		shows(Midlet.mdl.m_list);
		// Climbs back out however deep the previous test left the browser, stopping once the first
		// item is no longer "..".
		while(Midlet.mdl.m_list.size() > 0 && Midlet.mdl.m_list.getString(0).equals(".."))
			pick("..");
	}

	@Test
	public void startListsTheRoots() throws Exception
	{
		assertEquals(Arrays.asList("c/", "e/"), items(Midlet.mdl.m_list));
	}

	@Test
	public void browseListsFoldersThenPakAndDatFilesAndGoesBackUp() throws Exception
	{
		File dir = new File(c, "browse");
		new File(dir, "inner").mkdirs();
		for(String name : new String[] {"a.pak", "b.dat", "notes.txt"})
			new FileOutputStream(new File(dir, name)).close();
		pick("c/");
		pick("browse/");
		java.util.List<String> items = items(Midlet.mdl.m_list);
		// Folders come first after ".."; the order of the files is not checked, and notes.txt must
		// be filtered out.
		assertEquals(Arrays.asList("..", "inner/"), items.subList(0, 2));
		assertEquals(new HashSet<String>(Arrays.asList("a.pak", "b.dat")), new HashSet<String>(items.subList(2, items.size())));
		pick("..");
		assertTrue(items(Midlet.mdl.m_list).contains("browse/"));
		pick("..");
		assertEquals(Arrays.asList("c/", "e/"), items(Midlet.mdl.m_list));
	}

	@Test
	public void editDat() throws Exception
	{
		File dat = new File(c, "edit.dat");
		// Layout of a .dat file: an int count, then that many UTF strings.
		DataOutputStream out = new DataOutputStream(new FileOutputStream(dat));
		out.writeInt(2);
		out.writeUTF("one");
		out.writeUTF("two");
		out.close();
		Form form = (Form)open("edit.dat");
		assertEquals("DAT", form.getTitle());
		assertEquals("two", ((TextField)form.get(1)).getString());
		((TextField)form.get(1)).setString("два");
		// After the save, the count and the untouched first string are still in place, and the
		// Cyrillic text comes back through writeUTF/readUTF unchanged.
		press("Сохранить");
		assertEquals("DAT успешно изменен!", dismiss());
		DataInputStream in = new DataInputStream(new FileInputStream(dat));
		assertEquals(2, in.readInt());
		assertEquals("one", in.readUTF());
		assertEquals("два", in.readUTF());
		in.close();
		press("Назад");
		shows(Midlet.mdl.m_list);
	}

	@Test
	public void openPakListsItsBinEntries() throws Exception
	{
		writePak("open.pak");
		List bins = (List)open("open.pak");
		assertEquals(Arrays.asList("items.bin", "ff.bin", "bad.bin"), items(bins));
		press("Назад");
		shows(Midlet.mdl.m_list);
	}

	@Test
	public void editBinEntryRewritesThePak() throws Exception
	{
		// Snapshot of the blocks taken before the edit, so the entries that were not touched can
		// be compared byte for byte.
		Map<String, byte[]> before = readPak(writePak("edit.pak"));
		List bins = (List)open("edit.pak");
		Form form = (Form)pick("items.bin");
		// Seven fields: the five strings and the two bytes of record(true, ...); field 6 holds the
		// last byte, -6.
		assertEquals(7, form.size());
		assertEquals("-6", ((TextField)form.get(6)).getString());
		((TextField)form.get(0)).setString("alpha");
		((TextField)form.get(6)).setString("-7");
		press("Сохранить");
		assertEquals("PAK успешно изменен!", dismiss());
		Map<String, byte[]> after = readPak(new File(c, "edit.pak"));
		assertArrayEquals(record(true, "alpha", -7), after.get("items.bin"));
		for(String name : new String[] {"note.txt", "ff.bin", "bad.bin"})
			assertArrayEquals(before.get(name), after.get(name));
		// The form's own back command returns to the bin list.
		press("Назад");
		shows(bins);
	}

	@Test
	public void secondSaveOfAnotherEntryKeepsThePakReadable() throws Exception
	{
		// The first save makes items.bin longer, from 21 to 40 bytes ("a" becomes 20 chars). That
		// moves every later offset by 19, so the second save and readPak's offset checks fail if
		// the header is stale.
		List bins = (List)open(writePak("twice.pak").getName());
		((TextField)((Form)pick("items.bin")).get(0)).setString("a much longer string");
		press("Сохранить");
		dismiss();
		press("Назад");
		shows(bins);
		Form ff = (Form)pick("ff.bin");
		// ff.bin was written without the byte pair, so only its five string fields show.
		assertEquals(5, ff.size());
		((TextField)ff.get(0)).setString("zz");
		press("Сохранить");
		dismiss();
		Map<String, byte[]> pak = readPak(new File(c, "twice.pak"));
		assertArrayEquals(record(true, "a much longer string", -6), pak.get("items.bin"));
		assertArrayEquals(record(false, "zz", 0), pak.get("ff.bin"));
	}

	@Test
	public void badEntryShowsAnAlertOverTheBinList() throws Exception
	{
		List bins = (List)open(writePak("bad.pak").getName());
		pick("bad.bin");
		// Gives the failed load time to replace the bin list with an alert before the check.
		Thread.sleep(300);
		assertTrue(Midlet.dsp.getCurrent() instanceof Alert);
		dismiss();
		shows(bins);
	}

	@Test
	public void failedSaveShowsAnAlertOverTheForm() throws Exception
	{
		File dat = new File(c, "locked.dat");
		DataOutputStream out = new DataOutputStream(new FileOutputStream(dat));
		out.writeInt(0);
		out.close();
		Form form = (Form)open("locked.dat");
		// Replacing the file with a non-empty folder makes deleting it fail when the save runs.
		dat.delete();
		new File(dat, "inside").mkdirs();
		press("Сохранить");
		assertTrue(dismiss().startsWith("Unable to delete"));
		shows(form);
	}

	/** A .pak of items.bin, note.txt, ff.bin and bad.bin (an int 2, then a cut-off string). */
	private static File writePak(String name) throws IOException
	{
		String[] names = {"items.bin", "note.txt", "ff.bin", "bad.bin"};
		// bad.bin declares one UTF string of length 9 and then ends, so reading it runs out of
		// data.
		byte[][] blocks = {record(true, "a", -6), "hello".getBytes(), record(false, "a", 0), {0, 0, 0, 2, 0, 9}};
		File pak = new File(c, name);
		DataOutputStream out = new DataOutputStream(new FileOutputStream(pak));
		// A first short that readPak reads and skips.
		out.writeShort(10);
		out.writeShort(names.length);
		// Offsets count from the start of the data blocks: items.bin 0, note.txt 21, ff.bin 26 and
		// bad.bin 45, since record(false, "a", 0) is 19 bytes.
		int offset = 0;
		for(int i = 0; i < names.length; i++)
		{
			out.writeUTF(names[i]);
			out.writeInt(offset);
			out.writeShort(blocks[i].length);
			offset += blocks[i].length;
		}
		for(byte[] block : blocks)
			out.write(block);
		out.close();
		return pak;
	}

	/** One record of strings first, "b" to "e"; with bytes, then 5 and the given byte. */
	private static byte[] record(boolean withBytes, String first, int lastByte) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(1);
		for(String s : new String[] {first, "b", "c", "d", "e"})
			out.writeUTF(s);
		if(withBytes)
		{
			out.writeByte(5);
			out.writeByte(lastByte);
		}
		return bytes.toByteArray();
	}

	/**
	 * Reads the blocks one after another by the header's sizes, as loadPak does, and checks that
	 * each offset is where its block starts.
	 */
	private static Map<String, byte[]> readPak(File pak) throws IOException
	{
		DataInputStream in = new DataInputStream(new FileInputStream(pak));
		in.readShort();
		String[] names = new String[in.readShort()];
		int[] sizes = new int[names.length];
		for(int i = 0, offset = 0; i < names.length; offset += sizes[i++])
		{
			names[i] = in.readUTF();
			// Each offset must equal the sum of the sizes before it, so the blocks lie back to
			// back in header order.
			assertEquals(names[i], offset, in.readInt());
			sizes[i] = in.readShort();
		}
		Map<String, byte[]> blocks = new LinkedHashMap<String, byte[]>();
		for(int i = 0; i < names.length; i++)
		{
			blocks.put(names[i], new byte[sizes[i]]);
			in.readFully(blocks.get(names[i]));
		}
		// Nothing may follow the last block.
		assertEquals(-1, in.read());
		in.close();
		return blocks;
	}

	/** Opens a file of c/ from the roots and returns the screen it shows. */
	private static Displayable open(String name) throws Exception
	{
		pick("c/");
		return pick(name);
	}

	/** Chooses an item of the current list and returns the screen that follows. */
	private static Displayable pick(String name) throws Exception
	{
		List list = (List)Midlet.dsp.getCurrent();
		// Marks the item as selected first, since the select command acts on the selected index.
		list.setSelectedIndex(items(list).indexOf(name), true);
		// Goes through the emulator's display access, as a key press would, so the Midlet's own
		// command listener handles it.
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(List.SELECT_COMMAND, list);
		return after(list);
	}

	/** Presses the current screen's command with this label. */
	private static void press(String label) throws Exception
	{
		Displayable d = Midlet.dsp.getCurrent();
		// getDeclaredMethod with setAccessible reaches the command vector whether or not
		// getCommands is public.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for(Object command : (Vector<?>)commands.invoke(d))
			if(((Command)command).getLabel().equals(label))
			{
				MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command)command, d);
				return;
			}
		throw new AssertionError("no command " + label + " on " + d.getTitle());
	}

	/** Waits for the alert, dismisses it, waits for the screen under it and returns its text. */
	private static String dismiss() throws Exception
	{
		// Polls up to 5 s; if no alert appears, the cast below throws.
		for(int i = 0; i < 100 && !(Midlet.dsp.getCurrent() instanceof Alert); i++)
			Thread.sleep(50);
		Alert alert = (Alert)Midlet.dsp.getCurrent();
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, alert);
		// Waits for the screen under the alert so that the caller acts on that screen.
		after(alert);
		return alert.getString();
	}

	/** Waits until the display leaves this screen and returns the one it shows then. */
	private static Displayable after(Displayable d) throws InterruptedException
	{
		// Polls up to 5 s and returns whatever screen is shown then, even if it is still d.
		for(int i = 0; i < 100 && Midlet.dsp.getCurrent() == d; i++)
			Thread.sleep(50);
		return Midlet.dsp.getCurrent();
	}

	/**
	 * Waits up to 5 s for d and then asserts it is the very same screen object, not an equal one.
	 */
	private static void shows(Displayable d) throws InterruptedException
	{
		for(int i = 0; i < 100 && Midlet.dsp.getCurrent() != d; i++)
			Thread.sleep(50);
		assertSame(d, Midlet.dsp.getCurrent());
	}

	/**
	 * Copies the list's labels in display order, for comparison with plain Java lists.
	 */
	private static java.util.List<String> items(List list)
	{
		java.util.List<String> items = new java.util.ArrayList<String>();
		for(int i = 0; i < list.size(); i++)
			items.add(list.getString(i));
		return items;
	}
}
