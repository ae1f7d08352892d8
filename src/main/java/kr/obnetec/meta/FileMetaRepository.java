/*
 * Stores files under a root directory and keeps each directory's metadata in a hidden text file
 * named ".meta" plus the repository type. That file has one line per child: its name, then
 * optionally '|' and a '^'-separated property string with keys such as owner, group and acl.
 * Public operations resolve a relative path with makeFile and check read or write rights through
 * RepositoryElement against the stored properties. They then change the disk and rewrite the
 * metadata through readMeta and writeMeta, and the line order in that file is the listing order.
 * Overwriting content with reason data first saves the old bytes beside the file as a
 * name_<id>.ver version file, which rename, move and remove carry along. A daemon thread polls
 * paths registered by listeners and reports changes in their last-modified time.
 */
package kr.obnetec.meta;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kr.obnetec.log.Logger;
import kr.obnetec.util.EnUtility;

/**
 * 메타정보를 갖는 파일 저장 저장소 클래스
 */
public class FileMetaRepository {
	/**
	 * Charset used whenever defaultEncoding is blank, both for metadata files and for content that
	 * has no encoding property of its own.
	 */
	public static final String DEFAULT_ENCODING = "utf-8";

	/**
	 * The metadata file name is this plus getType(), so repositories of different types sharing a
	 * directory keep separate metadata files, and list skips them because they start with a dot.
	 */
	private static final String META_PREFIX = ".meta";

	/**
	 * Separates a child's name from its property string on one metadata line; only the first
	 * occurrence splits, so the property string may contain it.
	 */
	private static final char SEPER = '|';

	/**
	 * Separates entries inside a property string, as in owner=u^group=g.
	 */
	private static final char SEPER_MAP = '^';

	/**
	 * Passed to each RepositoryElement read or write check; what it grants is decided there.
	 */
	private String adminUserId;

	/**
	 * Appended to META_PREFIX to name the metadata file and included in every log message.
	 */
	private String type;

	/**
	 * Extensions without the dot that list accepts for plain files, compared case-sensitively with
	 * the text after the last dot; null or empty accepts every file.
	 */
	private String[] fileExts;

	/**
	 * Charset for metadata files and for content without an encoding property; may be blank, in
	 * which case DEFAULT_ENCODING is used instead.
	 */
	protected String defaultEncoding = DEFAULT_ENCODING;

	/**
	 * Base directory that all repository paths resolve against; makeFile creates it on demand and
	 * rejects paths resolving outside it.
	 */
	private File root;

	private Logger logger;

	/**
	 * Maps each watched path to its listeners; the polling thread reads it concurrently, which is
	 * why it is a concurrent map and each list is copy-on-write.
	 */
	private final Map<String, List<FileModifiedListener>> listenerTable = new ConcurrentHashMap();

	/**
	 * Last-modified time seen for each watched path, compared by the polling thread to detect a
	 * change; its keys are added and removed together with listenerTable's.
	 */
	private final Map<String, Long> lastmodifiedTable = new ConcurrentHashMap();

	/**
	 * Polling thread, started when the first listener is added and stopped when the last one is
	 * removed; null while nothing is watched.
	 */
	private ModifyCheckThread chkThread;

	/**
	 * Accepts files of every extension.
	 */
	public FileMetaRepository(String type) {
		this(type, null);
	}

	public FileMetaRepository(String type, String[] fileExts) {
		this.type = type;
		this.fileExts = fileExts;
	}

	/**
	 * Stops the polling thread when the repository is finalized.
	 */
	protected void finalize() throws Throwable {
		if (chkThread != null) {
			chkThread.stopThread();
		}
		super.finalize();
	}

	/**
	 * Resolves a repository path to a file under root: a blank path or "/" gives root itself,
	 * otherwise the canonical form must have root's canonical form as an ancestor or a
	 * SecurityException carrying the path is thrown. For example "a/../b" becomes root/b, while
	 * "a/../../x" canonicalizes outside root and is rejected.
	 */
	public File makeFile(String path) {
		// Creates the root directory on first use so that canonicalization and listings find it.
		if ((root != null) && (!root.exists())) {
			root.mkdirs();
		}
		if ((EnUtility.isBlank(path)) || ("/".equals(path))) {
			return root;
		}
		File file = new File(root, path);
		try {
			File canonical = file.getCanonicalFile();
			if (root != null) {
				File base = root.getCanonicalFile();
				boolean inside = false;
				// Walks up parent by parent and stops at the first ancestor equal to the base;
				// reaching the top of the file system without a match leaves inside false.
				for (File p = canonical; (p != null) && (!inside); p = p.getParentFile()) {
					inside = p.equals(base);
				}
				if (!inside) {
					throw new SecurityException(path);
				}
			}
			return canonical;
		} catch (IOException e) {
		}
		return file;
	}

	public File getRoot() {
		return root;
	}

	public void setRoot(File root) {
		this.root = root;
	}

	public String getType() {
		return type;
	}

	public String[] getFileExts() {
		return fileExts;
	}

	/**
	 * Reads the whole metadata file into an insertion-ordered map of child name to property
	 * string, with null when a line has no '|'. A missing file yields an empty map. Each line
	 * splits on its first '|' only, so "doc.txt|owner=u" maps doc.txt to owner=u, and a repeated
	 * name overwrites the earlier value while keeping the first position.
	 */
	private synchronized Map<String, String> readMeta(File metaFile) throws IOException {
		Map<String, String> map = new LinkedHashMap();
		if ((metaFile == null) || (!metaFile.exists())) {
			return map;
		}
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(metaFile);
			// Sizes the buffer from the file length, so the metadata file is read whole into one
			// array.
			byte[] data = new byte[(int) metaFile.length()];
			EnUtility.readFully(fis, data);

			String text = null;
			if (EnUtility.isBlank(defaultEncoding)) {
				text = new String(data, DEFAULT_ENCODING);
			} else {
				text = new String(data, defaultEncoding);
			}
			String[] lines = EnUtility.splitString3(text, '\n');
			for (String line : lines) {
				String name = null;
				String properties = null;
				int idx = line.indexOf(SEPER);
				if (idx == -1) {
					name = line;
				} else {
					name = line.substring(0, idx);
					properties = line.substring(idx + 1);
				}
				map.put(name, properties);
			}
		} finally {
			try {
				fis.close();
			} catch (Exception ex) {
			}
		}
		return map;
	}

	/**
	 * Rewrites the metadata file completely from the map in its iteration order, as name or
	 * name|properties lines joined by newlines with no trailing newline; a null or empty map
	 * produces an empty file. Missing parent directories are created first.
	 */
	private synchronized void writeMeta(File metaFile, Map<String, String> map) throws IOException {
		File parentFile = metaFile.getParentFile();
		if (!parentFile.exists()) {
			parentFile.mkdirs();
		}
		StringBuffer buffer = new StringBuffer();
		if (map != null) {
			String[] names = (String[]) map.keySet().toArray(new String[map.size()]);
			String[] nameArray = names;
			int count = nameArray.length;
			for (int i = 0; i < count; i++) {
				String name = nameArray[i];
				String properties = (String) map.get(name);
				if (buffer.length() > 0) {
					buffer.append("\n");
				}
				if (properties != null)
					buffer.append(name).append(SEPER).append(properties);
				else {
					buffer.append(name);
				}
			}
		}
		FileOutputStream fos = null;
		try {
			String encoding = defaultEncoding;
			if (EnUtility.isBlank(encoding)) {
				encoding = DEFAULT_ENCODING;
			}
			byte[] data = buffer.toString().getBytes(encoding);
			fos = new FileOutputStream(metaFile);
			fos.write(data);
		} finally {
			if (fos != null)
				try {
					fos.close();
				} catch (Exception ex) {
				}
		}
	}

	/**
	 * Decides which children list adds to the metadata: directories always, plain files only when
	 * fileExts is null or empty or contains their extension. A name without a dot, or ending in a
	 * dot, is rejected once a filter is set, and "a.tar.gz" is matched only by "gz".
	 */
	private boolean isTargetFile(File file) {
		if (file.isDirectory()) {
			return true;
		}
		String[] exts = getFileExts();
		if ((exts == null) || (exts.length == 0)) {
			return true;
		}
		String ext = getFileExt(file.getName());
		if (EnUtility.isBlank(ext)) {
			return false;
		}
		for (int i = 0; i < exts.length; i++) {
			if (ext.equals(exts[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reconciles a directory's metadata with the disk. New eligible children are appended with no
	 * properties, entries whose file is gone are dropped, and the file is rewritten only when
	 * either happened. Children come back in metadata order, so an order set through addToMeta's
	 * current argument persists, and only elements readable by owner and group are returned. The
	 * result is null when the directory cannot be listed and has no metadata file.
	 */
	private synchronized RepositoryElement[] list(File file, String owner, String group) throws IOException {
		File metaFile = new File(file, META_PREFIX + getType());
		Map<String, String> map = null;
		boolean fromMeta = metaFile.exists();

		if (fromMeta) {
			map = readMeta(metaFile);
		}
		String[] names = file.list();
		boolean metaUpdate = false;
		if (names != null) {
			if (map == null) {
				map = new LinkedHashMap();
			}

			for (int i = 0; i < names.length; i++) {
				String name = names[i];
				// Hidden names, including the metadata files themselves, non-matching files and
				// version files are never added here.
				if (name.startsWith("."))
					;
				else if (!isTargetFile(new File(file, name)) || name.toLowerCase().endsWith(".ver"))
					;
				else if (!map.containsKey(name)) {
					map.put(name, null);
					metaUpdate = true;
				}
			}
		}
		RepositoryElement[] elements = null;
		if (map != null) {
			names = (String[]) map.keySet().toArray(new String[map.size()]);
			ArrayList<RepositoryElement> list = new ArrayList(names.length);
			String adminUserId = getAdminUserId();
			// Loops over a copied key array so that stale entries can be removed from the map
			// during the loop.
			for (String name : names) {
				File f = new File(file, name);
				if (!f.exists()) {
					map.remove(name);
					metaUpdate = true;
				} else {
					Map properties = EnUtility.stringToMap(map.get(name), SEPER_MAP);
					// Unreadable children are left in the metadata but kept out of the returned
					// array.
					if (RepositoryElement.isReadable(owner, group, properties, adminUserId)) {
						list.add(new RepositoryElement(this, f, name, properties));
					}
				}
			}
			elements = (RepositoryElement[]) list.toArray(new RepositoryElement[list.size()]);
		}
		if (metaUpdate) {
			writeMeta(metaFile, map);
		}
		return elements;
	}

	/**
	 * Adds an entry for name with the given property string and rewrites the metadata file. With a
	 * blank current, or a current that matches no entry, a new name goes to the end. For keys [a,
	 * b, c] and current b, adding x gives [a, x, b, c].
	 */
	private synchronized void addToMeta(File file, String name, String meta, String current) throws IOException {
		File metaFile = new File(file, META_PREFIX + getType());
		Map<String, String> map = readMeta(metaFile);
		boolean added = false;
		if (!EnUtility.isBlank(current)) {
			String[] names = (String[]) map.keySet().toArray(new String[map.size()]);
			Map<String, String> newMap = new LinkedHashMap();
			String[] nameArray = names;
			int count = nameArray.length;
			for (int i = 0; i < count; i++) {
				String n = nameArray[i];
				// insert the new entry right before the entry named current
				if (current.equals(n)) {
					newMap.put(name, meta);
					added = true;
				}
				newMap.put(n, map.get(n));
			}
			map = newMap;
		}
		if (!added) {
			map.put(name, meta);
		}
		writeMeta(metaFile, map);
	}

	/**
	 * Removes name's entry and returns its property string so move can carry it to another
	 * directory. Returns null when name is null, there is no metadata file, the entry is absent or
	 * it had no properties; the file is rewritten only when an entry was removed.
	 */
	private synchronized String removeMeta(File file, String name) throws IOException {
		String meta = null;
		if (name != null) {
			File metaFile = new File(file, META_PREFIX + getType());
			if (metaFile.exists()) {
				Map<String, String> map = readMeta(metaFile);
				if (map.containsKey(name)) {
					meta = (String) map.remove(name);
					writeMeta(metaFile, map);
				}
			}
		}
		return meta;
	}

	/**
	 * Replaces the key name with newName at the same position and keeps its properties, by
	 * rebuilding an ordered map; the file is rewritten only when name was found, which is also
	 * what it returns.
	 */
	private synchronized boolean renameMeta(File file, String name, String newName) throws IOException {
		if (name == null) {
			return false;
		}
		File metaFile = new File(file, META_PREFIX + getType());
		if (!metaFile.exists()) {
			return false;
		}
		boolean exist = false;
		Map<String, String> map = readMeta(metaFile);
		String[] names = (String[]) map.keySet().toArray(new String[map.size()]);
		Map<String, String> newMap = new LinkedHashMap();
		String[] nameArray = names;
		int count = nameArray.length;
		for (int i = 0; i < count; i++) {
			String n = nameArray[i];
			if (name.equals(n)) {
				newMap.put(newName, map.get(n));
				exist = true;
			} else {
				newMap.put(n, map.get(n));
			}
		}
		map = newMap;
		if (exist) {
			writeMeta(metaFile, map);
		}
		return exist;
	}

	/**
	 * Moves oldFile's entry from its directory's metadata to newFile's directory, keeping its
	 * property string and placing it before current; returns false without change when oldFile
	 * does not exist.
	 */
	private synchronized boolean moveMeta(File oldFile, File newFile, String current) throws IOException {
		if (!oldFile.exists()) {
			return false;
		}
		String meta = removeMeta(oldFile.getParentFile(), oldFile.getName());
		addToMeta(newFile.getParentFile(), newFile.getName(), meta, current);
		return true;
	}

	/**
	 * Parses name's property string from the metadata in directory file into a map; returns null
	 * when name is null, no metadata file exists or the entry is absent.
	 */
	private synchronized Map<String, String> getProperties(File file, String name) throws IOException {
		if (name == null) {
			return null;
		}
		File metaFile = new File(file, META_PREFIX + getType());
		if (!metaFile.exists()) {
			return null;
		}
		Map<String, String> map = readMeta(metaFile);
		if (map.containsKey(name)) {
			return EnUtility.stringToMap((String) map.get(name), SEPER_MAP);
		}
		return null;
	}

	/**
	 * Replaces name's whole property string after a write check against the properties stored now,
	 * not the new ones. Throws AccessDeniedException when denied and returns false when there is
	 * no metadata file or no entry; path is used only in the exception.
	 */
	private synchronized boolean setProperties(String path, File file, String name, Map<String, String> properties, String owner, String group)
			throws IOException {
		if (name == null) {
			return false;
		}
		File metaFile = new File(file, META_PREFIX + getType());
		if (!metaFile.exists()) {
			return false;
		}
		Map<String, String> map = readMeta(metaFile);
		if (map.containsKey(name)) {
			if (RepositoryElement.isWritable(owner, group, EnUtility.stringToMap((String) map.get(name), SEPER_MAP), getAdminUserId())) {
				map.put(name, EnUtility.mapToString(properties, SEPER_MAP));
				writeMeta(metaFile, map);
				return true;
			}
			throw new AccessDeniedException(path, owner, group);
		}

		return false;
	}

	public String[] getChildren(String path) throws IOException {
		return getChildren(path, null, null);
	}

	/**
	 * The listing of getChildElements reduced to names; null when the directory cannot be listed
	 * and has no metadata file.
	 */
	public String[] getChildren(String path, String owner, String group) throws IOException {
		RepositoryElement[] elements = list(makeFile(path), owner, group);
		if (elements == null) {
			return null;
		}
		String[] names = new String[elements.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = elements[i].name;
		}
		return names;
	}

	public RepositoryElement[] getChildElements(String path) throws IOException {
		return getChildElements(path, null, null);
	}

	public RepositoryElement[] getChildElements(String path, String owner, String group) throws IOException {
		return list(makeFile(path), owner, group);
	}

	public boolean addDir(String path, String name) throws Exception {
		return addDir(path, name, null);
	}

	public boolean addDir(String path, String name, String owner, String group, String acl) throws Exception {
		return addDir(path, name, null, owner, group, acl);
	}

	public boolean addDir(String path, String name, String current) throws Exception {
		return addDir(path, name, current, null, null, null);
	}

	/**
	 * Creates directory name under path. A missing parent is first created by a recursive addDir
	 * with the same owner, group and acl, one segment higher each time through getParentDir and
	 * getFileName. An existing parent must pass the write check. Metadata is written only when
	 * mkdirs reports that it created something, so an already existing directory returns false and
	 * gets no new entry.
	 */
	public boolean addDir(String path, String name, String current, String owner, String group, String acl) throws Exception {
		File parent = makeFile(path);
		if (!parent.exists()) {
			addDir(getParentDir(path), getFileName(path), owner, group, acl);
		} else if (!"/".equals(path)) {
			// The parent's rights come from its own entry in the grandparent's metadata.
			Map<String, String> properties = getProperties(path);
			if (!RepositoryElement.isWritable(owner, group, properties, getAdminUserId())) {
				throw new AccessDeniedException(path, owner, group);
			}
		}

		File dir = new File(parent, name);
		boolean result = dir.mkdirs();
		if (result) {
			String meta = newMeta(owner, group, acl);
			addToMeta(parent, name, meta, current);
		}
		if ((logger != null) && (logger.isInfo())) {
			logger.info(Messages.getString("FileMetaRepository.addDir", getType(), new StringBuilder(String.valueOf(path)).append("/").append(name).toString(), dir
					.getAbsolutePath(), owner, group, acl, Boolean.valueOf(result)));
		}
		return result;
	}

	/**
	 * Builds the initial property string of a new entry from owner, group and acl, each written
	 * only when non-blank. acl is written only together with an owner, and a blank acl then
	 * becomes "OOOXXXXXX". For owner u, group g and no acl the result is
	 * owner=u^group=g^acl=OOOXXXXXX; with neither owner nor group it is null, so the metadata line
	 * holds only the name.
	 */
	private static String newMeta(String owner, String group, String acl) {
		StringBuffer metaBuffer = new StringBuffer();
		if (!EnUtility.isBlank(owner)) {
			metaBuffer.append("owner").append("=").append(owner);
		}
		if (!EnUtility.isBlank(group)) {
			if (metaBuffer.length() > 0) {
				metaBuffer.append(SEPER_MAP);
			}
			metaBuffer.append("group").append("=").append(group);
		}
		if (!EnUtility.isBlank(owner)) {
			if (EnUtility.isBlank(acl)) {
				acl = "OOOXXXXXX";
			}
			if (metaBuffer.length() > 0) {
				metaBuffer.append(SEPER_MAP);
			}
			metaBuffer.append("acl").append("=").append(acl);
		}
		if (metaBuffer.length() == 0) {
			return null;
		}
		return metaBuffer.toString();
	}

	public boolean addFile(String path, String name) throws Exception {
		return addFile(path, name, null);
	}

	public boolean addFile(String path, String name, String owner, String group, String acl) throws Exception {
		return addFile(path, name, null, owner, group, acl);
	}

	public boolean addFile(String path, String name, String current) throws Exception {
		return addFile(path, name, current, null, null, null);
	}

	/**
	 * Registers and creates an empty file. A missing parent directory is created through addDir;
	 * an existing one must pass the write check. The metadata entry is written before
	 * createNewFile runs, whatever that call returns.
	 */
	public boolean addFile(String path, String name, String current, String owner, String group, String acl) throws Exception {
		File parent = makeFile(path);
		if (!parent.exists()) {
			addDir(getParentDir(path), getFileName(path), owner, group, acl);
		} else {
			Map<String, String> properties = getProperties(path);
			if (!RepositoryElement.isWritable(owner, group, properties, getAdminUserId())) {
				throw new AccessDeniedException(path, owner, group);
			}
		}

		String meta = newMeta(owner, group, acl);
		addToMeta(parent, name, meta, current);
		File file = new File(parent, name);
		boolean result = file.createNewFile();
		if ((logger != null) && (logger.isInfo())) {
			logger.info(Messages.getString("FileMetaRepository.addFile", getType(), new StringBuilder(String.valueOf(path)).append("/").append(name).toString(), file
					.getAbsolutePath(), owner, group, acl, Boolean.valueOf(result)));
		}
		return result;
	}

	public boolean remove(String path) throws IOException {
		return remove(path, null, null);
	}

	/**
	 * Deletes a file or directory tree after a write check on its own entry, then drops that entry
	 * from the parent's metadata; a missing path counts as success. For a plain file, the version
	 * files name_<digits>.ver beside it are deleted too, those that fail are scheduled with
	 * deleteOnExit, and the log reports done/total, for example 2/3.
	 */
	public boolean remove(String path, String user, String group) throws IOException {
		Map<String, String> properties = getProperties(path);
		if (!RepositoryElement.isWritable(user, group, properties, getAdminUserId())) {
			throw new AccessDeniedException(path, user, group);
		}

		File file = makeFile(path);
		boolean result = true;
		if (!file.exists()) {
			return result;
		}
		boolean deleted = false;
		// Captured before deletion, because isFile is false once the file is gone.
		boolean isFile = file.isFile();
		if (file.isDirectory()) {
			deleted = removeDir(file);
		} else if (file.isFile()) {
			deleted = file.delete();
		}
		// The entry is removed only after a successful delete, so a failed delete keeps the child
		// listed.
		if (deleted)
			removeMeta(file.getParentFile(), file.getName());
		else {
			result = false;
		}

		if (isFile) {
			int verFileCnt = 0;
			int verFileDone = 0;

			if (deleted) {
				File dir = file.getParentFile();
				String[] names = dir.list();
				if ((names != null) && (names.length > 0)) {
					String prefix = new StringBuilder(String.valueOf(file.getName())).append("_").toString();
					for (int i = 0; i < names.length; i++) {
						String fName = names[i];
						if (isVersionFileName(fName, prefix)) {
							verFileCnt++;
							File verFile = new File(dir, fName);
							if (!verFile.delete())
								verFile.deleteOnExit();
							else {
								verFileDone++;
							}
						}
					}
				}
			}
			if ((logger != null) && (logger.isInfo())) {
				String versionFileRemoved = new StringBuilder(String.valueOf(NumberFormat.getInstance().format(verFileDone))).append("/")
						.append(NumberFormat.getInstance().format(verFileCnt)).toString();
				logger.info(Messages.getString("FileMetaRepository.removeFile", getType(), path, file.getAbsolutePath(), user, group,
						Boolean.valueOf(result), versionFileRemoved));
			}
		} else if ((logger != null) && (logger.isInfo())) {
			logger.info(Messages.getString("FileMetaRepository.removeDir", getType(), path, file.getAbsolutePath(), user, group, Boolean.valueOf(result)));
		}
		return result;
	}

	/**
	 * Deletes a tree depth first, giving each delete three attempts through deleteFile. A
	 * subdirectory that fails stops the walk and returns false. A plain file that fails is not
	 * checked, but then the directory holding it is not empty and its own delete fails.
	 */
	private static boolean removeDir(File file) {
		if (file.isDirectory()) {
			String[] list = file.list();
			for (int i = 0; i < list.length; i++) {
				File f = new File(file, list[i]);
				if (f.exists()) {
					if (f.isDirectory()) {
						if (!removeDir(f)) {
							return false;
						}
					} else
						deleteFile(f, 3);
				}
			}
			return deleteFile(file, 3);
		}
		return deleteFile(file, 3);
	}

	/**
	 * Accepts exactly prefix, one or more digits and ".ver" in any case. With prefix "doc.txt_",
	 * the names "doc.txt_12345.ver" and "doc.txt_5.VER" pass, while "doc.txt_.ver" and
	 * "doc.txt_1a.ver" fail.
	 */
	private static boolean isVersionFileName(String fName, String prefix) {
		if ((!fName.startsWith(prefix)) || (!fName.toLowerCase().endsWith(".ver"))) {
			return false;
		}
		// Strips the prefix and the four characters of ".ver", leaving the id.
		String id = fName.substring(prefix.length(), fName.length() - 4);
		if (id.length() == 0) {
			return false;
		}
		for (int i = 0; i < id.length(); i++) {
			if (!Character.isDigit(id.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Tries the delete up to retryCount times, pausing with sleepForce after each failure, and
	 * returns whether an attempt succeeded; a retryCount of zero or less makes no attempt.
	 */
	private static boolean deleteFile(File f, int retryCount) {
		for (int i = 0; i < retryCount; i++) {
			if (f.delete()) {
				return true;
			}
			EnUtility.sleepForce(10L);
		}
		return false;
	}

	public boolean rename(String path, String name) throws IOException {
		return rename(path, name, null, null);
	}

	/**
	 * Renames path within its own directory after a write check. The rename runs only when the
	 * target does not exist or resolves canonically to the source itself. On success the metadata
	 * key is renamed in place and, for a plain file, each old_<id>.ver becomes new_<id>.ver; a
	 * version file that cannot be renamed is deleted or scheduled for deletion on exit.
	 */
	public boolean rename(String path, String name, String user, String group) throws IOException {
		Map<String, String> properties = getProperties(path);
		if (!RepositoryElement.isWritable(user, group, properties, getAdminUserId())) {
			throw new AccessDeniedException(path, user, group);
		}

		File file = makeFile(path);
		if (!file.exists()) {
			return false;
		}
		String oldFileName = file.getName();
		boolean isFile = file.isFile();
		File dir = file.getParentFile();
		File target = new File(dir, name);
		boolean result = ((!target.exists()) || (target.getCanonicalFile().equals(file.getCanonicalFile()))) && file.renameTo(target);

		int verFileCnt = 0;
		int verFileDone = 0;

		if (result) {
			renameMeta(dir, oldFileName, name);
			if (isFile) {
				String[] names = dir.list();
				if ((names != null) && (names.length > 0)) {
					String prefix = new StringBuilder(String.valueOf(oldFileName)).append("_").toString();
					for (int i = 0; i < names.length; i++) {
						String fName = names[i];
						if (isVersionFileName(fName, prefix)) {
							// Takes the id between the last '_' and the last '.', so
							// "doc.txt_12345.ver" gives 12345; isVersionFileName has already
							// ensured it is all digits.
							String versionId = fName.substring(fName.lastIndexOf('_') + 1, fName.lastIndexOf('.'));
							verFileCnt++;
							File verFile = new File(dir, fName);
							if (!verFile.renameTo(new File(file.getParentFile(), new StringBuilder(String.valueOf(name)).append("_").append(versionId)
									.append(".ver").toString()))) {
								if (!verFile.delete())
									verFile.deleteOnExit();
							} else
								verFileDone++;
						}
					}
				}
			}
		}
		if ((logger != null) && (logger.isInfo())) {
			String versionFileRenamed = new StringBuilder(String.valueOf(NumberFormat.getInstance().format(verFileDone))).append("/")
					.append(NumberFormat.getInstance().format(verFileCnt)).toString();
			logger.info(Messages.getString("FileMetaRepository.rename", getType(), path, file.getAbsolutePath(), name, user, group, Boolean.valueOf(result),
					versionFileRenamed));
		}
		return result;
	}

	public boolean move(String oldPath, String newPath) throws IOException {
		return move(oldPath, newPath, null, null, null);
	}

	public boolean move(String oldPath, String newPath, String user, String group) throws IOException {
		return move(oldPath, newPath, null, user, group);
	}

	public boolean move(String oldPath, String newPath, String current) throws IOException {
		return move(oldPath, newPath, current, null, null);
	}

	/**
	 * Moves a file or directory to newPath, possibly into another directory, after a write check
	 * on the source only. It runs only when the source exists and the target is absent or equal to
	 * it. On success the entry moves from the old directory's metadata to the new one, placed
	 * before current, and version files follow with their suffix kept.
	 */
	public boolean move(String oldPath, String newPath, String current, String user, String group) throws IOException {
		Map<String, String> properties = getProperties(oldPath);
		if (!RepositoryElement.isWritable(user, group, properties, getAdminUserId())) {
			throw new AccessDeniedException(oldPath, user, group);
		}

		File oldFile = makeFile(oldPath);
		boolean isFile = oldFile.isFile();
		String oldFileName = oldFile.getName();
		File dir = oldFile.getParentFile();
		File newFile = makeFile(newPath);
		File newDir = newFile.getParentFile();

		int verFileCnt = 0;
		int verFileDone = 0;
		boolean result = false;
		if ((oldFile.exists()) && ((!newFile.exists()) || (newFile.equals(oldFile)))) {
			result = oldFile.renameTo(newFile);
			if (result) {
				// removeMeta runs first so the property string travels with the entry; a null
				// result still adds the bare name in the new directory.
				addToMeta(newDir, newFile.getName(), removeMeta(dir, oldFileName), current);
			}

			if ((isFile) && (result)) {
				String[] names = dir.list();
				if ((names != null) && (names.length > 0)) {
					String prefix = new StringBuilder(String.valueOf(oldFileName)).append("_").toString();
					for (int i = 0; i < names.length; i++) {
						String fName = names[i];
						if (isVersionFileName(fName, prefix)) {
							verFileCnt++;
							File verFile = new File(dir, fName);
							// The suffix after the old name, such as "_12345.ver", is appended to
							// the new name.
							if (!verFile.renameTo(new File(newDir, new StringBuilder(String.valueOf(newFile.getName())).append(fName.substring(oldFileName.length()))
									.toString()))) {
								if (!verFile.delete())
									verFile.deleteOnExit();
							} else
								verFileDone++;
						}
					}
				}
			}
		}
		if ((logger != null) && (logger.isInfo())) {
			String versionFileDone = new StringBuilder(String.valueOf(NumberFormat.getInstance().format(verFileDone))).append("/")
					.append(NumberFormat.getInstance().format(verFileCnt)).toString();
			logger.info(Messages.getString("FileMetaRepository.move", getType(), oldPath, oldFile.getAbsolutePath(), newPath, newFile, user, group, Boolean
					.valueOf(result), versionFileDone));
		}
		return result;
	}

	/**
	 * Returns the stored properties of path's entry plus path, length and lastmodified taken from
	 * the file, and defaultEncoding when that is set; null means no entry, even if the file
	 * exists. setContentEncoding and setContent read through the private overload, which adds none
	 * of these keys, before writing back.
	 */
	public Map<String, String> getProperties(String path) throws IOException {
		File file = makeFile(path);
		Map<String, String> map = getProperties(file.getParentFile(), file.getName());
		if (map != null) {
			map.put("path", file.getAbsolutePath());
			map.put("length", new StringBuilder(String.valueOf(file.length())).toString());
			map.put("lastmodified", new StringBuilder(String.valueOf(file.lastModified())).toString());
			String de = defaultEncoding;
			if (EnUtility.isBlank(defaultEncoding)) {
				de = DEFAULT_ENCODING;
			}
			if (!EnUtility.isBlank(defaultEncoding)) {
				map.put("defaultEncoding", de);
			}
		}
		return map;
	}

	public boolean setProperties(String path, Map<String, String> properties) throws IOException {
		return setProperties(path, properties, null, null);
	}

	/**
	 * Replaces the entry's whole property string with properties, so stored keys missing from the
	 * map are dropped; returns false when the entry or the metadata file is missing.
	 */
	public boolean setProperties(String path, Map<String, String> properties, String owner, String group) throws IOException {
		File file = makeFile(path);
		boolean result = setProperties(path, file.getParentFile(), file.getName(), properties, owner, group);
		if ((logger != null) && (logger.isInfo())) {
			logger.info(Messages.getString("FileMetaRepository.setProperties", getType(), path, properties, owner, group, Boolean.valueOf(result)));
		}
		return result;
	}

	public boolean existContents(String path) {
		return makeFile(path).exists();
	}

	/**
	 * Returns the entry's "encoding" property, or null when it is unset or the entry does not
	 * exist.
	 */
	public String getContentEncoding(String path) throws IOException {
		Map<String, String> props = getProperties(path);
		if (props == null) {
			return null;
		}
		return (String) props.get("encoding");
	}

	public void setContentEncoding(String path, String encoding) throws IOException {
		setContentEncoding(path, encoding, null, null);
	}

	/**
	 * Sets the "encoding" property, or removes it for a blank encoding, keeping the other stored
	 * keys. Has no effect when the path has no metadata entry, since setProperties then returns
	 * false.
	 */
	public void setContentEncoding(String path, String encoding, String owner, String group) throws IOException {
		File file = makeFile(path);
		Map<String, String> properties = getProperties(file.getParentFile(), file.getName());
		if (properties == null) {
			properties = new LinkedHashMap();
		}
		if (EnUtility.isBlank(encoding))
			properties.remove("encoding");
		else {
			properties.put("encoding", encoding);
		}
		setProperties(path, properties, owner, group);
	}

	public byte[] getContent(String path) throws IOException {
		return getContent(path, null, null);
	}

	/**
	 * Reads the whole content into memory after getContentStream's read check; null when the file
	 * does not exist.
	 */
	public byte[] getContent(String path, String owner, String group) throws IOException {
		InputStream is = null;
		try {
			is = getContentStream(path, owner, group);
			if (is == null) {
				return null;
			}
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			EnUtility.moveStreamData(is, os);
			return os.toByteArray();
		} finally {
			if (is != null)
				is.close();
		}
	}

	public String getContentString(String path) throws IOException {
		return getContentString(path, null, null);
	}

	/**
	 * Decodes with the entry's encoding property, then defaultEncoding, then DEFAULT_ENCODING, the
	 * same order getBytes uses when writing.
	 */
	public String getContentString(String path, String owner, String group) throws IOException {
		byte[] data = getContent(path, owner, group);
		if (data == null) {
			return null;
		}
		String encoding = getContentEncoding(path);
		if (EnUtility.isBlank(encoding)) {
			encoding = defaultEncoding;
		}
		if (EnUtility.isBlank(encoding)) {
			return new String(data, DEFAULT_ENCODING);
		}

		return new String(data, encoding);
	}

	public InputStream getContentStream(String path) throws IOException {
		return getContentStream(path, null, null);
	}

	/**
	 * Returns an open stream that the caller must close, or null for a missing file. Readability
	 * is checked against the file's own entry, and AccessDeniedException is thrown when it is
	 * denied.
	 */
	public InputStream getContentStream(String path, String owner, String group) throws IOException {
		File file = makeFile(path);
		if (!file.exists()) {
			return null;
		}
		Map<String, String> props = getProperties(path);

		if (!RepositoryElement.isReadable(owner, group, props, getAdminUserId())) {
			throw new AccessDeniedException(path, owner, group);
		}
		return new FileInputStream(file);
	}

	/**
	 * Text before the last '/': "a/b/c" gives "a/b", "/x" gives "", and a path without '/' gives
	 * null.
	 */
	public static String getParentDir(String path) {
		int idx = path.lastIndexOf('/');
		if (idx == -1) {
			return null;
		}
		return path.substring(0, idx);
	}

	/**
	 * Text after the last '.': "a.tar.gz" gives "gz", "a." gives "", no dot gives null. The dot
	 * may sit in a directory segment, so "d.x/f" gives "x/f".
	 */
	public static String getFileExt(String path) {
		int idx = path.lastIndexOf('.');
		if (idx == -1) {
			return null;
		}
		return path.substring(idx + 1);
	}

	/**
	 * Text after the last '/', or the whole path when it has none.
	 */
	public static String getFileName(String path) {
		int idx = path.lastIndexOf('/');
		if (idx == -1) {
			return path;
		}
		return path.substring(idx + 1);
	}

	public void setContent(String path, byte[] content, String metaData) throws Exception {
		setContent(path, content, metaData, null, null, null, null);
	}

	public void setContent(String path, byte[] content, String owner, String group, byte[] reasonData) throws Exception {
		setContent(path, content, null, owner, group, null, reasonData);
	}

	public void setContent(String path, byte[] content, String metaData, String owner, String group, String acl, byte[] reasonData) throws Exception {
		setContent(path, content != null ? new ByteArrayInputStream(content) : null, metaData, owner, group, acl, reasonData);
	}

	/**
	 * Writes content to path, creating the file and its entry through addFile when missing,
	 * otherwise after a write check. When the existing file is non-empty and reasonData is given,
	 * its bytes are first archived as a version file. The file is then truncated and filled from
	 * is, so a null stream leaves it empty, and a non-blank metaData string is merged into the
	 * stored properties.
	 */
	public void setContent(String path, InputStream is, String metaData, String owner, String group, String acl, byte[] reasonData) throws Exception {
		File file = makeFile(path);
		if (!file.exists()) {
			addFile(getParentDir(path), getFileName(path), owner, group, acl);
		} else {
			Map<String, String> props = getProperties(path);

			if (!RepositoryElement.isWritable(owner, group, props, getAdminUserId())) {
				throw new AccessDeniedException(path, owner, group);
			}
		}
		FileOutputStream fos = null;
		try {
			long oldLength = file.length();
			File verFileDone = null;
			// keep the previous content as a version file: header length, serialized header, old content
			if ((oldLength > 0L) && (reasonData != null)) {
				VersionFileHeader header = new VersionFileHeader();
				// This id becomes the numeric part of the version file name, the form that
				// isVersionFileName and getVersions look for.
				header.id = System.currentTimeMillis();
				header.reason = reasonData;
				header.length = oldLength;
				header.user = owner;

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(baos);
				oos.writeObject(header);
				oos.close();
				byte[] headerData = baos.toByteArray();

				String fileName = new StringBuilder(String.valueOf(file.getName())).append("_").append(Long.valueOf(header.id)).append(".ver").toString();
				File verFile = new File(file.getParentFile(), fileName);
				FileOutputStream verFos = null;
				FileInputStream fis = null;
				try {
					verFos = new FileOutputStream(verFile);
					// The length and header go through a second ObjectOutputStream wrapped around
					// the file, so readers open an ObjectInputStream, call readLong, read that
					// many header bytes, then read the old content.
					ObjectOutputStream oos2 = new ObjectOutputStream(verFos);
					oos2.writeLong(headerData.length);
					oos2.write(headerData);
					oos2.flush();

					fis = new FileInputStream(file);
					EnUtility.moveStreamData(fis, oos2);
					oos2.flush();
					oos2.close();
					verFileDone = verFile;
				} finally {
					try {
						if (fis != null)
							fis.close();
					} catch (Exception ex) {
					}
					try {
						if (verFos != null)
							verFos.close();
					} catch (Exception ex) {
					}
				}
			}
			// Opening this stream truncates the file, so the old content must be copied before
			// this point.
			fos = new FileOutputStream(file);
			if (is != null)
				EnUtility.moveStreamData(is, fos);
			if (!EnUtility.isBlank(metaData)) {
				Map<String, String> merged = getProperties(file.getParentFile(), file.getName());
				if (merged == null) {
					merged = new LinkedHashMap();
				}
				// Keys parsed from metaData override stored keys of the same name; the merged map
				// then passes the write check again inside setProperties.
				merged.putAll(EnUtility.stringToMap(metaData));
				setProperties(path, merged, owner, group);
			}

			long newlength = file.length();
			if ((logger != null) && (logger.isInfo())) {
				String reason = "";
				if (reasonData != null) {
					// The reason is decoded only for the log message.
					reason = new String(reasonData, DEFAULT_ENCODING);
				}
				String versionFile = "-";
				if (verFileDone != null) {
					versionFile = new StringBuilder(String.valueOf(verFileDone.getAbsolutePath())).append("(").append(NumberFormat.getInstance().format(verFileDone.length()))
							.append("b)").toString();
				}
				logger.info(Messages.getString("FileMetaRepository.setContent", getType(), path, Long.valueOf(oldLength), Long.valueOf(newlength), owner, group, acl,
						reason, versionFile));
			}
		} finally {
			if (fos != null)
				fos.close();
		}
	}

	public void setContentString(String path, String content, String user, String group, String acl, byte[] reasonData) throws Exception {
		setContent(path, getBytes(path, content), null, user, group, acl, reasonData);
	}

	public void setContentString(String path, String content, String user, String group, byte[] reasonData) throws Exception {
		setContent(path, getBytes(path, content), null, user, group, null, reasonData);
	}

	public void setContentString(String path, String content, String metaData) throws Exception {
		setContent(path, getBytes(path, content), metaData, null, null, null, null);
	}

	public void setContentString(String path, String content, String metaData, byte[] reasonData) throws Exception {
		setContent(path, getBytes(path, content), metaData, null, null, null, reasonData);
	}

	public void setContent(String path, byte[] content, String metaData, byte[] reasonData) throws Exception {
		setContent(path, content, metaData, null, null, null, reasonData);
	}

	/**
	 * Encodes text with the charset getContentString would decode it with: the entry's encoding,
	 * then defaultEncoding, then DEFAULT_ENCODING. Null content gives null, which setContent
	 * writes as an empty file.
	 */
	private byte[] getBytes(String path, String content) throws Exception {
		byte[] data = null;
		if (content != null) {
			String encoding = getContentEncoding(path);
			if (EnUtility.isBlank(encoding)) {
				encoding = defaultEncoding;
			}
			if (EnUtility.isBlank(encoding))
				data = content.getBytes(DEFAULT_ENCODING);
			else {
				data = content.getBytes(encoding);
			}
		}
		return data;
	}

	public String getDefaultEncoding() {
		return defaultEncoding;
	}

	public void setDefaultEncoding(String defaultEncoding) {
		this.defaultEncoding = defaultEncoding;
	}

	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	/**
	 * Collects the headers of every version file of path, in the order the directory listing
	 * returns them, with filePath set for use with getVersionContent or removeVersion. A file that
	 * cannot be read, including one whose header length is not between 1 and 1048576, is deleted
	 * or scheduled for deletion, logged and skipped. Returns null when the file at path itself is
	 * missing.
	 */
	public VersionFileHeader[] getVersions(String path) {
		File file = makeFile(path);
		if (!file.exists()) {
			return null;
		}
		ArrayList<VersionFileHeader> list = new ArrayList();
		File dir = file.getParentFile();
		String[] names = dir.list();
		if ((names != null) && (names.length > 0)) {
			String prefix = new StringBuilder(String.valueOf(file.getName())).append("_").toString();
			for (int i = 0; i < names.length; i++) {
				String fName = names[i];
				if (isVersionFileName(fName, prefix)) {
					File verFile = new File(dir, fName);
					FileInputStream fis = null;
					try {
						fis = new FileInputStream(verFile);
						ObjectInputStream ois = new ObjectInputStream(fis);
						// The first long is the serialized header's length, written by setContent.
						int length = (int) ois.readLong();
						if ((length <= 0) || (length > 1048576)) {
							throw new Exception(Messages.getString("FileMetaRepository.invalidVersionFileFormat", Integer.valueOf(length)));
						}
						byte[] data = new byte[length];
						ois.readFully(data);
						ByteArrayInputStream bais = new ByteArrayInputStream(data);
						ObjectInputStream ois2 = new ObjectInputStream(bais);
						VersionFileHeader header = (VersionFileHeader) ois2.readObject();

						ois2.close();
						ois.close();

						header.filePath = verFile.getAbsolutePath();
						list.add(header);
					} catch (Exception e) {
						try {
							fis.close();
							fis = null;
						} catch (Exception ex) {
						}
						boolean delete = false;
						if (!verFile.delete())
							verFile.deleteOnExit();
						else {
							delete = true;
						}
						if ((logger != null) && (logger.isError())) {
							logger.error(Messages.getString("FileMetaRepository.versionFileReadFail", getType(), verFile.getAbsolutePath(), Boolean.valueOf(delete)), e);
						}
					} finally {
						if (fis != null)
							try {
								fis.close();
							} catch (Exception ex) {
							}
					}
				}
			}
		}
		return (VersionFileHeader[]) list.toArray(new VersionFileHeader[list.size()]);
	}

	/**
	 * Returns the archived bytes that follow the header in a version file; path is not consulted.
	 * Returns null unless filePath ends in .ver, lies under root and exists. A file that fails to
	 * parse is deleted or scheduled for deletion, logged, and the exception is rethrown.
	 */
	public byte[] getVersionContent(String path, String filePath) throws Exception {
		File file = new File(filePath);
		if (!isVersionFileInRoot(file)) {
			return null;
		}
		if (!file.exists()) {
			return null;
		}
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			ObjectInputStream ois = new ObjectInputStream(fis);

			int length = (int) ois.readLong();
			if ((length <= 0) || (length > 1048576)) {
				throw new Exception(Messages.getString("FileMetaRepository.invalidVersionFileFormat", Integer.valueOf(length)));
			}
			byte[] data = new byte[length];
			ois.readFully(data);
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			ObjectInputStream ois2 = new ObjectInputStream(bais);
			// The header is read only to skip past it; the rest of the outer stream is the old
			// content.
			ois2.readObject();

			ois2.close();

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			EnUtility.moveStreamData(ois, baos);
			return baos.toByteArray();
		} catch (Exception e) {
			boolean delete = false;
			if (!file.delete())
				file.deleteOnExit();
			else {
				delete = true;
			}
			if ((logger != null) && (logger.isError())) {
				logger.error(Messages.getString("FileMetaRepository.versionFileReadFail", getType(), file.getAbsolutePath(), Boolean.valueOf(delete)), e);
			}
			throw e;
		} finally {
			try {
				fis.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Every refusal returns false rather than throwing: a name not ending in .ver, a file outside
	 * root or missing, a file not named for path or not in its directory, a failed write check
	 * with no group, or an IOException while reading path's properties.
	 */
	public boolean removeVersion(String path, String filePath, String user) {
		File file = new File(filePath);
		if (!isVersionFileInRoot(file)) {
			return false;
		}
		if (!file.exists()) {
			return false;
		}
		// Only a version of path itself, and only for a user who may write path.
		File doc = makeFile(path);
		if (!isVersionFileName(file.getName(), doc.getName() + "_")
				|| !new File(doc.getParentFile(), file.getName()).getAbsolutePath().equals(file.getAbsolutePath())) {
			return false;
		}
		try {
			if (!RepositoryElement.isWritable(user, null, getProperties(path), getAdminUserId())) {
				return false;
			}
		} catch (IOException e) {
			return false;
		}
		boolean result = file.delete();
		if ((logger != null) && (logger.isInfo())) {
			logger.info(Messages.getString("FileMetaRepository.versionFileRemove", getType(), path, filePath, user, Boolean.valueOf(result)));
		}
		return result;
	}

	/**
	 * True when the name ends in .ver in any case and one of the file's canonical ancestors equals
	 * root's canonical form, or the working directory's when root is null; a canonicalization
	 * error gives false.
	 */
	private boolean isVersionFileInRoot(File file) {
		if (!file.getName().toLowerCase().endsWith(".ver")) {
			return false;
		}
		try {
			File base = (root != null ? root : new File("")).getCanonicalFile();
			for (File p = file.getCanonicalFile().getParentFile(); p != null; p = p.getParentFile()) {
				if (p.equals(base)) {
					return true;
				}
			}
		} catch (IOException e) {
		}
		return false;
	}

	/**
	 * Registers a listener for a repository path; null arguments do nothing and a listener already
	 * in the list is not added again. The first listener for a path records the file's current
	 * last-modified time as the baseline, so only later changes are reported. Starts the polling
	 * thread when none is running.
	 */
	public synchronized void addFileModifiedListener(String path, FileModifiedListener listener) {
		if ((path == null) || (listener == null)) {
			return;
		}
		List<FileModifiedListener> list = (List) listenerTable.get(path);
		if (list == null) {
			list = new CopyOnWriteArrayList();
			listenerTable.put(path, list);
			// A missing file reports 0, so creating it later counts as a change.
			lastmodifiedTable.put(path, Long.valueOf(makeFile(path).lastModified()));
		}
		if (!list.contains(listener)) {
			list.add(listener);
		}
		synchronized (this) {
			if ((!listenerTable.isEmpty()) && (chkThread == null)) {
				chkThread = new ModifyCheckThread();
				chkThread.start();
			}
		}
	}

	/**
	 * When a path has no listeners left its baseline is dropped, and when no paths remain the
	 * polling thread is stopped and cleared so that the next registration starts a new one.
	 */
	public synchronized void removeFileModifiedListener(String path, FileModifiedListener listener) {
		if ((path == null) || (listener == null)) {
			return;
		}
		List<FileModifiedListener> list = (List) listenerTable.get(path);
		if (list == null) {
			return;
		}
		list.remove(listener);
		if (list.isEmpty()) {
			listenerTable.remove(path);
			lastmodifiedTable.remove(path);
		}
		if ((listenerTable.isEmpty()) && (chkThread != null)) {
			chkThread.stopThread();
			chkThread = null;
		}
	}

	/**
	 * Polls the watched paths and notifies listeners when a file's last-modified time changes.
	 */
	private class ModifyCheckThread extends Thread {
		/**
		 * Cleared by stopThread and read by run after each wait.
		 */
		private boolean action = true;

		private ModifyCheckThread() {
			// Named after the repository's object id and marked daemon so it does not keep the JVM
			// running.
			super(new StringBuilder("FileModifyChecker@").append(EnUtility.getObjectID(FileMetaRepository.this)).toString());
			setDaemon(true);
		}

		/**
		 * notifyAll wakes run from its wait at once rather than after the rest of the 1500 ms
		 * interval.
		 */
		private synchronized void stopThread() {
			action = false;
			notifyAll();
		}

		/**
		 * Every 1500 ms compares each watched path's last-modified time with the stored one and,
		 * on a difference, calls each listener with the path and file. A listener's exception is
		 * logged without stopping the others, and any other error is logged and the loop goes on.
		 */
		public void run() {
			try {
				while (action)
					try {
						synchronized (this) {
							wait(1500L);
						}
						if (!action)
							return;
						if (!listenerTable.isEmpty()) {
							// Works on a snapshot of the keys taken once per pass.
							String[] paths = (String[]) listenerTable.keySet().toArray(new String[listenerTable.size()]);
							for (String path : paths) {
								List list = (List) listenerTable.get(path);
								if ((list != null) && (!list.isEmpty())) {
									Long lastModified = (Long) lastmodifiedTable.get(path);
									File file = makeFile(path);
									long current = file.lastModified();

									// The new time is stored before the listeners run, so each
									// change is reported once.
									lastmodifiedTable.put(path, Long.valueOf(current));
									if ((lastModified == null) || (lastModified.longValue() != current)) {
										FileModifiedListener[] listeners = (FileModifiedListener[]) list.toArray(new FileModifiedListener[list.size()]);
										for (FileModifiedListener listener : listeners)
											try {
												listener.modified(path, file);
											} catch (Throwable e) {
												if ((logger != null) && (logger.isWarn()))
													logger.warn(Messages.getString("FileMetaRepository.modifyChkListenerError", new StringBuilder(String.valueOf(listener
															.getClass().getName())).append("@").append(EnUtility.getObjectID(listener)).toString()), e);
											}
									}
								}
							}
						}
					} catch (Throwable e) {
						if ((logger != null) && (logger.isWarn()))
							logger.warn(Messages.getString("FileMetaRepository.modifyChkError"), e);
					}
			} finally {
				// Clears chkThread only while it still refers to this thread, so a newer thread
				// started after this one was stopped is left in place.
				synchronized (FileMetaRepository.this) {
					if (chkThread == this) {
						chkThread = null;
					}
				}
			}
		}
	}

	public String getAdminUserId() {
		return adminUserId;
	}

	public void setAdminUserId(String adminUserId) {
		this.adminUserId = adminUserId;
	}
}
