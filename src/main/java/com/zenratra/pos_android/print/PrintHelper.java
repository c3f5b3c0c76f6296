/*
 * Builds sale, return and fiscal receipt text from ESC/POS-style templates, sends it to a USB,
 * network or Bluetooth printer, and renders the same markup as a styled Android text preview.
 * Receipt text comes from built-in templates overlaid by rows from the Cheks_templ table. Their
 * %name% placeholders are filled from the Conf, Cheks, Kas_soplata and Fiscal tables, from the
 * bill items and from caller-supplied extra values, and optional blocks whose data is absent are
 * removed. Fiscal receipts take a separate path through the prro_m1..m4 templates, whose [HR], [B]
 * and [M] shorthands normalizePrroMarkup converts. Printer settings come from per-user
 * printer_N_key rows in Conf_user, and the entry with key 0 drives printing and the preview width.
 */
package com.zenratra.pos_android.print;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.usb.UsbManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zenratra.pos_android.App;
import com.zenratra.pos_android.R;
import com.zenratra.pos_android.data.BillHeader;
import com.zenratra.pos_android.data.BillItem;
import com.zenratra.pos_android.data.PayType;
import com.zenratra.pos_android.data.User;
import com.zenratra.pos_android.prro.PrroConf;
import com.zenratra.pos_android.util.DiscountHelper;
import com.zenratra.pos_android.util.MyCustomException;
import com.zenratra.pos_android.util.Util;
import com.dantsu.escposprinter.EscPosPrinter;
import com.dantsu.escposprinter.PrinterStatus;
import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.connection.bluetooth.BluetoothPrintersConnections;
import com.dantsu.escposprinter.connection.tcp.TcpConnection;
import com.dantsu.escposprinter.connection.usb.UsbConnection;
import com.dantsu.escposprinter.connection.usb.UsbPrintersConnections;
import com.dantsu.escposprinter.exceptions.EscPosBarcodeException;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;
import com.dantsu.escposprinter.exceptions.EscPosEncodingException;
import com.dantsu.escposprinter.exceptions.EscPosParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class PrintHelper {

    /**
     * Built once at class load. getAvailableTemplates copies this map and getTemplate falls back
     * to it, so a database row can replace a built-in template's text but a blank row can never
     * leave a default key without text.
     */
    private static final Map<String, String> DEFAULT_TEMPLATES = createDefaultTemplates();

    /**
     * The suffixes v (header), row (repeated once per bill item) and n (footer) match the parts
     * buildCheckText requests through TPL_TYPE. prro_m1..m4 are the header, item, totals and
     * closing parts of the fiscal receipt. Placeholders are %name% tokens that applyValues
     * replaces literally.
     */
    private static Map<String, String> createDefaultTemplates() {
        HashMap<String, String> d = new HashMap<>();
        d.put("template_order_v", """
                [C]<font size='medium'>Заказ</font>
                
                [C]Стол: %stol%
                [C]Официант: %user%
                [C]<line/>
                """);
        // Order rows carry only code, name and quantity, with no price or sum placeholders.
        d.put("template_order_row", "[L]%code% - %nt%  \n" +
                "[R]%quant%  \n");
        d.put("template_order_n", "[C]<line/>\n");

        // The return header already contains %return_doc_label% and the return wording. Because
        // decorateReturnHeader looks for both in the filled text, it adds nothing to this
        // template.
        d.put("template_return_check_v", "[C]<font size='medium'>Чек повернення</font>\r\n" +
                "[C]%return_doc_label%\r\n" +
                "[C]\r\n" +
                "[C]<b>%magname%</b>\r\n" +
                "[C]<b>%address%</b>\r\n" +
                "[C]Кассир: %user% Чек №%numchek%\r\n" +
                "[C]<line/>\r\n");
        d.put("template_return_check_row", "[L]%code% - %nt%\r\n" +
                "[R]%quant% %ei% X %price% = %sum% %currency_short%\r\n");
        // The lines between <discount_block> and </discount_block> are dropped whole by
        // removeDiscountBlock when the check has no positive discount. This line-based form is
        // separate from the -x_block_start-/-x_block_end- markers handled by processOptionalBlock.
        d.put("template_return_check_n", "[C]<line/>\r\n" +
                "[R]<font size='tall'>Сумма: [R]%sum% %currency_short%</font>\r\n" +
                "<discount_block>\r\n" +
                "[C]<font size='tall'>Скидка: [R]%discount% %currency_short%</font>\r\n" +
                "[R]<font size='tall'>СУММА СО СКИДКОЙ: [R]%sumwd% %currency_short%</font>\r\n" +
                "</discount_block>\r\n" +
                "[L]\r\n" +
                "[L]%kastype%\r\n" +
                "[L]Дата: %date%\r\n" +
                "[L]\r\n" +
                "[C]<font size='medium'>Спасибо за покупку!</font>\r\n");

        // Several lines end in \r\r\n. The BufferedReader-based passes (removeDiscountBlock,
        // normalizePrroMarkup) read that as a line followed by an empty line.
        d.put("template_check_v", "[C]<font size='medium'>Товарний чек</font>\r\r\n" +
                "[C]*\r\r\n" +
                "[C]<b>%magname%</b>\r\r\n" +
                "[C]<b>%address%</b>\r\n" +
                "[C]Кассир: %user% Чек №%numchek%\r\r\n" +
                "[C]<line/>");
        // The header ends with <line/> and no line break, so each row begins with \r\n to start on
        // a fresh line.
        d.put("template_check_row","\r\n" +
                "[L]%code% - %nt%\r\r\n" +
                "[C]%quant% %ei% X %price% = %sum% %currency_short%\r\r\n");
        d.put("template_check_n", "[C]<line/>\r\n" +
                "[L]<font size='tall'>Сума: [R]%sum% %currency_short%</font>\r\r\n" +
                "<discount_block>\r\r\n" +
                "[L]<font size='tall'>Знижка: [R]%discount% %currency_short%</font>\r\r\n" +
                "[L]<font size='tall'>СУМА ЗІ ЗНИЖКОЮ: [R]%sumwd% %currency_short%</font>\r\r\n" +
                "</discount_block>\r\r\n" +
                "[C]%kastype%\r\r\n" +
                "[L]Дата:[R] %date%\r\r\n" +
                "[C]<font size='medium'>Дякуємо за покупку!</font>\r\r\n");

        // PRRO templates
        d.put("prro_m1", "[C][B]%ORGNM%\r\n" +
                "[C]%POINTNM%\r\n" +
                "[C]%POINTADDR%\r\n" +
                "-ipn_block_start-[C]ПН %IPN%-ipn_block_end-\r\n" +
                "[C]ІД %TIN%\r\n" +
                "[C]Касир: %CASHIER%\r\n" +
                "[HR]\r\n" +
                "[C][B]%check_title%\r\n" +
                "[HR]\r\n" +
                "[C]ЧЕК №: %cfisnum%\r\n" +
                "[C]%date_time%\r\n");
        // The etax and ukt markers wrap the excise-stamp and %uktzed% lines. buildPrroCheckText
        // keeps them only when the item has tags or a caller value. Each line break sits inside
        // its block, so a removed block takes its break with it.
        d.put("prro_m2", "[L]%rnum%. %nt%\r\n" +
                "[L]ШК %code%-etax_block_start-\r\n" +
                "[L]Акцизні марки: %etaxes%-etax_block_end-\r\n" +
                "-ukt_block_start-[L]УКТ ЗЕД: [R]%uktzed%-ukt_block_end-\r\n" +
                "[L]%quant% x %price% %currency_short% [R]%cost% %taxes%");
        // %astav%% prints the rate text followed by a literal percent sign, because only the
        // complete %astav% token is substituted. The card, discount, round and change blocks are
        // each resolved by processOptionalBlock before values are filled.
        d.put("prro_m3", "[HR]\r\n" +
                "-card_block_start-[C]ДАНІ БАНКУ\r\n[C]%card_rekv%\r\n" +
                "[HR]-card_block_end-\r\n" +
                "[L]Підсумок [R]%alsum_wd%-discount_block_start-\r\n" +
                "[L]Знижка [R]%discount%-discount_block_end-\r\n" +
                "[L]Форма оплати [R]%nm%\r\n" +
                "[L]Засоби оплати [R]%cash_or_card%\r\n" +
                "[HR]\r\n" +
                "[L]СУМА [R]%alsum% %currency_short%\r\n" +
                "[L]ПДВ %astav%% [R]%astav_sum% %currency_short%\r\n" +
                "[L]Акциз %bstav%% [R]%bstav_sum% %currency_short%\r\n" +
                "[HR]\r\n" +
                "-round_block_start-[L]Заокруглення [R]%round%-round_block_end-\r\n" +
                "[L][B]ДО СПЛАТИ [R][B]%alsum% %currency_short%\r\n" +
                "[HR]\r\n" +
                "-change_block_start-[L]Готівка [R]%nal% %currency_short%\r\n" +
                "[L]Решта [R]%change% %currency_short%\r\n" +
                "[HR]-change_block_end-\r\n");
        // This part has no QR tag. buildPrroCheckText inserts one after %advline% unless some prro
        // template already contains </qrcode>.
        d.put("prro_m4", "[C]ФН ПРРО: %CASHREGISTERNUM%\r\n" +
                "[C]online: true\r\n" +
                "[C][M][B]ДЯКУЄМО ЗА ПОКУПКУ!\r\n" +
                "[HR]\r\n" +
                "[C]%advline%");
        // getAvailableTemplates accepts a database override for this key only by its exact name,
        // unlike the prefix-matched template_ and prro_ keys.
        d.put("dayrep", "%magname%\r\n"
                + "%repname%\r\n"
                + "Сума продажів: %sumprod%\r\n"
                + "Сума повернень: %sumret%\r\n"
                + "Продаж мінус повернення: %sumclear%\r\n"
                + "Середній чек: %midch%\r\n"
                + "Кількість клієнтів: %clients%\r\n"
                + "Продаж за касами:%kasses%\r\n"
                + "Звіт виконано: %repdate%");
        return d;
    }

    /**
     * Opens a connection of the configured type, prints the markup, optionally reads the printer
     * status, and disconnects in the finally block once a printer object exists. Setup problems
     * surface as MyCustomException and bad printer states as IOException.
     */
    public static void print(Context context, PrinterConf printerConf, String escPosTextTemplate) throws EscPosConnectionException, EscPosParserException, EscPosEncodingException, EscPosBarcodeException, IOException, MyCustomException {
        DeviceConnection printerConnection = null;
        EscPosPrinter printer = null;
        try {
            switch (printerConf.connectionType()) {
                case USB:
                    // usbDeviceNumber indexes the list of USB printers attached right now. For
                    // example, with two printers attached only 0 and 1 pass the range check below.
                    UsbConnection[] usbPrinters = new UsbPrintersConnections(context).getList();
                    if (usbPrinters == null || usbPrinters.length == 0) {
                        throw new MyCustomException("Не знайдено USB принтера.");
                    }
                    if (printerConf.usbDeviceNumber() < 0 || printerConf.usbDeviceNumber() >= usbPrinters.length) {
                        throw new MyCustomException("Некорректный UsbDeviceNumber.");
                    }
                    UsbConnection usbConnection = usbPrinters[printerConf.usbDeviceNumber()];
                    UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                    // When permission is missing, a broadcast request is sent and execution
                    // continues without waiting for the user's answer. The connection is created
                    // in either case.
                    if (usbConnection != null && usbManager != null && !usbManager.hasPermission(usbConnection.getDevice())) {
                        PendingIntent permissionIntent = PendingIntent.getBroadcast(
                                context,
                                0,
                                new Intent("com.example.usbtest.USB_PERMISSION").setPackage(context.getPackageName()),
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                        );
                        usbManager.requestPermission(usbConnection.getDevice(), permissionIntent);
                    }
                    printerConnection = new UsbConnection(usbManager, usbConnection.getDevice());
                    break;
                case NETWORK:
                    printerConnection = new TcpConnection(printerConf.ip(), printerConf.port());
                    break;
                // Every connection type other than USB and NETWORK reaches this branch, including
                // NONE. printCheck and printFormattedText both refuse NONE before calling print.
                default: // Bluetooth
                    // The permission requests cast context to Activity, so print must be given an
                    // Activity for Bluetooth printers. The requests are asynchronous and do not
                    // block the printer selection that follows.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED) {
                        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 2);
                    }
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_DENIED) {
                        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.BLUETOOTH_SCAN}, 2);
                    }
                    printerConnection = BluetoothPrintersConnections.selectFirstPaired();
                    break;
            }
            // Covers every branch that produced no connection, such as no paired Bluetooth
            // printer.
            if (printerConnection == null) {
                throw new MyCustomException(context.getString(R.string.printer_connection_init_failed));
            }
            // The resolution is fixed at 203 dpi. Paper width in millimetres and characters per
            // line come from the configuration.
            printer = new EscPosPrinter(printerConnection, 203, printerConf.width(), printerConf.lettersPerLine());
            printer.setReplaceUkraineLettersToEnglish(printerConf.isReplaceUkraineLettersToEnglish());
            printer.setSetupCyrillicMethodNumber(printerConf.setupCyrillicMethodNumber());
            // Both calls pass the same fixed 160. The cutter flag only chooses the variant that
            // cuts after printing.
            if (printerConf.isCutter()) {
                printer.printFormattedTextAndCut(escPosTextTemplate, 160);
            } else {
                printer.printFormattedText(escPosTextTemplate, 160);
            }
            // Status is read after the text has already been sent. Only the listed states throw,
            // and any other status returns normally.
            if (printerConf.isCheckPrinterStatus()) {
                PrinterStatus status = printer.getPrinterStatus();
                switch (status) {
                    case COVER_IS_OPEN:
                        throw new IOException(PrinterStatus.COVER_IS_OPEN.toString());
                    case PAPER_FED_WITH_DIAG_BUTTON:
                        throw new IOException(PrinterStatus.PAPER_FED_WITH_DIAG_BUTTON.toString());
                    case PRINTING_STOPPED_DUE_TO_PAPER_END:
                        throw new IOException(PrinterStatus.PRINTING_STOPPED_DUE_TO_PAPER_END.toString());
                    case ERROR:
                        throw new IOException(PrinterStatus.ERROR.toString());
                    case OFFLINE:
                        throw new IOException(PrinterStatus.OFFLINE.toString());
                    case RECEIVING_STATUS_TIMEOUT_EXCEED:
                        // The timeout case uses its own message instead of the enum name.
                        throw new IOException("PrinterConf status receiving timeout exceed");
                }
            }
        } finally {
            // Runs whether printing or the status check succeeded or threw.
            if (printer != null) {
                printer.disconnectPrinter();
            }
        }
    }

    /**
     * Starts from a copy of the built-in defaults and lets Cheks_templ rows replace them. The
     * result therefore always contains every default key and any extra template_/prro_/dayrep
     * codes found in the table.
     */
    public static HashMap<String, String> getAvailableTemplates(Connection dbConnection) throws Exception {
        HashMap<String, String> result = new HashMap<>(DEFAULT_TEMPLATES);
        try (Statement statement = dbConnection.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT Tc, Txt FROM Cheks_templ")) {
            while (resultSet.next()) {
                String code = resultSet.getString("Tc");
                // Rows whose code has none of the accepted prefixes, or is null, are ignored.
                if (!(StringUtils.startsWith(code, "template_") || StringUtils.startsWith(code, "prro_") || StringUtils.equals(code, "dayrep"))) {
                    continue;
                }
                String value = resultSet.getString("Txt");
                // A blank database text for a code that has a default keeps the default. A blank
                // text for an unknown code is stored as is, and getTemplate then returns null for
                // it.
                if (StringUtils.isBlank(value) && DEFAULT_TEMPLATES.containsKey(code)) {
                    // Пустая запись в БД: используем default из кода.
                    continue;
                }
                result.put(code, value);
            }
        }
        return result;
    }

    /**
     * Returns null for a blank code. Otherwise it returns the map's value, falling back to the
     * built-in default when that value is missing or blank, so an unknown code with no text also
     * yields null.
     */
    public static String getTemplate(HashMap<String, String> availableTemplates, String tc) {
        if (StringUtils.isBlank(tc)) {
            return null;
        }
        String value = availableTemplates != null ? availableTemplates.get(tc) : null;
        if (StringUtils.isBlank(value)) {
            value = DEFAULT_TEMPLATES.get(tc);
        }
        return value;
    }

    /**
     * Tries the primary code, then the fallback code if the result is still blank. The fallback is
     * skipped when it is blank or equal to the primary. Callers wrap the result in defaultString,
     * so a template missing under both names becomes empty text.
     */
    public static String getTemplate(HashMap<String, String> availableTemplates, String primaryTc, String fallbackTc) {
        String value = getTemplate(availableTemplates, primaryTc);
        if (StringUtils.isBlank(value) && StringUtils.isNotBlank(fallbackTc) && !StringUtils.equals(primaryTc, fallbackTc)) {
            value = getTemplate(availableTemplates, fallbackTc);
        }
        return value;
    }

    /**
     * Groups Conf_user rows named printer_<digit>_<key> into one map per digit, then builds a
     * PrinterConf for each index from 0 to the highest seen. Returns null when the user has no
     * such rows; otherwise indexes that are missing or have connection_type None get no entry.
     */
    public static SparseArray<PrinterConf> getAvailablePrinters(Connection dbConnection, User user) throws Exception {
        SparseArray<HashMap<String, String>> tmpResult = new SparseArray<>();
        int maxIndex = -1;
        try (Statement statement = dbConnection.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT Nt, Val FROM Conf_user WHERE User=" + user.id())) {
            while (resultSet.next()) {
                String nt = resultSet.getString("Nt");
                if (StringUtils.startsWith(nt, "printer_")) {
                    // The index is the single character at position 8, so only 0 to 9 are
                    // possible. For example, printer_1_ip gives index 1 and key ip, while
                    // printer_x_ip gives -1 and is skipped. Position 9 is the separator.
                    int index = NumberUtils.toInt(StringUtils.substring(nt, 8, 9), -1);
                    // Updated before the index check, but -1 can never raise maxIndex above a real
                    // index.
                    maxIndex = Math.max(maxIndex, index);
                    if (index >= 0) {
                        String key = StringUtils.substring(nt, 10);
                        if (tmpResult.get(index) == null) {
                            tmpResult.put(index, new HashMap<>());
                        }
                        tmpResult.get(index).put(key, resultSet.getString("Val"));
                    }
                }
            }
        }
        // Reached when no row had a digit index.
        if (maxIndex < 0) {
            return null;
        } else {
            SparseArray<PrinterConf> result = new SparseArray<>(maxIndex);
            int count = maxIndex + 1;
            for (int i = 0; i < count; i++) {
                HashMap<String, String> tmpPrinterConf = tmpResult.get(i);
                // The comparison with None is case-sensitive. Other spellings reach
                // PrinterConnType.valueOf, which is given NONE as its fallback.
                if (tmpPrinterConf == null || "None".equals(tmpPrinterConf.get("connection_type"))) {
                    continue;
                }
                // The width is read from the key "with". width and letters_per_line go through
                // parsePrinterInt, so a value like 58mm still gives 58. port, usb_device_number
                // and setup_cyrillic_method_number need plain digits and become 0 otherwise.
                PrinterConf printerConf = PrinterConf.create(i,
                        tmpPrinterConf.get("name"),
                        tmpPrinterConf.get("ip"),
                        NumberUtils.toInt(tmpPrinterConf.get("port")),
                        new int[]{},
                        true,
                        parsePrinterInt(tmpPrinterConf.get("with")),
                        parsePrinterInt(tmpPrinterConf.get("letters_per_line")),
                        PrinterConnType.valueOf(StringUtils.upperCase(tmpPrinterConf.get("connection_type")), PrinterConnType.NONE),
                        BooleanUtils.toBoolean(tmpPrinterConf.get("check_printer_status")),
                        BooleanUtils.toBoolean(tmpPrinterConf.get("replace_ukraine_letters_to_english")),
                        BooleanUtils.toBoolean(tmpPrinterConf.get("cutter")),
                        NumberUtils.toInt(tmpPrinterConf.get("usb_device_number")),
                        NumberUtils.toInt(tmpPrinterConf.get("setup_cyrillic_method_number"))
                );
                result.put(i, printerConf);
            }
            return result;
        }
    }

    /**
     * Drops every line from one containing <discount_block> through the next one containing
     * </discount_block>, the tag lines included. Kept lines are rejoined with \r\n, so any
     * non-empty result ends with a line break and \n-only input comes back with \r\n endings. An
     * opening tag with no closing tag drops everything after it.
     */
    public static String removeDiscountBlock(String oldText) throws IOException {
        String newText = "";
        try (BufferedReader reader = new BufferedReader(new StringReader(oldText))) {
            boolean inBlock = false;
            String s;
            while ((s = reader.readLine()) != null) {
                if (s.contains("<discount_block>")) {
                    inBlock = true;
                    continue;
                }
                if (s.contains("</discount_block>")) {
                    inBlock = false;
                    continue;
                }
                if (!inBlock) {
                    newText = newText + s + "\r\n";
                }
            }
        }
        return newText;
    }

    /**
     * Handles one dash-style optional block: when condition is true only the markers go, and when
     * it is false the markers and everything between them go. Only the first occurrence of each
     * marker is considered, and empty text is returned unchanged.
     */
    private static String processOptionalBlock(String text, String startTag, String endTag, boolean condition) {
        if (StringUtils.isEmpty(text)) {
            return text;
        }

        int startIndex = text.indexOf(startTag);
        int endIndex = text.indexOf(endTag);
        // A missing marker, or an end marker before the start, strips whichever markers exist and
        // keeps the content whatever the condition is.
        if (startIndex < 0 || endIndex <= startIndex) {
            return text.replace(startTag, "").replace(endTag, "");
        }

        if (condition) {
            return text.substring(0, startIndex)
                    + text.substring(startIndex + startTag.length(), endIndex)
                    + text.substring(endIndex + endTag.length());
        }

        // When the block is removed, one line break touching it on each side is trimmed and a
        // single \r\n is put back if either side had one. This keeps the lines around the block
        // from merging and avoids leaving a blank line.
        String before = text.substring(0, startIndex);
        String after = text.substring(endIndex + endTag.length());

        boolean breakBefore = before.endsWith("\r\n") || before.endsWith("\n");
        if (breakBefore) {
            if (before.endsWith("\r\n")) {
                before = before.substring(0, before.length() - 2);
            } else {
                before = before.substring(0, before.length() - 1);
            }
        }

        boolean breakAfter = after.startsWith("\r\n") || after.startsWith("\n");
        if (breakAfter) {
            if (after.startsWith("\r\n")) {
                after = after.substring(2);
            } else {
                after = after.substring(1);
            }
        }

        // Example from prro_m3 with no discount: before ends with the subtotal placeholder and no
        // break, after starts with \r\n and the payment-form line. The result is the subtotal
        // line, one \r\n, then the payment-form line, with the discount line gone.
        return before + (breakBefore || breakAfter ? "\r\n" : "") + after;
    }

    /**
     * Keys include their % signs and are replaced everywhere they occur. Map order is unspecified,
     * so a value that itself contains another key may or may not be expanded. A null value leaves
     * its key in the text, because StringUtils.replace ignores a null replacement.
     */
    public static String applyValues(String templateString, HashMap<String, String> values) {
        if (StringUtils.isEmpty(templateString)) {
            return templateString;
        }
        for (Map.Entry<String, String> v : values.entrySet()) {
            templateString = StringUtils.replace(templateString, v.getKey(), v.getValue());
        }
        return templateString;
    }

    /**
     * Puts the shop address, shop name and short currency from Conf into the given map under their
     * placeholder keys and returns that same map. Other Conf names are ignored, and a later row
     * with the same name overwrites an earlier one.
     */
    public static HashMap<String, String> addConfNameValue(Connection dbConnection, HashMap<String, String> values) throws SQLException {
        try (Statement statement = dbConnection.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT Nt, Val FROM Conf")) {
            while (resultSet.next()) {
                String nt = resultSet.getString("Nt");
                switch (nt) {
                    case "Address":
                        values.put("%address%", resultSet.getString("Val"));
                        break;
                    case "Magname":
                        values.put("%magname%", resultSet.getString("Val"));
                        break;
                    case "currency_short":
                        values.put("%currency_short%", resultSet.getString("Val"));
                        break;
                }
            }
        }
        return values;
    }

    // Собирает текст чека по шаблонам (заголовок, строки, итог).
    public static String buildCheckText(Context context, Connection dbConnection, User user, BillHeader header, ArrayList<BillItem> billItems, PayType payType, TPL_TYPE tpl, Map<String, String> extraValues) throws Exception {
        // Fiscal checks are built entirely by buildPrroCheckText, so none of the regular template
        // logic below applies to them.
        if (tpl == TPL_TYPE.FISCAL_CHECK) {
            return buildPrroCheckText(context, dbConnection, user, header, billItems, payType, extraValues);
        }
        HashMap<String, String> templates = getAvailableTemplates(dbConnection);
        HashMap<String, String> templateParts = addConfNameValue(dbConnection, new HashMap<>());
        // Uses the device's current time at build time, not a time stored with the check.
        templateParts.put("%date%", new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(new Date()));
        templateParts.put("%user%", user.name());
        templateParts.put("%numchek%", String.valueOf(header.number()));
        templateParts.put("%allquant%", Util.qtyToString(0, header != null ? header.qtyTotal() : 0));
        boolean isReturnCheck = header != null && header.ncReturn() > 0;
        // Prefers the Kas text stored with the check in Cheks. The fallback is the database string
        // for the pay type and the user's kasm.
        String kasName = loadCheckKasName(dbConnection, header != null ? header.number() : 0, payType.toDatabaseString(user.kasm()));
        // For a return check, ncReturn is the number of the original document. Its fiscal order
        // number from Fiscal is preferred, and the plain number is used otherwise.
        String returnDocNumber = isReturnCheck ? loadReturnDocumentNumber(dbConnection, header.ncReturn()) : "";
        String returnDocumentLabel = isReturnCheck ? buildReturnDocumentLabel(returnDocNumber) : "";
        CheckPaymentValues paymentValues = loadCheckPaymentValues(dbConnection, header, payType);
        templateParts.put("%nal%", Util.priceToString(paymentValues.cashProvided));
        templateParts.put("%change%", Util.priceToString(paymentValues.change));
        // A non-empty extra value wins over the computed pay type, pay form and cash-desk name.
        // The loop below then copies every extra entry over these, empty ones included.
        templateParts.put("%paytype%", extraValues != null ? StringUtils.defaultIfEmpty(extraValues.get("%paytype%"), getPayType(payType, user.kasm())) : getPayType(payType, user.kasm()));
        templateParts.put("%payform%", extraValues != null ? StringUtils.defaultIfEmpty(extraValues.get("%payform%"), getPayForm(payType, user.kasm())) : getPayForm(payType, user.kasm()));
        templateParts.put("%kastype%", extraValues != null ? StringUtils.defaultIfEmpty(extraValues.get("%kastype%"), kasName) : kasName);
        templateParts.put("%return_doc_num%", returnDocNumber);
        templateParts.put("%return_doc_label%", returnDocumentLabel);
        // Extra values are applied last among the header values, so a caller can override any
        // placeholder set above, such as %date% or %numchek%. The footer totals are put after the
        // item loop and override extras with the same keys.
        if (extraValues != null) {
            for (Map.Entry<String, String> stringStringEntry : extraValues.entrySet()) {
                templateParts.put(stringStringEntry.getKey(), stringStringEntry.getValue());
            }
        }

        // Each part is looked up under a locale-specific name, then under the TPL_TYPE default
        // name, and becomes empty text if neither exists. The header is filled before decoration
        // so that decorateReturnHeader can see whether the return wording and label are already
        // present.
        String templateHeader = applyValues(StringUtils.defaultString(getTemplate(templates, tpl.getName("v", Locale.getDefault()), tpl.getDefaultName("v"))), templateParts);
        templateHeader = decorateReturnHeader(templateHeader, isReturnCheck, "Чек повернення", returnDocumentLabel);
        String templateRow = StringUtils.defaultString(getTemplate(templates, tpl.getName("row", Locale.getDefault()), tpl.getDefaultName("row")));
        CheckDiscountValues discountValues = loadCheckDiscountValues(dbConnection, header);
        String bodyText = "";
        double alsum = 0;
        for (BillItem billItem : billItems) {

            // Discount-card entries are neither printed nor counted in the item total.
            if (billItem.isDiscountCard()) {
                continue;
            }

            // Excise stamps are listed only when the user has excise enabled, each on its own
            // \n-terminated line. They reach the receipt only through a %etax% placeholder, which
            // the default row templates do not contain.
            String etaxText = "";
            if (user.isEtax() && billItem.tags().size() > 0) {
                for (int i = 0; i < billItem.tags().size(); i++) {
                    etaxText = etaxText + "Акцизна марка: " + billItem.tags().get(i) + "\n";
                }
            }

            // Item placeholders are substituted first with replaceEach, then shared values with
            // applyValues. That order makes %sum% in a row the line total while the same token in
            // the footer later means the check total. For example, 3 × 12.50 gives a row %sum% of
            // 37.50.
            bodyText += applyValues(StringUtils.replaceEach(templateRow,
                    ArrayUtils.add(new String[]{
                            "%code%",
                            "%nt%",
                            "%quant%",
                            "%ei%",
                            "%price%",
                            "%sum%"},
                            "%etax%"),
                    ArrayUtils.add(new String[]{
                            billItem.code(),
                            billItem.name(),
                            Util.qtyToString(billItem.measureUnit(), billItem.qty()),
                            Util.measureUnitToString(billItem.measureUnit()),
                            Util.priceToString(billItem.price()),
                            Util.priceToString(billItem.qty() * billItem.price()),
                    }, etaxText)
            ), templateParts);

            alsum += billItem.qty() * billItem.price();
        }
        // A positive Sum stored in Cheks replaces the item total and is treated as the amount
        // after discount.
        if (discountValues.finalSum > 0) {
            alsum = discountValues.finalSum;
        }
        double discountMoney = discountValues.totalDiscount;

        // Example: items total 100, with Cheks Sum 90 and Discount 10. This gives %sum% 100
        // (before discount), %discount% 10 and %sumwd% 90.
        templateParts.put("%sum%", Util.priceToString(alsum + discountMoney));
        templateParts.put("%discount%", Util.priceToString(discountMoney));
        templateParts.put("%sumwd%", Util.priceToString(alsum));

        String templateFooter = StringUtils.defaultString(getTemplate(templates, tpl.getName("n", Locale.getDefault()), tpl.getDefaultName("n")));
        // The default regular footers use the line-form discount block, so these dash-marker calls
        // only change custom templates. processOptionalBlock returns text without these markers
        // unchanged.
        templateFooter = processOptionalBlock(templateFooter,
                "-discount_block_start-",
                "-discount_block_end-",
                discountMoney > 0);
        templateFooter = processOptionalBlock(templateFooter,
                "-change_block_start-",
                "-change_block_end-",
                paymentValues.cashProvided > 0 || paymentValues.change > 0);
        // The line-form discount block is removed only when the discount is zero or negative, and
        // placeholders are filled after that removal.
        templateFooter = applyValues(discountMoney <= 0 ? removeDiscountBlock(templateFooter) : templateFooter, templateParts);

        // Nothing is inserted between the parts, so each template must supply its own line breaks.
        return templateHeader + bodyText + templateFooter;
    }

    /**
     * Assembles a fiscal receipt from prro_m1 (header), prro_m2 (one per item), prro_m3 (totals
     * and payment) and prro_m4 (closing and QR). Organisation data comes from a PrroConf and
     * totals from extra values or Cheks. The shorthand markup is converted to printer tags at the
     * end.
     */
    private static String buildPrroCheckText(Context context, Connection dbConnection, User user, BillHeader header, ArrayList<BillItem> billItems, PayType payType, Map<String, String> extraValues) throws Exception {
        HashMap<String, String> templates = getAvailableTemplates(dbConnection);

        String template1 = StringUtils.defaultString(getTemplate(templates, "prro_m1"));
        String template2 = StringUtils.defaultString(getTemplate(templates, "prro_m2"));
        String template3 = StringUtils.defaultString(getTemplate(templates, "prro_m3"));
        String template4 = StringUtils.defaultString(getTemplate(templates, "prro_m4"));

        boolean isReturnCheck = header != null && header.ncReturn() > 0;
        String returnDocNumber = isReturnCheck ? loadReturnDocumentNumber(dbConnection, header.ncReturn()) : "";
        String returnDocumentLabel = isReturnCheck ? buildReturnDocumentLabel(returnDocNumber) : "";
        String checkTitle = isReturnCheck
                ? "ЧЕК ПОВЕРНЕННЯ"
                : "ФІСКАЛЬНИЙ ЧЕК";

        // A register number in the extra values selects the matching PrroConf. Without a match the
        // user's first PrroConf is used, and with none at all the fields below become empty
        // strings and zero rates.
        String extraCashRegNum = extraValues != null ? extraValues.get("%CASHREGISTERNUM%") : null;
        PrroConf prroConf = null;
        if (user.prroConfList() != null) {
            for (PrroConf item : user.prroConfList()) {
                if (StringUtils.isNotEmpty(extraCashRegNum) && StringUtils.equals(item.cashRegNum, extraCashRegNum)) {
                    prroConf = item;
                    break;
                }
            }
            if (prroConf == null && user.prroConfList().size() > 0) {
                prroConf = user.prroConfList().get(0);
            }
        }
        HashMap<String, String> prroConfParts = addConfNameValue(dbConnection, new HashMap<>());
        if (prroConf != null) {
            prroConfParts.put("%ORGNM%", StringUtils.defaultString(prroConf.orgName));
            prroConfParts.put("%POINTNM%", StringUtils.defaultString(prroConf.pointName));
            prroConfParts.put("%POINTADDR%", StringUtils.defaultString(prroConf.pointAddress));
            prroConfParts.put("%IPN%", StringUtils.defaultString(prroConf.ipn));
            prroConfParts.put("%TIN%", StringUtils.defaultString(prroConf.tin));
            prroConfParts.put("%CASHIER%", StringUtils.defaultString(prroConf.cashier));
            prroConfParts.put("%CASHREGISTERNUM%", StringUtils.defaultIfEmpty(extraCashRegNum, prroConf.cashRegNum));
            prroConfParts.put("%astav%", Util.priceToString(prroConf.aStav));
            prroConfParts.put("%bstav%", Util.priceToString(prroConf.bStav));
        } else {
            prroConfParts.put("%ORGNM%", "");
            prroConfParts.put("%POINTNM%", "");
            prroConfParts.put("%POINTADDR%", "");
            prroConfParts.put("%IPN%", "");
            prroConfParts.put("%TIN%", "");
            prroConfParts.put("%CASHIER%", "");
            prroConfParts.put("%CASHREGISTERNUM%", StringUtils.defaultString(extraCashRegNum));
            prroConfParts.put("%astav%", "0");
            prroConfParts.put("%bstav%", "0");
        }
        // defaultString replaces only null, so an empty extra %cfisnum% prints an empty number.
        // For %date_time% below, an empty value also falls back to the current time.
        prroConfParts.put("%cfisnum%", extraValues != null ? StringUtils.defaultString(extraValues.get("%cfisnum%"), String.valueOf(header.number())) : String.valueOf(header.number()));
        prroConfParts.put("%date_time%", extraValues != null ? StringUtils.defaultIfEmpty(extraValues.get("%date_time%"), new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(new Date())) : new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(new Date()));

        CheckDiscountValues discountValues = loadCheckDiscountValues(dbConnection, header);
        // The totals start as 0 and are replaced after the item loop. Item rows copy the map
        // before that, so a total placeholder used inside prro_m2 renders as 0.
        prroConfParts.put("%alsum_wd%", "0");
        prroConfParts.put("%discount%", "0");
        prroConfParts.put("%alsum%", "0");
        prroConfParts.put("%nm%", extraValues != null ? StringUtils.defaultIfEmpty(extraValues.get("%nm%"), getPayForm(payType, user.kasm())) : getPayForm(payType, user.kasm()));
        // Defaults to the pay form chosen just above, so both payment lines show the same text
        // unless the caller supplies this value.
        prroConfParts.put("%cash_or_card%", extraValues != null ? StringUtils.defaultIfEmpty(extraValues.get("%cash_or_card%"), prroConfParts.get("%nm%")) : prroConfParts.get("%nm%"));
        prroConfParts.put("%nal%", extraValues != null ? StringUtils.defaultString(extraValues.get("%nal%"), "0") : "0");
        prroConfParts.put("%change%", extraValues != null ? StringUtils.defaultString(extraValues.get("%change%"), "0") : "0");
        // The rate sums are read from the extra keys %asum% and %bsum%, not from keys that match
        // these placeholder names.
        prroConfParts.put("%astav_sum%", extraValues != null ? StringUtils.defaultString(extraValues.get("%asum%"), "0") : "0");
        prroConfParts.put("%bstav_sum%", extraValues != null ? StringUtils.defaultString(extraValues.get("%bsum%"), "0") : "0");
        prroConfParts.put("%round%", extraValues != null ? StringUtils.defaultString(extraValues.get("%round%"), "0") : "0");
        prroConfParts.put("%advline%", extraValues != null ? StringUtils.defaultString(extraValues.get("%advline%"), "") : "");
        prroConfParts.put("%card_rekv%", extraValues != null ? StringUtils.defaultString(extraValues.get("%card_rekv%"), "") : "");
        prroConfParts.put("%qrcode%", extraValues != null ? StringUtils.defaultString(extraValues.get("%qrcode%"), "") : "");

        prroConfParts.put("%allquant%", Util.qtyToString(0, header.qtyTotal()));
        prroConfParts.put("%check_title%", checkTitle);
        prroConfParts.put("%return_doc_num%", returnDocNumber);
        prroConfParts.put("%return_doc_label%", returnDocumentLabel);

        // The IPN line survives only when the chosen PrroConf has a non-empty IPN.
        String mainHeaderTemplate = processOptionalBlock(template1,
                "-ipn_block_start-",
                "-ipn_block_end-",
                StringUtils.isNotEmpty(prroConfParts.get("%IPN%")));
        // Placeholders are filled first, then the literal fiscal-title phrase is swapped for
        // checkTitle, so a custom header that hard-codes the phrase still shows the return title.
        // For a sale the swap replaces the phrase with itself.
        String headerText = decorateReturnHeader(
                replaceReceiptTitleForReturn(applyValues(mainHeaderTemplate, prroConfParts), checkTitle),
                isReturnCheck, checkTitle, returnDocumentLabel);
        StringBuilder itemsText = new StringBuilder();
        int rowNumber = 1;
        double headerAlsum = 0;
        for (BillItem billItem : billItems) {
            if (billItem.isDiscountCard()) {
                continue;
            }
            // Each row works on its own copy, so per-item values never leak into later rows or
            // into the totals part.
            HashMap<String, String> itemValues = new HashMap<>(prroConfParts);
            // Row numbers count only printed items, because discount-card entries are skipped
            // before this point.
            itemValues.put("%rnum%", String.valueOf(rowNumber++));
            itemValues.put("%code%", billItem.code());
            itemValues.put("%nt%", billItem.name());
            itemValues.put("%quant%", Util.qtyToString(billItem.measureUnit(), billItem.qty()));
            itemValues.put("%ei%", Util.measureUnitToString(billItem.measureUnit()));
            itemValues.put("%price%", Util.priceToString(billItem.price()));
            itemValues.put("%cost%", Util.priceToString(billItem.qty() * billItem.price()));
            String taxSymbols = "";
            if (prroConf != null) {
                // Maps the item's c2 code to a tax letter from the PrroConf. Codes 1 and 4 both
                // use the first letter, and any code outside 1 to 4 prints no letter.
                taxSymbols = switch (billItem.c2()) {
                    case 1 -> StringUtils.defaultString(prroConf.taxLitera1);
                    case 2 -> StringUtils.defaultString(prroConf.taxLitera2);
                    case 3 -> StringUtils.defaultString(prroConf.taxLitera3);
                    case 4 -> StringUtils.defaultString(prroConf.taxLitera1);
                    default -> "";
                };
            }
            itemValues.put("%taxes%", taxSymbols);
            String etaxes = StringUtils.join(billItem.tags(), ", ");
            itemValues.put("%etaxes%", etaxes);
            // Per-item customs codes arrive as extra values keyed by item code. For example, code
            // 123 is looked up as %uktzed_123%.
            itemValues.put("%uktzed%", extraValues != null ? StringUtils.defaultString(extraValues.get("%uktzed_" + billItem.code() + "%")) : "");
            String itemTemplate = processOptionalBlock(template2,
                    "-etax_block_start-",
                    "-etax_block_end-",
                    StringUtils.isNotEmpty(etaxes));
            itemTemplate = processOptionalBlock(itemTemplate,
                    "-ukt_block_start-",
                    "-ukt_block_end-",
                    StringUtils.isNotEmpty(itemValues.get("%uktzed%")));
            // If a custom prro_m2 puts [L]%quant% straight after other text, a \r\n is inserted
            // before its first occurrence so that the quantity line starts on a new line.
            if (!StringUtils.contains(itemTemplate, "\r\n[L]%quant%") && !StringUtils.contains(itemTemplate, "\n[L]%quant%")) {
                itemTemplate = StringUtils.replaceOnce(itemTemplate, "[L]%quant%", "\r\n[L]%quant%");
            }
            // Guarantees a line break between consecutive rows even when a rendered row does not
            // end with one.
            if (itemsText.length() > 0 && !StringUtils.endsWithAny(itemsText, "\n", "\r")) {
                itemsText.append("\r\n");
            }
            String renderedItem = applyValues(itemTemplate, itemValues);
            itemsText.append(renderedItem);
            if (!StringUtils.endsWithAny(renderedItem, "\n", "\r")) {
                itemsText.append("\r\n");
            }
            headerAlsum += billItem.qty() * billItem.price();
        }

        // Precedence for the total is a parseable extra %alsum%, then a positive Cheks Sum, then
        // the sum of qty × price over printed items.
        double alsum = NumberUtils.toDouble(extraValues != null ? extraValues.get("%alsum%") : null,
                discountValues.finalSum > 0 ? discountValues.finalSum : headerAlsum);
        double discountMoney = NumberUtils.toDouble(extraValues != null ? extraValues.get("%discount%") : null, discountValues.totalDiscount);
        // %alsum_wd% is the amount before discount. For example, alsum 90 and discount 10 give 100
        // unless the caller supplies the value.
        prroConfParts.put("%alsum_wd%", Util.priceToString(NumberUtils.toDouble(extraValues != null ? extraValues.get("%alsum_wd%") : null, alsum + discountMoney)));
        prroConfParts.put("%discount%", Util.priceToString(discountMoney));
        prroConfParts.put("%alsum%", Util.priceToString(alsum));
        // Cash and change are parsed back from their strings. Text that is not a plain number
        // parses as 0, which then hides the change block.
        double cashProvided = NumberUtils.toDouble(prroConfParts.get("%nal%"));
        double change = NumberUtils.toDouble(prroConfParts.get("%change%"));

        // Blocks are resolved in the order card, discount, round, change, and placeholders are
        // filled only after all four. The conditions therefore test the raw values, and
        // substituted text can never contain live block markers.
        String templateBody = applyValues(
                processOptionalBlock(
                        processOptionalBlock(
                                processOptionalBlock(
                                        processOptionalBlock(template3,
                                                "-card_block_start-",
                                                "-card_block_end-",
                                                StringUtils.isNotEmpty(prroConfParts.get("%card_rekv%"))),
                                        "-discount_block_start-",
                                        "-discount_block_end-",
                                        discountMoney > 0),
                                "-round_block_start-",
                                "-round_block_end-",
                                NumberUtils.toDouble(prroConfParts.get("%round%")) != 0),
                        "-change_block_start-",
                        "-change_block_end-",
                        cashProvided > 0 || change > 0),
                prroConfParts);
        // Bonus text from the caller goes right after the totals part, on its own line.
        String clientBonusInfo = extraValues != null ? StringUtils.trimToEmpty(extraValues.get("%client_bonus_info%")) : "";
        if (StringUtils.isNotEmpty(clientBonusInfo)) {
            if (!StringUtils.endsWithAny(templateBody, "\n", "\r")) {
                templateBody += "\r\n";
            }
            templateBody += clientBonusInfo + "\r\n";
        }
        // The QR line is added only when no prro part already has a </qrcode> tag, so a custom
        // template controls the QR position itself.
        boolean useQrAfterAdvLine = !containsQrTagInTemplates(mainHeaderTemplate, template2, template3, template4);
        if (useQrAfterAdvLine) {
            template4 = ensureQrCodeAfterAdvLine(template4);
        }
        String templateQrcode = applyValues(template4, prroConfParts);

        // Conversion runs once over the joined text, so [HR], [B] and [M] work in every part,
        // including text that came from extra values.
        return normalizePrroMarkup(headerText + itemsText + templateBody + templateQrcode);
    }

    /**
     * Returns the trimmed Kas text stored with the check in Cheks. It falls back to the given name
     * for a non-positive number, a missing row or an empty value.
     */
    private static String loadCheckKasName(Connection dbConnection, long docNumber, String fallbackKasName) throws SQLException {
        if (docNumber <= 0) {
            return fallbackKasName;
        }
        try (PreparedStatement preparedStatement = dbConnection.prepareStatement("SELECT `Kas` FROM `Cheks` WHERE `Nc`=? LIMIT 1")) {
            preparedStatement.setLong(1, docNumber);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    String mainKasName = StringUtils.trimToEmpty(resultSet.getString("Kas"));
                    if (StringUtils.isNotEmpty(mainKasName)) {
                        return mainKasName;
                    }
                }
            }
        }
        return fallbackKasName;
    }

    /**
     * Reads Sum, Discount and Chds for the check. All three stay 0 when the connection or header
     * is missing, the number is not positive or no row exists.
     */
    private static CheckDiscountValues loadCheckDiscountValues(Connection dbConnection, BillHeader header) throws SQLException {
        CheckDiscountValues values = new CheckDiscountValues();
        if (dbConnection == null || header == null || header.number() <= 0) {
            return values;
        }
        try (PreparedStatement preparedStatement = dbConnection.prepareStatement("SELECT `Sum`, `Discount`, `Chds` FROM `Cheks` WHERE `Nc`=? LIMIT 1")) {
            preparedStatement.setLong(1, header.number());
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    values.finalSum = resultSet.getDouble("Sum");
                    values.totalDiscount = resultSet.getDouble("Discount");
                    values.checkDiscount = resultSet.getDouble("Chds");
                }
            }
        }
        return values;
    }

    /**
     * Works out how much cash the customer handed over and the change due. Card payments and
     * checks without a stored row leave both at 0.
     */
    private static CheckPaymentValues loadCheckPaymentValues(Connection dbConnection, BillHeader header, PayType payType) throws SQLException {
        CheckPaymentValues values = new CheckPaymentValues();
        if (dbConnection == null || header == null || header.number() <= 0) {
            return values;
        }

        double paymentSum = 0;
        double nalAmount = 0;
        String kasName = "";
        try (PreparedStatement paymentStatement = dbConnection.prepareStatement("SELECT `Sum`, `Nal`, `Kas` FROM `Cheks` WHERE `Nc`=? LIMIT 1")) {
            paymentStatement.setLong(1, header.number());
            try (ResultSet paymentResultSet = paymentStatement.executeQuery()) {
                if (paymentResultSet.next()) {
                    paymentSum = paymentResultSet.getDouble("Sum");
                    nalAmount = paymentResultSet.getDouble("Nal");
                    kasName = StringUtils.trimToEmpty(paymentResultSet.getString("Kas"));
                }
            }
        }

        // The pay type given by the caller wins, and the stored Kas text decides only when it is
        // null. The Kas prefix tests below apply in either case.
        PayType effectivePayType = payType != null ? payType : PayType.fromDatabaseString(kasName);
        boolean isCombined = effectivePayType == PayType.COMBINED
                || StringUtils.startsWithIgnoreCase(kasName, "Комбинированная оплата")
                || StringUtils.startsWithIgnoreCase(kasName, "Комбінована оплата");

        // For combined payments the cash part comes from Kas_soplata. For example, Sum 150 and
        // cash 200 give change 50, and cash below the sum gives change 0 rather than a negative
        // value.
        if (isCombined) {
            try (PreparedStatement combinedCashStatement = dbConnection.prepareStatement("SELECT `Nal` FROM `Kas_soplata` WHERE `Ndoc`=? LIMIT 1")) {
                combinedCashStatement.setLong(1, header.number());
                try (ResultSet combinedCashResultSet = combinedCashStatement.executeQuery()) {
                    if (combinedCashResultSet.next()) {
                        values.cashProvided = DiscountHelper.roundMoney(combinedCashResultSet.getDouble("Nal"));
                        values.change = Math.max(0, DiscountHelper.roundMoney(values.cashProvided - paymentSum));
                    }
                }
            }
            return values;
        }

        // A check is treated as cash when the pay type says so or when the Kas text starts with
        // either cash-desk wording.
        boolean isCashPayment = effectivePayType == PayType.CASH
                || StringUtils.startsWithIgnoreCase(kasName, "Кассовое место")
                || StringUtils.startsWithIgnoreCase(kasName, "Готівкова каса");

        if (isCashPayment) {
            // Nal holds the amount handed over. When it is 0 the exact sum is assumed, so Sum 80
            // with Nal 0 gives cash 80 and change 0.
            values.cashProvided = DiscountHelper.roundMoney(nalAmount > 0 ? nalAmount : paymentSum);
            values.change = Math.max(0, DiscountHelper.roundMoney(values.cashProvided - paymentSum));
        }
        return values;
    }

    /**
     * Returns the fiscal order number recorded in Fiscal for the document. It falls back to the
     * plain document number as text, or an empty string for a non-positive number.
     */
    private static String loadReturnDocumentNumber(Connection dbConnection, long docNumber) throws SQLException {
        if (docNumber <= 0) {
            return "";
        }
        try (PreparedStatement preparedStatement = dbConnection.prepareStatement("SELECT `OrderTaxNum` FROM `Fiscal` WHERE `Nc`=? AND `OrderTaxNum`<>'' LIMIT 1")) {
            preparedStatement.setLong(1, docNumber);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    String orderTaxNum = StringUtils.trimToEmpty(resultSet.getString("OrderTaxNum"));
                    if (StringUtils.isNotEmpty(orderTaxNum)) {
                        return orderTaxNum;
                    }
                }
            }
        }
        return String.valueOf(docNumber);
    }

    /**
     * A blank number gives an empty label, which decorateReturnHeader and the %return_doc_label%
     * placeholder both treat as no label.
     */
    private static String buildReturnDocumentLabel(String returnDocNumber) {
        if (StringUtils.isBlank(returnDocNumber)) {
            return "";
        }

        return "Повернення для документа № " + returnDocNumber;
    }

    /**
     * For return checks, prepends a centred title line and a label line when the filled header
     * lacks them. The title comes first. Sale checks pass through unchanged.
     */
    private static String decorateReturnHeader(String text, boolean isReturnCheck, String checkTitle, String returnDocumentLabel) {
        if (!isReturnCheck) {
            return text;
        }

        StringBuilder prefix = new StringBuilder();
        // Any case-insensitive occurrence of the return stem counts as a title, so a custom header
        // that mentions a return in any wording gets no extra title.
        if (!containsReturnMarker(text)) {
            prefix.append("[C]<font size='medium'>").append(checkTitle).append("</font>\r\n");
        }
        // The label is added only when it is non-blank and not already in the text, compared
        // without regard to case.
        if (StringUtils.isNotBlank(returnDocumentLabel) && !StringUtils.containsIgnoreCase(text, returnDocumentLabel)) {
            prefix.append("[C]").append(returnDocumentLabel).append("\r\n");
        }
        return prefix.length() > 0 ? prefix + StringUtils.defaultString(text) : text;
    }

    /**
     * Matches the common stem of the return wording, so different word endings are all recognised.
     */
    private static boolean containsReturnMarker(String text) {
        return StringUtils.containsIgnoreCase(text, "повернен");
    }

    /**
     * Returns the text unchanged when either argument is empty. Otherwise every occurrence of the
     * fiscal-title phrase is replaced, not just the first.
     */
    private static String replaceReceiptTitleForReturn(String text, String titleReplacement) {
        if (StringUtils.isEmpty(text) || StringUtils.isEmpty(titleReplacement)) {
            return text;
        }

        return StringUtils.replace(text, "ФІСКАЛЬНИЙ ЧЕК", titleReplacement);
    }

    /**
     * Converts the fiscal shorthand line by line: [HR] becomes <line/>, and [B] and [M] become
     * tags wrapping the rest of the line after its leading alignment tag. Lines without shorthand
     * pass unchanged apart from being rejoined with \r\n, which is why the preview can run regular
     * receipts through it too.
     */
    private static String normalizePrroMarkup(String text) throws IOException {
        if (StringUtils.isEmpty(text)) {
            return text;
        }

        StringBuilder result = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new StringReader(text))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // A [HR] line is replaced in place with <line/> and no other shorthand on that
                // line is processed.
                if (StringUtils.contains(line, "[HR]")) {
                    result.append(line.replace("[HR]", "<line/>")).append("\r\n");
                    continue;
                }

                String align = "";
                String body = line;
                // Only a leading alignment tag is split off. Later [L], [C] or [R] tags stay in
                // the body for inline alignment.
                if (StringUtils.startsWithAny(line, "[C]", "[L]", "[R]")) {
                    align = line.substring(0, 3);
                    body = line.substring(3);
                }

                // [B] or [M] anywhere in the body styles the whole body, not just the text after
                // the marker.
                boolean bold = StringUtils.contains(body, "[B]");
                boolean medium = StringUtils.contains(body, "[M]");
                body = body.replace("[B]", "").replace("[M]", "");

                if (medium) {
                    body = "<font size='medium'>" + body + "</font>";
                }
                // Bold wraps the size tag. For example, [C][M][B]X becomes [C]<b><font
                // size='medium'>X</font></b>.
                if (bold) {
                    body = "<b>" + body + "</b>";
                }

                result.append(align).append(body).append("\r\n");
            }
        }
        return result.toString();
    }

    /**
     * Case-insensitive search for a closing QR tag. Null entries simply do not match.
     */
    private static boolean containsQrTagInTemplates(String... templates) {
        if (templates == null) {
            return false;
        }

        for (String template : templates) {
            if (StringUtils.containsIgnoreCase(template, "</qrcode>")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts the QR line right after the first %advline%, or at the end when that placeholder is
     * absent. The tag is added before placeholders are filled, so %qrcode% is substituted along
     * with the rest.
     */
    private static String ensureQrCodeAfterAdvLine(String template) {
        if (StringUtils.isEmpty(template)) {
            return template;
        }
        if (StringUtils.contains(template, "%advline%")) {
            return StringUtils.replaceOnce(template, "%advline%", "%advline%\r\n[C]<qrcode size='30'>%qrcode%</qrcode>");
        }
        return template + "\r\n[C]<qrcode size='30'>%qrcode%</qrcode>";
    }

    /**
     * Builds exactly the text printCheck would print and renders it with the same width logic as
     * any formatted-text preview.
     */
    public static CharSequence buildCheckPreview(Context context, Connection dbConnection, User user, BillHeader header, ArrayList<BillItem> billItems, PayType payType, TPL_TYPE tpl, Map<String, String> extraValues) throws Exception {
        String text = buildCheckText(context, dbConnection, user, header, billItems, payType, tpl, extraValues);
        return buildFormattedTextPreview(dbConnection, user, text);
    }

    public static void saveCheckCopy(Connection dbConnection, long docNumber, String text) throws SQLException {
        saveCheckCopy(dbConnection, docNumber, text, null);
    }

    /**
     * Stores a printed copy in Cheks_print. Nothing is written for a missing connection, a
     * non-positive number or blank text. Without a date the Dt column is left out of the insert.
     */
    public static void saveCheckCopy(Connection dbConnection, long docNumber, String text, Date printDate) throws SQLException {
        if (dbConnection == null || docNumber <= 0 || StringUtils.isBlank(text)) {
            return;
        }
        if (printDate != null) {
            try (PreparedStatement preparedStatement = dbConnection.prepareStatement("INSERT INTO `Cheks_print`(`Nc`, `Txt`, `Dt`) VALUES (?,?,?)")) {
                preparedStatement.setLong(1, docNumber);
                preparedStatement.setString(2, text);
                preparedStatement.setTimestamp(3, new Timestamp(printDate.getTime()));
                preparedStatement.executeUpdate();
            }
        } else {
            try (PreparedStatement preparedStatement = dbConnection.prepareStatement("INSERT INTO `Cheks_print`(`Nc`, `Txt`) VALUES (?,?)")) {
                preparedStatement.setLong(1, docNumber);
                preparedStatement.setString(2, text);
                preparedStatement.executeUpdate();
            }
        }
    }

    /**
     * Caches the text of non-fiscal checks using the check's own date. Every exception from
     * building or saving is swallowed, so callers never learn whether a copy was stored.
     */
    public static void cacheRegularCheckCopyQuietly(Context context, Connection dbConnection, User user, BillHeader header, ArrayList<BillItem> billItems, PayType payType, TPL_TYPE tpl, Map<String, String> extraValues) {
        if (tpl == TPL_TYPE.FISCAL_CHECK || dbConnection == null || header == null || header.number() <= 0) {
            return;
        }
        try {
            String text = buildCheckText(context, dbConnection, user, header, billItems, payType, tpl, extraValues);
            saveCheckCopy(dbConnection, header.number(), text, header.date());
        } catch (Exception ignored) {
            // Ошибки при сохранении копии чека игнорируются.
        }
    }

    /**
     * The text goes through normalizePrroMarkup first, so fiscal shorthand previews the same way
     * it prints.
     */
    public static CharSequence buildFormattedTextPreview(Connection dbConnection, User user, String text) throws Exception {
        int previewWidth = resolvePreviewWidth(dbConnection, user);
        return formatEscPosTextForPreview(normalizePrroMarkup(text), previewWidth);
    }

    /**
     * The width is the larger of the printer-derived width and minWidth. For example, a 32-column
     * printer and minWidth 40 give 40.
     */
    public static CharSequence buildFormattedTextPreview(Connection dbConnection, User user, String text, int minWidth) throws Exception {
        int previewWidth = Math.max(resolvePreviewWidth(dbConnection, user), minWidth);
        return formatEscPosTextForPreview(normalizePrroMarkup(text), previewWidth);
    }

    /**
     * Uses the printer with key 0. SparseArray.get looks up by key, not by position, so without
     * printer 0 the default applies even if other printers exist.
     */
    private static int resolvePreviewWidth(Connection dbConnection, User user) throws Exception {
        SparseArray<PrinterConf> printerList = getAvailablePrinters(dbConnection, user);
        if (printerList != null && printerList.size() > 0) {
            PrinterConf printerConf = printerList.get(0);
            if (printerConf != null) {
                int lettersPerLine = printerConf.lettersPerLine();
                int widthPaperSize = mapPaperWidthToChars(printerConf.width());

                // When both values are known the narrower wins. For example, 48 letters per line
                // on 58 mm paper (32 columns) gives 32.
                if (lettersPerLine > 0 && widthPaperSize > 0) {
                    return Math.min(lettersPerLine, widthPaperSize);
                }
                if (lettersPerLine > 0) {
                    return lettersPerLine;
                }
                if (widthPaperSize > 0) {
                    return widthPaperSize;
                }
            }
        }
        // Default column count when no usable printer setting exists.
        return 32;
    }

    /**
     * Renders each markup line as one or more fixed-width preview lines. Alignment becomes space
     * padding and font size and bold become spans.
     */
    private static CharSequence formatEscPosTextForPreview(String text, int lineWidth) {
        if (StringUtils.isEmpty(text)) {
            return text;
        }

        SpannableStringBuilder result = new SpannableStringBuilder();
        // String.split drops trailing empty strings, so blank lines at the very end of the text
        // are not shown.
        String[] lines = text.replace("\r", "").split("\n");
        for (String rawLine : lines) {
            String line = expandInlineAlignment(rawLine, lineWidth);
            Alignment alignment = detectAlignment(line);

            // Any <line/> makes the whole line a full-width rule, and other text on that line is
            // not shown.
            if (containsLineTag(line)) {
                result.append(StringUtils.repeat('─', lineWidth)).append("\n");
                continue;
            }

            // QR blocks are not drawn in the preview. A line left with only tags or spaces is
            // skipped entirely rather than shown as a blank line.
            if (StringUtils.containsIgnoreCase(line, "<qrcode")) {
                line = removeTagBlock(line, "qrcode");
                if (StringUtils.isBlank(stripDecorationTags(removeAlignmentTag(line)))) {
                    continue;
                }
            }

            List<FontSegment> segments = parseFontSegments(stripDecorationTags(removeAlignmentTag(line)));
            appendWrappedSegments(result, segments, alignment, lineWidth);
        }
        return result;
    }

    /**
     * Turns inline alignment tags inside a line into space padding, measuring text in printer
     * columns. A line with no inline tag, empty text or a non-positive width is returned
     * unchanged.
     */
    private static String expandInlineAlignment(String line, int lineWidth) {
        if (StringUtils.isEmpty(line) || lineWidth <= 0) {
            return line;
        }

        Alignment baseAlignment = detectAlignment(line);
        String withoutBaseAlignment = removeAlignmentTag(line);
        Matcher matcher = Pattern.compile("\\[(C|L|R)\\]").matcher(withoutBaseAlignment);

        List<String> chunks = new ArrayList<>();
        List<Alignment> chunkAlignments = new ArrayList<>();
        int index = 0;
        Alignment currentAlignment = baseAlignment;
        boolean hasInlineAlignment = false;
        // Each chunk is stored with the alignment in force before it. The first chunk takes the
        // line's leading alignment and later chunks take the tag that precedes them.
        while (matcher.find()) {
            chunks.add(withoutBaseAlignment.substring(index, matcher.start()));
            chunkAlignments.add(currentAlignment);
            currentAlignment = parseAlignmentFlag(matcher.group(1));
            index = matcher.end();
            hasInlineAlignment = true;
        }
        if (!hasInlineAlignment) {
            return line;
        }

        chunks.add(withoutBaseAlignment.substring(index));
        chunkAlignments.add(currentAlignment);

        String expanded;
        if (chunks.size() == 2) {
            String left = chunks.get(0);
            String right = chunks.get(1);
            Alignment rightAlignment = chunkAlignments.get(1);
            int leftWidth = measureDisplayWidth(left);
            int rightWidth = measureDisplayWidth(right);
            // Example with width 32 and [L]Total: [R]100.00: left measures 7 and right 6, giving
            // gap 19, so the result is exactly 32 columns. An overlong pair still keeps one space
            // between its halves.
            int gap = Math.max(1, lineWidth - leftWidth - rightWidth);
            if (rightAlignment == Alignment.RIGHT) {
                expanded = left + StringUtils.repeat(' ', gap) + right;
            } else if (rightAlignment == Alignment.CENTER) {
                // A centred second chunk puts the smaller half of the gap before it. For example,
                // gap 5 gives 2 spaces before and 3 after.
                int leftPadding = gap / 2;
                int rightPadding = gap - leftPadding;
                expanded = left + StringUtils.repeat(' ', leftPadding) + right + StringUtils.repeat(' ', rightPadding);
            } else {
                expanded = left + StringUtils.repeat(' ', gap) + right;
            }
        } else {
            // With three or more chunks the inline tags are dropped and the chunks are joined
            // without padding.
            StringBuilder sb = new StringBuilder();
            for (String chunk : chunks) {
                sb.append(chunk);
            }
            expanded = sb.toString();
        }

        // The leading alignment is put back so that detectAlignment still sees it afterwards.
        return buildAlignmentPrefix(baseAlignment) + expanded;
    }

    /**
     * C and R map to centre and right. Anything else, including L, maps to left.
     */
    private static Alignment parseAlignmentFlag(String value) {
        if (StringUtils.equalsIgnoreCase(value, "C")) {
            return Alignment.CENTER;
        }
        if (StringUtils.equalsIgnoreCase(value, "R")) {
            return Alignment.RIGHT;
        }
        return Alignment.LEFT;
    }

    private static String buildAlignmentPrefix(Alignment alignment) {
        return switch (alignment) {
            case CENTER -> "[C]";
            case RIGHT -> "[R]";
            default -> "[L]";
        };
    }

    /**
     * Counts printer columns: characters times the width factor of their font. For example, <font
     * size='wide'>AB</font> measures 4 and <font size='tall'>AB</font> measures 2.
     */
    private static int measureDisplayWidth(String value) {
        int width = 0;
        for (FontSegment segment : parseFontSegments(stripDecorationTags(value))) {
            if (StringUtils.isEmpty(segment.text)) {
                continue;
            }
            width += segment.text.length() * segment.widthFactor;
        }
        return width;
    }

    /**
     * Only a leading tag counts. A line with [L] or with no tag is left-aligned.
     */
    private static Alignment detectAlignment(String line) {
        if (StringUtils.startsWith(line, "[C]")) {
            return Alignment.CENTER;
        }
        if (StringUtils.startsWith(line, "[R]")) {
            return Alignment.RIGHT;
        }
        return Alignment.LEFT;
    }

    /**
     * Removes just a leading tag. Tags later in the line are left for stripDecorationTags.
     */
    private static String removeAlignmentTag(String line) {
        if (StringUtils.startsWith(line, "[C]") || StringUtils.startsWith(line, "[L]") || StringUtils.startsWith(line, "[R]")) {
            return line.substring(3);
        }
        return line;
    }

    private static String stripDecorationTags(String text) {
        if (StringUtils.isEmpty(text)) {
            return text;
        }

        // Теги U/I удаляются, текст внутри них остаётся.
        String result = text.replaceAll("(?i)</?u>", "").replaceAll("(?i)</?i>", "");

        // Для preview нам не нужен QR-код как реальный код, только его текстовое представление.
        result = replaceWithContent(result, "qrcode");
        // Barcodes are likewise reduced to their text.
        result = replaceWithContent(result, "barcode");

        // Every alignment tag is removed wherever it appears, so inline tags that
        // expandInlineAlignment did not expand are not shown as text.
        result = result.replace("[L]", "").replace("[C]", "").replace("[R]", "");
        return result;
    }

    /**
     * Matching is case-insensitive, spans line breaks, accepts attributes in the opening tag and
     * stops at the nearest closing tag. quoteReplacement keeps $ and backslashes in the content
     * literal.
     */
    private static String replaceWithContent(String text, String tagName) {
        Matcher matcher = Pattern.compile("(?is)<" + tagName + "[^>]*>(.*?)</" + tagName + ">").matcher(text);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(matcher.group(1)));
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    /**
     * Removes the whole tag block including its content, with the same matching rules as
     * replaceWithContent.
     */
    private static String removeTagBlock(String text, String tagName) {
        if (StringUtils.isEmpty(text)) {
            return text;
        }
        return text.replaceAll("(?is)<" + tagName + "[^>]*>.*?</" + tagName + ">", "");
    }

    /**
     * Pads a finished preview line to lineWidth according to its alignment. Empty input gives an
     * empty builder, and a line already at or beyond the width is returned as is.
     */
    private static SpannableStringBuilder applyAlignment(SpannableStringBuilder line, Alignment alignment, int usedWidth, int lineWidth) {
        if (line == null || line.length() == 0) {
            return new SpannableStringBuilder();
        }
        if (usedWidth >= lineWidth) {
            return line;
        }

        int freeSpace = lineWidth - usedWidth;
        switch (alignment) {
            case CENTER:
                // Centring puts the smaller half of the free space on the left. For example, 5
                // free columns give 2 spaces before and 3 after.
                int leftPadding = freeSpace / 2;
                int rightPadding = freeSpace - leftPadding;
                return new SpannableStringBuilder(StringUtils.repeat(' ', leftPadding))
                        .append(line)
                        .append(StringUtils.repeat(' ', rightPadding));
            case RIGHT:
                return new SpannableStringBuilder(StringUtils.repeat(' ', freeSpace)).append(line);
            case LEFT:
            default:
                return line;
        }
    }

    private static boolean containsLineTag(String line) {
        return StringUtils.containsIgnoreCase(line, "<line/>");
    }

    private static String extractTagContent(String line, String tagName) {
        Matcher matcher = Pattern.compile("(?is)<" + tagName + "[^>]*>(.*?)</" + tagName + ">").matcher(line);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * Lays the styled characters out in lines of at most lineWidth columns, wrapping per character
     * rather than per word. Each wrapped piece is aligned separately and ends with \n.
     */
    private static void appendWrappedSegments(SpannableStringBuilder result,
                                              List<FontSegment> segments,
                                              Alignment alignment,
                                              int lineWidth) {
        if (segments == null || segments.isEmpty()) {
            result.append('\n');
            return;
        }

        SpannableStringBuilder currentLine = new SpannableStringBuilder();
        int currentWidth = 0;

        for (FontSegment segment : segments) {
            if (StringUtils.isEmpty(segment.text)) {
                continue;
            }

            for (int i = 0; i < segment.text.length(); i++) {
                char character = segment.text.charAt(i);
                int characterWidth = segment.widthFactor;

                // Wraps before a character that would overflow. For example, with width 32 a
                // 40-column plain line becomes 32 characters, then 8 characters aligned on their
                // own.
                if (currentWidth + characterWidth > lineWidth) {
                    result.append(applyAlignment(currentLine, alignment, currentWidth, lineWidth)).append('\n');
                    currentLine = new SpannableStringBuilder();
                    currentWidth = 0;
                }

                int start = currentLine.length();
                currentLine.append(character);

                // Spans cover single characters, so styles survive any wrap point. Padding added
                // by applyAlignment stays unstyled.
                if (segment.sizeMultiplier != 1f) {
                    currentLine.setSpan(new RelativeSizeSpan(segment.sizeMultiplier), start, start + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (segment.bold) {
                    currentLine.setSpan(new StyleSpan(Typeface.BOLD), start, start + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                currentWidth += characterWidth;
            }
        }

        result.append(applyAlignment(currentLine, alignment, currentWidth, lineWidth)).append('\n');
    }

    /**
     * Splits a line into runs of text that share one width factor, size multiplier and bold state.
     * Recognised tags are <font ...>, </font>, <b> and </b>, and one stack holds the outer style.
     * Empty input yields one empty plain segment.
     */
    private static List<FontSegment> parseFontSegments(String line) {
        List<FontSegment> result = new ArrayList<>();
        if (StringUtils.isEmpty(line)) {
            result.add(new FontSegment("", 1, 1f, false));
            return result;
        }

        Deque<FontSegment> stack = new ArrayDeque<>();
        FontSegment current = new FontSegment("", 1, 1f, false);

        int index = 0;
        while (index < line.length()) {
            int fontOpenIndex = indexOfIgnoreCase(line, "<font", index);
            int fontCloseIndex = indexOfIgnoreCase(line, "</font>", index);
            int boldOpenIndex = indexOfIgnoreCase(line, "<b>", index);
            int boldCloseIndex = indexOfIgnoreCase(line, "</b>", index);

            // Picks whichever of the four tags comes first from the current position. Absent tags
            // are -1.
            int nextTagIndex = minPositive(
                    minPositive(fontOpenIndex, fontCloseIndex),
                    minPositive(boldOpenIndex, boldCloseIndex)
            );

            if (nextTagIndex < 0) {
                current.text += line.substring(index);
                break;
            }

            if (nextTagIndex > index) {
                current.text += line.substring(index, nextTagIndex);
            }

            // An opening font tag closes the current run, saves its style on the stack and starts
            // a run sized from the tag's size attribute.
            if (nextTagIndex == fontOpenIndex) {
                int tagEndIndex = line.indexOf('>', fontOpenIndex);
                // An opening font tag with no closing > ends parsing, and the text after it is
                // dropped.
                if (tagEndIndex < 0) {
                    break;
                }
                result.add(current);
                stack.push(current);

                String fontTag = line.substring(fontOpenIndex, tagEndIndex + 1);
                current = deriveFontSegment(fontTag, current);
                index = tagEndIndex + 1;
                continue;
            }
            // Closing tags pop whatever style was pushed last, whether it came from a font or a
            // bold tag. An empty stack restores the plain style.
            if (nextTagIndex == fontCloseIndex) {
                result.add(current);
                current = stack.isEmpty() ? new FontSegment("", 1, 1f, false) : stack.pop();
                // A fresh segment with the restored style is started, so the text pushed earlier
                // is not appended to twice.
                current = new FontSegment("", current.widthFactor, current.sizeMultiplier, current.bold);
                index = fontCloseIndex + 7;
                continue;
            }
            // Bold keeps the current font size and width and only switches bold on.
            if (nextTagIndex == boldOpenIndex) {
                result.add(current);
                stack.push(current);
                current = new FontSegment("", current.widthFactor, current.sizeMultiplier, true);
                index = boldOpenIndex + 3;
                continue;
            }

            // The only remaining case is </b>, whose tag is 4 characters long.
            result.add(current);
            current = stack.isEmpty() ? new FontSegment("", 1, 1f, false) : stack.pop();
            current = new FontSegment("", current.widthFactor, current.sizeMultiplier, current.bold);
            index = boldCloseIndex + 4;
        }

        result.add(current);
        return mergeEmptySegments(result);
    }

    private static int indexOfIgnoreCase(String text, String search, int startIndex) {
        return text.toLowerCase(java.util.Locale.ROOT).indexOf(search.toLowerCase(java.util.Locale.ROOT), startIndex);
    }

    /**
     * Treats negative values as not found. 0 is a real position, so a tag at the very start of the
     * line is still picked.
     */
    private static int minPositive(int left, int right) {
        if (left < 0) {
            return right;
        }
        if (right < 0) {
            return left;
        }
        return Math.min(left, right);
    }

    /**
     * Takes the first run of digits. For example, 58mm gives 58 and abc gives 0, and blank or null
     * also gives 0.
     */
    private static int parsePrinterInt(String value) {
        if (StringUtils.isBlank(value)) {
            return 0;
        }

        Matcher matcher = Pattern.compile("(\\d+)").matcher(value);
        if (matcher.find()) {
            return NumberUtils.toInt(matcher.group(1));
        }

        return NumberUtils.toInt(value);
    }

    /**
     * Maps the size attribute to a column width factor and a preview text multiplier: wide 2/1.2,
     * tall 1/1.4, big 2/1.6, medium 1/1.2, any other name 1/1. A tag without a size keeps the
     * current values, and bold is always inherited.
     */
    private static FontSegment deriveFontSegment(String fontTag, FontSegment current) {
        int widthFactor = current.widthFactor;
        float sizeMultiplier = current.sizeMultiplier;

        Matcher sizeMatcher = Pattern.compile("(?i)size=['\"]?([a-z]+)['\"]?").matcher(fontTag);
        if (sizeMatcher.find()) {
            String sizeName = sizeMatcher.group(1).toLowerCase(java.util.Locale.ROOT);
            switch (sizeName) {
                case "wide":
                    widthFactor = 2;
                    sizeMultiplier = 1.2f;
                    break;
                case "tall":
                    widthFactor = 1;
                    sizeMultiplier = 1.4f;
                    break;
                case "big":
                    widthFactor = 2;
                    sizeMultiplier = 1.6f;
                    break;
                case "medium":
                    widthFactor = 1;
                    sizeMultiplier = 1.2f;
                    break;
                default:
                    widthFactor = 1;
                    sizeMultiplier = 1f;
                    break;
            }
        }

        return new FontSegment("", widthFactor, sizeMultiplier, current.bold);
    }

    /**
     * Skips a segment when the last kept segment has no text and this one either has no text too
     * or has the same width, size and boldness.
     */
    private static List<FontSegment> mergeEmptySegments(List<FontSegment> segments) {
        List<FontSegment> result = new ArrayList<>();
        for (FontSegment segment : segments) {
            if (result.isEmpty()) {
                result.add(segment);
                continue;
            }

            FontSegment previous = result.get(result.size() - 1);
            if ((StringUtils.isEmpty(previous.text) && StringUtils.isEmpty(segment.text))
                    || (previous.widthFactor == segment.widthFactor
                    && previous.sizeMultiplier == segment.sizeMultiplier
                    && previous.bold == segment.bold
                    && StringUtils.isEmpty(previous.text))) {
                continue;
            }

            result.add(segment);
        }
        return result;
    }

    private enum Alignment {
        LEFT,
        CENTER,
        RIGHT
    }

    /**
     * One run of preview text with uniform style. widthFactor is the number of printer columns per
     * character, sizeMultiplier the relative text size for RelativeSizeSpan, and text grows by
     * appending while a line is parsed.
     */
    private static class FontSegment {
        String text;
        int widthFactor;
        float sizeMultiplier;
        boolean bold;

        FontSegment(String text, int widthFactor, float sizeMultiplier, boolean bold) {
            this.text = text;
            this.widthFactor = widthFactor;
            this.sizeMultiplier = sizeMultiplier;
            this.bold = bold;
        }
    }

    /**
     * Values read from one Cheks row. All are 0 when the row was not read.
     */
    private static class CheckDiscountValues {
        double finalSum;
        double totalDiscount;
        double checkDiscount;
    }

    /**
     * Cash handed over and change due, both 0 unless loadCheckPaymentValues found a cash or
     * combined payment.
     */
    private static class CheckPaymentValues {
        double cashProvided;
        double change;
    }

    /**
     * Prints a check on printer 0. It silently does nothing when no printer is configured, printer
     * 0 is absent or its type is NONE, unlike printFormattedText, which throws in those cases.
     */
    public static void printCheck(Context context, Connection dbConnection, User user, BillHeader header, ArrayList<BillItem> billItems, PayType payType, TPL_TYPE tpl, Map<String, String> extraValues) throws Exception {
        SparseArray<PrinterConf> printerConfigList = getAvailablePrinters(dbConnection, user);
        if (printerConfigList == null || printerConfigList.size() == 0) return;
        PrinterConf printerConfig = printerConfigList.get(0);
        if (printerConfig != null && printerConfig.connectionType() != PrinterConnType.NONE) {
            print(context, printerConfig, buildCheckText(context, dbConnection, user, header, billItems, payType, tpl, extraValues));
        }
    }

    /**
     * Sends already formatted markup to printer 0 and raises a user-facing error when no usable
     * printer is configured.
     */
    public static void printFormattedText(Context context, Connection dbConnection, User user, String text) throws Exception {
        SparseArray<PrinterConf> printerConfigList = getAvailablePrinters(dbConnection, user);
        if (printerConfigList == null || printerConfigList.size() == 0) {
            throw new MyCustomException(context.getString(R.string.receipt_printer_not_set));
        }
        PrinterConf printerConfig = printerConfigList.get(0);
        if (printerConfig == null || printerConfig.connectionType() == PrinterConnType.NONE) {
            throw new MyCustomException(context.getString(R.string.receipt_printer_not_set));
        }
        print(context, printerConfig, text);
    }

    private static String getKasType(PayType payType, int kasm) {
        return switch (payType) {
            case COMBINED -> App.getContext().getString(R.string.combined_payment) + " N" + kasm;
            case CREDIT_CASH -> App.getContext().getString(R.string.credit_cash_n) + kasm;
            case CREDIT_BANK -> App.getContext().getString(R.string.bank_cash_n) + kasm;
            default -> App.getContext().getString(R.string.cash_place_n) + kasm;
        };
    }

    /**
     * Only combined and bank payments get their own wording. Every other pay type prints as cash.
     */
    private static String getPayType(PayType payType, int kasm) {
        return switch (payType) {
            case COMBINED -> "КОМБІНОВАНА";
            case CREDIT_BANK -> "БЕЗГОТІВКОВА";
            default -> "ГОТІВКОВА";
        };
    }

    /**
     * Short form of the same mapping as getPayType: combined, card, and cash for every other pay
     * type.
     */
    private static String getPayForm(PayType payType, int kasm) {
        return switch (payType) {
            case COMBINED -> "КОМБ.";
            case CREDIT_BANK -> "КАРТКА";
            default -> "ГОТІВКА";
        };
    }

    /**
     * Определяет количество символов в строке на основе ширины бумаги
     */
    private static int mapPaperWidthToChars(int widthMm) {
        // Paper width in millimetres to columns. For example, 58 mm gives 32, 72 mm gives 42, 80
        // mm gives 48, and a non-positive width gives 0 to mean unknown.
        if (widthMm <= 0) {
            return 0;
        }
        if (widthMm <= 60) {
            return 32;
        } else if (widthMm <= 72) {
            return 42;
        } else {
            return 48;
        }
    }

}
