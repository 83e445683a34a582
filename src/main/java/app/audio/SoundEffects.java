/*
 * Plays billiard sound effects off the calling thread. Each play method checks the shared sound
 * flag, then launches a short routine on a background coroutine scope that picks a random Sound
 * from one group and plays it. Sounds are fetched from the shared GameAssets at construction, so
 * that manager must already have finished loading every path in its sound lists. Ball hits are
 * rate-limited per pair key through activeSounds, which records the last playback and is locked by
 * both the ball routine and dispose. dispose cancels the scope and stops all playback.
 */
package app.audio;

import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.utils.Disposable;

import app.util.CoroutineUtilsKt;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.random.Random;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class SoundEffects implements Disposable {
    public final GameAssets assets;
    public final List<Sound> borderSounds;
    public final List<Sound> cueSounds;
    public final List<Sound> ballSounds;
    public final List<Sound> pocketSounds;
    /**
     * Supervisor job on the default dispatcher: one failing routine does not cancel the scope or
     * the other routines.
     */
    public final CoroutineScope scope;
    public final GameSettings settings;
    /**
     * Last playback for each ball-pair key; read and written only while holding this map's own
     * lock.
     */
    public final HashMap<String, ActiveSound> activeSounds;

    public SoundEffects() {
        this.assets = GameAssets.companion.getInstance();
        this.settings = GameSettings.companion.getInstance(null);
        List<String> cuePaths = GameAssets.cueSoundPaths;
        ArrayList<Sound> cueList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(cuePaths, 10));
        for (String path : cuePaths) {

            // loadSound fetches without loading, so this and the loops below throw if a path has
            // not finished loading.
            cueList.add(this.assets.loadSound(path));
        }
        this.cueSounds = cueList;
        List<String> ballPaths = GameAssets.ballSoundPaths;
        ArrayList<Sound> ballList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(ballPaths, 10));
        for (String path : ballPaths) {

            ballList.add(this.assets.loadSound(path));
        }
        this.ballSounds = ballList;
        List<String> pocketPaths = GameAssets.pocketSoundPaths;
        ArrayList<Sound> pocketList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(pocketPaths, 10));
        for (String path : pocketPaths) {

            pocketList.add(this.assets.loadSound(path));
        }
        this.pocketSounds = pocketList;
        List<String> borderPaths = GameAssets.borderSoundPaths;
        ArrayList<Sound> borderList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(borderPaths, 10));
        for (String path : borderPaths) {

            borderList.add(this.assets.loadSound(path));
        }
        this.borderSounds = borderList;
        this.scope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getDefault()));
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
        // Cancel first so that routines not yet started are dropped, then stop the tracked ball
        // playbacks by id under the same lock the ball routine uses.
        CoroutineScopeKt.cancel(this.scope, null);
        HashMap<String, ActiveSound> sounds = this.activeSounds;
        synchronized (sounds) {
            for (ActiveSound activeSound : sounds.values()) {
                activeSound.sound.stop(activeSound.playId);
            }
            sounds.clear();
        }

        // Stops every remaining instance of every sound. The Sound objects are not disposed here;
        // they came from the GameAssets manager, whose dispose releases loaded assets.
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

    /**
     * The flag is checked when the call is made, not when the routine runs.
     */
    public final void playPocket() {
        if (!this.settings.soundsEnabled) {
            return;
        }

        CoroutineUtilsKt.launch(this.scope, null, 0, new PlayPocketRoutine(null), 3, null);
    }


    /**
     * Routine body for playPocket; invoke builds a fresh copy and runs its body, which finishes
     * without suspending. The other routines below follow the same pattern and also copy their
     * captured arguments.
     */
    @DebugMetadata(c = "com.brivirex.billiards.core.Sounds$playPocket$1", f = "Sounds.kt", l = {}, m = "invokeSuspend")
    private final class PlayPocketRoutine extends SuspendLambda implements Function2<Object, Object, Object> {

        PlayPocketRoutine(Continuation<? super PlayPocketRoutine> continuation) {
            super(2, (Continuation) continuation);
        }

        @Override
        public final Continuation<Unit> create(Object obj, Continuation<?> continuation) {
            return (Continuation<Unit>) (Continuation) new PlayPocketRoutine((Continuation) continuation);
        }

        @Override
        public Object invoke(Object receiver, Object continuation) {
            return ((PlayPocketRoutine) (Continuation) create(receiver, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
        }

        @Override
        public final Object invokeSuspend(Object result) {
            Sound sound2 = CollectionsKt.random(SoundEffects.this.pocketSounds, Random.Default);
            // stop halts every playing instance of this Sound before the new one, so a pocket
            // sound never overlaps itself; play() uses full default volume.
            sound2.stop();
            sound2.play();
            return Unit.INSTANCE;
        }
    }


    public final void playBorder(float volume) {
        if (!this.settings.soundsEnabled) {
            return;
        }

        CoroutineUtilsKt.launch(this.scope, null, 0, new PlayBorderRoutine(volume, null), 3, null);
    }


    @DebugMetadata(c = "com.brivirex.billiards.core.Sounds$playBorder$1", f = "Sounds.kt", l = {}, m = "invokeSuspend")
    private final class PlayBorderRoutine extends SuspendLambda implements Function2<Object, Object, Object> {
        final float volume;

        PlayBorderRoutine(float volume, Continuation<? super PlayBorderRoutine> continuation) {
            super(2, (Continuation) continuation);
            this.volume = volume;
        }

        @Override
        public final Continuation<Unit> create(Object obj, Continuation<?> continuation) {
            return (Continuation<Unit>) (Continuation) new PlayBorderRoutine(this.volume, (Continuation) continuation);
        }

        @Override
        public Object invoke(Object receiver, Object continuation) {
            return ((PlayBorderRoutine) (Continuation) create(receiver, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
        }

        @Override
        public final Object invokeSuspend(Object result) {
            // Stopping first keeps one border sound from overlapping itself.
            Sound sound = CollectionsKt.random(SoundEffects.this.borderSounds, Random.Default);
            sound.stop();
            float volume = this.volume;
            // Volumes above 1 are capped: 1.4 plays at 1.0, while 0.3 passes through unchanged.
            sound.play(volume > 1.0f ? 1.0f : volume);
            return Unit.INSTANCE;
        }
    }


    public final void playCue(float volume) {
        if (!this.settings.soundsEnabled) {
            return;
        }

        CoroutineUtilsKt.launch(this.scope, null, 0, new PlayCueRoutine(volume, null), 3, null);
    }

    @DebugMetadata(c = "com.brivirex.billiards.core.Sounds$playCue$1", f = "Sounds.kt", l = {}, m = "invokeSuspend")
    private final class PlayCueRoutine extends SuspendLambda implements Function2<Object, Object, Object> {
        final float volume;

        PlayCueRoutine(float volume, Continuation<? super PlayCueRoutine> continuation) {
            super(2, (Continuation) continuation);
            this.volume = volume;
        }

        @Override
        public final Continuation<Unit> create(Object obj, Continuation<?> continuation) {
            return (Continuation<Unit>) (Continuation) new PlayCueRoutine(this.volume, (Continuation) continuation);
        }

        @Override
        public Object invoke(Object receiver, Object continuation) {
            return ((PlayCueRoutine) (Continuation) create(receiver, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
        }

        @Override
        public final Object invokeSuspend(Object result) {
            // Same stop-then-play and volume cap as the border routine, applied to the cue group.
            Sound sound = CollectionsKt.random(SoundEffects.this.cueSounds, Random.Default);
            sound.stop();
            float volume = this.volume;
            sound.play(volume > 1.0f ? 1.0f : volume);
            return Unit.INSTANCE;
        }
    }

    /**
     * ballsPair keys the rate limit: a hit with the same key is dropped if it comes within 150 ms
     * of the last one played.
     */
    public final void playBall(String ballsPair, float volume) {
        if (!this.settings.soundsEnabled) {
            return;
        }

        CoroutineUtilsKt.launch(this.scope, null, 0, new PlayBallRoutine(ballsPair, volume, null), 3, null);
    }


    @DebugMetadata(c = "com.brivirex.billiards.core.Sounds$playBall$1", f = "Sounds.kt", l = {}, m = "invokeSuspend")
    private final class PlayBallRoutine extends SuspendLambda implements Function2<Object, Object, Object> {
        final String ballsPair;
        final float volume;

        PlayBallRoutine(String ballsPair, float volume, Continuation<? super PlayBallRoutine> continuation) {
            super(2, (Continuation) continuation);
            this.ballsPair = ballsPair;
            this.volume = volume;
        }

        @Override
        public final Continuation<Unit> create(Object obj, Continuation<?> continuation) {
            return (Continuation<Unit>) (Continuation) new PlayBallRoutine(this.ballsPair, this.volume, (Continuation) continuation);
        }

        @Override
        public Object invoke(Object receiver, Object continuation) {
            return ((PlayBallRoutine) (Continuation) create(receiver, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
        }

        @Override
        public final Object invokeSuspend(Object result) {
            long playId;
            Sound ball;

            // The time is read before taking the lock, so a routine that waited for the lock is
            // judged by when it started running.
            long currentTimeMillis = System.currentTimeMillis();

            synchronized (SoundEffects.this.activeSounds) {
                // Trace: a hit at 1000 stores startTime 1000. A hit at 1100 fails 1100 > 1150 and
                // is ignored, leaving the record unchanged. A hit at 1200 passes, stops the 1000
                // playback by its id and stores a new record.
                ActiveSound activeSound = SoundEffects.this.activeSounds.get(this.ballsPair);
                // A pair of balls sounds again only 150 ms after its last hit
                if (activeSound == null || currentTimeMillis > activeSound.startTime + 150) {
                    if (!(activeSound == null || (ball = activeSound.sound) == null)) {
                        ball.stop(activeSound.playId);
                    }

                    Sound randomElement = CollectionsKt.random(SoundEffects.this.ballSounds, Random.Default);

                    // Clamps to full volume; play(1) widens the int to 1.0f.
                    if (this.volume > 1.0f) {
                        playId = randomElement.play(1);
                    } else {
                        playId = randomElement.play(this.volume);
                    }
                    // Records this playback so the next hit on the same pair can be rate-limited
                    // and its id stopped.
                    SoundEffects.this.activeSounds.put(this.ballsPair, new ActiveSound(randomElement, playId, currentTimeMillis));
                }
            }
            return Unit.INSTANCE;
        }
    }
}
