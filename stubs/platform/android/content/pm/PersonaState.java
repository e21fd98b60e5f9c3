/* Stand-in for the platform's container state enum (android.content.pm.PersonaState). */
package android.content.pm;

public enum PersonaState {
    INVALID, CREATING, ACTIVE, LOCKED, ADMIN_LOCKED, ADMIN_LICENSE_LOCKED, LICENSE_LOCKED, DELETING
}
