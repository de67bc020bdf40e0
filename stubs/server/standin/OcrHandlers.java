/*
 * Stand-in server handlers for photo OCR, screen and comic translation.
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
 *
 * Comics: the upload credential names this server as the storage host (/oss/upload), which keeps
 * the file posted (one picture, or a zip/cbz of pictures) under an upload id; /v1/comic/upload
 * counts its pictures, /v1/comic/translate makes a record (using one page of the signed-in account's
 * comic quota, AccountHandlers, a picture), and every status poll (GET
 * /v1/comic/{id}) finishes one more page, each translated page being its picture with the colours
 * inverted. The records list, view, read, rename, export (a zip, or a PDF, of the translated pages), retry and
 * delete work on the records kept for the run.
 */
package standin;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;

import java.awt.image.BufferedImage;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public final class OcrHandlers {
    private OcrHandlers() {
    }

    /** Cell size and row length of the text strip a picture carries. */
    public static final int CELL = 8;
    public static final int BYTES_PER_ROW = 8;

    static void register() {
        StandInServer.route("/v1/image_translator", OcrHandlers::imageTranslate);
        StandInServer.route("/api/v2/upload_credential", OcrHandlers::uploadCredential);
        StandInServer.route("/oss/upload", OcrHandlers::ossUpload);
        StandInServer.route("/v1/comic/upload", req -> {
            JSONObject body = req.json();
            List<byte[]> pages = uploads.get(body.optString("upload_id"));
            return new JSONObject().put("rc", pages == null ? 1 : 0).put("upload_id", body.optString("upload_id"))
                    .put("image_count", pages == null ? 0 : pages.size());
        });
        StandInServer.route("/v1/comic/translate", OcrHandlers::comicTranslate);
        StandInServer.route("/v1/comic/records", OcrHandlers::comicRecords);
        StandInServer.route("/v1/comic/([^/]+)/view", req -> comicView(req.group(1)));
        StandInServer.route("/v1/comic/([^/]+)/read", req -> record(req.group(1)).put("last_read_page", req.json().optInt("page"))
                .put("last_read_at", now()));
        StandInServer.route("/v1/comic/([^/]+)/update", req -> record(req.group(1)).put("filename", req.json().optString("filename")));
        StandInServer.route("/v1/comic/([^/]+)/export", req -> new JSONObject().put("rc", 0)
                .put("url", StandInServer.baseUrl() + "/comic/" + req.group(1) + "/export." + req.json().optString("format", "zip")));
        StandInServer.route("/v1/comic/([^/]+)/delete", req -> {
            comics.remove(req.group(1));
            return new JSONObject();
        });
        StandInServer.route("/v1/comic/([^/]+)/retry_failed", req -> new JSONObject());
        StandInServer.route("/v1/comic/([^/]+)", req -> advance(req.group(1)));
        StandInServer.route("/comic/([^/]+)/(raw|result)/(\\d+)\\.png", OcrHandlers::comicPage);
        StandInServer.route("/comic/([^/]+)/export\\.(\\w+)", OcrHandlers::comicExport);
    }

    /** Uploaded files by upload id, as their pictures. */
    static final Map<String, List<byte[]>> uploads = new LinkedHashMap<>();
    /** The comic records of the run, newest last, by id. */
    static final Map<String, JSONObject> comics = new LinkedHashMap<>();
    private static final Map<String, List<byte[]>> pages = new LinkedHashMap<>();
    private static int nextId = 1;

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static synchronized Object uploadCredential(StandInServer.Request req) throws Exception {
        JSONObject body = req.json();
        String key = "comic/" + (nextId++) + "/" + body.optString("filename");
        return new JSONObject().put("accessid", "standin").put("callback", "").put("expire", (double) now() + 3600)
                .put("host", StandInServer.baseUrl() + "/oss/upload").put("key", key).put("policy", body.optString("type"))
                .put("signature", body.optString("format"));
    }

    /** The OSS form post: keeps the file's pictures under a new upload id. */
    private static synchronized Object ossUpload(StandInServer.Request req) throws Exception {
        String type = req.headers.getOrDefault("Content-type", List.of("")).get(0);
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        byte[] file = null;
        String key = "";
        String raw = new String(req.body, StandardCharsets.ISO_8859_1);
        for (String part : raw.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String header = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0));
            if (header.contains("name=\"file\"")) {
                file = content.getBytes(StandardCharsets.ISO_8859_1);
            } else if (header.contains("name=\"key\"")) {
                key = content;
            }
        }
        if (file == null) {
            return new JSONObject().put("code", 400).put("error", "no file").put("error_code", 400);
        }
        List<byte[]> pictures = new ArrayList<>();
        if (file.length > 1 && file[0] == 'P' && file[1] == 'K') {
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file))) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    if (!entry.isDirectory()) {
                        pictures.add(zip.readAllBytes());
                    }
                }
            }
        } else {
            pictures.add(file);
        }
        String uploadId = "up" + (nextId++);
        uploads.put(uploadId, pictures);
        return new JSONObject().put("code", 0).put("upload_id", uploadId).put("error_code", 0).put("error", key);
    }

    private static synchronized Object comicTranslate(StandInServer.Request req) throws Exception {
        JSONObject body = req.json();
        List<byte[]> pictures = uploads.get(body.optString("upload_id"));
        if (pictures == null) {
            return new JSONObject().put("rc", 1).put("message", "no upload");
        }
        // one page of the signed-in account's comic quota a picture
        if (!AccountHandlers.useQuota(AccountHandlers.signedInUser(req), "total_comic_translate_remain", pictures.size())) {
            return new JSONObject().put("rc", 1).put("message", "comic quota used up");
        }
        String id = "c" + (nextId++);
        pages.put(id, pictures);
        JSONObject comic = new JSONObject().put("id", id).put("filename", body.optString("filename"))
                .put("format", body.optString("format")).put("trans_type", body.optString("trans_type"))
                .put("status", "PROCESSING").put("image_count", pictures.size()).put("completed_image_count", 0)
                .put("failed_image_count", 0).put("progress", 0).put("rc", 0)
                .put("cover_image_url", StandInServer.baseUrl() + "/comic/" + id + "/raw/0.png")
                .put("created_at", now()).put("updated_at", now()).put("last_read_at", 0).put("last_read_page", 0);
        comics.put(id, comic);
        return comic;
    }

    private static synchronized JSONObject record(String id) throws Exception {
        JSONObject comic = comics.get(id);
        return comic == null ? new JSONObject().put("rc", 1).put("id", id).put("status", "EXPIRED") : comic;
    }

    /** A status poll: one more page is translated, until all are. */
    private static synchronized Object advance(String id) throws Exception {
        JSONObject comic = record(id);
        if (comics.containsKey(id) && "PROCESSING".equals(comic.optString("status"))) {
            int done = comic.optInt("completed_image_count") + 1;
            int count = comic.optInt("image_count");
            comic.put("completed_image_count", done).put("progress", done * 100 / Math.max(count, 1)).put("updated_at", now());
            if (done >= count) {
                comic.put("status", "COMPLETED");
            }
        }
        return comic;
    }

    private static synchronized Object comicRecords(StandInServer.Request req) throws Exception {
        int page = Math.max(1, Integer.parseInt(req.query.getOrDefault("page", "1")));
        int size = Math.max(1, Integer.parseInt(req.query.getOrDefault("page_size", "12")));
        List<JSONObject> all = new ArrayList<>(comics.values());
        String order = req.query.getOrDefault("order_by", "-created_at").replace("-", "");
        all.sort((a, b) -> Long.compare(b.optLong(order), a.optLong(order)));
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) {
            data.put(all.get(i));
        }
        return new JSONObject().put("rc", 0).put("data", data);
    }

    private static synchronized Object comicView(String id) throws Exception {
        JSONObject comic = record(id);
        JSONArray raw = new JSONArray();
        JSONArray result = new JSONArray();
        for (int i = 0; i < comic.optInt("image_count"); i++) {
            raw.put(StandInServer.baseUrl() + "/comic/" + id + "/raw/" + i + ".png");
            if (i < comic.optInt("completed_image_count")) {
                result.put(StandInServer.baseUrl() + "/comic/" + id + "/result/" + i + ".png");
            }
        }
        return new JSONObject().put("rc", 0).put("raw_image_urls", raw).put("result_image_urls", result)
                .put("cover_image_url", comic.optString("cover_image_url")).put("last_read_page", comic.optInt("last_read_page"));
    }

    private static Object comicPage(StandInServer.Request req) throws Exception {
        List<byte[]> pictures;
        synchronized (OcrHandlers.class) {
            pictures = pages.get(req.group(1));
        }
        int index = Integer.parseInt(req.group(3));
        if (pictures == null || index >= pictures.size()) {
            return StandInServer.Response.status(404, new JSONObject().put("rc", 1));
        }
        byte[] picture = pictures.get(index);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(picture));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write("raw".equals(req.group(2)) ? image : ImageIO.read(new ByteArrayInputStream(inverted(image))), "png", png);
        return new StandInServer.Response(200, "image/png", png.toByteArray());
    }

    /** The translated pages of a comic, in one zip (or, for "pdf", one PDF). */
    private static Object comicExport(StandInServer.Request req) throws Exception {
        List<byte[]> pictures;
        synchronized (OcrHandlers.class) {
            pictures = pages.get(req.group(1));
        }
        if ("pdf".equals(req.group(2))) {
            return new StandInServer.Response(200, "application/pdf", pdf(pictures));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; pictures != null && i < pictures.size(); i++) {
                zip.putNextEntry(new ZipEntry(String.format(Locale.ROOT, "%03d.jpg", i + 1)));
                zip.write(inverted(ImageIO.read(new ByteArrayInputStream(pictures.get(i)))));
                zip.closeEntry();
            }
        }
        return new StandInServer.Response(200, "application/zip", out.toByteArray());
    }

    /**
     * The translated pages as a PDF: one page a picture, at the picture's size, each drawn from its
     * JPEG (DCTDecode image).
     */
    private static byte[] pdf(List<byte[]> pictures) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        int count = pictures == null ? 0 : pictures.size();
        for (int i = 0; i < count; i++) {
            kids.append(3 + 3 * i).append(" 0 R ");
        }
        out.write("%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1));
        pdfObject(out, offsets, "<< /Type /Catalog /Pages 2 0 R >>", null);
        pdfObject(out, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + count + " >>", null);
        for (int i = 0; i < count; i++) {
            BufferedImage page = ImageIO.read(new ByteArrayInputStream(pictures.get(i)));
            byte[] jpeg = inverted(page);
            int w = page.getWidth();
            int h = page.getHeight();
            int n = 3 + 3 * i;
            pdfObject(out, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Resources << /XObject << /Im"
                    + i + " " + (n + 2) + " 0 R >> >> /Contents " + (n + 1) + " 0 R >>", null);
            byte[] draw = ("q " + w + " 0 0 " + h + " 0 0 cm /Im" + i + " Do Q").getBytes(StandardCharsets.ISO_8859_1);
            pdfObject(out, offsets, "<< /Length " + draw.length + " >>", draw);
            pdfObject(out, offsets, "<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpeg.length + " >>", jpeg);
        }
        int xref = out.size();
        StringBuilder tail = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            tail.append(String.format(Locale.ROOT, "%010d 00000 n \n", offset));
        }
        tail.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        out.write(tail.toString().getBytes(StandardCharsets.ISO_8859_1));
        return out.toByteArray();
    }

    /** Writes the next object (numbered from 1) with its dictionary and, if given, its stream. */
    private static void pdfObject(ByteArrayOutputStream out, List<Integer> offsets, String dictionary, byte[] stream) throws Exception {
        offsets.add(out.size());
        out.write(((offsets.size()) + " 0 obj\n" + dictionary + "\n").getBytes(StandardCharsets.ISO_8859_1));
        if (stream != null) {
            out.write("stream\n".getBytes(StandardCharsets.ISO_8859_1));
            out.write(stream);
            out.write("\nendstream\n".getBytes(StandardCharsets.ISO_8859_1));
        }
        out.write("endobj\n".getBytes(StandardCharsets.ISO_8859_1));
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

    static byte[] inverted(BufferedImage picture) throws Exception {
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
