/*
 * Stand-in for the Tencent TBS file reader (com.tencent.tbs.reader.TbsFileInterfaceImpl; not on
 * Maven Central). It shows the document in a scrolling list inside the given container: a PDF as its
 * pages rendered with android.graphics.pdf.PdfRenderer, a DOCX as the text of its paragraphs (read
 * from word/document.xml). Other formats have no reader here: openFileReader then returns a nonzero
 * code and the caller shows its own error. While the user scrolls, action 5048 reports the current
 * page ("cur_page", 1-based; the last one once the list is scrolled to its end) and "page_count"
 * (PDF pages, or DOCX paragraphs).
 */
package com.tencent.tbs.reader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class TbsFileInterfaceImpl {
    private static final int ACTION_PAGE = 5048;
    private static final String WORD_NS = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
    private static TbsFileInterfaceImpl instance;

    private ParcelFileDescriptor descriptor;
    private PdfRenderer renderer;
    private int lastPage;

    public static synchronized TbsFileInterfaceImpl getInstance() {
        if (instance == null) {
            instance = new TbsFileInterfaceImpl();
        }
        return instance;
    }

    public int openFileReader(Activity activity, Bundle params, ITbsReaderCallback callback, FrameLayout container) {
        closeFileReader();
        String path = params.getString("filePath");
        String ext = params.getString("fileExt");
        if (path == null || !new File(path).isFile()) {
            return -1;
        }
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
        try {
            if ("pdf".equalsIgnoreCase(ext)) {
                descriptor = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
                renderer = new PdfRenderer(descriptor);
                adapter = new PdfAdapter(renderer);
            } else if ("docx".equalsIgnoreCase(ext)) {
                adapter = new TextAdapter(readDocxParagraphs(path));
            } else {
                return -2;
            }
        } catch (Exception e) {
            closeFileReader();
            return -3;
        }
        final RecyclerView list = new RecyclerView(activity);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        list.setLayoutManager(layoutManager);
        list.setAdapter(adapter);
        list.setBackgroundColor(Color.WHITE);
        lastPage = 0;
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                reportPage(list, layoutManager, callback);
            }
        });
        container.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return 0;
    }

    public void closeFileReader() {
        try {
            if (renderer != null) {
                renderer.close();
            }
            if (descriptor != null) {
                descriptor.close();
            }
        } catch (Exception ignored) {
        }
        renderer = null;
        descriptor = null;
    }

    private void reportPage(RecyclerView list, LinearLayoutManager layoutManager, ITbsReaderCallback callback) {
        int count = list.getAdapter().getItemCount();
        int position = list.canScrollVertically(1) ? layoutManager.findFirstVisibleItemPosition()
                : count - 1;
        if (position < 0 || position + 1 == lastPage) {
            return;
        }
        lastPage = position + 1;
        Bundle page = new Bundle();
        page.putInt("cur_page", lastPage);
        page.putInt("page_count", count);
        callback.onCallBackAction(ACTION_PAGE, page, null);
    }

    private static List<String> readDocxParagraphs(String path) throws Exception {
        List<String> paragraphs = new ArrayList<>();
        try (ZipFile zip = new ZipFile(path)) {
            ZipEntry entry = zip.getEntry("word/document.xml");
            if (entry == null) {
                throw new IllegalArgumentException("not a docx file");
            }
            try (InputStream in = zip.getInputStream(entry)) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                parser.setInput(in, "UTF-8");
                StringBuilder paragraph = null;
                boolean inText = false;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    String name = WORD_NS.equals(parser.getNamespace()) ? parser.getName() : null;
                    if (event == XmlPullParser.START_TAG) {
                        if ("p".equals(name)) {
                            paragraph = new StringBuilder();
                        } else if ("t".equals(name)) {
                            inText = true;
                        } else if (paragraph != null && "tab".equals(name)) {
                            paragraph.append('\t');
                        } else if (paragraph != null && "br".equals(name)) {
                            paragraph.append('\n');
                        }
                    } else if (event == XmlPullParser.END_TAG) {
                        if ("t".equals(name)) {
                            inText = false;
                        } else if ("p".equals(name) && paragraph != null) {
                            paragraphs.add(paragraph.toString());
                            paragraph = null;
                        }
                    } else if (event == XmlPullParser.TEXT && inText && paragraph != null) {
                        paragraph.append(parser.getText());
                    }
                }
            }
        }
        return paragraphs;
    }

    private static final class PdfAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final PdfRenderer renderer;

        PdfAdapter(PdfRenderer renderer) {
            this.renderer = renderer;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ImageView view = new ImageView(parent.getContext());
            view.setAdjustViewBounds(true);
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            View parent = (View) holder.itemView.getParent();
            int width = parent != null && parent.getWidth() > 0 ? parent.getWidth()
                    : holder.itemView.getResources().getDisplayMetrics().widthPixels;
            PdfRenderer.Page page = renderer.openPage(position);
            int height = Math.max(1, width * Math.max(1, page.getHeight()) / Math.max(1, page.getWidth()));
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            page.close();
            ((ImageView) holder.itemView).setImageBitmap(bitmap);
        }

        @Override
        public int getItemCount() {
            return renderer.getPageCount();
        }
    }

    private static final class TextAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<String> paragraphs;

        TextAdapter(List<String> paragraphs) {
            this.paragraphs = paragraphs;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            int pad = (int) (12 * parent.getResources().getDisplayMetrics().density);
            view.setPadding(pad, pad / 2, pad, pad / 2);
            view.setTextColor(Color.BLACK);
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(paragraphs.get(position));
        }

        @Override
        public int getItemCount() {
            return paragraphs.size();
        }
    }
}
