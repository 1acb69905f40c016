/*
 * Polls a text file under the app's data directory and pushes each new content to a single remote
 * game state listener. register stores the listener, session id, path and interval, then schedules
 * a repeating task on a single-thread executor. stop, unregister and a dead listener all go
 * through resetState, which cancels polling and restores the defaults. Each method that touches
 * the shared fields holds the manager's lock, so a poll never overlaps a change of registration. A
 * poll reads the file only when its modification time has changed, and sends it only when the text
 * differs from the last text.
 */
package com.google.android.play.deku;

import android.content.Context;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public final class GameStateManager {
    private final Context context;
    private final ScheduledExecutorService executor;
    private ScheduledFuture<?> pollingFuture;
    private final AtomicReference<GameStateListenerProxy> listener = new AtomicReference<>();
    private long lastModifiedTime = 0;
    private String sessionId = "";
    /**
     * Holds the last file text handed to sendGameState. Null makes the next successfully read text
     * count as new.
     */
    private String lastGameState = null;
    private String filePath = "/sidekick/current_game_state.json";

    public GameStateManager(Context context) {
        ScheduledExecutorService newSingleThreadScheduledExecutor = Executors.newSingleThreadScheduledExecutor();
        this.context = context;
        this.executor = newSingleThreadScheduledExecutor;
    }

    /** Reads the game state file if it changed and forwards new content to the registered listener. */
    public static void pollGameStateFile(GameStateManager gameStateManager) {
        // The poll holds the manager's lock, as stop, register and unregister do, so none of them
        // runs in the middle of a poll.
        synchronized (gameStateManager) {
            GameStateListenerProxy gameStateListenerProxy = gameStateManager.listener.get();
            // With no listener there is nobody to send to, so the poll cancels its own future with
            // cancel(false) and ends.
            if (gameStateListenerProxy == null) {
                Log.w("GameStateManager", "GameStateListener is null, stopping polling.");
                ScheduledFuture scheduledFuture = gameStateManager.pollingFuture;
                if (scheduledFuture != null) {
                    scheduledFuture.cancel(false);
                    gameStateManager.pollingFuture = null;
                    return;
                }
                return;
            }
            // filePath is appended to dataDir as it is, so it needs its leading separator. For
            // dataDir /data/x and the default path, this gives
            // /data/x/sidekick/current_game_state.json.
            String concat = String.valueOf(gameStateManager.context.getApplicationInfo().dataDir).concat(String.valueOf(gameStateManager.filePath));
            String str = null;
            try {
                File file = new File(concat);
                String dataDir = new File(gameStateManager.context.getApplicationInfo().dataDir).getCanonicalPath();
                // Comparing canonical paths stops a path such as /../other/file from escaping
                // dataDir. The trailing separator also rejects a sibling such as /data/xy when
                // dataDir is /data/x.
                if (!file.getCanonicalPath().startsWith(dataDir + File.separator)) {
                    Log.w("GameStateManager", "Game state file path is outside the data directory, skipping read.");
                    return;
                }
                if (!file.exists()) {
                    Log.w("GameStateManager", "Game state file does not exist.");
                    return;
                }
                if (file.length() > 51200) {
                    Log.w("GameStateManager", "Game state file size (" + file.length() + " bytes) exceeds limit (51200 bytes), skipping read.");
                    return;
                }
                long lastModified = file.lastModified();
                // An unchanged modification time means the file has not been rewritten, so the
                // poll skips the read entirely.
                if (lastModified == gameStateManager.lastModifiedTime) {
                    return;
                }
                byte[] bArr = new byte[(int) file.length()];
                FileInputStream fileInputStream = new FileInputStream(file);
                int read;
                try {
                    read = fileInputStream.read(bArr);
                    fileInputStream.close();
                } catch (Throwable th) {
                    fileInputStream.close();
                    throw th;
                }
                // A file cut short after the length check gives only the bytes read.
                str = new String(bArr, 0, Math.max(read, 0), StandardCharsets.UTF_8);
                gameStateManager.lastModifiedTime = lastModified;
            } catch (IOException | RuntimeException e) {
                // After a failed read, str stays null and lastModifiedTime is not updated, so the
                // next poll tries the same file again.
                Log.e("GameStateManager", "Failed to read game state file: ".concat(String.valueOf(e.getMessage())));
            }
            if (str != null) {
                // A new modification time with identical text sends nothing, but lastModifiedTime
                // has already advanced, so that text is not reread.
                if (!str.equals(gameStateManager.lastGameState)) {
                    gameStateManager.lastGameState = str;
                    gameStateManager.sendGameState(gameStateListenerProxy, str);
                }
            }
        }
    }

    private final synchronized void resetState() {
        ScheduledFuture scheduledFuture = this.pollingFuture;
        if (scheduledFuture != null) {
            scheduledFuture.cancel(false);
            this.pollingFuture = null;
        }
        this.listener.set(null);
        this.sessionId = "";
        this.lastGameState = null;
        this.filePath = "/sidekick/current_game_state.json";
        this.lastModifiedTime = 0;
    }

    private final void sendGameState(GameStateListenerProxy gameStateListenerProxy, String str) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("deku_game_state_text", str);
            gameStateListenerProxy.onGameStateChanged(this.sessionId, bundle);
        } catch (DeadObjectException e) {
            Log.e("GameStateManager", "Failed to send game state to session " + this.sessionId + ": " + e.getMessage());
            resetState();
        } catch (RemoteException e2) {
            Log.e("GameStateManager", "Failed to send game state to session " + this.sessionId + ": " + e2.getMessage());
        }
    }

    public final synchronized void stop() {
        resetState();
    }

    public final synchronized void register(GameStateListenerProxy gameStateListenerProxy, String str, Bundle bundle) {
        ScheduledFuture scheduledFuture = this.pollingFuture;
        // An earlier registration that is still active is fully reset first, so only one listener
        // and one polling task exist at a time.
        if (scheduledFuture != null && !scheduledFuture.isDone()) {
            resetState();
        }
        this.listener.set(gameStateListenerProxy);
        this.sessionId = str;
        // The bundle must not be null: a null bundle throws NullPointerException here. Missing
        // keys fall back to the default path and a 5000 ms interval.
        String string = bundle.getString("deku_game_state_file_path", "/sidekick/current_game_state.json");
        this.filePath = string;
        long j = bundle.getLong("deku_game_state_polling_interval_ms", 5000);
        Log.i("GameStateManager", "Starting game state polling for session: " + this.sessionId + " with interval: " + j + "ms and file path: " + string);
        // The first run comes 1000 ms after registering, and each later run starts j ms after the
        // previous one ends. A non-positive interval makes scheduleWithFixedDelay throw.
        this.pollingFuture = this.executor.scheduleWithFixedDelay(new DebouncedDisplayChangeTask(this, 2), 1000, j, TimeUnit.MILLISECONDS);
    }

    public final synchronized void unregister(GameStateListenerProxy gameStateListenerProxy, String str) {
        Log.i("GameStateManager", "Unregistering game state listener " + String.valueOf(gameStateListenerProxy) + " for session: " + str);
        resetState();
    }
}
