/*
 * Provides file-system helpers: directory and file creation with an optional owner change,
 * permission setters called through reflection, recursive deletion, deletion retried across calls,
 * directory moves, and a write through a temporary file. chown picks an OS command by
 * EnUtility.getOSCode and waits for it; makeDirs and makeFile call it for each entry they create
 * and ignore its outcome. deleteFile keeps a static synchronized list of files whose deletion
 * failed and retries all of them on every later call.
 */
package kr.obnetec.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * 파일 유틸리티입니다.
 *
 */
public class FileUtility {

	/**
	 * Gives the user ownership of the file through an OS command (ICACLS on OS code 1, chown on OS code 2).
	 */
	public static final boolean chown(File file, String userId) throws IOException {
		// A missing file returns false before any command runs.
		if (file == null || !file.exists()) {
			return false;
		}

		String[] command = null;

		switch (EnUtility.getOSCode()) {
			case 1: {
				command = new String[] {"ICACLS", file.getAbsolutePath(), "/Q", "/GRANT", userId + ":(F)"};
				break;
			}
			case 2: {
				command = new String[] {"chown", userId, file.getAbsolutePath()};
				break;
			}
			default:
				break;
		}

		// OS codes other than 1 and 2 have no command, so the result is false.
		if (command == null) {
			return false;
		}

		Process process = null;
		try {
			// The command is waited for; a non-zero exit status or an interrupt gives false.
			process = Runtime.getRuntime().exec(command);

			try {
				if (process.waitFor() != 0) return false;
			} catch (InterruptedException e) {
				return false;
			}
		}
		finally {
			// Runs after a normal exit or an interrupt; an IOException from exec still propagates
			// to the caller.
			if (process != null) {
				try { process.destroy(); } catch (Exception ignore) {}
			}
		}

		return true;
	}

	/**
	 * @param file
	 * @param owner
	 * @return
	 */
	public static final boolean makeDirs(File file, String owner)
	{
		// An existing path returns false, so a second call for the same directory reports failure.
		if (file == null || file.exists()) return false;

		LinkedList list = new LinkedList();

		// Walks up to the first existing ancestor and adds each missing level at the front; for
		// /a/b/c with only /a present the list becomes [/a/b, /a/b/c], outermost first.
		for (File f = file; f != null && !f.exists(); f = f.getParentFile())
		{
			list.addFirst(f);
		}

		if (list.isEmpty()) return false;

		for (int i = 0; i < list.size(); i++)
		{
			File f = (File)list.get(i);

			// Stops at the first mkdir failure, and the directories already made stay in place.
			if (!f.mkdir()) return false;

			if (!EnUtility.isBlank(owner))
			{
				try
				{
					// The chown result and any exception are ignored, so ownership failures do not
					// change the return value.
					chown(f, owner);
				}
				catch (Exception ignore)
				{
				}
			}
		}

		return true;
	}

	/**
	 * @param file
	 * @param owner
	 * @return boolean
	 */
	public static final boolean makeFile(File file, String owner)
		throws IOException
	{
		return makeFile(file, false, owner);
	}

	/**
	 * @param file
	 * @param mkDirs
	 * @param owner
	 * @return
	 */
	public static final boolean makeFile(File file, boolean mkDirs, String owner)
		throws IOException
	{
		if (file == null || file.exists()) return false;

		if (mkDirs)
		{
			File dir = file.getParentFile();
			// Parent directories are built, with the same owner, only when the parent is missing.
			if (dir != null && !dir.exists())
			{
				if (!makeDirs(dir, owner))
				{
					return false;
				}
			}
		}

		// createNewFile returns false if the file appeared since the exists check.
		if (!file.createNewFile()) return false;

		if (!EnUtility.isBlank(owner))
		{
			try
			{
				chown(file, owner);
			}
			catch (Exception ignore)
			{
			}
		}

		return true;
	}

	/**
	 * @param file
	 * @param writable
	 * @param ownerOnly
	 * @return
	 */
	public static boolean setWritable(File file, boolean writable, boolean ownerOnly)
	{
		if (file == null || !file.exists()) return false;

		try
		{
			// Looks up File.setWritable(boolean, boolean) by reflection; any failure prints a
			// stack trace and returns false.
			Method method = file.getClass().getMethod("setWritable", new Class[]{Boolean.TYPE, Boolean.TYPE});

			Boolean result = (Boolean)method.invoke(file, new Object[]{Boolean.valueOf(writable), Boolean.valueOf(ownerOnly)});

			return result.booleanValue();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * @param file
	 * @param readable
	 * @param ownerOnly
	 * @return
	 */
	public static boolean setReadable(File file, boolean readable, boolean ownerOnly)
	{
		if (file == null || !file.exists()) return false;

		try
		{
			// Same reflective call for setReadable, but failures return false silently.
			Method method = file.getClass().getMethod("setReadable", new Class[]{Boolean.TYPE, Boolean.TYPE});

			Boolean result = (Boolean)method.invoke(file, new Object[]{Boolean.valueOf(readable), Boolean.valueOf(ownerOnly)});

			return result.booleanValue();
		}
		catch (Exception ignore)
		{
		}

		return false;
	}

	/**
	 * 지정된 디렉토리를 삭제합니다.
	 *
	 * @param dir 삭제 대상 디렉토리
	 * @param deleteOnExist true 일 경우 jvm 종료 시 까지 삭제되지 않은 디렉토리의 파일들을 삭제합니다.
	 * @return boolean 삭제 여부
	 */
	public static boolean removeDir(File dir, boolean deleteOnExist) {
		// dir must not be null; a missing path counts as removed.
		if (!dir.exists()) {
			return true;
		}

		if (dir.isDirectory()) {
			String[] list = dir.list();

			for (int i = 0; i < list.length; i++) {
				File f = new File(dir, list[i]);

				if (f.exists()) {
					// Child results are ignored; a child that remains makes the delete of this
					// directory fail below.
					removeDir(f, deleteOnExist);
				}
			}

			boolean result = dir.delete();

			if (!result && deleteOnExist) {
				// Registers a retry at JVM exit, and the method still returns false.
				dir.deleteOnExit();
			}

			return result;
		}
		else {
			boolean result = dir.delete();

			if (!result && deleteOnExist) {
				dir.deleteOnExit();
			}

			return result;
		}
	}

	/**
	 * 지정된 디렉토리내의 하위 디렉토리 및 파일을 삭제합니다.
	 *
	 * @param dir 삭제 대상 디렉토리
	 */
	public static void removeSubDirs(File dir) {
		// The directory itself is kept; each child is removed with the exit-time fallback.
		if (!dir.isDirectory()) {
			return;
		}

		String[] list = dir.list();

		for (int i = 0; i < list.length; i++) {
			File f = new File(dir, list[i]);

			removeDir(f, true);
		}
	}

	/**
	 * Works like removeDir(dir, true) with no existence check and no result; a missing path fails
	 * delete and so is registered for deletion at exit.
	 */
	public static void removeDir2(File dir) {
		if (dir.isDirectory()) {
			String[] list = dir.list();

			for (int i = 0; i < list.length; i++) {
				File f = new File(dir, list[i]);
				removeDir2(f);
			}

			boolean result = dir.delete();

			if (!result) {
				dir.deleteOnExit();
			}
		} else {
			boolean result = dir.delete();

			if (!result) {
				dir.deleteOnExit();
			}
		}
	}

	/**
	 * Shared by all callers and threads, and it keeps files between calls.
	 */
	private static List deleteFailureFileList = Collections.synchronizedList(new LinkedList());

	/**
	 * 지정된 파일을 삭제합니다.
	 *
	 * @param file 대상 파일
	 * @return boolean 삭제 여부
	 */
	public static boolean deleteFile(File file)
	{
		// A null file counts as deleted.
		if(file == null)
		{
			return true;
		}

		boolean result = file.delete();

		if(!result)
		{
			deleteFailureFileList.add(file);
		}

		// Every pending file is retried, so deleting B also clears an earlier failure on A if A
		// can now be deleted.
		if(!deleteFailureFileList.isEmpty())
		{
			// Iterates over an array snapshot so that entries can be removed from the list during
			// the loop.
			File[] files = (File[])deleteFailureFileList.toArray(new File[deleteFailureFileList.size()]);
			for(int i = 0; i < files.length; i++)
			{
				if(files[i].delete())
				{
					deleteFailureFileList.remove(files[i]);

					// Compares by identity, so result turns true only when this same File object
					// is deleted on the retry.
					if(files[i] == file)
					{
						result = true;
					}
				}
			}
		}

		return result;
	}

	/**
	 * @param from
	 * @param to
	 * @param remove
	 */
	public static void move(File from, File to, boolean remove)
	{
		// Does nothing when the source is missing or resolves to the same absolute path as the
		// target.
		if (!from.exists() || from.getAbsolutePath().equals(to.getAbsolutePath()))
		{
			return;
		}

		if (!to.exists())
		{
			to.mkdirs();
		}

		File[] files = from.listFiles();

		// listFiles gives null for a non-directory and an empty array for an empty directory; in
		// both cases nothing is moved, and from is deleted only when remove is set.
		if (files == null || files.length == 0)
		{
			if (remove)
			{
				from.delete();
			}

			return;
		}

		for (int i = 0; i < files.length; i++)
		{
			File file = files[i];

			// Skips the target when it lies inside the source, so the move does not recurse into
			// its own output.
			if (file.getAbsolutePath().equals(to.getAbsolutePath()))
			{
				continue;
			}

			File newFile = new File(to, file.getName());

			if (file.isFile())
			{
				// The renameTo result is ignored, so a file whose rename fails stays in the
				// source.
				file.renameTo(newFile);
			}
			else
			{
				move(file, newFile, remove);
				if (remove)
				{
					file.delete();
				}
			}
		}

		if (remove)
		{
			// Succeeds only if the source is empty after the moves above.
			from.delete();
		}
	}

	public static void writeSafely(File file, InputStream is) throws IOException {
		// A null file or stream writes nothing.
		if(file == null || is == null) {
			return;
		}

		File dir = file.getParentFile();

		if(dir != null && !dir.exists()) {
			dir.mkdirs();
		}

		File tempFile = null;

		// A temporary file is used only when the target exists; a new target is written directly.
		if(file.exists()) {
			String name = file.getName();

			// Tries up to five name + ".T" + nanoTime candidates and waits through
			// EnUtility.sleepForce(10) after each one that exists; if all five exist, the last
			// candidate is still used.
			for(int i = 5; i > 0; i--) {
				tempFile = new File(dir, name + ".T" + System.nanoTime());
				if(!tempFile.exists()) {
					break;
				}
				EnUtility.sleepForce(10);
			}
		}

		try {
			try(FileOutputStream fos = new FileOutputStream(tempFile != null ? tempFile : file)) {
				EnUtility.moveStreamData(is, fos);
				fos.close();
				if(tempFile != null) {
					// The existing target is replaced only after the new content is fully written
					// and the stream closed.
					Files.move(tempFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		} finally {
			// A temporary file left after a failure is deleted, or scheduled for deletion at exit.
			if(tempFile != null && tempFile.exists()) {
				if(!tempFile.delete()) {
					tempFile.deleteOnExit();
				}
			}
		}
	}

	/**
	 * Private constructor, so the class is used only through its static methods.
	 */
	private FileUtility() {}
}
