// Stand-in for the app's backend image services: POI photos, category icons, map tiles (seeded
// streets drawn in Web Mercator) and static-map tiles, all plain images generated with javax.imageio.
package org.welvirel.tnd.backend;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;

import static org.welvirel.tnd.backend.BackendServer.fail;

final class Images {
    private Images() {
    }

    private static byte[] encode(BufferedImage img, String format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(img, format, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] photo(String color, long id) {
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Color c = Color.decode(color == null ? "#7f8c8d" : color);
        g.setPaint(new GradientPaint(0, 0, c, 320, 240, c.brighter().brighter()));
        g.fillRect(0, 0, 320, 240);
        g.setColor(new Color(255, 255, 255, 120));
        for (int k = 0; k < 3; k++) g.fillOval((int) (id * 37 + k * 90) % 260, (int) (id * 53 + k * 70) % 180, 60, 60);
        g.dispose();
        return encode(img, "jpg");
    }

    static byte[] icon(int code) {
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.getHSBColor((code * 0.137f) % 1f, 0.7f, 0.85f));
        g.fillOval(1, 1, 30, 30);
        g.setColor(Color.WHITE);
        g.fillOval(11, 11, 10, 10);
        g.dispose();
        return encode(img, "png");
    }

    static Object tile(String layer, int z, int x, int y, GeoService geo) {
        int n = 1 << Math.min(z, 30);
        if (z < 0 || z > 22 || x < 0 || y < 0 || x >= n || y >= n) return null;
        boolean sat = layer.equals("satellite");
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(sat ? new Color(58, 82, 52) : new Color(242, 239, 233));
        g.fillRect(0, 0, 256, 256);
        for (GeoService.Street s : geo.streets) {
            g.setColor(sat ? new Color(200, 200, 190) : s.alley ? Color.WHITE : new Color(250, 210, 120));
            g.setStroke(new BasicStroke(s.alley ? 2f : 4f));
            for (int k = 0; k + 1 < s.pts.length; k++) {
                double[] a = pixel(s.pts[k], z), b = pixel(s.pts[k + 1], z);
                g.drawLine((int) (a[0] - x * 256), (int) (a[1] - y * 256), (int) (b[0] - x * 256), (int) (b[1] - y * 256));
            }
        }
        g.dispose();
        return encode(img, "png");
    }

    private static double[] pixel(double[] lonLat, int z) {
        double scale = 256.0 * (1 << z), s = Math.sin(Math.toRadians(lonLat[1]));
        return new double[]{(lonLat[0] + 180) / 360 * scale, (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * scale};
    }

    static Object staticTile(Map<String, String> q, GeoService geo) {
        int ratio, x, y;
        try {
            ratio = Integer.parseInt(q.get("ratio"));
            x = (int) Long.parseLong(q.get("x"));
            y = (int) Long.parseLong(q.get("y"));
        } catch (RuntimeException e) {
            return fail(400, "Ratio, X and Y are required");
        }
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(((x + y) & 1) == 0 ? new Color(238, 235, 228) : new Color(230, 227, 220));
        g.fillRect(0, 0, 256, 256);
        g.setColor(new Color(250, 210, 120));
        int step = Math.max(16, 256 / Math.max(1, ratio));
        for (int k = step / 2; k < 256; k += step) {
            g.fillRect(k - 2, 0, 4, 256);
            g.fillRect(0, k - 2, 256, 4);
        }
        g.dispose();
        return encode(img, "png");
    }
}
