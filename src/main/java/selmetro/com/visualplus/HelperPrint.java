/*
 * Builds printable text from the local database: printInvoice reads an invoice and its lines,
 * printCobro a receipt with its payments and paid instalments, and both frame their body with
 * start() and end(). Each line goes to App.printActivity through println, and the shared sent flag
 * stops sending after the first line that fails, until the next start(). Layout comes from entries
 * of the XML given as xmlfrm: block() fills _mark_ texts and wraps them, row() applies a Formatter
 * pattern picked by paper width, and line() draws a rule cols characters wide.
 */
package selmetro.com.visualplus;

import android.content.Context;
import android.database.Cursor;

import java.util.Locale;

/**
 * Lays out an order or a receipt for the paper width (58 or 80 mm) from the templates in
 * frm_print.xml and sends it, line by line, through the open print screen.
 */
class HelperPrint {
    private final HelperDB db;
    private final HelperXML frm;
    private final String widthSuffix;
    private final int cols;
    private boolean sent = true;

    HelperPrint(Context ctx, HelperDB db, HelperXML xml, HelperXML xmlfrm, int width) {
        this.db = db;
        this.frm = xmlfrm;
        // Any width other than 80 is treated as 58 mm; with 80 the entries used are cols_80,
        // det_80 and so on.
        widthSuffix = width == 80 ? "_80" : "_58";
        // parseInt throws when the cols entry is missing, since getValue then gives "".
        cols = Integer.parseInt(frm.getValue("cols" + widthSuffix).trim());
    }

    void printInvoice(String llave) {
        Cursor c = query("select tipo, serie, numdoc, fecha_ini, hora_ini, cliente, ruc, address," +
                " subtx, subt0, iva, total, nota from invoice where llave=?", llave);
        // An unknown key prints nothing, not even the header.
        if (!c.moveToFirst()) return;
        db.useCursor(c);
        start();
        // Series is zero-padded to 6 digits and number to 9: serie 1 and numdoc 123 give 000001
        // and 000000123.
        block("pedido", false, "_tipo_", db.geti("tipo") == 0 ? "PEDIDO" : "FACTURA",
                "_serie_", String.format(Locale.US, "%06d", db.geti("serie")),
                "_numdoc_", String.format(Locale.US, "%09d", db.geti("numdoc")),
                "_fecha_", db.get("fecha_ini"), "_hora_", db.get("hora_ini"),
                "_cliente_", db.get("cliente"), "_ruc_", db.get("ruc"), "_direccion_", db.get("address"));
        // Totals and note are read before the cursor closes, because db is pointed at the detail
        // cursor next.
        double[] tot = {db.getd("subtx"), db.getd("subt0"), db.getd("iva"), db.getd("total")};
        String nota = db.get("nota");
        c.close();

        line();
        row("det", (Object[]) frm.getValue("det_titulo").split("\\|"));
        line();
        // Lines in the order the order screen shows them
        c = query("select d.cantidad, d.precio, d.pdesc, d.total, d.promocion, i.name from invoicedet as d" +
                " left join item as i on i.id=d.iditem where d.llave=?" +
                " order by case when d.orden > 0 then d.orden else d.id end, d.id", llave);
        // The sort key is orden when positive, else the row id, with ties broken by id; a line
        // with orden 2 thus follows an unordered line whose id is 1.
        db.useCursor(c);
        while (c.moveToNext()) {
            String name = db.get("name");
            if (db.geti("promocion") != 0) name = frm.getValue("promo") + " " + name;
            row("det", name, Tools.formatNum2(db.getd("cantidad")), Tools.formatNum2(db.getd("precio")), Tools.formatNum2(db.getd("pdesc")),
                    Tools.formatNum2(db.getd("total")));
        }
        c.close();
        line();
        String[] labels = frm.getValue("totales").split("\\|");
        // totales must hold at least four labels, matched in order to subtx, subt0, iva and total.
        for (int i = 0; i < tot.length; i++) row("tot", labels[i], Tools.formatNum2(tot[i]));
        end(nota);
    }

    void printCobro(String llave) {
        Cursor c = query("select r.recibo_nro, r.tiempo_ini, r.nota, r.idtipopago, r.monto, r.referencia," +
                " r.idbanco, r.cuenta_nro, c.name, c.ruc from recaudacion as r" +
                " left join customer as c on c.id=r.idcustomer where r.llave=? order by r.rowid", llave);
        if (!c.moveToFirst()) return;
        db.useCursor(c);
        start();
        block("cobro", false, "_recibo_", db.get("recibo_nro"), "_fecha_", db.get("tiempo_ini"),
                "_cliente_", db.get("name"), "_ruc_", db.get("ruc"));
        String nota = db.get("nota");
        line();
        row("pago", (Object[]) frm.getValue("pago_titulo").split("\\|"));
        double total = 0;
        do {
            int tipo = db.geti("idtipopago");
            String pago = frm.getValue("efectivo");
            int t = -1;
            // The last match wins; t stays -1 for a type not in tracct, and that row prints with
            // the efectivo label.
            for (int i = 0; i < RecaudacionActivity.tracct.length; i++)
                if (RecaudacionActivity.tracct[i] == tipo) t = i;
            if (t >= 0) pago = RecaudacionActivity.trtype[t] + " " + db.get("referencia");
            row("pago", pago, Tools.formatNum2(db.getd("monto")));
            // Every row type but RET names a bank or card from catalogo
            if (t > 0) {
                String cuenta = db.get("cuenta_nro");
                Cursor b = query("select name from catalogo where tipo=? and idsource=?",
                        RecaudacionActivity.trcata[t], db.get("idbanco"));
                block("banco", false, "_banco_", b.moveToFirst() ? b.getString(0).trim() : "", "_cuenta_", cuenta);
                b.close();
            }
            // The receipt total is the sum of monto over the payment rows, not a stored figure.
            total += db.getd("monto");
        } while (c.moveToNext());
        c.close();

        line();
        row("cuota", (Object[]) frm.getValue("cuota_titulo").split("\\|"));
        c = query("select x.referencia, d.cuota, d.monto, d.saldo from recaudaciondet as d" +
                " left join cxc as x on x.idcuota=d.idcuota where d.llave=? order by d.rowid", llave);
        db.useCursor(c);
        while (c.moveToNext())
            row("cuota", db.get("referencia") + "/" + db.get("cuota"), Tools.formatNum2(db.getd("monto")), Tools.formatNum2(db.getd("saldo")));
        c.close();
        line();
        String[] labels = frm.getValue("totales").split("\\|");
        // Only the last totales label is used, next to the summed payments.
        row("tot", labels[labels.length - 1], Tools.formatNum2(total));
        end(nota);
    }

    private Cursor query(String sql, String... args) {
        return db.getReadableDatabase().rawQuery(sql, args);
    }

    // Resets the printer (ESC @) and prints the company header
    private void start() {
        // Resetting sent here lets a new print try again after an earlier one stopped.
        sent = App.printActivity.sendData(new byte[]{27, 64});
        block("empresa", true, "_razon_", App.get(App.cbRazonSocial), "_comercial_", App.get(App.cbNombreComercial),
                "_ruc_", App.get(App.cbRUC), "_direccion_", App.get(App.cbDireccion), "_telefono_", App.get(App.cbPhone));
        line();
    }

    private void end(String nota) {
        block("nota", false, "_nota_", nota);
        // avance is the number of empty lines fed after the note; a missing entry makes parseInt
        // throw.
        int n = Integer.parseInt(frm.getValue("avance").trim());
        for (int i = 0; i < n; i++) println("");
    }

    // Stops at the first line that cannot be sent, so "No conectado" is said once
    private void println(String s) {
        if (sent) sent = App.printActivity.printLn(s);
    }

    private void line() {
        println(Tools.repeat(frm.getValue("linea"), cols));
    }

    // A template of _name_ marks: a line whose marks are all empty is left out, and long lines
    // break at a space within the paper width
    private void block(String key, boolean center, String... marks) {
        for (String s : frm.getValue(key).split("\n")) {
            boolean any = false, filled = false;
            for (int i = 0; i + 1 < marks.length; i += 2) {
                if (!s.contains(marks[i])) continue;
                any = true;
                filled |= !marks[i + 1].isEmpty();
                s = s.replace(marks[i], marks[i + 1]);
            }
            // A line such as "RUC: _ruc_" with an empty RUC becomes "" and prints nothing, while a
            // line without marks is kept.
            s = any && !filled ? "" : s.trim();
            while (!s.isEmpty()) {
                // Cuts at the last space at or before index cols: with cols 32 and a 40-character
                // line whose last such space is at 28, 28 characters print and the rest starts a
                // new line; with no space, or one only at 0, the cut falls hard at cols.
                int cut = s.length() <= cols ? s.length() : s.lastIndexOf(' ', cols);
                if (cut <= 0) cut = cols;
                String piece = s.substring(0, cut);
                // Right-aligns within (cols + length) / 2, which centers it: a 10-character piece
                // on 32 columns is padded to 21, so 11 spaces go in front.
                if (center) piece = String.format(Locale.US, "%" + ((cols + piece.length()) / 2) + "s", piece);
                println(piece);
                s = s.substring(cut).trim();
            }
        }
    }

    // A Formatter template for this paper width
    private void row(String key, Object... values) {
        // Formatter throws when the pattern needs more values than given and ignores extra ones; a
        // pattern with newlines prints as several lines.
        for (String s : String.format(Locale.US, frm.getValue(key + widthSuffix), values).split("\n")) println(s);
    }
}
