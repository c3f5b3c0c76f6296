// Stand-in for the DantSu ESC/POS printer library (com.dantsu.escposprinter), which no registry
// serves: turns the formatted text that PrintHelper builds into ESC/POS bytes and sends them.
// Markup: a leading [L]/[C]/[R] aligns the line; one inline [L]/[C]/[R] pads the line into two
// columns; <b>, <u>, <font size='wide|tall|big|medium|normal'> style text (<i> is ignored);
// <line/> prints a rule; <qrcode size='mm'> and <barcode type='ean13|ean8|upca|128' height='mm'>
// print codes. Cyrillic goes out in CP866 or Windows-1251 as the setup method number selects.
package com.dantsu.escposprinter;

import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.exceptions.EscPosBarcodeException;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;
import com.dantsu.escposprinter.exceptions.EscPosEncodingException;
import com.dantsu.escposprinter.exceptions.EscPosParserException;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.Encoder;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EscPosPrinter {
    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;
    private static final byte LF = 0x0A;
    private static final int STATUS_TIMEOUT_MILLIS = 2000;

    private static final Pattern CODE_BLOCK = Pattern.compile("(?is)<(qrcode|barcode)([^>]*)>(.*?)</\\1>");
    private static final Pattern INLINE_ALIGN = Pattern.compile("\\[(L|C|R)\\]");
    private static final Pattern STYLE_TAG = Pattern.compile("(?i)</?[bui]>|<font[^>]*>|</font>");

    // Letters outside the contiguous А..я range, with their codes in CP866 (0 = absent) and 1251.
    private static final String EXTRA_LETTERS = "ЁёЄєЇїІіҐґЎў№°";
    private static final int[] EXTRA_CP866 = {0xF0, 0xF1, 0xF2, 0xF3, 0xF4, 0xF5, 0, 0, 0, 0, 0xF6, 0xF7, 0xFC, 0xF8};
    private static final int[] EXTRA_CP1251 = {0xA8, 0xB8, 0xAA, 0xBA, 0xAF, 0xBF, 0xB2, 0xB3, 0xA5, 0xB4, 0xA1, 0xA2, 0xB9, 0xB0};
    private static final String UKRAINIAN_LETTERS = "ІіЇїЄєҐґ";
    private static final String UKRAINIAN_REPLACEMENTS = "IiIiEeGg";

    private final DeviceConnection connection;
    private final int dpi;
    private final int charsPerLine;
    private boolean replaceUkraineLettersToEnglish;
    private int setupCyrillicMethodNumber;
    private boolean cp1251;

    // Modes last sent to the printer: alignment, bold, GS ! size byte, underline.
    private int sentAlign;
    private int[] sentStyle;

    public EscPosPrinter(DeviceConnection connection, int dpi, float widthMM, int charsPerLine) throws EscPosConnectionException {
        this.connection = connection;
        this.dpi = dpi;
        // Without a column count the paper width decides it: 58 mm rolls hold 32 columns of font A,
        // 72 mm print widths 42 and 80 mm rolls 48.
        this.charsPerLine = charsPerLine > 0 ? charsPerLine : (widthMM <= 60 ? 32 : widthMM <= 72 ? 42 : 48);
        connection.connect();
    }

    public void setReplaceUkraineLettersToEnglish(boolean replace) {
        replaceUkraineLettersToEnglish = replace;
    }

    /**
     * 0: the printer's own code page, text in CP866. 1: ESC t 17 (PC866). 2: ESC t 46 (WPC1251),
     * text in Windows-1251. 3: FS . (leave Chinese mode), then as 1.
     */
    public void setSetupCyrillicMethodNumber(int number) {
        setupCyrillicMethodNumber = number;
    }

    public void printFormattedText(String text, int dotsFeed) throws EscPosConnectionException, EscPosParserException, EscPosEncodingException, EscPosBarcodeException {
        print(text, dotsFeed, false);
    }

    public void printFormattedTextAndCut(String text, int dotsFeed) throws EscPosConnectionException, EscPosParserException, EscPosEncodingException, EscPosBarcodeException {
        print(text, dotsFeed, true);
    }

    public void disconnectPrinter() {
        connection.disconnect();
    }

    /**
     * Asks DLE EOT 1 and, when the printer is offline, DLE EOT 2 for the cause. A peer that does not
     * answer in time gives RECEIVING_STATUS_TIMEOUT_EXCEED.
     */
    public PrinterStatus getPrinterStatus() throws EscPosConnectionException {
        int status = requestStatus(1);
        if (status < 0) {
            return PrinterStatus.RECEIVING_STATUS_TIMEOUT_EXCEED;
        }
        if ((status & 0x08) == 0) {
            return PrinterStatus.OK;
        }
        int cause = requestStatus(2);
        if (cause < 0) {
            return PrinterStatus.OFFLINE;
        } else if ((cause & 0x04) != 0) {
            return PrinterStatus.COVER_IS_OPEN;
        } else if ((cause & 0x08) != 0) {
            return PrinterStatus.PAPER_FED_WITH_DIAG_BUTTON;
        } else if ((cause & 0x20) != 0) {
            return PrinterStatus.PRINTING_STOPPED_DUE_TO_PAPER_END;
        } else if ((cause & 0x40) != 0) {
            return PrinterStatus.ERROR;
        }
        return PrinterStatus.OFFLINE;
    }

    private int requestStatus(int n) throws EscPosConnectionException {
        connection.write(new byte[]{0x10, 0x04, (byte) n});
        byte[] reply = new byte[1];
        return connection.read(reply, STATUS_TIMEOUT_MILLIS) > 0 ? reply[0] & 0xFF : -1;
    }

    private void print(String text, int dotsFeed, boolean cut) throws EscPosConnectionException, EscPosParserException, EscPosEncodingException, EscPosBarcodeException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ESC);
        out.write('@');
        setupCodePage(out);
        sentAlign = 0;
        sentStyle = new int[]{0, 0, 0};
        for (String line : (text == null ? "" : text).replace("\r", "").split("\n")) {
            printLine(out, line);
        }
        for (int left = dotsFeed; left > 0; left -= 255) {
            out.write(new byte[]{ESC, 'J', (byte) Math.min(255, left)}, 0, 3);
        }
        if (cut) {
            out.write(new byte[]{GS, 'V', 1}, 0, 3);
        }
        connection.write(out.toByteArray());
    }

    private void setupCodePage(ByteArrayOutputStream out) throws EscPosEncodingException {
        cp1251 = setupCyrillicMethodNumber == 2;
        switch (setupCyrillicMethodNumber) {
            case 0:
                break;
            case 3:
                out.write(new byte[]{0x1C, '.'}, 0, 2);
                // fall through: then the same table as method 1
            case 1:
                out.write(new byte[]{ESC, 't', 17}, 0, 3);
                break;
            case 2:
                out.write(new byte[]{ESC, 't', 46}, 0, 3);
                break;
            default:
                throw new EscPosEncodingException("Unknown Cyrillic setup method " + setupCyrillicMethodNumber + ".");
        }
    }

    private void printLine(ByteArrayOutputStream out, String line) throws EscPosParserException, EscPosBarcodeException {
        int align = 0;
        if (line.startsWith("[C]")) {
            align = 1;
        } else if (line.startsWith("[R]")) {
            align = 2;
        }
        if (line.startsWith("[L]") || align != 0) {
            line = line.substring(3);
        }
        if (line.toLowerCase(Locale.ROOT).contains("<line/>")) {
            setAlign(out, 0);
            setStyle(out, new int[]{0, 0, 0});
            writeText(out, "-".repeat(charsPerLine));
            out.write(LF);
            return;
        }
        // <img> tags are not parsed in this stub, so an image tag and its hex data go out as plain
        // text, whereas DantSu prints them as raster images.
        Matcher block = CODE_BLOCK.matcher(line);
        int index = 0;
        while (block.find()) {
            String before = line.substring(index, block.start());
            if (!before.isBlank()) {
                printText(out, align, before);
            }
            setAlign(out, align);
            if (block.group(1).equalsIgnoreCase("qrcode")) {
                printQrCode(out, block.group(3), attribute(block.group(2), "size", 20));
            } else {
                printBarcode(out, block.group(3), block.group(2));
            }
            index = block.end();
        }
        String rest = line.substring(index);
        if (rest.toLowerCase(Locale.ROOT).matches("(?s).*<(qrcode|barcode).*")) {
            throw new EscPosParserException("Unclosed code tag in: " + line);
        }
        if (index == 0 || !rest.isBlank()) {
            printText(out, align, rest);
        }
    }

    private void printText(ByteArrayOutputStream out, int align, String text) {
        List<String> chunks = new ArrayList<>();
        List<String> flags = new ArrayList<>();
        Matcher inline = INLINE_ALIGN.matcher(text);
        int index = 0;
        while (inline.find()) {
            chunks.add(text.substring(index, inline.start()));
            flags.add(inline.group(1));
            index = inline.end();
        }
        chunks.add(text.substring(index));
        if (chunks.size() == 2) {
            // Two columns: the gap fills the line, split in half when the second part is centred.
            int gap = Math.max(1, charsPerLine - styled(null, chunks.get(0)) - styled(null, chunks.get(1)));
            int before = flags.get(0).equals("C") ? gap / 2 : gap;
            text = chunks.get(0) + " ".repeat(before) + chunks.get(1) + " ".repeat(gap - before);
        } else {
            // Three or more columns are joined here with no padding, unlike DantSu, which gives
            // each [L]/[C]/[R] column its own share of the line width.
            text = String.join("", chunks);
        }
        setAlign(out, align);
        styled(out, text);
        out.write(LF);
    }

    /**
     * Writes the text with its style tags turned into printer modes, or only measures it when out
     * is null. Returns the width in columns.
     */
    private int styled(ByteArrayOutputStream out, String text) {
        Deque<int[]> stack = new ArrayDeque<>();
        int[] style = {0, 0, 0};
        int width = 0;
        Matcher tag = STYLE_TAG.matcher(text);
        int index = 0;
        while (true) {
            boolean found = tag.find();
            String run = text.substring(index, found ? tag.start() : text.length());
            if (!run.isEmpty()) {
                width += run.length() * ((style[1] >> 4) + 1);
                if (out != null) {
                    setStyle(out, style);
                    writeText(out, run);
                }
            }
            if (!found) {
                return width;
            }
            String name = tag.group().toLowerCase(Locale.ROOT);
            index = tag.end();
            if (name.startsWith("</")) {
                style = stack.isEmpty() ? new int[]{0, 0, 0} : stack.pop();
                continue;
            }
            stack.push(style);
            style = style.clone();
            if (name.equals("<b>")) {
                style[0] = 1;
            } else if (name.equals("<u>")) {
                style[2] = 1;
            } else if (name.startsWith("<font")) {
                // Only the size attribute is read; DantSu also applies the font color attribute,
                // which this stub ignores.
                Matcher size = Pattern.compile("size=['\"]?([a-z]+)").matcher(name);
                if (size.find()) {
                    style[1] = switch (size.group(1)) {
                        case "wide" -> 0x10;
                        case "tall", "medium" -> 0x01;
                        case "big" -> 0x11;
                        default -> 0;
                    };
                }
            }
        }
    }

    private void setAlign(ByteArrayOutputStream out, int align) {
        if (align != sentAlign) {
            out.write(new byte[]{ESC, 'a', (byte) align}, 0, 3);
            sentAlign = align;
        }
    }

    private void setStyle(ByteArrayOutputStream out, int[] style) {
        if (style[0] != sentStyle[0]) {
            out.write(new byte[]{ESC, 'E', (byte) style[0]}, 0, 3);
        }
        if (style[1] != sentStyle[1]) {
            out.write(new byte[]{GS, '!', (byte) style[1]}, 0, 3);
        }
        if (style[2] != sentStyle[2]) {
            out.write(new byte[]{ESC, '-', (byte) style[2]}, 0, 3);
        }
        sentStyle = style.clone();
    }

    private void writeText(ByteArrayOutputStream out, String text) {
        for (char c : text.toCharArray()) {
            int ukrainian = UKRAINIAN_LETTERS.indexOf(c);
            if (replaceUkraineLettersToEnglish && ukrainian >= 0) {
                c = UKRAINIAN_REPLACEMENTS.charAt(ukrainian);
            }
            int extra = EXTRA_LETTERS.indexOf(c);
            if (c < 0x80) {
                out.write(c);
            } else if (c >= 0x410 && c <= 0x44F) {
                out.write(cp1251 ? 0xC0 + c - 0x410 : (c < 0x440 ? 0x80 + c - 0x410 : 0xE0 + c - 0x440));
            } else if (extra >= 0 && (cp1251 ? EXTRA_CP1251 : EXTRA_CP866)[extra] != 0) {
                out.write((cp1251 ? EXTRA_CP1251 : EXTRA_CP866)[extra]);
            } else {
                out.write('?');
            }
        }
    }

    /**
     * Model 2 QR code, error level M, the module size chosen so the symbol is about sizeMm wide.
     * Empty content has nothing to encode and prints nothing.
     */
    private void printQrCode(ByteArrayOutputStream out, String data, int sizeMm) throws EscPosBarcodeException {
        if (data.isEmpty()) {
            return;
        }
        int modules;
        try {
            modules = Encoder.encode(data, ErrorCorrectionLevel.M).getVersion().getDimensionForVersion();
        } catch (WriterException | IllegalArgumentException e) {
            throw new EscPosBarcodeException("Unable to encode QR code: " + e.getMessage());
        }
        int moduleDots = Math.max(1, Math.min(16, Math.round(sizeMm * dpi / 25.4f) / modules));
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        int length = bytes.length + 3;
        // This stub sends the printer's native GS ( k QR commands, whereas DantSu draws the QR
        // code into a bitmap with ZXing and prints it as a raster image.
        out.write(new byte[]{GS, '(', 'k', 4, 0, 49, 65, 50, 0}, 0, 9);
        out.write(new byte[]{GS, '(', 'k', 3, 0, 49, 67, (byte) moduleDots}, 0, 8);
        out.write(new byte[]{GS, '(', 'k', 3, 0, 49, 69, 49}, 0, 8);
        out.write(new byte[]{GS, '(', 'k', (byte) (length & 0xFF), (byte) (length >> 8), 49, 80, 48}, 0, 8);
        out.write(bytes, 0, bytes.length);
        out.write(new byte[]{GS, '(', 'k', 3, 0, 49, 81, 48}, 0, 8);
        out.write(LF);
    }

    private void printBarcode(ByteArrayOutputStream out, String data, String attributes) throws EscPosBarcodeException {
        Matcher typeMatcher = Pattern.compile("(?i)type=['\"]?([a-z0-9]+)").matcher(attributes);
        String type = typeMatcher.find() ? typeMatcher.group(1).toLowerCase(Locale.ROOT) : "ean13";
        data = data.trim();
        int system;
        String valid;
        switch (type) {
            case "ean13" -> { system = 67; valid = "\\d{12,13}"; }
            case "ean8" -> { system = 68; valid = "\\d{7,8}"; }
            case "upca" -> { system = 65; valid = "\\d{11,12}"; }
            case "128" -> { system = 73; valid = "[\\x20-\\x7E]{1,250}"; data = "{B" + data; }
            // UPC-E is not handled here, though DantSu also prints upce barcodes.
            default -> throw new EscPosBarcodeException("Unknown barcode type: " + type);
        }
        if (!(system == 73 ? data.substring(2) : data).matches(valid)) {
            throw new EscPosBarcodeException("Invalid " + type + " barcode: " + data);
        }
        int heightDots = Math.max(1, Math.min(255, Math.round(attribute(attributes, "height", 10) * dpi / 25.4f)));
        // Bar width and the position of the readable digits are fixed here (GS w 2, text below),
        // while DantSu takes width and text attributes from the tag.
        out.write(new byte[]{GS, 'h', (byte) heightDots, GS, 'w', 2, GS, 'H', 2, GS, 'k', (byte) system, (byte) data.length()}, 0, 13);
        byte[] bytes = data.getBytes(StandardCharsets.US_ASCII);
        out.write(bytes, 0, bytes.length);
        out.write(LF);
    }

    private static int attribute(String attributes, String name, int defaultValue) {
        Matcher matcher = Pattern.compile("(?i)" + name + "=['\"]?(\\d+)").matcher(attributes);
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : defaultValue;
    }
}
