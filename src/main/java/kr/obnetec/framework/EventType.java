/*
 * Shared event type names; sub-types are the parent plus a slash suffix, as in "INTERNAL/LICENSE".
 */
package kr.obnetec.framework;

public final class EventType {
    public static final String INTERNAL = "INTERNAL";

    public static final String INTERNAL_LICENSE = INTERNAL + "/LICENSE";

    public static final String CONFIG = "CONFIG";

    public static final String SERVICE_STOPED = "SERVICE/STOPED";
}
