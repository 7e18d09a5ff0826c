/*
 * Makes recoloured copies of Swing icons, either inverted or tinted to one colour. Both public
 * methods go through transform, which paints the icon into an ARGB image, applies the image
 * filter, wraps the result in an ImageIcon and caches it under the icon's identity plus a
 * transform name. The cache is a WeakHashMap whose CacheKey objects are referenced only by the
 * map, so an entry can be dropped at any garbage collection and is then rebuilt on the next call.
 */
package brinetro;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.LookupOp;
import java.awt.image.LookupTable;
import java.awt.image.ShortLookupTable;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public final class IconFilters {
    /**
     * Maps a CacheKey to the filtered icon; the same icon object with the same transform name
     * returns the same result while the entry is kept.
     */
    private static final Map<Object, Icon> CACHE = new WeakHashMap<>();

    private IconFilters() {}

    /** Invert RGB, preserve alpha. */
    public static Icon invert(Icon icon) {
        // Every inversion shares the key name "invert", so only the icon's identity separates
        // entries.
        return transform(icon, IconFilters::invertImage, "invert");
    }

    /** Tint icon to a solid color while preserving alpha by using luminance multiplication. */
    public static Icon tint(Icon icon, Color target) {
        // The key includes the target's ARGB value, so each colour is cached separately; target
        // must not be null because getRGB is called on it to build the key.
        return transform(icon, img -> tintImage(img, target), "tint:" + target.getRGB());
    }

    // --- internals ---

    private static Icon transform(Icon icon, Function<BufferedImage, BufferedImage> fn, String key) {
        // A null icon returns null without touching the cache.
        if (icon == null) return null;
        CacheKey cacheKey = new CacheKey(icon, key);
        Icon cached = CACHE.get(cacheKey);
        if (cached != null) {
            return cached;
        }
        // The icon is painted into a fresh image every time the cache misses; the original icon is
        // never changed.
        BufferedImage src = toBufferedImage(icon);
        BufferedImage dst = fn.apply(src);
        ImageIcon out = new ImageIcon(dst);
        CACHE.put(cacheKey, out);
        return out;
    }

    private static BufferedImage invertImage(BufferedImage src) {
        // LookupOp with per-channel inversion; alpha stays.
        short[] inv = new short[256];
        // Maps each value v to 255 minus v, for example 0 to 255 and 200 to 55.
        for (int i = 0; i < 256; i++) inv[i] = (short) (255 - i);
        // For a TYPE_INT_ARGB raster the bands run red, green, blue, alpha, so the identity table
        // on the fourth band keeps alpha unchanged.
        short[][] table = new short[][] { inv, inv, inv, identity() }; // colour bands inverted, alpha band identity
        LookupTable lut = new ShortLookupTable(0, table); // offset 0
        LookupOp op = new LookupOp(lut, null);
        // dst is always TYPE_INT_ARGB and the same size as src, and op.filter writes every pixel
        // of it.
        BufferedImage dst = makeCompatible(src);
        op.filter(src, dst);
        return dst;
    }

    private static BufferedImage tintImage(BufferedImage src, Color target) {
        // Preserve alpha: out.rgb = target.rgb * (luminance(src)/255)
        BufferedImage gray = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);

        for (int y = 0; y < src.getHeight(); y++) {
            for (int x = 0; x < src.getWidth(); x++) {
                int argb = src.getRGB(x, y);
                int a = (argb >>> 24) & 0xFF;
                int r = (argb >>> 16) & 0xFF;
                int g = (argb >>> 8) & 0xFF;
                int b = argb & 0xFF;
                // This is a plain average rather than a weighted one; pure red (255, 0, 0) gives
                // 85.
                int lum = (r + g + b) / 3; // simple luminance
                // Each target channel is scaled by lum/255; a red of 200 with lum 85 gives 200 *
                // 85 / 255 = 66 after integer division.
                int tr = (target.getRed() * lum) / 255;
                int tg = (target.getGreen() * lum) / 255;
                int tb = (target.getBlue() * lum) / 255;
                // The source alpha is copied unchanged, so transparent pixels stay transparent.
                gray.setRGB(x, y, (a << 24) | (tr << 16) | (tg << 8) | tb);
            }
        }

        return gray;
    }

    private static short[] identity() {
        short[] id = new short[256];
        for (int i = 0; i < 256; i++) id[i] = (short) i;
        return id;
    }

    private static BufferedImage toBufferedImage(Icon icon) {
        // The image takes the icon's reported size; a width or height of zero or less makes the
        // BufferedImage constructor throw.
        int w = icon.getIconWidth();
        int h = icon.getIconHeight();
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        // Src makes the painted pixels replace the destination instead of blending with it, so the
        // icon's alpha is copied exactly.
        g.setComposite(AlphaComposite.Src);
        // No component is passed, so an icon whose paintIcon needs one cannot be painted here.
        icon.paintIcon(null, g, 0, 0);
        g.dispose();
        return img;
    }

    private static BufferedImage makeCompatible(BufferedImage src) {
        // Ensure ARGB destination for filters
        if (src.getType() == BufferedImage.TYPE_INT_ARGB) {
            // Returns a blank image here because LookupOp fills it completely; only non-ARGB
            // sources get their pixels copied first.
            return new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
        } else {
            BufferedImage dst = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = dst.createGraphics();
            g.drawImage(src, 0, 0, null);
            g.dispose();
            return dst;
        }
    }

    /**
     * Cache key that uses icon identity and transform descriptor.
     */
    private static final class CacheKey {
        private final Object icon;
        private final String transform;

        CacheKey(Object icon, String transform) {
            this.icon = icon;
            this.transform = transform;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof CacheKey)) return false;
            CacheKey other = (CacheKey) o;
            // Icons are compared with ==, so two different icon objects that look the same are
            // cached separately.
            return icon == other.icon && (transform == null ? other.transform == null : transform.equals(other.transform));
        }

        @Override
        public int hashCode() {
            // identityHashCode matches the == test in equals, so equal keys always produce equal
            // hashes.
            int result = System.identityHashCode(icon);
            result = 31 * result + (transform != null ? transform.hashCode() : 0);
            return result;
        }
    }
}
