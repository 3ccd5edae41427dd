// Stand-in for the PDF view library's PDFView: a plain text view that opens the PDF it is given and
// shows which page it is on, of how many, and the file name.
package com.joanzapata.pdfview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends TextView {
    // Page objects, not the /Pages tree nodes.
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?!s)");

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public class Configurator {
        private final File file;
        private int defaultPage = 1;

        private Configurator(File file) {
            this.file = file;
        }

        /**
         * @param defaultPage 1-based
         */
        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator showMinimap(boolean showMinimap) {
            return this;
        }

        public Configurator swipeVertical(boolean swipeVertical) {
            return this;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            return this;
        }

        /**
         * Reads the file and counts its page objects; a missing or unreadable file shows nothing.
         */
        public void load() {
            byte[] bytes;
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                bytes = new byte[(int) in.length()];
                in.readFully(bytes);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            Matcher matcher = PAGE.matcher(new String(bytes, StandardCharsets.ISO_8859_1));
            int pageCount = 0;
            while (matcher.find()) {
                pageCount++;
            }
            setText("Page " + defaultPage + " of " + pageCount + "\n" + file.getName());
        }
    }
}
