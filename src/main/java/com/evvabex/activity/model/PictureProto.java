/*
 * Encodes the image-translation request and decodes its response directly with the protobuf
 * runtime's coded streams. A request is built by adding image bytes to Image_info.Builder, then
 * calling build and toByteArray. The response bytes go to OCR_trans_result_list.parseFrom, which
 * cuts each nested message out of its length-delimited field and parses it on its own, down to
 * Text_result. Unknown field numbers are skipped and absent fields keep their defaults, so data
 * with extra or missing fields still parses.
 */
package com.evvabex.activity.model;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 图片翻译（/v1/image_translator）的 protobuf 消息，按 protobuf 线格式读写，只含调用方用到的字段。
 * 字段号（服务端按同样的号读写）：
 * <pre>
 * message Image_info { repeated bytes images = 1; }
 * message OCR_trans_result_list { repeated OCR_trans_result ocr_trans_results = 1; }
 * message OCR_trans_result {
 *   int32 rc = 1; bytes image = 2; string language = 3; repeated Region regions = 4;
 *   message Region { repeated Text_result text_results = 1; }
 *   message Text_result { string text = 1; string trans = 2; }
 * }
 * </pre>
 */
public final class PictureProto {

    private PictureProto() {
    }

    /** 上传的图片（JPEG）。 */
    public static final class Image_info {
        /**
         * Fixed once built; the builder hands over a copy, so later additions to the builder don't
         * reach a built message.
         */
        private final List<ByteString> images;

        private Image_info(List<ByteString> images) {
            this.images = images;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Encodes in two passes: it sums each image's encoded size to allocate an exact array,
         * then writes into it. One 1000-byte image costs 1 byte of tag (field 1,
         * length-delimited), 2 bytes for the length 1000 as a varint, and the 1000 bytes, so the
         * array is 1003 bytes; no images give an empty array.
         */
        public byte[] toByteArray() {
            try {
                int size = 0;
                for (ByteString image : images) {
                    size += CodedOutputStream.computeBytesSize(1, image);
                }
                byte[] bytes = new byte[size];
                CodedOutputStream out = CodedOutputStream.newInstance(bytes);
                for (ByteString image : images) {
                    out.writeBytes(1, image);
                }
                out.checkNoSpaceLeft();
                return bytes;
            } catch (IOException e) {
                // Writing past a fixed array raises an IOException subtype, so a computed size
                // that came out too small ends here, rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }

        public static final class Builder {
            private final List<ByteString> images = new ArrayList<>();

            public Builder addImages(ByteString value) {
                images.add(value);
                return this;
            }

            public ByteString getImages(int index) {
                return images.get(index);
            }

            public Image_info build() {
                return new Image_info(new ArrayList<>(images));
            }
        }
    }

    /** 每张图片一个结果，顺序与上传的图片相同。 */
    public static final class OCR_trans_result_list {
        private final List<OCR_trans_result> ocrTransResults = new ArrayList<>();

        /**
         * Reads tags until readTag returns 0 at the end of the data. Each field 1 is read as one
         * length-delimited block and parsed on its own, so a bad inner length can't run past that
         * block. skipField returns false only for an end-group tag, which stops the loop. Empty
         * data gives an empty list, and malformed data throws IOException.
         */
        public static OCR_trans_result_list parseFrom(ByteString data) throws IOException {
            OCR_trans_result_list list = new OCR_trans_result_list();
            CodedInputStream in = data.newCodedInput();
            int tag;
            while ((tag = in.readTag()) != 0) {
                if (WireFormat.getTagFieldNumber(tag) == 1) {
                    list.ocrTransResults.add(OCR_trans_result.parseFrom(in.readBytes()));
                } else if (!in.skipField(tag)) {
                    break;
                }
            }
            return list;
        }

        public List<OCR_trans_result> getOcrTransResultsList() {
            return Collections.unmodifiableList(ocrTransResults);
        }

        public OCR_trans_result getOcrTransResults(int index) {
            return ocrTransResults.get(index);
        }

        public int getOcrTransResultsCount() {
            return ocrTransResults.size();
        }
    }

    public static final class OCR_trans_result {
        /**
         * Defaults for absent fields are rc 0, an empty image, an empty language and no regions,
         * never null.
         */
        private int rc;
        private ByteString image = ByteString.EMPTY;
        private String language = "";
        private final List<Region> regions = new ArrayList<>();

        /**
         * Package-private; in this file only the list parser calls it. Fields may arrive in any
         * order, and if a single-valued field appears twice, the last value wins.
         */
        static OCR_trans_result parseFrom(ByteString data) throws IOException {
            OCR_trans_result result = new OCR_trans_result();
            CodedInputStream in = data.newCodedInput();
            int tag;
            while ((tag = in.readTag()) != 0) {
                switch (WireFormat.getTagFieldNumber(tag)) {
                    case 1:
                        // readInt32 accepts the 10-byte varint protobuf uses for negative int32
                        // values, so an rc of -1 reads back as -1.
                        result.rc = in.readInt32();
                        break;
                    case 2:
                        result.image = in.readBytes();
                        break;
                    case 3:
                        // Invalid UTF-8 throws, which aborts the whole list parse, not just this
                        // result.
                        result.language = in.readStringRequireUtf8();
                        break;
                    case 4:
                        result.regions.add(Region.parseFrom(in.readBytes()));
                        break;
                    default:
                        if (!in.skipField(tag)) {
                            return result;
                        }
                }
            }
            return result;
        }

        public int getRc() {
            return rc;
        }

        public ByteString getImage() {
            return image;
        }

        public String getLanguage() {
            return language;
        }

        public List<Region> getRegionsList() {
            return Collections.unmodifiableList(regions);
        }

        public static final class Region {
            private final List<Text_result> textResults = new ArrayList<>();

            static Region parseFrom(ByteString data) throws IOException {
                Region region = new Region();
                CodedInputStream in = data.newCodedInput();
                int tag;
                while ((tag = in.readTag()) != 0) {
                    if (WireFormat.getTagFieldNumber(tag) == 1) {
                        region.textResults.add(Text_result.parseFrom(in.readBytes()));
                    } else if (!in.skipField(tag)) {
                        break;
                    }
                }
                return region;
            }

            public List<Text_result> getTextResultsList() {
                return Collections.unmodifiableList(textResults);
            }
        }

        public static final class Text_result {
            /**
             * Empty strings rather than null when absent, so callers can join or compare them
             * without null checks.
             */
            private String text = "";
            private String trans = "";

            static Text_result parseFrom(ByteString data) throws IOException {
                Text_result result = new Text_result();
                CodedInputStream in = data.newCodedInput();
                int tag;
                while ((tag = in.readTag()) != 0) {
                    switch (WireFormat.getTagFieldNumber(tag)) {
                        case 1:
                            result.text = in.readStringRequireUtf8();
                            break;
                        case 2:
                            result.trans = in.readStringRequireUtf8();
                            break;
                        default:
                            if (!in.skipField(tag)) {
                                return result;
                            }
                    }
                }
                return result;
            }

            public String getText() {
                return text;
            }

            public String getTrans() {
                return trans;
            }
        }
    }
}
