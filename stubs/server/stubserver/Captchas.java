/*
 * Stands in for the service's captcha (local stand-in, stubs/server): a refused call gets a new
 * token whose answer is four digits, and the picture of those digits (drawn as seven-segment
 * bars) is served at the captcha_url of the error body; a later call carries the token and the
 * typed answer, and each token is good for one try.
 */
package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import stubserver.Store.Fail;

final class Captchas {
    /** Bars a to g of a digit: x, y, width, height. */
    private static final int[][] BARS = {{0, 0, 16, 3}, {13, 0, 3, 20}, {13, 20, 3, 20}, {0, 37, 16, 3},
            {0, 20, 3, 20}, {0, 0, 3, 20}, {0, 18, 16, 3}};
    /** The bars lit for 0 to 9 (bit 0 = a). */
    private static final int[] DIGITS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

    private Captchas() {
    }

    /** The error 1007 with a new token and the URL of its picture. */
    static Fail ask(Store s) {
        String token = s.randomHex(8);
        String answer = String.format("%04d", Long.parseLong(s.randomHex(2), 16) % 10000);
        String path = "/pics/captcha/" + token + ".jpg";
        s.captchas.put(token, answer);
        s.images.put(path, picture(answer));
        Fail f = new Fail(403, 1007, "need_captcha");
        f.extra.addProperty("captcha_token", token);
        f.extra.addProperty("captcha_url", s.abs(path));
        return f;
    }

    /** Whether the request answers the captcha of its token; the token is used up either way. */
    static boolean answered(Store s, Request r) {
        String token = r.get("captcha_token"), typed = r.get("captcha_string");
        String answer = token != null ? s.captchas.remove(token) : null;
        if (answer != null) s.images.remove("/pics/captcha/" + token + ".jpg");
        return answer != null && typed != null && answer.equals(typed.trim());
    }

    /** Dark bars on white; pixels are set one by one, so no graphics environment is needed. */
    private static byte[] picture(String digits) {
        BufferedImage image = new BufferedImage(8 + 24 * digits.length(), 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                boolean bar = false;
                int i = (x - 8) / 24, dx = (x - 8) % 24, dy = y - 4;
                for (int k = 0; x >= 8 && k < BARS.length && !bar; k++) {
                    int[] b = BARS[k];
                    bar = (DIGITS[digits.charAt(i) - '0'] >> k & 1) != 0
                            && dx >= b[0] && dx < b[0] + b[2] && dy >= b[1] && dy < b[1] + b[3];
                }
                image.setRGB(x, y, bar ? 0x404040 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
