/*
 * Gives each audio policy an id from its identity hash and always reports success.
 */
package host;

import android.media.AudioManager;
import android.media.audiopolicy.AudioPolicy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * STAND-IN for the system audio service's policy registration, which capturing other apps' sound
 * needs: Robolectric's AudioManager lacks it, so the recorder's policy is registered here, under an
 * id of its own, as the audio service would.
 */
@Implements(AudioManager.class)
public class AudioPolicyStandIn extends ShadowAudioManager {
    @Implementation
    protected static int registerAudioPolicyStatic(AudioPolicy policy) {
        policy.setRegistration("host-policy-" + System.identityHashCode(policy));
        return AudioManager.SUCCESS;
    }
}
