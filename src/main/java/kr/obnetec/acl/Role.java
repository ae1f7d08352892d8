package kr.obnetec.acl;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import kr.obnetec.util.EnUtility;

/**
 * <pre>
 * <code>Id</code> 중에 하나의 역할에 대해 좀 더 자세히 기록하기 위한 용도로 사용된다.
 *
 * </pre>
 *
 */
public class Role implements Serializable {

    private static final long serialVersionUID = -4002951208045081127L;

    /** <code>Role</code>의 최상위 관리자 권한 */
    public static final String ADMIN = "admin";

    /** ADMIN Role. */
    public static final Role ADMIN_ROLE = new Role(ADMIN);

    /** role id */
    protected String id;

    /** role name */
    protected String name;

    /** role description */
    protected String description;

    /** children roles */
    private Set<Role> subRoles;

    /**
     * protected constructor.
     */
    protected Role() {
    }

    /**
     * constructor.
     * @param id not null
     */
    public Role(String id) {
        this(id, null, null);
    }

    /**
     * constructor.
     * @param id
     * @param name
     * @param description
     */
    public Role(String id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    /**
     * clear.
     */
    public void clear() {
        // Sub roles are left in place; clearRole removes them.
        id = null;
        name = null;
        description = null;
    }

    /**
     * copy 'src' to this.
     * @param src not null
     */
    public void copyFrom(Role src) {
        // Sub roles are not copied.
        id = src.id;
        name = src.name;
        description = src.description;
    }

    /**
     * copy.
     * @param src if null then clear
     */
    public void copy(Role src) {
        if (src == null) {
            clear();
        } else {
            copyFrom(src);
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // A role with no id equals only itself, which matches the identity hash that hashCode
        // falls back to.
        if (id == null) {
            return false;
        }
        if (!(obj instanceof Role)) {
            return false;
        }
        return id.equals(((Role) obj).id);
    }

    /**
     * role <code>roleName</code>이 설정되었는지 여부 확인.
     * @param roleName
     * @return
     */
    public boolean isGranted(String roleName) {
        // True when this role's id matches, or when any sub role at any depth grants the name. Sub
        // roles are searched depth first, in insertion order.
        if (id != null && id.equals(roleName)) {
            return true;
        }
        Role[] roles = getRoles();
        if (roles != null) {
            for (Role subRole : roles) {
                if (subRole.isGranted(roleName)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        if (id != null) {
            return id.hashCode();
        } else {
            return super.hashCode();
        }
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuffer buffer;
        // Output is nested, e.g. "Role(a){Role(b)Role(c)}". Braces appear once any sub role has
        // ever been added, even if all were later cleared.
        buffer = new StringBuffer("Role(" + (id == null ? "" : id) + ")");
        Role[] roles = getRoles();
        if (roles != null) {
            buffer.append("{");
            for (Role role : roles) {
                buffer.append(role);
            }
            buffer.append("}");
        }
        return buffer.toString();
    }

    /**
     * children roles 설정.
     * @param roleNames
     */
    public void addRoles(String roleNames) {
        if (EnUtility.isBlank(roleNames)) {
            return;
        }
        // Takes space-separated names, e.g. "read write" adds two sub roles.
        String[] tokens = EnUtility.splitString3(roleNames, ' ');
        for (String token : tokens) {
            addRole(token);
        }
    }

    /**
     * add sub role.
     * @param roleName
     */
    public void addRole(String roleName) {
        addRole(new Role(roleName));
    }

    /**
     * add sub role.
     * @param role
     */
    public void addRole(Role role) {
        if (subRoles == null) {
            // Created on the first add. It keeps insertion order and ignores a role whose id is
            // already present, since equality is by id.
            subRoles = Collections.synchronizedSet(new LinkedHashSet<Role>());
        }
        subRoles.add(role);
    }

    /**
     * remove sub role.
     * @param roleName
     * @return true if removed
     */
    public boolean removeRole(String roleName) {
        // A new Role with the same id finds the stored one, because equals and hashCode use only
        // the id.
        return removeRole(new Role(roleName));
    }

    /**
     * remove sub role.
     * @param role
     * @return true if removed
     */
    public boolean removeRole(Role role) {
        if (subRoles == null) {
            return false;
        }
        return subRoles.remove(role);
    }

    /**
     * clear sub role.
     */
    public void clearRole() {
        if (subRoles != null) {
            subRoles.clear();
        }
    }

    /**
     * get all sub roles.
     * @return
     */
    public Role[] getRoles() {
        if (subRoles != null) {
            // Returns a copy. Returns null when no sub role was ever added, but an empty array
            // after clearRole.
            return subRoles.toArray(new Role[subRoles.size()]);
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

}
