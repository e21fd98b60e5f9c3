/*
 * Stand-in for the platform's container observer (android.content.pm.AbstractPersonaObserver):
 * it registers itself with the PersonaManager stand-in and is told of the container's changes.
 */
package android.content.pm;

import android.content.Context;
import android.os.PersonaManager;

public abstract class AbstractPersonaObserver {
    public final int containerId;
    private final PersonaManager mPersonaManager;

    public AbstractPersonaObserver(Context context, int containerId, int flags) {
        this.containerId = containerId;
        mPersonaManager = (PersonaManager) context.getSystemService("persona");
        mPersonaManager.registerObserver(this);
    }

    public abstract void onStateChange(PersonaState newState, PersonaState previousState);

    public abstract void onSessionExpired();

    public abstract void onKeyGuardStateChanged(boolean isShowing);

    public void unregisterPersonaObserver() {
        mPersonaManager.unregisterObserver(this);
    }
}
