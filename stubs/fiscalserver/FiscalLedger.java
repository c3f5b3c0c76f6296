// Stand-in for the fiscal (tax) server's register ledger behind the PRRO signing server: it keeps,
// per registered software register, the shift state, the next local number, the fiscal numbers it
// issued, the shift's documents and running totals, and answers the commands and documents that
// AsyncPrro, SamplesCmd, SamplesXml and the POSTerminal classes write. No transport here: the HTTP
// signing server (SigningServer) and any other transport hand it the decoded texts.
package fiscalserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

public class FiscalLedger {
    public static final Charset CP1251 = Charset.forName("windows-1251");
    static final ZoneId KYIV = ZoneId.of("Europe/Kiev");
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    /** A refusal the fiscal server answers with instead of a result. */
    public static class Refused extends Exception {
        public Refused(String message) {
            super(message);
        }
    }

    static class Doc {
        String numFiscal, docClass, docType, docSubType;
        long numLocal;
        Instant at;
    }

    static class Part {
        int ordersCount;
        double sum;
        final Map<Integer, Object[]> payForms = new TreeMap<>(); // code -> {name, sum}
        final Map<Integer, Object[]> taxes = new TreeMap<>(); // type -> {name, letter, prc, turnover, sum}
    }

    static class Shift {
        long id;
        String openFiscalNum, zRepFiscalNum, zRepXml, cashier;
        Instant opened, closed;
        double serviceInput, serviceOutput;
        final Part real = new Part(), ret = new Part();
        final List<Doc> docs = new ArrayList<>();
    }

    static class Register {
        String numFiscal, name, orgName, pointName, address, tin, ipn;
        long numLocal;
        long nextLocalNum = 1;
        Shift current, last;
        final List<Shift> shifts = new ArrayList<>();
        final Map<String, String> sales = new LinkedHashMap<>(); // fiscal number of each sale -> its doc type
    }

    private final Map<String, Register> registers = new LinkedHashMap<>();
    private long lastFiscalNum = 1000000000L;
    private long lastShiftId = 0;

    /** Registers a software register of a tax object, as the tax service does before it may work. */
    public synchronized void register(String numFiscal, String name, String orgName, String pointName, String address, String tin, String ipn) {
        Register r = new Register();
        r.numFiscal = numFiscal;
        r.name = name;
        r.orgName = orgName;
        r.pointName = pointName;
        r.address = address;
        r.tin = tin;
        r.ipn = ipn;
        r.numLocal = registers.size() + 1;
        registers.put(numFiscal, r);
    }

    private Register registerOf(String numFiscal) throws Refused {
        Register r = registers.get(numFiscal == null ? "" : numFiscal.trim());
        if (r == null) throw new Refused("ПРРО " + numFiscal + " не зареєстровано");
        return r;
    }

    // ---------------------------------------------------------------- commands

    /** Answers a command (JSON text) with the answer JSON text. */
    public synchronized String command(String json) throws Refused {
        JsonObject cmd;
        try {
            cmd = JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Refused("Невірний формат команди");
        }
        String name = str(cmd, "Command");
        JsonObject out = new JsonObject();
        switch (name) {
            case "TransactionsRegistrarState": {
                Register r = registerOf(str(cmd, "NumFiscal"));
                Shift s = r.current;
                out.addProperty("NextLocalNum", r.nextLocalNum);
                out.addProperty("ShiftState", s != null ? 1 : 0);
                // This is always false here, because the ledger has no way to close a register,
                // whereas the fiscal server reports true for a closed register.
                out.addProperty("Closed", false);
                out.addProperty("ZRepPresent", s != null && s.zRepFiscalNum != null);
                if (s != null) {
                    out.addProperty("ShiftId", s.id);
                    out.addProperty("OpenShiftFiscalNum", s.openFiscalNum);
                    out.addProperty("Name", s.cashier);
                }
                if ("true".equalsIgnoreCase(str(cmd, "IncludeTaxObject"))) out.add("TaxObject", taxObject(r));
                return out.toString();
            }
            case "Objects": {
                JsonArray objects = new JsonArray();
                for (Register r : registers.values()) objects.add(taxObject(r));
                out.add("TaxObjects", objects);
                return out.toString();
            }
            case "LastShiftTotals": {
                Register r = registerOf(str(cmd, "NumFiscal"));
                Shift s = r.current != null ? r.current : r.last;
                out.addProperty("ShiftState", r.current != null ? 1 : 0);
                out.addProperty("ZRepPresent", s != null && s.zRepFiscalNum != null);
                if (s != null) out.add("Totals", totals(s));
                return out.toString();
            }
            case "Documents": {
                Register r = registerOf(str(cmd, "NumFiscal"));
                Shift s = shiftByOpenNum(r, str(cmd, "OpenShiftFiscalNum"));
                JsonArray docs = new JsonArray();
                for (Doc d : s.docs) {
                    JsonObject o = new JsonObject();
                    o.addProperty("NumFiscal", d.numFiscal);
                    o.addProperty("NumLocal", d.numLocal);
                    o.addProperty("DocDateTime", ISO.format(d.at.atZone(KYIV)));
                    o.addProperty("DocClass", d.docClass);
                    o.addProperty(d.docClass.equals("Check") ? "CheckDocType" : "DocType", d.docType);
                    if (d.docSubType != null) o.addProperty("CheckDocSubType", d.docSubType);
                    // Revoked and Storned are always false here because the ledger takes no revoke
                    // or storno documents. The fiscal server sets them on documents that were
                    // revoked or reversed.
                    o.addProperty("Revoked", false);
                    o.addProperty("Storned", false);
                    docs.add(o);
                }
                out.addProperty("Timestamp", ISO.format(Instant.now().atZone(KYIV)));
                out.add("Documents", docs);
                return out.toString();
            }
            case "Shifts": {
                Register r = registerOf(str(cmd, "NumFiscal"));
                Instant from, to;
                try {
                    from = OffsetDateTime.parse(str(cmd, "From")).toInstant();
                    to = OffsetDateTime.parse(str(cmd, "To")).toInstant();
                } catch (RuntimeException e) {
                    throw new Refused("Невірний період");
                }
                JsonArray shifts = new JsonArray();
                for (Shift s : r.shifts) {
                    Instant end = s.closed != null ? s.closed : Instant.now();
                    if (end.isBefore(from) || s.opened.isAfter(to)) continue;
                    JsonObject o = new JsonObject();
                    o.addProperty("ShiftId", s.id);
                    o.addProperty("OpenShiftFiscalNum", s.openFiscalNum);
                    o.addProperty("OpenDate", ISO.format(s.opened.atZone(KYIV)));
                    if (s.closed != null) o.addProperty("CloseDate", ISO.format(s.closed.atZone(KYIV)));
                    if (s.zRepFiscalNum != null) o.addProperty("ZRepFiscalNum", s.zRepFiscalNum);
                    shifts.add(o);
                }
                out.add("Shifts", shifts);
                return out.toString();
            }
            case "ZRepExt": {
                Register r = registerOf(str(cmd, "RegistrarNumFiscal"));
                if (!"OriginalXml".equals(str(cmd, "Type"))) throw new Refused("Невідомий тип: " + str(cmd, "Type"));
                for (Shift s : r.shifts) {
                    if (str(cmd, "NumFiscal").equals(s.zRepFiscalNum)) {
                        out.addProperty("Data", Base64.getEncoder().encodeToString(s.zRepXml.getBytes(CP1251)));
                        return out.toString();
                    }
                }
                throw new Refused("Z-звіт " + str(cmd, "NumFiscal") + " не знайдено");
            }
            default:
                throw new Refused("Невідома команда: " + name);
        }
    }

    private Shift shiftByOpenNum(Register r, String openNum) throws Refused {
        for (Shift s : r.shifts) if (s.openFiscalNum.equals(openNum)) return s;
        throw new Refused("Зміну " + openNum + " не знайдено");
    }

    private static JsonObject taxObject(Register r) {
        JsonObject o = new JsonObject();
        o.addProperty("OrgName", r.orgName);
        o.addProperty("Name", r.pointName);
        o.addProperty("Address", r.address);
        o.addProperty("Tin", r.tin);
        if (r.ipn != null) o.addProperty("Ipn", r.ipn);
        JsonObject reg = new JsonObject();
        reg.addProperty("Name", r.name);
        reg.addProperty("NumFiscal", Long.parseLong(r.numFiscal));
        reg.addProperty("NumLocal", r.numLocal);
        reg.addProperty("Closed", false);
        JsonArray regs = new JsonArray();
        regs.add(reg);
        o.add("TransactionsRegistrars", regs);
        return o;
    }

    private static JsonObject totals(Shift s) {
        JsonObject t = new JsonObject();
        t.addProperty("ServiceInput", round(s.serviceInput));
        t.addProperty("ServiceOutput", round(s.serviceOutput));
        t.add("Real", part(s.real));
        t.add("Ret", part(s.ret));
        return t;
    }

    private static JsonObject part(Part p) {
        JsonObject o = new JsonObject();
        o.addProperty("OrdersCount", p.ordersCount);
        o.addProperty("Sum", round(p.sum));
        JsonArray pay = new JsonArray();
        for (Map.Entry<Integer, Object[]> e : p.payForms.entrySet()) {
            JsonObject f = new JsonObject();
            f.addProperty("PayFormCode", e.getKey());
            f.addProperty("PayFormName", (String) e.getValue()[0]);
            f.addProperty("Sum", round((Double) e.getValue()[1]));
            pay.add(f);
        }
        o.add("PayForm", pay);
        JsonArray tax = new JsonArray();
        for (Map.Entry<Integer, Object[]> e : p.taxes.entrySet()) {
            Object[] v = e.getValue();
            JsonObject f = new JsonObject();
            f.addProperty("Type", e.getKey());
            f.addProperty("Name", (String) v[0]);
            f.addProperty("Letter", (String) v[1]);
            f.addProperty("Prc", (Double) v[2]);
            f.addProperty("Sign", false);
            f.addProperty("Turnover", round((Double) v[3]));
            f.addProperty("Sum", round((Double) v[4]));
            f.addProperty("SourceSum", round((Double) v[3]));
            tax.add(f);
        }
        o.add("Tax", tax);
        return o;
    }

    // ---------------------------------------------------------------- documents

    /** Registers a document (CHECK or ZREP XML) and answers with the ticket XML. */
    public synchronized String document(String xml) throws Refused {
        Element root;
        try {
            Document dom = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(CP1251)));
            root = dom.getDocumentElement();
        } catch (Exception e) {
            throw new Refused("Документ не є коректним XML: " + e.getMessage());
        }
        boolean zrep = root.getTagName().equals("ZREP");
        if (!zrep && !root.getTagName().equals("CHECK")) throw new Refused("Невідомий документ " + root.getTagName());
        Element head = child(root, zrep ? "ZREPHEAD" : "CHECKHEAD");
        if (head == null) throw new Refused("Немає заголовка документа");
        Register r = registerOf(text(head, "CASHREGISTERNUM"));
        if (!r.tin.equals(text(head, "TIN"))) throw new Refused("ЄДРПОУ/ДРФО не відповідає реєстрації ПРРО");
        long localNum = parseLong(text(head, "ORDERNUM"));
        if (localNum != r.nextLocalNum) {
            throw new Refused("Невірний локальний номер документа " + localNum + ", очікується " + r.nextLocalNum);
        }
        int docType = zrep ? -1 : (int) parseLong(text(head, "DOCTYPE"));
        int subType = zrep ? -1 : (int) parseLong(defaultIfEmpty(text(head, "DOCSUBTYPE"), "0"));
        Shift s = r.current;
        Doc d = new Doc();
        d.docClass = zrep ? "ZRep" : "Check";
        if (docType == 100) {
            if (s != null) throw new Refused("Зміну вже відкрито");
            d.docType = "OpenShift";
        } else {
            if (s == null) throw new Refused("Зміну не відкрито");
            if (s.zRepFiscalNum != null && docType != 101) throw new Refused("Z-звіт зміни вже створено");
        }
        Instant now = Instant.now();
        d.numFiscal = String.valueOf(++lastFiscalNum);
        d.numLocal = localNum;
        d.at = now;
        if (zrep) {
            d.docType = "ZRep";
            s.zRepFiscalNum = d.numFiscal;
            s.zRepXml = xml;
        } else if (docType == 100) {
            s = new Shift();
            s.id = ++lastShiftId;
            s.openFiscalNum = d.numFiscal;
            s.opened = now;
            s.cashier = text(head, "CASHIER");
            r.current = s;
            r.shifts.add(s);
        } else if (docType == 101) {
            d.docType = "CloseShift";
            s.closed = now;
            r.current = null;
            r.last = s;
        } else if (docType == 0 && (subType == 2 || subType == 4)) {
            double sum = parseDouble(text(child(root, "CHECKTOTAL"), "SUM"));
            if (sum <= 0) throw new Refused("Сума службового документа має бути додатною");
            if (subType == 4 && sum > cashInDrawer(s) + 0.001) throw new Refused("Сума винесення перевищує готівку в касі");
            d.docType = subType == 2 ? "ServiceIn" : "ServiceOut";
            if (subType == 2) s.serviceInput += sum; else s.serviceOutput += sum;
        } else if (docType == 0 && (subType == 0 || subType == 1)) {
            sale(r, s, root, head, subType == 1);
            d.docType = "SaleGoods";
            d.docSubType = subType == 1 ? "CheckReturn" : "CheckGoods";
            r.sales.put(d.numFiscal, d.docSubType);
        } else {
            // Any other type or subtype is refused here, for example the offline-session documents
            // 102 and 103 and the advance-receipt subtype 3, which the fiscal server accepts.
            throw new Refused("Непідтримуваний тип документа " + docType + "/" + subType);
        }
        s.docs.add(d);
        r.nextLocalNum++;
        return "<?xml version=\"1.0\" encoding=\"windows-1251\"?>\n<TICKET>"
                + "<UID>" + defaultIfEmpty(text(head, "UID"), UUID.randomUUID().toString().toUpperCase(Locale.US)) + "</UID>"
                + "<ORDERDATE>" + DateTimeFormatter.ofPattern("ddMMyyyy").format(now.atZone(KYIV)) + "</ORDERDATE>"
                + "<ORDERTIME>" + DateTimeFormatter.ofPattern("HHmmss").format(now.atZone(KYIV)) + "</ORDERTIME>"
                + "<ORDERNUM>" + localNum + "</ORDERNUM>"
                + "<ORDERTAXNUM>" + d.numFiscal + "</ORDERTAXNUM>"
                + "<ERRORCODE>0</ERRORCODE></TICKET>";
    }

    private static double cashInDrawer(Shift s) {
        Object[] realCash = s.real.payForms.get(0), retCash = s.ret.payForms.get(0);
        return s.serviceInput - s.serviceOutput + (realCash == null ? 0 : (Double) realCash[1]) - (retCash == null ? 0 : (Double) retCash[1]);
    }

    /** A sale or a return: its total must match its payments, a return must name a sale of this register. */
    private void sale(Register r, Shift s, Element root, Element head, boolean isReturn) throws Refused {
        double total = parseDouble(text(child(root, "CHECKTOTAL"), "SUM"));
        List<Element> pays = rows(child(root, "CHECKPAY"));
        if (pays.isEmpty()) throw new Refused("Чек без форм оплати");
        double paid = 0;
        for (Element p : pays) paid += parseDouble(text(p, "SUM"));
        if (Math.abs(paid - total) > 0.005) throw new Refused("Сума оплат " + fmt(paid) + " не дорівнює сумі чека " + fmt(total));
        if (rows(child(root, "CHECKBODY")).isEmpty()) throw new Refused("Чек без товарів");
        if (isReturn) {
            String retNum = text(head, "ORDERRETNUM");
            if (!"CheckGoods".equals(r.sales.get(retNum))) throw new Refused("Чек продажу " + retNum + " для повернення не знайдено");
        }
        Part part = isReturn ? s.ret : s.real;
        part.ordersCount++;
        part.sum += total;
        for (Element p : pays) {
            int code = (int) parseLong(text(p, "PAYFORMCD"));
            Object[] v = part.payForms.computeIfAbsent(code, k -> new Object[]{text(p, "PAYFORMNM"), 0d});
            v[1] = (Double) v[1] + parseDouble(text(p, "SUM"));
        }
        for (Element t : rows(child(root, "CHECKTAX"))) {
            int type = (int) parseLong(text(t, "TYPE"));
            double prc = parseDouble(text(t, "PRC"));
            Object[] v = part.taxes.computeIfAbsent(type, k -> new Object[]{text(t, "NAME"), text(t, "LETTER"), prc, 0d, 0d});
            v[3] = (Double) v[3] + parseDouble(text(t, "TURNOVER"));
            v[4] = (Double) v[4] + parseDouble(text(t, "SUM"));
        }
    }

    // ---------------------------------------------------------------- helpers

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static Element child(Element parent, String tag) {
        if (parent == null) return null;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(tag)) return (Element) n;
        }
        return null;
    }

    private static List<Element> rows(Element parent) {
        List<Element> list = new ArrayList<>();
        if (parent == null) return list;
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element && ((Element) nodes.item(i)).getTagName().equals("ROW")) list.add((Element) nodes.item(i));
        }
        return list;
    }

    private static String text(Element parent, String tag) {
        Element e = child(parent, tag);
        return e == null ? "" : e.getTextContent().trim();
    }

    private static long parseLong(String s) throws Refused {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            throw new Refused("Невірне число: '" + s + "'");
        }
    }

    private static double parseDouble(String s) throws Refused {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            throw new Refused("Невірна сума: '" + s + "'");
        }
    }

    private static String defaultIfEmpty(String s, String def) {
        return s == null || s.isEmpty() ? def : s;
    }

    private static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private static String fmt(double v) {
        return String.format(Locale.US, "%.2f", v);
    }
}
