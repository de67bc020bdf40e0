/*
 * Stand-in server handlers for photo OCR, screen and comic translation (part C).
 *
 * Photo OCR (/v1/image_translator): the body is the protobuf Image_info the app sends (field 1:
 * repeated bytes images, JPEG); the answer is an OCR_trans_result_list (field 1: repeated
 * OCR_trans_result {1 int32 rc, 2 bytes image, 3 string language, 4 repeated Region {1 repeated
 * Text_result {1 string text, 2 string trans}}}), the same field numbers as the app's PictureProto.
 * Each picture is "read" as a strip of 8x8-pixel cells from its top-left corner, left to right,
 * 64 cells (8 bytes) a row, one bit a cell (dark = 1, most significant bit first), the bytes being
 * UTF-8 text up to the first zero byte; each line of that text is one region, translated as the
 * other handlers do ("[target] line"). The translated picture is the picture received with its
 * colours inverted. A picture without readable text answers rc 2 (no text).
 */
package standin;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public final class PartCHandlers {
    private PartCHandlers() {
    }

    /** Cell size and row length of the text strip a picture carries. */
    public static final int CELL = 8;
    public static final int BYTES_PER_ROW = 8;

    static void register() {
        StandInServer.route("/v1/image_translator", PartCHandlers::imageTranslate);
    }

    private static Object imageTranslate(StandInServer.Request req) throws Exception {
        String transType = req.query.getOrDefault("trans_type", "");
        String source = transType.contains("2") ? transType.substring(0, transType.indexOf('2')) : "";
        String target = transType.contains("2") ? transType.substring(transType.indexOf('2') + 1) : "zh";
        List<ByteString> images = new ArrayList<>();
        CodedInputStream in = CodedInputStream.newInstance(req.body);
        int tag;
        while ((tag = in.readTag()) != 0) {
            if (WireFormat.getTagFieldNumber(tag) == 1) {
                images.add(in.readBytes());
            } else if (!in.skipField(tag)) {
                break;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CodedOutputStream list = CodedOutputStream.newInstance(out);
        for (ByteString image : images) {
            list.writeByteArray(1, ocrResult(image.toByteArray(), source, target));
        }
        list.flush();
        return new StandInServer.Response(200, "application/octet-stream", out.toByteArray());
    }

    /** One OCR_trans_result for one picture. */
    private static byte[] ocrResult(byte[] jpeg, String source, String target) throws Exception {
        BufferedImage picture = ImageIO.read(new ByteArrayInputStream(jpeg));
        String text = picture == null ? "" : readStrip(picture);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CodedOutputStream result = CodedOutputStream.newInstance(out);
        if (text.trim().isEmpty()) {
            result.writeInt32(1, 2);
        } else {
            result.writeInt32(1, 0);
            result.writeBytes(2, ByteString.copyFrom(inverted(picture)));
            result.writeString(3, source);
            for (String line : text.split("\n")) {
                if (line.isEmpty()) {
                    continue;
                }
                ByteArrayOutputStream textOut = new ByteArrayOutputStream();
                CodedOutputStream textResult = CodedOutputStream.newInstance(textOut);
                textResult.writeString(1, line);
                textResult.writeString(2, "[" + target + "] " + line);
                textResult.flush();
                ByteArrayOutputStream regionOut = new ByteArrayOutputStream();
                CodedOutputStream region = CodedOutputStream.newInstance(regionOut);
                region.writeByteArray(1, textOut.toByteArray());
                region.flush();
                result.writeByteArray(4, regionOut.toByteArray());
            }
        }
        result.flush();
        return out.toByteArray();
    }

    /** The UTF-8 text of the cell strip, up to the first zero byte or the picture's edge. */
    static String readStrip(BufferedImage picture) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int rows = picture.getHeight() / CELL;
        int perRow = Math.min(BYTES_PER_ROW, picture.getWidth() / (CELL * 8));
        for (int row = 0; row < rows; row++) {
            for (int b = 0; b < perRow; b++) {
                int value = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int x = (b * 8 + bit) * CELL + CELL / 2;
                    int y = row * CELL + CELL / 2;
                    int rgb = picture.getRGB(x, y);
                    int luma = (((rgb >> 16) & 0xff) * 3 + ((rgb >> 8) & 0xff) * 6 + (rgb & 0xff)) / 10;
                    value = (value << 1) | (luma < 128 ? 1 : 0);
                }
                if (value == 0) {
                    return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
                }
                bytes.write(value);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static byte[] inverted(BufferedImage picture) throws Exception {
        BufferedImage out = new BufferedImage(picture.getWidth(), picture.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < picture.getHeight(); y++) {
            for (int x = 0; x < picture.getWidth(); x++) {
                out.setRGB(x, y, ~picture.getRGB(x, y) & 0xffffff);
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(out, "jpg", jpeg);
        return jpeg.toByteArray();
    }
}
