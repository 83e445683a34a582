/*
 * Immutable record of one playback: its Sound, the id returned by play, and its start time in
 * milliseconds.
 */
package app.audio;

import com.badlogic.gdx.audio.Sound;

public final class ActiveSound {

    public final Sound sound;

    public final long playId;

    public final long startTime;

    public ActiveSound(Sound sound, long playId, long startTime) {
        this.sound = sound;
        this.playId = playId;
        this.startTime = startTime;
    }
}
