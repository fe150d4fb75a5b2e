import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Background work of the canvas, one kind per instance: 1 the image worker, 2 the long-press
 * timer, 6 the memory check at start. It is a TimerTask so the key timer can schedule it; a
 * TimerTask is also a Runnable, so the other kinds run in a plain Thread.
 */
public final class WorkerTask extends TimerTask {
    // The image worker waits this long on an empty queue before it looks again, so a missed
    // notify (wakeWorker does nothing on some platforms) costs at most this delay.
    private static final long WAIT_MS = 1000L;
    // After this long without work the image worker ends; queueRequest starts a new one when it
    // finds this one dead.
    private static final long IDLE_MS = 30000L;

    /**
     * Kind 1: {Vector queue, BrowserCanvas}, the monitor the canvas notifies; kind 2:
     * {BrowserCanvas, int[]{mapped key}}; kind 6: the BrowserCanvas.
     */
    public Object payload;
    private final byte kind;

    public WorkerTask(byte kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    public final void run() {
        try {
            switch (this.kind) {
            case 1:
                this.runImages();
                break;
            case 2: {
                // The key is still down after the delay: the canvas marks it held and its paint
                // loop repeats it until the key is released.
                Object[] args = (Object[]) this.payload;
                ((BrowserCanvas) args[0]).handleKeyInput(((int[]) args[1])[0]);
                break;
            }
            case 6: {
                // Frees memory step by step when little is left, then shows the result.
                BrowserCanvas canvas = (BrowserCanvas) this.payload;
                canvas.hasLoadingTab();
                canvas.requestRepaint();
                break;
            }
            default:
                break;
            }
        } catch (Throwable t) {
            // A background task must never take the program down; the next paint or key retries.
        }
    }

    /**
     * Takes image requests {int[]{image index}, ItemSet, String src} from the queue in order,
     * decodes each and repaints, waiting on the payload while the queue is empty.
     */
    private void runImages() {
        Object[] args = (Object[]) this.payload;
        Vector queue = (Vector) args[0];
        BrowserCanvas canvas = (BrowserCanvas) args[1];
        long idleSince = System.currentTimeMillis();
        while (canvas != null) {
            Object[] request = null;
            synchronized (this.payload) {
                if (queue.size() == 0) {
                    if (System.currentTimeMillis() - idleSince > IDLE_MS) {
                        return;
                    }
                    try {
                        this.payload.wait(WAIT_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (queue.size() > 0) {
                    request = (Object[]) queue.elementAt(0);
                    queue.removeElementAt(0);
                }
            }
            if (request != null) {
                this.decode(canvas, request);
                idleSince = System.currentTimeMillis();
            }
        }
    }

    private void decode(BrowserCanvas canvas, Object[] request) {
        try {
            int index = ((int[]) request[0])[0];
            ItemSet set = (ItemSet) request[1];
            String src = (String) request[2];
            if (set == null) {
                return;
            }
            // paintImage queues an image on every paint until it shows, so the queue can hold
            // the same image several times; a decoded one is skipped.
            if (src != null && canvas.getCachedImage(src) != null) {
                return;
            }
            if (set.images != null && index >= 0 && index < set.images.size() && set.images.elementAt(index) != null) {
                return;
            }
            Image image = set.decodeImage((short) index);
            if (image != null) {
                canvas.cacheImage(src, image);
                canvas.requestRepaint();
            }
        } catch (OutOfMemoryError e) {
            // Releases images and pages until there is room again; the image is asked for again
            // by the next paint.
            canvas.hasLoadingTab();
        } catch (Exception e) {
            // The page was released while the request waited; nothing to show.
        }
    }
}
