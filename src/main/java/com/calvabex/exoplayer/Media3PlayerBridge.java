/*
 * Wraps an ExoPlayer 2 engine in media3's SimpleBasePlayer, tied to the engine's application
 * looper. Engine events mark the bridge's state stale, and the base class then calls getState to
 * rebuild a one-item snapshot from the engine. Controller commands arrive at the handle methods,
 * which pass them to the engine and report them done at once. The constructor registers the engine
 * listener and detach removes it, which WhizVideoPlayer does before dropping a bridge.
 */
package com.calvabex.exoplayer;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.SimpleBasePlayer;
import androidx.media3.common.VideoSize;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * Shows an ExoPlayer 2 engine as a media3 Player, so that a media3 PlayerView can render it and
 * drive it with its controller: state is read from the engine and commands are passed to it.
 */
class Media3PlayerBridge extends SimpleBasePlayer {
    /**
     * A single fixed uid is used for the one playlist item, so every rebuilt state describes the
     * same item rather than a new one.
     */
    private static final Object ITEM_UID = new Object();

    private final ExoPlayer engine;
    /**
     * Set by the engine listener, reported in the next built state, then cleared, so each
     * first-frame event is reported once.
     */
    private boolean newlyRenderedFirstFrame = false;

    private final Player.Listener engineListener = new Player.Listener() {
        @Override
        public void onRenderedFirstFrame() {
            newlyRenderedFirstFrame = true;
        }

        @Override
        public void onEvents(Player player, Player.Events events) {
            // Any batch of engine events, whatever its kind, makes the base class call getState
            // again and tell its own listeners what changed.
            invalidateState();
        }
    };

    Media3PlayerBridge(ExoPlayer engine) {
        // The base class is built on the engine's looper, so getState and the handlers run on the
        // thread where the engine delivers its events.
        super(engine.getApplicationLooper());
        this.engine = engine;
        engine.addListener(engineListener);
    }

    /** Stops following the engine. */
    void detach() {
        // After this, engine events no longer trigger a rebuild, and the bridge keeps reporting
        // the last state it built.
        engine.removeListener(engineListener);
    }

    @Override
    protected State getState() {
        // An empty playlist can only be idle or ended, and neither of those may be loading.
        int playbackState = engine.getMediaItemCount() == 0 && engine.getPlaybackState() != STATE_ENDED
                ? STATE_IDLE : engine.getPlaybackState();
        // Only these commands are offered to the view, so moving to other items, for example, is
        // never requested.
        State.Builder state = new State.Builder()
                .setAvailableCommands(new Commands.Builder().addAll(
                        COMMAND_PLAY_PAUSE, COMMAND_PREPARE, COMMAND_STOP, COMMAND_SEEK_TO_DEFAULT_POSITION,
                        COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM, COMMAND_SEEK_BACK, COMMAND_SEEK_FORWARD,
                        COMMAND_GET_CURRENT_MEDIA_ITEM, COMMAND_GET_TIMELINE, COMMAND_GET_VOLUME,
                        COMMAND_SET_VOLUME, COMMAND_SET_VIDEO_SURFACE).build())
                .setPlayWhenReady(engine.getPlayWhenReady(), PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
                .setPlaybackState(playbackState)
                .setIsLoading(engine.isLoading() && playbackState != STATE_IDLE && playbackState != STATE_ENDED)
                .setVolume(engine.getVolume())
                .setSeekBackIncrementMs(engine.getSeekBackIncrement())
                .setSeekForwardIncrementMs(engine.getSeekForwardIncrement())
                .setVideoSize(new VideoSize(engine.getVideoSize().width, engine.getVideoSize().height,
                        engine.getVideoSize().unappliedRotationDegrees, engine.getVideoSize().pixelWidthHeightRatio))
                .setNewlyRenderedFirstFrame(newlyRenderedFirstFrame);
        // Cleared only after it is copied into the builder; clearing it earlier would lose the
        // event.
        newlyRenderedFirstFrame = false;

        // Without a media item the state has no playlist, so no duration or positions are
        // reported.
        if (engine.getMediaItemCount() == 0) {
            return state.build();
        }
        long durationMs = engine.getDuration();
        // The item's URI comes from the engine's current item, or is empty when that item has no
        // local configuration.
        MediaItemData.Builder item = new MediaItemData.Builder(ITEM_UID)
                .setMediaItem(MediaItem.fromUri(engine.getCurrentMediaItem() != null
                        && engine.getCurrentMediaItem().localConfiguration != null
                        ? engine.getCurrentMediaItem().localConfiguration.uri.toString() : ""))
                .setIsSeekable(engine.isCurrentMediaItemSeekable())
                .setIsDynamic(engine.isCurrentMediaItemDynamic())
                .setDurationUs(durationMs == C.TIME_UNSET ? C.TIME_UNSET : durationMs * 1000);
        if (engine.isCurrentMediaItemLive()) {
            item.setLiveConfiguration(MediaItem.LiveConfiguration.UNSET);
        }
        // Positions are given as suppliers, so each query reads the engine's live value rather
        // than one frozen at build time; the only item is index 0.
        return state.setPlaylist(ImmutableList.of(item.build()))
                .setCurrentMediaItemIndex(0)
                .setContentPositionMs(engine::getContentPosition)
                .setContentBufferedPositionMs(engine::getContentBufferedPosition)
                .setTotalBufferedDurationMs(engine::getTotalBufferedDuration)
                .build();
    }

    @Override
    protected ListenableFuture<?> handleSetPlayWhenReady(boolean playWhenReady) {
        engine.setPlayWhenReady(playWhenReady);
        // The engine applies the command synchronously, so an already-done future lets the base
        // class treat the command as finished at once.
        return Futures.immediateVoidFuture();
    }

    @Override
    protected ListenableFuture<?> handlePrepare() {
        engine.prepare();
        return Futures.immediateVoidFuture();
    }

    @Override
    protected ListenableFuture<?> handleStop() {
        engine.stop();
        return Futures.immediateVoidFuture();
    }

    @Override
    protected ListenableFuture<?> handleSeek(int mediaItemIndex, long positionMs, int seekCommand) {
        // An unset position asks for the default position; the item index and command kind are not
        // used because there is only one item.
        if (positionMs == C.TIME_UNSET) {
            engine.seekToDefaultPosition();
        } else {
            engine.seekTo(positionMs);
        }
        return Futures.immediateVoidFuture();
    }

    @Override
    protected ListenableFuture<?> handleSetVolume(float volume) {
        engine.setVolume(volume);
        return Futures.immediateVoidFuture();
    }

    @Override
    protected ListenableFuture<?> handleSetVideoOutput(Object videoOutput) {
        // An output of any other type leaves the engine's video output unchanged.
        if (videoOutput instanceof SurfaceView) {
            engine.setVideoSurfaceView((SurfaceView) videoOutput);
        } else if (videoOutput instanceof TextureView) {
            engine.setVideoTextureView((TextureView) videoOutput);
        } else if (videoOutput instanceof SurfaceHolder) {
            engine.setVideoSurfaceHolder((SurfaceHolder) videoOutput);
        } else if (videoOutput instanceof Surface) {
            engine.setVideoSurface((Surface) videoOutput);
        }
        return Futures.immediateVoidFuture();
    }

    @Override
    protected ListenableFuture<?> handleClearVideoOutput(Object videoOutput) {
        if (videoOutput instanceof SurfaceView) {
            engine.clearVideoSurfaceView((SurfaceView) videoOutput);
        } else if (videoOutput instanceof TextureView) {
            engine.clearVideoTextureView((TextureView) videoOutput);
        } else if (videoOutput instanceof SurfaceHolder) {
            engine.clearVideoSurfaceHolder((SurfaceHolder) videoOutput);
        } else if (videoOutput instanceof Surface) {
            engine.clearVideoSurface((Surface) videoOutput);
        } else {
            // For an output of unknown type, whatever surface the engine has is cleared.
            engine.clearVideoSurface();
        }
        return Futures.immediateVoidFuture();
    }
}
