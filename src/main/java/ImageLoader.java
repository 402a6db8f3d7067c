import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Background thread that fetches a single image from the network, decodes
 * it, and assigns the resulting Sprite to the given TextField. Also maintains
 * a static in-memory cache of recently loaded images to avoid re-downloading.
 */
final class ImageLoader extends Thread {

    /**
     * When false, image loading is disabled entirely; no HTTP requests are made.
     */
    protected static boolean enabled = true;

    /**
     * Suspends image loading when true. Set by {@link #clearCache()}.
     */
    private static boolean suspended;

    /**
     * Cache of string hash codes for image resource identifiers.
     */
    private static int[] hashes = new int[2];

    /**
     * Cached Sprite objects corresponding to the hash identifiers.
     */
    private static Sprite[] images = new Sprite[2];

    /**
     * Number of entries currently stored in the image cache.
     */
    private static int count = 0;

    /** Number of pending image load operations. */
    protected static int pending = 0;

    /**
     * Resolved URL of the image resource to load.
     */
    private String url;

    /**
     * The TextField to which the loaded image will be assigned.
     */
    private TextField target;

    /**
     * Desired width in pixels for the loaded image.
     */
    private int width;

    /**
     * Desired height in pixels for the loaded image.
     */
    private int height;

    /**
     * Count of loader threads currently waiting for a cached image to arrive.
     */
    private static int waiting = 0;

    /** Number of currently active HTTP connections for image fetches. */
    private static volatile int activeRequests = 0;

    /** Guards the image cache and the counts above, for all loader threads. */
    private static final Object lock = new Object();

    /**
     * Requests loading of an image from the specified URL.
     * Creates an {@link ImageLoader} thread that downloads, decodes, and
     * caches the image. Does nothing if image loading is disabled.
     *
     * @param sourceUrl the URL of the image to load
     * @param target    the TextField to receive the loaded image
     * @param width     the desired width of the image in pixels
     * @param height    the desired height of the image in pixels
     */
    protected static final void request(String sourceUrl, TextField target,
            int width, int height) {
        // When disabled or suspended, no thread starts and pending is not counted.
        if (enabled && !suspended)
            new ImageLoader(sourceUrl, target, width, height);
    }

    /**
     * Creates an image loader for the given URL.
     *
     * @param imageUrl the URL of the image to load
     * @param target   the TextField to receive the loaded image
     * @param width    the desired width of the image
     * @param height   the desired height of the image
     */
    private ImageLoader(String imageUrl, TextField target, int width, int height) {
        // Counted before the thread starts and decremented at the end of run(); waiting loaders
        // compare it against waiting.
        synchronized (lock) {
            pending++;
        }
        // Variables are expanded only for screens whose type has menuKind 1, and the cast requires
        // that type to be a BrowserScreen.
        if (target != null && target.getScreen() != null
                && target.getScreen().menuKind == 1)
            url = ((BrowserScreen) target.getScreen()).expandVariables(
                    imageUrl, true);
        else
            url = imageUrl;
        this.target = target;
        this.width = width;
        this.height = height;
        // Started last, so run() sees every field already set.
        start();
    }

    /**
     * Loads the image, either from this cache or by downloading it using
     * the {@link CachingHttpLoader}. The decoded image is assigned to the target field.
     */
    public final void run() {
        int cachedIndex = -1;
        // Entries are keyed by the hash of the expanded URL alone, so two URLs with equal hashes
        // share one entry.
        int hash = TextUtil.hashString(url);
        synchronized (lock) {
            for(int i = 0; i < count; i++) {
                if (hash == hashes[i]) {
                    cachedIndex = i;
                    break;
                }
            }
            // A null placeholder is registered with the lookup, before the download, so concurrent
            // requests for the same URL wait instead of fetching again.
            if (cachedIndex == -1)
                cacheImage(url, null);
        }
        if (cachedIndex != -1) {
            // A cached null sprite means another loader is still fetching this URL.
            synchronized (lock) {
                ImageLoader.waiting++;
            }
            Sprite cached;
            // wait for image to be loaded; a failed load removes its entry and shifts the later
            // ones down, so the entry is looked up again each time
            while (true) {
                synchronized (lock) {
                    while (cachedIndex >= 0 && (cachedIndex >= count || hashes[cachedIndex] != hash))
                        cachedIndex--;
                    cached = cachedIndex < 0 ? null : images[cachedIndex];
                    if (pending - waiting <= 0 || cached != null || cachedIndex < 0)
                        break;
                }
                try {
                    Thread.sleep(100);
                }
                catch (InterruptedException e) {
                }
            }
            // Both sizes 0 reuse the cached sprite itself; any other size builds a new Sprite from
            // it.
            if (width == 0 && height == 0) { // raw image
                target.image = cached;
            }
            else
                target.image = new Sprite(cached, width, height);
            synchronized (lock) {
                ImageLoader.waiting--;
            }
        }

        else {
            try {
                // Any Throwable is swallowed; failure is judged only by target.image being null
                // below.
                target.image =
                    fetchImage(target.getRoot().name, url,
                               target.style.backgroundColor, target.style.textColor, width, height);
            }
            catch (Throwable t) {
            }
            if (target.image == null) { // loading failed
                int urlHash;
                int removeIndex;
                synchronized(lock) {
                    urlHash = TextUtil.hashString(url);
                    removeIndex = 0;
                    while (true) {
                        if (removeIndex >= count) {
                            break;
                        }
                        if (hashes[removeIndex] == urlHash) {
                            break;
                        }
                        removeIndex++;
                    }
                    // remove cache entries again
                    if (removeIndex < count) {
                        // Example: count 5, removeIndex 1 moves entries 2 to 4 down one slot, count
                        // becomes 4, and slot 4 is cleared.
                        System.arraycopy(hashes, removeIndex + 1, hashes, removeIndex, count
                                - removeIndex - 1);
                        System.arraycopy(images, removeIndex + 1, images, removeIndex, count
                                - removeIndex - 1);
                        --count;
                        images[count] = null;
                        hashes[count] = 0;
                    }
                }
            }
            else
                cacheImage(url, target.image);
        }
        // Decremented before the refresh so that loaders waiting on this URL can stop polling.
        synchronized (lock) {
            pending--;
        }

        // content may be affected by image loading
        if (target.getScreen().owner != null)
            target.getScreen().owner.refresh(true);
        // Repaints whether or not the load succeeded.
        TSunami.gameCanvas.repaintRegion();
    }

    /**
     * Adds or replaces an image in the static image cache.
     * If an entry with the same URL hash already exists, its sprite is updated.
     *
     * @param imageUrl the URL identifying the image
     * @param img      the decoded Sprite, or null while the image is still loading
     */
    private static void cacheImage(String imageUrl, Sprite img) {
        int hash;
        int i;
        synchronized(lock) {
            hash = TextUtil.hashString(imageUrl);
            i = 0;
            // An existing entry is updated in place, which turns the loading placeholder into the
            // finished sprite.
            for (; i < count; i++) {
                if (hashes[i] == hash) {
                    images[i] = img;
                    return;
                }
            }

            // create new entry
            if (count >= hashes.length) {
                // Both parallel arrays grow by 2 together and must always keep the same length.
                int size = hashes.length + 2;

                // hashes
                int[] oldHashes = hashes;
                hashes = new int[size];
                System.arraycopy(oldHashes, 0, hashes, 0, oldHashes.length);

                // images
                Sprite[] oldImages = images;
                images = new Sprite[size];
                System.arraycopy(oldImages, 0, images, 0, oldImages.length);
            }
            hashes[count] = hash;
            images[count] = img;
            ++count;
        }
    }

    /**
     * Downloads and decodes an image from the specified URL, following up to
     * 20 redirects. If the image cannot be decoded, a grey frame of the
     * requested size is returned instead.
     *
     * @param baseUrl  the base URL for resolving relative image URLs
     * @param imageUrl the image URL (absolute or relative)
     * @param onColor  the colour the decoded bitmap is filled with
     * @param offColor the colour of the bitmap's pixels whose bit is clear
     * @param width    the desired width in pixels
     * @param height   the desired height in pixels
     * @return the decoded Sprite, or null if the image could not be loaded
     */
    protected static final Sprite fetchImage(String baseUrl, String imageUrl,
            int onColor, int offColor, int width, int height) {
        if(suspended) {
            return null;
        }
        // Relative URLs are resolved against the page base before the connection is opened.
        imageUrl = TextUtil.resolveUrl(baseUrl, imageUrl);

        // allow only one connection at a time; the check and the increment are one step
        while (true) {
            synchronized (lock) {
                if (activeRequests < 1) {
                    activeRequests++;
                    break;
                }
            }
            try {
                Thread.sleep(10);
            }
            catch (InterruptedException e) {
            }
        }

        // start connection
        CachingHttpLoader con = null;
        try {
            con = new CachingHttpLoader(baseUrl, imageUrl, null, 0, 0, 15000, false);
        }
        catch (Throwable t) {
            activeRequests--;
            return null;
        }

        // handle redirects internally
        int redirects = 0;
        // Follows at most 20 redirects through con.url; a redirect still pending after that falls
        // through to the frame below, as does a request that got no status at all.
        while (con.getStatus() != null && (con.getStatus().startsWith("301") || con.getStatus().startsWith(
                "302"))
                && redirects < 20) {
            try {
                con = new CachingHttpLoader(baseUrl, con.url, null, 0, 0, 15000, false);
                redirects++;
            }
            catch (Throwable t) {
                activeRequests--;
                return null;
            }
        }

        // decode the received image
        if (con.getStatus() != null && con.getStatus().startsWith("200"))
            try {
                Sprite img = decodeImage(
                        con.getBody(), con.contentTypeCode, onColor, offColor, width,
                        height);
                activeRequests--;
                return img;
            }
            catch (Throwable t) {
            }
        // A 1 pixel grey outline is drawn only when both sizes are positive; for 16 by 8 the edges
        // run from 0 to 15 and from 0 to 7.
        if (width > 0 && height > 0) {
            Sprite img = Sprite.create(width, height);
            img.drawGuideLine(0, 0, width - 1, 0, 0x808080);
            img.drawGuideLine(width - 1, 0, width - 1, height - 1, 0x808080);
            img.drawGuideLine(width - 1, height - 1, 0, height - 1, 0x808080);
            img.drawGuideLine(0, height - 1, 0, 0, 0x808080);
            activeRequests--;
            return img;
        }
        activeRequests--;
        return null;
    }

    /**
     * Decodes raw image bytes into a Sprite based on the numeric
     * content type code.
     *
     * @param data     the raw image byte data
     * @param mimeCode the numeric MIME type code
     * @param onColor  the colour a decoded bitmap is filled with
     * @param offColor the colour of a bitmap's pixels whose bit is clear
     * @param width    the desired output width in pixels
     * @param height   the desired output height in pixels
     * @return the decoded Sprite, or null if the type is not handled
     */
    protected static final Sprite decodeImage(byte[] data, int mimeCode,
            int onColor, int offColor, int width, int height) {
        FrameFactory frames = new FrameFactory();
        Sprite img = null;
        if (mimeCode == -1190429759) {
            // monochrome bitmap: two header bytes, width and height as
            // multi-byte integers, then one bit per pixel
            int offset = 2;
            byte b;
            int imageWidth;
            // Multi-byte integer: while the high bit is set, 7 more bits follow, most significant
            // first. Example: bytes 0x81 0x10 give (1 << 7) | 0x10 = 144.
            if (((imageWidth = data[offset++]) & 0x80) > 0) {
                imageWidth &= 0x7f;
                do {
                    b = data[offset++];
                    imageWidth = imageWidth << 7 | b & 0x7f;
                } while ((b & 0x80) > 0);
            }
            int imageHeight;
            if (((imageHeight = data[offset++]) & 0x80) > 0) {
                imageHeight &= 0x7f;
                do {
                    b = data[offset++];
                    imageHeight = imageHeight << 7 | b & 0x7f;
                } while ((b & 0x80) > 0);
            }
            // Rejects lengths that overflowed int while bytes were being shifted in.
            if (imageWidth < 0 || imageHeight < 0)
                throw new IllegalArgumentException();
            // Rounds up to whole bytes, for example width 10 needs 2 bytes per row.
            int rowBytes = imageWidth / 8;
            if (imageWidth % 8 > 0)
                rowBytes++;
            // Long arithmetic keeps the bound check from overflowing, and truncated data is
            // rejected before any pixel is read.
            if (offset + (long) rowBytes * imageHeight > data.length)
                throw new IllegalArgumentException();

            // Create the image.
            if (imageWidth > 0 && imageHeight > 0) {
                frames.image = Image.createImage(imageWidth, imageHeight);
                Graphics g = frames.image.getGraphics();

                // Paint image background with background color.
                g.setColor(onColor);
                g.fillRect(0, 0, imageWidth, imageHeight);

                // Paint image foreground.
                g.setColor(offColor);
                for (int row = 0; row < imageHeight; row++) {
                    for (int col = 0; col < imageWidth; col++) {
                        // The most significant bit is the leftmost pixel. Column 9 reads byte 1
                        // with mask 0x40.
                        if ((data[offset + row * rowBytes + col / 8] & 1 << 7 - col % 8) == 0)
                            g.drawLine(col, row, col, row);
                    }
                }
            }
            // When no image was created, frames.image stays null.
            img = frames.createFrame(width, height);
        }

        else if (mimeCode == 1808063054) {
            // decoded by the platform, errors ignored
            try {
                // A decode error is swallowed, leaving frames.image null.
                frames.image = Image.createImage(data, 0, data.length);
            }
            catch (Throwable t) {
            }
            img = frames.createFrame(width, height);
        }

        else if (mimeCode == -110509959 || mimeCode == -154296973) {
            // decoded by the platform
            frames.image = Image.createImage(data, 0, data.length);
            img = frames.createFrame(width, height);
        }

        else if (mimeCode == -1722262543) {
            // not decoded
            img = frames.createFrame(width, height);
        }

        else if (mimeCode == 1811996307) {
             // decoded by the platform, errors ignored
             try {
                 frames.image = Image.createImage(data, 0, data.length);
             }
             catch (Throwable t) {
             }

             img = frames.createFrame(width, height);
         }

        // Unrecognised codes return null.
        return img;
    }

    /**
     * Empties the image cache and suspends all image loading.
     * Loading must be re-enabled with {@link #enableLoading()}.
     */
    protected static final void clearCache() {
        // Hashes are left in place, but count 0 makes them unreachable.
        for (int i = 0; i < count; i++) {
            images[i] = null;
        }
        count = 0;
        // Also makes fetchImage return null at once until enableLoading is called.
        suspended = true;
    }

    /**
     * Re-enables image loading after a previous {@link #clearCache()} call.
     */
    protected static final void enableLoading() {
        suspended = false;
    }
}
