package kr.obnetec.acl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kr.obnetec.util.EnUtility;

/**
 * <pre>
 * <code>Role</code> table.
 * </pre>
 *
 */
public class RoleTable {

    /**
     * <code>Role roleName, Role role</code> table
     */
    private final Map<String, Role> table = Collections.synchronizedMap(new LinkedHashMap<String, Role>());

    /**
     * constructor
     */
    public RoleTable() {
    }

    /**
     * add role.
     * @param role (not null)
     * @return old role associated (if null, old value is inexistent)
     */
    public Role addRole(Role role) {
        // A null role is ignored and null is returned, the same result as when no role was
        // replaced.
        if (role == null) {
            return role;
        }
        // Keyed by role id. A role with an already present id replaces the earlier one but keeps
        // that entry's original position in the order.
        return table.put(role.getId(), role);
    }

    /**
     * add role.
     * @param roleName not null
     * @return old role associated (if null, old value is inexistent)
     */
    public Role addRole(String roleName) {
        if (EnUtility.isBlank(roleName)) {
            return null;
        }
        return addRole(new Role(roleName));
    }

    /**
     * remove role.
     * @param role not null
     * @return true if removed
     */
    public boolean removeRole(Role role) {
        if (role == null) {
            return false;
        }
        // Only the id is looked up, so any role object with the same id removes the entry.
        if (table.remove(role.getId()) != null) {
            return true;
        }
        return false;
    }

    /**
     * remove role.
     * @param roleName not null
     * @return role associated (if null, value is inexistent)
     */
    public Role removeRole(String roleName) {
        if (EnUtility.isBlank(roleName)) {
            return null;
        }
        return table.remove(roleName);
    }

    /**
     * get role table size.
     * @return only top role size
     */
    public int getSize() {
        return table.size();
    }

    /**
     * get only top role names except for child role names.
     * @return
     */
    public String[] getRoleNames() {
        return table.keySet().toArray(new String[table.size()]);
    }

    /**
     * get only top roles except for child roles
     * @return roles (never null)
     */
    public Role[] getRoles() {
        // Works from a snapshot of the names, in the order they were first added.
        String[] names = getRoleNames();
        ArrayList<Role> list = new ArrayList<Role>(names.length);
        for (String name : names) {
            Role role = table.get(name);
            if (role != null) {
                list.add(role);
            }
        }
        return list.toArray(new Role[list.size()]);
    }

}
