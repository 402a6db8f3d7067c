import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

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
    private GameCanvas cb;

    /**
     * Sole constructor: Instanciates a new action timer with the specified type/task
     *
     * @param causedBy The GameCanvas the task acts on
     * @param type     The type/task; selects the action performed by run()
     */
    public ActionTimerTask(GameCanvas causedBy, int type) {
        cb = causedBy;
        this.type = type;
    }

    /**
     * The timer's task
     */
    public final void run() {
        // Runs on the Timer thread; each type performs its own action, and unknown types do
        // nothing.
        switch (type) {
            case 0:
                // Stops repeating while the screen is not ready, otherwise repaints everything.
                if (!cb.getCurrentScreen().isReady()) cb.stopRepeatTimer();
                else cb.repaintAll();
                return;
            case 2: { // key repeat while a key is held
                long now = System.currentTimeMillis();
                if (cb.keyPressed) {
                    // Another displayable took over, so the key release may never arrive; the held
                    // state is cleared.
                    if (cb.display.getCurrent() != cb) {
                        cb.keyPressed = false;
                        return;
                    }
                    // The first repeat waits until 400 ms after the last repeat time.
                    if (cb.repeatDelay && cb.lastRepeatTime >= now - 400L) {
                        break;
                    }
                    cb.repeatDelay = false;
                    if (GameCanvas.acceleratedScrolling && now - cb.keyPressTime > 500L) {
                        // Speed grows with hold time, e.g. held 1000 ms gives 20.
                        cb.scroller.speed = (int) ((now - cb.keyPressTime) / 50L);
                    }
                    // No repeat within 50 ms of the last key event, or while repeats are
                    // suppressed.
                    if (!cb.repeatSuppressed && now - cb.lastKeyTime > 50L) {
                        cb.repeatKey(cb.heldKey);
                    }
                    cb.lastRepeatTime = now;
                    return;
                }
                // no key held for a long time: stop repeating
                if (cb.lastRepeatTime < now - 20000L) {
                    // Cleared before cancel, so the canvas no longer refers to a cancelled timer.
                    cb.repeatTimer = null;
                    cancel();
                    return;
                }
                break;
            }
            case 3: // refresh the displayed time
                cb.timeText = TextUtil.formatTime(-1, false, true, null);
                cb.repaintAll();
                return;
            case 7:
                // Failures of the platform request are ignored.
                try {
                    ((MIDlet) cb.midlet).platformRequest(cb.pendingUrl);
                    return;
                } catch (Throwable e) {
                    return;
                }
            case 9:
            case 10: { // query the current version from the server
                GameCanvas.updateCheckRunning = true;
                CachingHttpLoader.serverIndex = 0;
                CachingHttpLoader loader = null;
                boolean success = false;
                String version = "";
                // At most two attempts, with the server index wrapping back to 0 after 1; another
                // thread can stop the loop by clearing updateCheckRunning.
                for (int attempt = 0; GameCanvas.updateCheckRunning && !success && attempt < 2; attempt++) {
                    if (CachingHttpLoader.serverIndex >= 2) {
                        CachingHttpLoader.serverIndex = 0;
                    }
                    try {
                        loader = new CachingHttpLoader("", "http://" + CachingHttpLoader.hostHeader + "/d", null, 0, 0, 15000, true);
                        if (loader.getStatus().startsWith("200")) {
                            version = new DataInputStream(new ByteArrayInputStream(loader.getBody())).readUTF();
                            success = true;
                            break;
                        }
                    } catch (Throwable e) {
                    }
                    CachingHttpLoader.serverIndex++;
                }
                // Cancelled: reset the server index and stop the loader without showing a result.
                if (!GameCanvas.updateCheckRunning) {
                    CachingHttpLoader.serverIndex = 0;
                    if (loader != null) {
                        loader.running = false;
                    }
                    return;
                }
                if (CachingHttpLoader.serverIndex >= 2) {
                    CachingHttpLoader.serverIndex = 0;
                }
                // No loader is left when both attempts threw.
                if (loader != null) {
                    loader.setRunning(0);
                }
                GameCanvas.updateCheckRunning = false;
                cb.hideWaitScreen();
                String text;
                if (success) {
                    // Type 10 compares the server version with appVersion; type 9 only reports that
                    // the server answered.
                    if (type == 10) {
                        if (version.equals(TSunami.appVersion)) {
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
                cb.showDialog(GameCanvas.loadString(0), text, false, true, false, false, false, true, null, 0);
                return;
            }
            case 12:
                cb.refreshPending = true;
                cb.refresh(true);
                return;
            case 15: // keep the backlight on until the configured duration has passed
                // Each run counts 5000 ms; lights stay on while the total is within lightDuration
                // seconds, e.g. 30 s allows six runs.
                elapsedMillis += 5000L;
                if (elapsedMillis <= GameCanvas.lightDuration * 1000) {
                    if (GameCanvas.useNokiaLights) {
                        DeviceControl.setLights(0, GameCanvas.lightLevel);
                        return;
                    }
                    if (GameCanvas.backlightMode == 1) {
                        cb.display.flashBacklight(1);
                        return;
                    }
                    break;
                }
                // Time is up: lights off through the same mechanism that kept them on.
                if (GameCanvas.useNokiaLights) {
                    DeviceControl.setLights(0, 0);
                } else if (GameCanvas.backlightMode == 1) {
                    cb.display.flashBacklight(0);
                }
                cb.setBacklight(false);
                return;
            case 16: // update the progress display
                if (cb.overlay != null && cb.overlay instanceof ProgressWidget) {
                    ProgressWidget progress = (ProgressWidget) cb.overlay;
                    // A percentage is shown only when the total size is known.
                    progress.label = (progress.loader.totalBytes > 0 ? "[" + progress.loader.bytesDone * 100 / progress.loader.totalBytes + "%]" : "")
                            + progress.loader.mode;
                    ((Canvas) cb).repaint(cb.overlay.x, cb.overlay.y, cb.overlay.width, cb.overlay.height);
                    return;
                }
                // Without a progress overlay, the status is updated and the whole canvas
                // repainted.
                cb.updateStatus();
                ((Canvas) cb).repaint();
                return;
            case 101:
                cb.blinker.onShow();
                return;
            case 102:
                cb.blinker.cursorVisible = !cb.blinker.cursorVisible;
                cb.blinker.repaintArea();
                return;
            case 103:
                cb.handleTimer();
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
