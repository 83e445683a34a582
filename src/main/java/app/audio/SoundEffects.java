package app.audio;

import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.utils.Disposable;

import d.a.h0;

import g.l;
import g.n.g_2;
import g.o.j.a.i_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * All sound lists are filled in the constructor and never change afterwards; activeSounds is
 * guarded by its own monitor.
 */
public final class SoundEffects implements Disposable {
    public final GameAssets assets;
    public final List<Sound> borderSounds;
    public final List<Sound> cueSounds;
    public final List<Sound> ballSounds;
    public final List<Sound> pocketSounds;
    public final h0 scope;
    public final GameSettings settings;
    public final HashMap<String, ActiveSound> activeSounds;

    /**
     * Every listed sound must already be loaded in the shared GameAssets, or loadSound fails here.
     */
    public SoundEffects() {
        this.assets = GameAssets.companion.getInstance2();
        this.settings = GameSettings.companion.getInstance(null);
        List<String> cuePaths = GameAssets.cueSoundPaths;
        ArrayList<Sound> cueList = new ArrayList<>(f.c.a.a.a.Y(cuePaths, 10));
        for (String path : cuePaths) {

            cueList.add(this.assets.loadSound(path));
        }
        this.cueSounds = cueList;
        List<String> ballPaths = GameAssets.ballSoundPaths;
        ArrayList<Sound> ballList = new ArrayList<>(f.c.a.a.a.Y(ballPaths, 10));
        for (String path : ballPaths) {

            ballList.add(this.assets.loadSound(path));
        }
        this.ballSounds = ballList;
        List<String> pocketPaths = GameAssets.pocketSoundPaths;
        ArrayList<Sound> pocketList = new ArrayList<>(f.c.a.a.a.Y(pocketPaths, 10));
        for (String path : pocketPaths) {

            pocketList.add(this.assets.loadSound(path));
        }
        this.pocketSounds = pocketList;
        List<String> borderPaths = GameAssets.borderSoundPaths;
        ArrayList<Sound> borderList = new ArrayList<>(f.c.a.a.a.Y(borderPaths, 10));
        for (String path : borderPaths) {

            borderList.add(this.assets.loadSound(path));
        }
        this.borderSounds = borderList;
        this.scope = f.c.a.a.a.g(f.c.a.a.a.Q1(null, 1).plus(f.c.a.a.a.h(null, 1, null)));
        this.activeSounds = new HashMap<>();

        // Play every sound once at zero volume
        for (Sound sound : this.cueSounds) {
            sound.play(0.0f);
        }

        for (Sound sound2 : this.ballSounds) {
            sound2.play(0.0f);
        }

        for (Sound sound3 : this.pocketSounds) {
            sound3.play(0.0f);
        }

        for (Sound sound4 : this.borderSounds) {
            sound4.play(0.0f);
        }
    }

    @Override
    public void dispose() {
        // The scope is handled first, then tracked ball plays are stopped by id before every sound
        // is stopped.
        f.c.a.a.a.E(this.scope, null, 1);
        HashMap<String, ActiveSound> sounds = this.activeSounds;
        // Same lock as the ball routine, so no entry is added while the map is cleared.
        synchronized (sounds) {
            for (ActiveSound activeSound : sounds.values()) {
                activeSound.sound.stop(activeSound.playId);
            }
            sounds.clear();
        }

        for (Sound sound : this.cueSounds) {
            sound.stop();
        }

        for (Sound sound2 : this.ballSounds) {
            sound2.stop();
        }

        for (Sound sound3 : this.pocketSounds) {
            sound3.stop();
        }

        for (Sound sound4 : this.borderSounds) {
            sound4.stop();
        }
    }

    public final void playPocket() {
        // The flag is checked when the call is made, not when the routine below runs.
        if (!this.settings.soundsEnabled) {
            return;
        }

        f.c.a.a.a.D1(this.scope, null, 0, new PlayPocketRoutine(null), 3, null);
    }


    @g.o.j.a.e_2(c = "com.brivirex.billiards.core.Sounds$playPocket$1", f = "Sounds.kt", l = {}, m = "invokeSuspend")
    private final class PlayPocketRoutine extends i_2 implements g.q.b.p {

        PlayPocketRoutine(g.o.d_2<? super PlayPocketRoutine> continuation) {
            super(2, (g.o.d_2) continuation);
        }

        @Override
        public final g.o.d_2<l> e(Object obj, g.o.d_2<?> continuation) {
            return (g.o.d_2<l>) (g.o.d_2) new PlayPocketRoutine((g.o.d_2) continuation);
        }

        @Override
        public Object h(Object receiver, Object continuation) {
            return ((PlayPocketRoutine) e(receiver, (g.o.d_2) continuation)).o(l.a);
        }

        @Override
        public final Object o(Object result) {
            Sound sound2 = g_2.y(SoundEffects.this.pocketSounds, g.s.c.c_3);
            // Stopping first ends any earlier playback of that sound instead of layering it.
            sound2.stop();
            sound2.play();
            return l.a;
        }
    }


    public final void playBorder(float volume) {
        if (!this.settings.soundsEnabled) {
            return;
        }

        f.c.a.a.a.D1(this.scope, null, 0, new PlayBorderRoutine(volume, null), 3, null);
    }


    @g.o.j.a.e_2(c = "com.brivirex.billiards.core.Sounds$playBorder$1", f = "Sounds.kt", l = {}, m = "invokeSuspend")
    private final class PlayBorderRoutine extends i_2 implements g.q.b.p {
        final float volume;

        PlayBorderRoutine(float volume, g.o.d_2<? super PlayBorderRoutine> continuation) {
            super(2, (g.o.d_2) continuation);
            this.volume = volume;
        }

        @Override
        public final g.o.d_2<l> e(Object obj, g.o.d_2<?> continuation) {
            return (g.o.d_2<l>) (g.o.d_2) new PlayBorderRoutine(this.volume, (g.o.d_2) continuation);
        }

        @Override
        public Object h(Object receiver, Object continuation) {
            return ((PlayBorderRoutine) e(receiver, (g.o.d_2) continuation)).o(l.a);
        }

        @Override
        public final Object o(Object result) {
            Sound sound = g_2.y(SoundEffects.this.borderSounds, g.s.c.c_3);
            sound.stop();
            float volume = this.volume;
            // Volumes above 1.0 are capped at 1.0; lower values pass unchanged.
            sound.play(volume > 1.0f ? 1.0f : volume);
            return l.a;
        }
    }


    public final void playCue(float volume) {
        if (!this.settings.soundsEnabled) {
            return;
        }

        f.c.a.a.a.D1(this.scope, null, 0, new PlayCueRoutine(volume, null), 3, null);
    }

    @g.o.j.a.e_2(c = "com.brivirex.billiards.core.Sounds$playCue$1", f = "Sounds.kt", l = {}, m = "invokeSuspend")
    private final class PlayCueRoutine extends i_2 implements g.q.b.p {
        final float volume;

        PlayCueRoutine(float volume, g.o.d_2<? super PlayCueRoutine> continuation) {
            super(2, (g.o.d_2) continuation);
            this.volume = volume;
        }

        @Override
        public final g.o.d_2<l> e(Object obj, g.o.d_2<?> continuation) {
            return (g.o.d_2<l>) (g.o.d_2) new PlayCueRoutine(this.volume, (g.o.d_2) continuation);
        }

        @Override
        public Object h(Object receiver, Object continuation) {
            return ((PlayCueRoutine) e(receiver, (g.o.d_2) continuation)).o(l.a);
        }

        @Override
        public final Object o(Object result) {
            Sound sound = g_2.y(SoundEffects.this.cueSounds, g.s.c.c_3);
            sound.stop();
            float volume = this.volume;
            sound.play(volume > 1.0f ? 1.0f : volume);
            return l.a;
        }
    }

    /**
     * ballsPair is the key for tracking repeats; hits with the same key share one slot in
     * activeSounds.
     */
    public final void playBall(String ballsPair, float volume) {
        if (!this.settings.soundsEnabled) {
            return;
        }

        f.c.a.a.a.D1(this.scope, null, 0, new PlayBallRoutine(ballsPair, volume, null), 3, null);
    }


    @g.o.j.a.e_2(c = "com.brivirex.billiards.core.Sounds$playBall$1", f = "Sounds.kt", l = {}, m = "invokeSuspend")
    private final class PlayBallRoutine extends i_2 implements g.q.b.p {
        final String ballsPair;
        final float volume;

        PlayBallRoutine(String ballsPair, float volume, g.o.d_2<? super PlayBallRoutine> continuation) {
            super(2, (g.o.d_2) continuation);
            this.ballsPair = ballsPair;
            this.volume = volume;
        }

        @Override
        public final g.o.d_2<l> e(Object obj, g.o.d_2<?> continuation) {
            return (g.o.d_2<l>) (g.o.d_2) new PlayBallRoutine(this.ballsPair, this.volume, (g.o.d_2) continuation);
        }

        @Override
        public Object h(Object receiver, Object continuation) {
            return ((PlayBallRoutine) e(receiver, (g.o.d_2) continuation)).o(l.a);
        }

        @Override
        public final Object o(Object result) {
            long playId;
            Sound ball;

            // Timestamp taken before the lock, so it is stored with the new entry and compared
            // against the last one.
            long currentTimeMillis = System.currentTimeMillis();

            synchronized (SoundEffects.this.activeSounds) {
                ActiveSound activeSound = SoundEffects.this.activeSounds.get(this.ballsPair);
                // A pair of balls sounds again only 150 ms after its last hit
                if (activeSound == null || currentTimeMillis > activeSound.startTime + 150) {
                    if (!(activeSound == null || (ball = activeSound.sound) == null)) {
                        // Stops only the previous playback for this key, leaving other keys'
                        // sounds playing.
                        ball.stop(activeSound.playId);
                    }

                    Sound randomElement = g_2.y(SoundEffects.this.ballSounds, g.s.c.c_3);

                    if (this.volume > 1.0f) {
                        // Volumes above 1.0 are capped at 1.0.
                        playId = randomElement.play(1);
                    } else {
                        playId = randomElement.play(this.volume);
                    }
                    // Replaces the previous entry, so the 150 ms window restarts from this hit.
                    SoundEffects.this.activeSounds.put(this.ballsPair, new ActiveSound(randomElement, playId, currentTimeMillis));
                }
            }
            return l.a;
        }
    }
}
