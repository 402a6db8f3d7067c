/*
 * Runs one canvas action each time the timer fires, chosen by the type fixed at construction, and
 * works through the GameCanvas's fields and static settings. Types 2 and 15 keep state between
 * runs: key repeat uses lastRepeatTime on the canvas, and the backlight uses elapsedMillis here.
 * Types 9 and 10 do the version request on the timer thread, then close the wait screen and show a
 * dialog. Types that have no case do nothing.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.TimerTask;

/**
 * A scheduled task performing one of several canvas actions, selected by its type
 */
public final class ActionTimerTask extends TimerTask {
    /**
     * The timer's type/task
     */
    private int type;
    /**
     * The canvas the task acts on
     */
    private GameCanvas canvas;

    /**
     * Sole constructor: Instanciates a new action timer with the specified type/task
     *
     * @param canvas The GameCanvas the task acts on
     * @param type   The type/task; selects the action performed by run()
     */
    public ActionTimerTask(GameCanvas canvas, int type) {
        this.canvas = canvas;
        this.type = type;
    }

    /**
     * The timer's task
     */
    public final void run() {
        switch (type) {
            case 0:
                // If the current screen is not ready, the repeat timer is stopped instead of
                // repainting.
                if (!canvas.getCurrentScreen().isReady()) canvas.stopRepeatTimer();
                else canvas.repaintAll();
                return;
            case 2: { // key repeat while a key is held
                long now = System.currentTimeMillis();
                if (canvas.keyPressed) {
                    // Clears the held key while another displayable is shown, so later runs take
                    // the not-held branch.
                    if (canvas.display.getCurrent() != canvas) {
                        canvas.keyPressed = false;
                        return;
                    }
                    // Holds back repeats until 400 ms after the last one while repeatDelay is set.
                    // For example, with lastRepeatTime 1000 and now 1300, 1000 >= 900, so nothing
                    // happens; at now 1401 the check fails and repeating starts.
                    if (canvas.repeatDelay && canvas.lastRepeatTime >= now - 400L) {
                        break;
                    }
                    canvas.repeatDelay = false;
                    if (GameCanvas.acceleratedScrolling && now - canvas.keyPressTime > 500L) {
                        // Speed grows with hold time, and only after 500 ms. A key held for 1200
                        // ms gives 1200 / 50 = 24.
                        canvas.scroller.speed = (int) ((now - canvas.keyPressTime) / 50L);
                    }
                    // Skips the key event within 50 ms of lastKeyTime or while suppressed, but
                    // still records the repeat time.
                    if (!canvas.repeatSuppressed && now - canvas.lastKeyTime > 50L) {
                        canvas.repeatKey(canvas.heldKey);
                    }
                    canvas.lastRepeatTime = now;
                    return;
                }
                // no key held for a long time: stop repeating
                if (canvas.lastRepeatTime < now - 20000L) {
                    canvas.repeatTimer = null;
                    cancel();
                    return;
                }
                break;
            }
            case 3: // refresh the displayed time
                canvas.timeText = TextUtil.formatTime(-1, false, true, null);
                canvas.repaintAll();
                return;
            case 7:
                try {
                    // Failures of the platform request are swallowed and nothing is shown.
                    canvas.midlet.platformRequest(canvas.pendingUrl);
                    return;
                } catch (Throwable e) {
                    return;
                }
            case 9:
            case 10: { // query the current version from the server
                // Other code can clear this shared flag to stop the loop before the next attempt.
                GameCanvas.updateCheckRunning = true;
                CachingHttpLoader.serverIndex = 0;
                CachingHttpLoader loader = null;
                boolean success = false;
                String version = "";
                // At most two requests are made. serverIndex grows after each failed one, and the
                // break on success skips that increment.
                for (int attempt = 0; GameCanvas.updateCheckRunning && !success && attempt < 2; attempt++) {
                    if (CachingHttpLoader.serverIndex >= 2) {
                        CachingHttpLoader.serverIndex = 0;
                    }
                    try {
                        loader = new CachingHttpLoader("", "http://" + CachingHttpLoader.proxyAddress + "/d", null, 0, 0, 15000, true);
                        if (loader.getStatus().startsWith("200")) {
                            // Reads the body as a single readUTF string, which is a two-byte
                            // length followed by modified UTF-8.
                            version = new DataInputStream(new ByteArrayInputStream(loader.getBody())).readUTF();
                            success = true;
                            break;
                        }
                    } catch (Throwable e) {
                    }
                    CachingHttpLoader.serverIndex++;
                }
                // If the check was cancelled, the task returns without a dialog and stops the
                // loader.
                if (!GameCanvas.updateCheckRunning) {
                    CachingHttpLoader.serverIndex = 0;
                    if (loader != null) {
                        loader.running = false;
                    }
                    return;
                }
                // After two failures serverIndex is 2, so it is wrapped back to 0.
                if (CachingHttpLoader.serverIndex >= 2) {
                    CachingHttpLoader.serverIndex = 0;
                }
                // No loader is left when both attempts threw.
                if (loader != null) {
                    loader.setRunning(0);
                }
                GameCanvas.updateCheckRunning = false;
                canvas.hideWaitScreen();
                String text;
                if (success) {
                    // Type 10 compares the server version with appVersion; type 9 only reports that
                    // the server answered.
                    if (type == 10) {
                        if (version.equals(TSunami.appVersion)) {
                            // String 201 is used when the server version equals appVersion.
                            // Otherwise string 200 is shown with the server's version.
                            text = GameCanvas.formatString(201, "TSunami");
                        } else {
                            text = GameCanvas.formatString(200, "TSunami V" + version);
                        }
                    } else {
                        text = GameCanvas.loadString(95);
                    }
                } else {
                    text = GameCanvas.loadString(96);
                }
                canvas.showDialog(GameCanvas.loadString(0), text, false, true, false, false, false, true, null, 0);
                return;
            }
            case 12:
                canvas.refreshPending = true;
                canvas.refresh(true);
                return;
            case 15: // keep the backlight on until the configured duration has passed
                // Adds 5000 ms per run. With lightDuration 30, runs up to elapsedMillis 30000 keep
                // the light on, and the run at 35000 turns it off.
                elapsedMillis += 5000L;
                if (elapsedMillis <= GameCanvas.lightDuration * 1000) {
                    if (GameCanvas.useNokiaLights) {
                        DeviceControl.setLights(0, GameCanvas.lightLevel);
                        return;
                    }
                    if (GameCanvas.backlightMode == 1) {
                        canvas.display.flashBacklight(1);
                        return;
                    }
                    // Without Nokia lights and with backlightMode other than 1, nothing is done
                    // while the time has not passed.
                    break;
                }
                if (GameCanvas.useNokiaLights) {
                    DeviceControl.setLights(0, 0);
                } else if (GameCanvas.backlightMode == 1) {
                    canvas.display.flashBacklight(0);
                }
                // The light is switched off through whichever method turned it on, then the canvas
                // is told the backlight is off.
                canvas.setBacklight(false);
                return;
            case 16: // update the progress display
                if (canvas.overlay != null && canvas.overlay instanceof ProgressWidget) {
                    ProgressWidget progress = (ProgressWidget) canvas.overlay;
                    // A bytesDone of 300 out of 1200 gives "[25%]". When totalBytes is 0 the
                    // percentage is left out, which avoids a division by zero.
                    progress.label = (progress.loader.totalBytes > 0 ? "[" + progress.loader.bytesDone * 100 / progress.loader.totalBytes + "%]" : "")
                            + progress.loader.mode;
                    // Only the overlay's rectangle is repainted.
                    canvas.repaint(canvas.overlay.x, canvas.overlay.y, canvas.overlay.width, canvas.overlay.height);
                    return;
                }
                // With no progress overlay, the status is updated and the whole canvas repainted.
                canvas.updateStatus();
                canvas.repaint();
                return;
            case 101:
                canvas.addressBar.onShow();
                return;
            case 102:
                // Flipping the flag on each run makes the address bar cursor blink.
                canvas.addressBar.cursorVisible = !canvas.addressBar.cursorVisible;
                canvas.addressBar.repaintArea();
                return;
            case 103:
                canvas.handleTimer();
                break;
            default:
                break;
        }
    }
    /**
     * Milliseconds elapsed since the backlight timer started
     */
    public long elapsedMillis;
}
