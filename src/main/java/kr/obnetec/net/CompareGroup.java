package kr.obnetec.net;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kr.obnetec.util.EnUtility;

/**
 * Group of compare. If group contains all compare, used to group.
 */
public class CompareGroup {

	/**
	 * Every key written by putCompareGroups starts with this, and putCompareGroups first removes
	 * every key that does.
	 */
	public static final String COMPARE_FIELD_PREFIX = "_COMPARE_";

	/** group identifier */
	public String id;
	/** target path for comparing */
	public String path;
	/** compare list */
	public Compare[] compares;

	/**
	 * Get compare fields and values from input data.
	 *
	 * @param msgId			message identifier
	 * @param data			comparing target data.
	 * @return				Compare fields and valued map. Key=field identifier, Value=values
	 * @throws Exception	Exception if occured during processing.
	 *
	 * @see Compare#getCompareFieldData(String, Compare[], Object, ClassLoader)
	 */
	public Map<String, Object> getCompareFieldData(String msgId, Object data) throws Exception {

		// The XPath lookup uses this class's own loader.
		ClassLoader cloader = this.getClass().getClassLoader();
		return Compare.getCompareFieldData(msgId, compares, data, cloader);
	}


	/**
	 * Get the path of the first group whose compares match the data.
	 * The returned path has its variables replaced with the extracted field values.
	 *
	 * @param msgId				message identifier
	 * @param groups			compare group list.
	 * @param data				message data to checking.
	 * @param constVars			variables for substituting compare values
	 * @return					path of the matched group, or null if no group matches.
	 * @throws Exception
	 */
	public static String getPath(String msgId
			, CompareGroup[] groups
			, NetData data
			, Map<String, Object> constVars)
	throws Exception
	{
		// Groups are tried in order and the first match wins; a group without compares, or whose
		// compares have no values, always matches.
		String path = null;
		for(CompareGroup group : groups) {
			Map<String, Object> fldData = group.getCompareFieldData(msgId, data);
			boolean found = true;
			if(group.compares != null) {
				found = Compare.isMatch(group.compares, fldData, constVars);
			}
			if(found) {
				path = EnUtility.getFixedString(group.path, fldData);
				break;
			}
		}
		return path;
	}

	/**
	 * Put compare group information into property object.
	 *
	 * @param props			property
	 * @param groups		targeting compare groups. If this value is null of its length is 0, all compare group configuration in property will be removed.
	 */
	public static final void putCompareGroups(Map<String, String> props
			, CompareGroup[] groups)
	{
		// remove all of compare group configuration
		for(String key : props.keySet().toArray(new String[props.size()])) {
			// Keys were copied to an array first, so removing here does not break the key set
			// iteration.
			if(key.startsWith(COMPARE_FIELD_PREFIX)) {
				props.remove(key);
			}
		}

		if(groups == null || groups.length == 0) return;

		StringBuffer groupIds = new StringBuffer();
		for(CompareGroup g : groups) {
			if(g == null) continue;

			// Ids and field names are joined with ',' and split on it when read back, so they must
			// not contain a comma. Keys look like "_COMPARE_.G1.__f__.offset.F1".
			if(groupIds.length() > 0) groupIds.append(",");
			groupIds.append(g.id);

			if(g.path != null) {
				props.put(COMPARE_FIELD_PREFIX + "." + g.id + ".__p__", g.path);
			}

			if(g.compares != null && g.compares.length > 0) {
				StringBuffer names = new StringBuffer();
				for(Compare cp : g.compares) {
					if(cp == null) continue;

					if(names.length() > 0) names.append(",");
					names.append(cp.name);
					// An unset offset or length is not written and reads back as -1; a length of 0
					// is kept.
					if(cp.offset >= 0)
						props.put(COMPARE_FIELD_PREFIX + "." + g.id + ".__f__.offset." + cp.name, cp.offset+"");
					if(cp.length >= 0)
						props.put(COMPARE_FIELD_PREFIX + "." + g.id + ".__f__.length." + cp.name, cp.length+"");
					if(cp.value != null)
						props.put(COMPARE_FIELD_PREFIX + "." + g.id + ".__f__.value." + cp.name, cp.value);
					if(cp.path != null)
						props.put(COMPARE_FIELD_PREFIX + "." + g.id + ".__f__.path." + cp.name, cp.path);
					props.put(COMPARE_FIELD_PREFIX + "." + g.id + ".__f__.pathPos." + cp.name, cp.pathPos+"");
					props.put(COMPARE_FIELD_PREFIX + "." + g.id + ".__f__.pattern." + cp.name, cp.pattern+"");
					if(!EnUtility.isBlank(cp.encoding))
						props.put(COMPARE_FIELD_PREFIX + "." + g.id + ".__f__.encoding." + cp.name, cp.encoding+"");
				}

				props.put(COMPARE_FIELD_PREFIX + "." + g.id + ".__fns__", names.toString());
			}
		}

		// Written even if every group was null, giving an empty list that getCompareGroups reads
		// as none.
		props.put(COMPARE_FIELD_PREFIX + ".ids", groupIds.toString());
	}


	/**
	 * Get compare group array from property object.
	 *
	 * @param props			property
	 * @return				if property have compare group configuration, will return compare group array, else null.
	 */
	public static final CompareGroup[] getCompareGroups(Map<String, String> props)
	{
		String grpids = props.get(COMPARE_FIELD_PREFIX + ".ids");
		if(EnUtility.isBlank(grpids)) return null;

		String[] grplist = EnUtility.splitString2(grpids, ',');
		if(grplist == null || grplist.length == 0) return null;

		List<CompareGroup> groups = new ArrayList<CompareGroup>();
		for(String grpid : grplist) {
			CompareGroup grp = new CompareGroup();
			grp.id = grpid;
			grp.path = props.get(COMPARE_FIELD_PREFIX + "." + grpid + ".__p__");

			String fldids = props.get(COMPARE_FIELD_PREFIX + "." + grpid + ".__fns__");
			if(!EnUtility.isBlank(fldids)) {
				String[] fldlist = EnUtility.splitString2(fldids, ',');
				if(fldlist != null && fldlist.length > 0) {
					List<Compare> fields = new ArrayList<Compare>();
					for(String fldid : fldlist) {
						Compare cp = new Compare();
						cp.name = fldid;
						String val = props.get(COMPARE_FIELD_PREFIX + "." + grpid
								+ ".__f__.offset." + fldid);
						if(!EnUtility.isBlank(val))
							cp.offset = Integer.parseInt(val);
						else
							cp.offset = -1;
						val = props.get(COMPARE_FIELD_PREFIX + "." + grpid
								+ ".__f__.length." + fldid);
						if(!EnUtility.isBlank(val))
							cp.length = Integer.parseInt(val);
						else
							cp.length = -1;
						cp.path = props.get(COMPARE_FIELD_PREFIX + "." + grpid
								+ ".__f__.path." + fldid);
						val = props.get(COMPARE_FIELD_PREFIX + "." + grpid
								+ ".__f__.pathPos." + fldid);
						cp.setPathPosString(val);
						cp.value = props.get(COMPARE_FIELD_PREFIX + "." + grpid
								+ ".__f__.value." + fldid);
						if(!EnUtility.isBlank(cp.value)) {
							// values is transient and not stored, so it is rebuilt from value
							// here.
							cp.values = EnUtility.splitString3(cp.value, ',');
						}
						// Only the exact text "true" turns pattern on.
						cp.pattern = "true".equals(props.get(COMPARE_FIELD_PREFIX + "." + grpid
								+ ".__f__.pattern." + fldid));
						cp.encoding = props.get(COMPARE_FIELD_PREFIX + "." + grpid
								+ ".__f__.encoding." + fldid);

						fields.add(cp);
					}

					grp.compares = fields.toArray(new Compare[fields.size()]);
				}
			}

			// A group without field names keeps compares null and so matches any data in getPath.
			groups.add(grp);
		}

		return groups.toArray(new CompareGroup[groups.size()]);
	}

	/**
	 * Round trip: writes one group into a map, prints it, reads it back and prints the field
	 * names.
	 */
	public static void main(String[] args) {
		try {
			CompareGroup g = new CompareGroup();
			g.path = "/fff/fff";
			g.id = "00000";
			Compare c = new Compare();
			c.name = "F1";
			c.offset = 0;
			c.length = 10;
			c.value = "0110";
			Compare c2 = new Compare();
			c2.name = "F2";
			c2.offset = 0;
			c2.length = 10;
			c2.value = "0110";
			g.compares = new Compare[] { c, c2 };
			for(int i=0; i<g.compares.length; i++)
				System.out.println("-->>" + g.compares[i].name);

			Map<String, String> m = new LinkedHashMap<String, String>();
			CompareGroup.putCompareGroups(m, new CompareGroup[] { g });
			System.out.println(m);

			CompareGroup[] ga = CompareGroup.getCompareGroups(m);
			for(int i=0; i<ga[0].compares.length; i++)
				System.out.println("-->>" + ga[0].compares[i].name);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
