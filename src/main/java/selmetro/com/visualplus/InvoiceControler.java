/*
 * Builds, prices and saves invoice detail rows (invoicedet) for the invoice key held by
 * InvoiceClass, and prepares their display text. Catalogue data come from the item row in
 * currentItem. Price, discount, units per box, tax flag and quantities are copied into instance
 * fields that getPrice, compute, insert_item and db_update read, so d_set, d_setItem or
 * init_fields must run before a line is computed or saved. Display values go into the fields
 * table, and setView copies those named in vista into TextViews tagged with the same names.
 * promociones clears earlier gifts and discounts, checks each active promotion header against the
 * invoice, inserts gift rows and discount updates, then rewrites the invoice's rows in orden
 * order, while computeAll refreshes and returns the invoice total.
 */
package selmetro.com.visualplus;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import java.util.Hashtable;

public class InvoiceControler implements HelperDBinterfase {

    /**
     * Keys that setView copies from fields into the view; each one needs a TextView tagged with
     * the same name inside view.
     */
    static final String[] vista = {"name", "cantidad", "pvp", "precio", "pdesc", "total", "llave", "iddet", "iditem", "info", "promocion", "invoice_action"};

    /**
     * Shared map: d_set and d_setItem fill it with display strings, while insert_item clears it
     * and fills it with column values for db_insert, so the two uses overwrite each other.
     */
    Hashtable<String, String> fields = new Hashtable<>();


    /**
     * Each entry is a column pair: [0] is the column name used as key in fields and in db_insert,
     * [1] is the letter put(Cursor) uses to choose geti, getd or getl, with any other letter
     * reading the value as text.
     */
    private static final String[][] d_fields = {
        M.d_llave,
        M.d_orden,
        M.d_iditem,
        M.d_pvp,
        M.d_precio,
        M.d_piva,
        M.d_iva,
        M.d_pdesc,
        M.d_descunit,
        M.d_cantidad,
        M.d_uc,
        M.d_unds,
        M.d_caja,
        M.d_unidad,
        M.d_cubicaje,
        M.d_subtotal,
        M.d_total,
        M.d_promocion
    };

    /**
     * Quantity split used by compute and insert_item: caja whole boxes of uc units and unds
     * leftover units; uc below 1 is treated as 1 wherever it is divided by.
     */
    int caja;
    int uc;
    int unds;

    /**
     * Working values of the line being built or edited; getPrice sets precio, getDescUnit sets
     * pdesc, and compute derives descunit from both.
     */
    Float precio;
    Float pdesc;
    Float descunit;
    Float cantidad;
    Float stock;

    String sprecio = "";
    String spdesc;
    String unidad;
    String cubicaje;
    /**
     * Tier chosen by getCantProm0 (0 to 5); insProm uses it to pick the gift rows of that tier.
     */
    int nRango;
    /**
     * Gift limit of the reached tier; promociones caps the count with it when it is positive.
     */
    int nMax = 0;

    double iva;
    double subtotal;
    double total;
    /**
     * Price level 1 to 5 choosing columns pvp1 to pvp5 in getPrice and getDescUnit; any other
     * value falls back to level 1.
     */
    private int pvp;
    /**
     * 1 when the item is taxed; compute and insert_item then apply App.pIva, otherwise a zero
     * rate.
     */
    private int liva;
    private String mIditem;
    private String queryUpdate;
    /**
     * Order counter for insert_item(String), used and then incremented; init_fields resets it to
     * 0.
     */
    private int orden;
    private int promocion;

    HelperDB db;
    HelperXML xml;
    Context context;
    View view;

    private void put(String campo, String valor){
        fields.put(campo, valor);
    }

    /**
     * Points db at cur and copies every d_fields column of its current row into fields as text.
     */
    private void put(Cursor cur){
        db.useCursor(cur);
        String valor;
        for (String[] d : d_fields) {
            switch (d[1]) {
                case "I":
                    valor = String.valueOf(db.geti(d[0]));
                    break;
                case "D":
                    valor = String.valueOf(db.getd(d[0]));
                    break;
                case "L":
                    valor = String.valueOf(db.getl(d[0]));
                    break;
                default:
                    valor = db.get(d[0]);
                    break;
            }
            put(d[0], valor);
        }
    }

    /**
     * Promotion state shared by promociones, getCantProm, getCantProm0 and insProm for the header
     * being processed: lproporcional makes insProm scale gifts by factor, factor is the sale
     * divided by the tier base, and nSobrante is what remains of the sale after whole bases.
     */
    boolean lproporcional;
    boolean lrecursivo;
    Cursor currentItem;
    Cursor curCust;
    Cursor curProm0;
    Cursor curCabProm;
    double factor;
    int nSobrante;

    /**
     * Starts on price level 1 with tax off until a line or item is loaded.
     */
    InvoiceControler(Context context, View view, HelperDB db, HelperXML xml) {

        this.db = db;
        this.xml = xml;
        this.context = context;
        this.view = view;
        liva = 0;
        pvp = 1;
        queryUpdate = xml.getValue("update_stock");

    }

    /**
     * Loads an existing detail row from cur into the working fields and fills fields with its
     * display text; cur must already be on that row.
     */
    void d_set(Cursor cur) {

        // setear, cargar, mostrar items del detalle

        String iditem = String.valueOf(db.geti(M.d_iditem[0]));
        // The detail id stored here is the row that compute later updates through db_update.
        InvoiceClass.setIddet(db.geti(M.d_id[0]));
        InvoiceClass.setIditem(iditem);

        mIditem = iditem;//guardo el iditem

        setCurrentItem(iditem);

        // An item no longer in the catalogue leaves the name and reference blank.
        String name = currentItem.getCount() > 0 ? db.get("name") : "";
        String ref = currentItem.getCount() > 0 ? db.get("partnumber") : "";

        // setCurrentItem left db reading the item row, which supplied name and partnumber, so this
        // switches back to the detail row before the column reads below.
        db.useCursor(cur);

        put(cur);

        StringBuilder s = new StringBuilder();

        double total = db.getd(M.d_total[0]);

        Double precioDet = db.getd(M.d_precio[0]);
        Double ivaDet = db.getd(M.d_iva[0]);
        Double cantidadDet = db.getd(M.d_cantidad[0]);
        Integer undsDet = db.geti(M.d_unds[0]);
        Integer cajaDet = db.geti(M.d_caja[0]);
        Integer ucDet = db.geti(M.d_uc[0]);
        Double pdescDet = db.getd(M.d_pdesc[0]);
        Double descunitDet = db.getd(M.d_descunit[0]);
        db.get(M.d_unidad[0]);
        // 1 marks a gift row inserted by insProm; promociones deletes those rows on every run.
        int promocion = db.geti("promocion");

        // guardar variables temporales necesarias

        uc = ucDet;
        caja = cajaDet;
        unds = undsDet;
        iva = ivaDet.floatValue();
        precio = precioDet.floatValue();
        cantidad = cantidadDet.floatValue();
        pdesc = pdescDet.floatValue();
        descunit = descunitDet.floatValue();
        pvp = db.geti(M.d_pvp[0]);
        // Tax comes from the rate stored on the row, not from the catalogue: any positive piva
        // counts as taxed.
        liva = db.getd(M.d_piva[0]) > 0 ? 1 : 0;

        s.append("Cant: ");
        s.append(infoStock(cantidad, ucDet, true));
        precio = precioDet.floatValue(); // infoStock reloaded the catalogue price; the line keeps its own
        s.append(" x $ ");
        // The shown price includes tax for taxed lines (precio times App.npIva, four decimals),
        // while the stored precio stays without it.
        s.append(String.format("%10.4f", Tools.round((precioDet * (liva > 0 ? App.npIva : 1)), 4)).trim());
        s.append("   ");
        s.append(pdescDet > 0 ? String.format("%5.1f", pdescDet).trim() + "%" : "");

        if (liva > 0)
            name = "*" + name;

        // Only ordinary lines show the cross action mark; gift lines get an empty action.
        put("invoice_action", promocion == 0 ? "\u274C" : "");
        put("name", name.trim() + " (" + ref.trim() + ")");
        put("caj", "" + cajaDet.floatValue());
        put("und", "" + undsDet.floatValue());
        put("pvp", " " + pvp + "$ ");
        put("precio", "" + Tools.round((precioDet * (liva > 0 ? App.npIva : 1)), 4));
        put("pdesc", "" + Tools.round(pdescDet, 4));
        put("total",  "" + Tools.round(total ,4));
        put("info", s.toString());
        put("iddet", InvoiceClass.getIddet());
        put("iditem", InvoiceClass.getIditem());
        put("llave", InvoiceClass.getLlave());
        put("promocion", String.valueOf(promocion));
        put("cantidad", Tools.show_cant(cantidadDet, caja, unds));

    }

    /**
     * Fills fields for a catalogue item that is not on the invoice yet: iddet -1, zero quantities,
     * price level 1 and the available stock. cur must be on the item row.
     */
    void d_setItem(Cursor cur) {

        // setear, cargar, mostrar items desde el maestro

        StringBuilder s = new StringBuilder();
        db.useCursor(cur);
        Integer iditem = db.geti("id");
        setCurrentItem(String.valueOf(iditem));

        setPvp(cur.getInt(cur.getColumnIndex(M.d_iva[0])));
        String unidad = db.get(M.d_unidad[0]);

        liva = db.getd(M.d_iva[0]) > 0 ? 1 : 0;
        String name = db.get(M.d_name[0]);

        int uc = db.geti(M.d_uc[0]);
        // Available stock is stock minus ventas, e.g. 40 in stock with 15 sold shows 25.
        stock = db.getf(M.d_stock[0])-db.getf(M.d_ventas[0]);

        pvp = 1;
        // With pvp forced to 1, getPrice reads pvp1 and the getDescUnit call below reads
        // porcdesc1.
        getPrice();

        String ref = cur.getString(cur.getColumnIndex("partnumber"));
        s.append(" (");
        s.append(ref);
        s.append(") x");
        s.append(uc);

        s.append("\nStock " + infoStock(stock, uc, true));

        s.append(" pvp $ ");
        s.append(Tools.round((precio * (liva > 0 ? App.npIva : 1)), 4));
        s.append(" " + unidad);

        getDescUnit();

        if (pdesc > 0) {
            s.append(" Desc: ");
            s.append(pdesc);
            s.append("%");
        }

        if (liva > 0)
            name = "*" + name;

        put("invoice_action", "");
        put("name", name+s.toString());
        put("llave", InvoiceClass.getLlave());
        put("cajasunds", infoStock(stock, uc, true));
        put("precio", "" + Tools.round((precio * (liva > 0 ? App.npIva : 1)), 4));
        put("total", String.valueOf(precio));
        put("info", s.toString());
        put("iddet", "-1");
        put("iditem", String.valueOf(iditem));
        put("cantidad", "0.0");
        put("caj", "0");
        put("und", "0");
        put("pvp", " " + pvp + "$ ");
        put("pdesc", "0.0");
        put("total", "0.0");
        put("promocion", "0");

    }

    /**
     * Formats a quantity as whole units followed, when ext is set, by "(boxes:units)"; e.g. 25.7
     * with uc 12 gives "25 (2:1)". Negative quantities come back as plain float text.
     */
    private String infoStock(Float stock, int uc, boolean ext) {

        StringBuilder s = new StringBuilder();

        if (stock < 0)
            return String.valueOf(stock);

        // A uc of 0 or less is treated as 1 so the division below cannot fail.
        if (uc <= 0)
            uc = 1;

        int caja = 0;
        int unds = 0;
        int cantidad = 0;

        if (stock != null) {
            cantidad = stock.intValue();
            caja = cantidad / uc;
            unds = cantidad - (caja * uc);
        }

        // This also reloads the precio field from currentItem for the current pvp, when the item is
        // still in the catalogue.
        if (currentItem.getCount() > 0)
            getPrice();

        s.append(String.valueOf(cantidad));

        if (ext) {
            s.append(" (");
            s.append(caja);
            s.append(":");
            s.append(unds);
            s.append(")");
        }

        return s.toString();

    }

    /**
     * Replaces currentItem with the item row for iditem and closes the previous cursor. The cursor
     * may be empty, so callers check its count or moveToFirst before reading columns.
     */
    void setCurrentItem(String iditem) {
        // obtengo todos los datos del item
        mIditem = iditem;

        String sql = "select * from item where id=" + iditem;
        if (currentItem != null) currentItem.close();
        currentItem = db.getCursor(sql);
        // stock is refreshed only when the item exists; otherwise it keeps its previous value.
        if (currentItem.moveToFirst())
            stock = currentItem.getFloat(currentItem.getColumnIndex(M.d_stock[0])) - currentItem.getFloat(currentItem.getColumnIndex(M.d_ventas[0]));
    }

    void setPvp(int pvp) {
        // asigna numero de pvp
        this.pvp = pvp;
    }

    int getPvp() {
        // consulta numero de pvp
        return this.pvp;
    }

    /**
     * Sets precio from the pvpN column matching pvp, reading the current row of currentItem.
     */
    void getPrice() {

        // coloco el valor del precio respectivo
        precio = currentItem.getFloat(currentItem.getColumnIndex(M.d_pvp1[0]));

        if (pvp == 2)
            precio = currentItem.getFloat(currentItem.getColumnIndex(M.d_pvp2[0]));

        if (pvp == 3)
            precio = currentItem.getFloat(currentItem.getColumnIndex(M.d_pvp3[0]));

        if (pvp == 4)
            precio = currentItem.getFloat(currentItem.getColumnIndex(M.d_pvp4[0]));

        if (pvp == 5)
            precio = currentItem.getFloat(currentItem.getColumnIndex(M.d_pvp5[0]));

        if (liva == 1)
            precio = precio / 1.0F;

    }

    /**
     * Same column choice as getPrice, but it returns the price for the given level without
     * touching the precio field.
     */
    Float getPrecio(int pvp) {

        // coloco el valor del precio respectivo
        Float precio = currentItem.getFloat(currentItem.getColumnIndex(M.d_pvp1[0]));

        if (pvp == 2)
            precio = currentItem.getFloat(currentItem.getColumnIndex(M.d_pvp2[0]));

        if (pvp == 3)
            precio = currentItem.getFloat(currentItem.getColumnIndex(M.d_pvp3[0]));

        if (pvp == 4)
            precio = currentItem.getFloat(currentItem.getColumnIndex(M.d_pvp4[0]));

        if (pvp == 5)
            precio = currentItem.getFloat(currentItem.getColumnIndex(M.d_pvp5[0]));

        return precio;
    }

    /**
     * Sets pdesc to the porcdescN percentage matching pvp, falling back to porcdesc1 for levels
     * outside 2 to 5.
     */
    void getDescUnit() {

        // coloco el valor del descuento por unidad, respectivo de pvp
        pdesc = currentItem.getFloat(currentItem.getColumnIndex(M.d_porcdesc1[0]));

        if (pvp == 2) {
            pdesc = currentItem.getFloat(currentItem.getColumnIndex(M.d_porcdesc2[0]));
        }

        if (pvp == 3) {
            pdesc = currentItem.getFloat(currentItem.getColumnIndex(M.d_porcdesc3[0]));
        }

        if (pvp == 4) {
            pdesc = currentItem.getFloat(currentItem.getColumnIndex(M.d_porcdesc4[0]));
        }

        if (pvp == 5) {
            pdesc = currentItem.getFloat(currentItem.getColumnIndex(M.d_porcdesc5[0]));
        }

    }

    /**
     * Recomputes all promotions for the current invoice. It removes previous gift rows and clears
     * discounts, then for each header that applies it counts gifts, inserts them and applies the
     * header's discount tier. It returns at once when promotions are disabled for the user or
     * App.lsync is set.
     */
    void promociones() {

        if (!UserClass.promEnabled())
            return;

        if (App.lsync)
            return;

        String llave = InvoiceClass.getLlave();
        String qc = "select mayorista from customer where id=" + ClassCustomer.id;
        db.getWritableDatabase();
        // The customer's mayorista value, compared below with the header's tipo_cliente.
        int nCliente = db.getInt(qc, "mayorista");
        int npvp = Integer.valueOf(ClassCustomer.get("pvp"));
        String letraPvp;
        // Maps the customer's price level to a letter for the opcionPVP filter: 1 to A, 2 to B, 3
        // to C, 4 to D, anything else to E.
        if (npvp == 1) {
            letraPvp = "A";
        } else if (npvp == 2) {
            letraPvp = "B";
        } else if (npvp == 3) {
            letraPvp = "C";
        } else if (npvp == 4) {
            letraPvp = "D";
        } else {
            letraPvp = "E";
        }

        // Selects active headers (estado 1, today between fini and ffin) that have at least one
        // listed entry matching an item on this invoice. The match is by item id for tipo 1 or
        // less, idgrupo for tipo 2, idbrand for 3 and idsupplier for 4. _p_0 and _p_1 take the
        // date and key passed to getCursor.
        qc = "select * from ghost_08 where estado=1 and (\"_p_0\" between fini and ffin) and id in (select i.id_ghost_08 from ghost_08item as i inner join item as t on i.iditem=(case when ghost_08.tipo=3 then t.idbrand when ghost_08.tipo=4 then t.idsupplier when ghost_08.tipo>1 then t.idgrupo else t.id end) inner join invoicedet as d on t.id=d.iditem where d.llave =_p_1)  ";
        curCabProm = db.getCursor(qc, Tools.getDate(), llave);

        // se borran las promociones previas del detalle y se reinician los descuentos
        // antes de aplicar las promociones vigentes

        db.sqlw("delete from invoicedet where llave=_p_0 and promocion=1", llave);
        // orden=id restores each ordinary line's sort key; gift rows are later inserted with the
        // highest orden of the lines that earned them, so the final rewrite places them among
        // those lines.
        db.sqlw("update invoicedet set pdesc=0, descunit=0, orden=id where llave=_p_0 and promocion=0", llave);

        if (curCabProm.getCount() > 0) {

            curCabProm.moveToFirst();

            while (!curCabProm.isAfterLast()) {

                String qVentas;
                boolean lMixer, lMod, lTotBase, lCaj;
                int nmodulo;
                String _opPVP;

                db.useCursor(curCabProm);
                lrecursivo = db.geti("recursivo") == 1;
                lproporcional = db.geti("proporcional") == 1;
                lMod = db.geti("excedente") == 1;
                lCaj = db.geti("porcajas") == 1;
                lMixer = db.geti("mixer") == 1;
                int nTipoOrigen = db.geti("tipo");
                lTotBase = db.geti("porvalor") == 1;
                nmodulo = db.geti("base_excedente");
                int nTipoCliente = db.geti("tipo_cliente");
                int nProm;
                String idg8 = String.valueOf(db.geti("id"));
                boolean lcontinua = true;

                _opPVP = db.get("opcionPVP");
                String _opPVPUpper = _opPVP.toUpperCase();

                // An empty opcionPVP admits every price level; otherwise it must contain the
                // customer's letter, e.g. "ab" becomes "AB" and admits level 2 (B).
                if (!_opPVPUpper.equals("")) {
                    lcontinua &= (_opPVPUpper.contains(letraPvp));
                }

                // tipo_cliente 0 or 1 admits any customer; higher values need mayorista equal to
                // tipo_cliente minus 1, e.g. 2 admits mayorista 1.
                if (nTipoCliente > 1) {

                    lcontinua &= (nTipoCliente - 1) == nCliente;

                }

                if (!lcontinua) {
                    db.useCursor(curCabProm); // retorno al siguiente cursor.
                    curCabProm.moveToNext();
                    continue;

                }

                String qCampotVenta = "idgrupo";

                // Sums this invoice's ordinary lines per cantbase group g: venta as quantity,
                // valor as quantity times net price, and the highest orden.
                qVentas = "select sum(d.cantidad/_uc_) as venta, g.cantbase as g, SUM(d.cantidad*(d.precio-d.descunit)) as valor, MAX(d.orden) as orden from invoicedet as d inner join item on d.iditem=item.id inner join ghost_08item as g on d.iditem=g.iditem and g.id_ghost_08=@idg8 where d.llave=@llave and d.promocion=0 group by 2";

                // Group, brand and supplier promotions join the listed id against that column of
                // the item instead of its id; tipo 2 keeps idgrupo.
                if (nTipoOrigen > 1) {

                    qVentas = "select sum(d.cantidad/_uc_) as venta, g.cantbase as g, SUM(d.cantidad*(d.precio-d.descunit)) as valor,  MAX(d.orden) as orden from invoicedet as d inner join item on d.iditem=item.id inner join ghost_08item as g on g.iditem=item._origen_ and g.id_ghost_08=@idg8 where d.llave=@llave and d.promocion=0 group by 2";
                    if (nTipoOrigen == 3) {
                        qCampotVenta = "idbrand";
                    }
                    if (nTipoOrigen == 4) {
                        qCampotVenta = "idsupplier";
                    }

                }

                qVentas = qVentas.replace("_origen_", qCampotVenta);
                // With porcajas the quantity is divided by the item's uc to count boxes, e.g. 24
                // units with uc 12 count as 2.
                qVentas = qVentas.replace("_uc_", lCaj ? "item.uc" : "1");
                qVentas = qVentas.replace("@idg8", idg8);
                qVentas = qVentas.replace("@llave", llave);

                double nVenta = 0;
                int norden = 0;
                curProm0 = db.getCursor(qVentas);
                curProm0.moveToFirst();

                while (!curProm0.isAfterLast()) {

                    // porvalor counts money instead of quantity; all groups are added into one
                    // sale.
                    nVenta += db.getf(lTotBase ? "valor" : "venta");
                    norden = Math.max(norden, db.geti("orden"));
                    curProm0.moveToNext();

                }

                // With excedente only the remainder over base_excedente counts, e.g. 27 with a
                // base of 10 leaves 7.
                if (lMod && nmodulo > 0)
                    nVenta = (nVenta % nmodulo);

                // The sale is truncated to whole units here and in the getDescProm call.
                nProm = getCantProm((int) nVenta);

                // Mixer promotions replace the tier count with the per-group minimum, though the
                // nMax left by getCantProm still caps it.
                if (lMixer) {

                    nProm = prom_minimos(llave,idg8);
                }

                if (nMax > 0 && nProm > nMax)
                    nProm = nMax;

                insProm(nProm, idg8,norden);
                getDescProm((int) nVenta, idg8);
                curProm0.close();

                // insProm and getDescProm moved db to other cursors, so the header cursor is
                // selected again before advancing.
                db.useCursor(curCabProm);
                curCabProm.moveToNext();

            }

            // Copies this invoice's rows to invoicetmp sorted by orden, deletes them from
            // invoicedet and inserts them back in orden order.
            db.sqlw("drop table if exists invoicetmp");
            db.sqlw("create table invoicetmp as select * from invoicedet where llave=_p_0 order by orden", llave);
            db.sqlw("delete from invoicedet where llave=_p_0", llave);
            db.sqlw("insert into invoicedet select * from invoicetmp order by orden");

        }
        // Closed in both cases, including when no header matched.
        curCabProm.close();

    }

    /**
     * Applies the header's discount tier to the invoice lines of every item it lists. The highest
     * tier whose positive cantbaseN the sale reaches gives the percentage, e.g. bases 10 and 20
     * with 5 % and 8 % and a sale of 25 give 8 %. A result of 0 changes nothing. It must run with
     * curCabProm on the header row.
     */
    void getDescProm(float nVenta,String idg8) {

        db.useCursor(curCabProm);
        String llave = InvoiceClass.getLlave();
        int nBase0 = db.geti("cantbase0");
        int nBase1 = db.geti("cantbase1");
        int nBase2 = db.geti("cantbase2");
        int nBase3 = db.geti("cantbase3");
        int nBase4 = db.geti("cantbase4");
        int nBase5 = db.geti("cantbase5");

        float _descuento = db.getf("descuento");
        float _descuento1 = db.getf("descuento1");
        float _descuento2 = db.getf("descuento2");
        float _descuento3 = db.getf("descuento3");
        float _descuento4 = db.getf("descuento4");
        float _descuento5 = db.getf("descuento5");
        
        float npdesc=0;

        if (nVenta>=nBase0 && nBase0>0)
            npdesc=_descuento;

        if (nVenta>=nBase1 && nBase1>0)
            npdesc=_descuento1;

        if (nVenta>=nBase2 && nBase2>0)
            npdesc=_descuento2;

        if (nVenta>=nBase3 && nBase3>0)
            npdesc=_descuento3;

        if (nVenta>=nBase4 && nBase4>0)
            npdesc=_descuento4;

        if (nVenta>=nBase5 && nBase5>0)
            npdesc=_descuento5;

        if (npdesc==0)
            return;

        // descunit is precio times the percentage over 100, and subtotal is the net price times
        // quantity rounded to cents, e.g. precio 10, 8 % and 3 units give descunit 0.8 and
        // subtotal 27.60.
        String qDescuento = "update invoicedet set pdesc = _p_0,descunit=(precio*_p_0/100), subtotal=round((precio*(100-_p_0)/100)*cantidad,2)  where llave=_p_1 and promocion=0 and iditem=_p_2";

        String qIvaTotal = "update invoicedet set iva = round(subtotal*_p_0,2), total = round(subtotal*_p_1,2)  where llave=_p_2 and promocion=0 and iditem=_p_3";

        Integer liva = 0; // iva del producto

        // A group, brand or supplier promotion (tipo 2, 3, 4) lists that id, so its items are
        // found through the item's column; tipo 1 lists the items themselves.
        int nTipoOrigen = db.geti("tipo");
        String origen = nTipoOrigen == 3 ? "idbrand" : nTipoOrigen == 4 ? "idsupplier" : nTipoOrigen > 1 ? "idgrupo" : "id";
        // Lists every item the promotion covers; the updates only touch ordinary rows of this
        // invoice with that iditem, so items absent from the invoice change nothing.
        Cursor curDet = this.db.getCursor("select i.id as iditem, i.iva from ghost_08item as g inner join item as i on i._origen_=g.iditem WHERE g.id_ghost_08 = _p_0".replace("_origen_", origen), idg8);
        curDet.moveToFirst();
        while (!curDet.isAfterLast()) {

            liva = this.db.geti("iva");
            String iditem = String.valueOf(this.db.geti("iditem"));

            this.db.sqlw(qDescuento, String.valueOf(npdesc), llave, iditem);
            // Taxed items take 12 % iva and the 1.12 multiplier for total; untaxed items take 1.0.
            this.db.sqlw(qIvaTotal, liva == 0 ? "0.0" : "0.12", liva == 0 ? "1.0" : "1.12", llave, iditem);

            this.db.useCursor(curDet);
            curDet.moveToNext();

        }
        curDet.close();

    }

    /**
     * Counts gifts for a mixer promotion. Each cantbase group 1 to 5 with a positive mixer_limN
     * must sell at least its limit, and the count is the smallest quotient of sale over limit,
     * times cantprom. E.g. limits 6 and 4 with sales 13 and 9 give min(2, 2) = 2 times cantprom,
     * while a sale of 3 in the second group returns 0.
     */
    int prom_minimos(String llave,String idg8) {

        boolean l1, l2, l3, l4, l5;
        db.useCursor(curCabProm);

        int nl1, nl2, nl3, nl4, nl5, nCantProm;

        nl1 = db.geti("mixer_lim1");
        nl2 = db.geti("mixer_lim2");
        nl3 = db.geti("mixer_lim3");
        nl4 = db.geti("mixer_lim4");
        nl5 = db.geti("mixer_lim5");

        nCantProm = db.geti("cantprom");
        boolean lTotBase = db.geti("porvalor") == 1;

        // Reads the rows promociones already summed; moveToFirst rewinds the cursor that its loop
        // left at the end.
        db.useCursor(curProm0);
        curProm0.moveToFirst();

        // Groups without a limit count as met; a group with a limit but no row stays false, and
        // the result is then 0.
        l1 = nl1 == 0;
        l2 = nl2 == 0;
        l3 = nl3 == 0;
        l4 = nl4 == 0;
        l5 = nl5 == 0;

        int nProm = 0;
        int venta = 0;

        while (!curProm0.isAfterLast()) {

            Integer g = db.geti("g");
            // valor or venta is floored to a whole number before it is compared with the limit.
            venta = (int) Math.floor(db.getf(lTotBase ? "valor" : "venta")); // parte una venta

            if (g == 1 && nl1 > 0) {

                if (venta < nl1) // alguno de los productos no cumplió, no hay promociones.
                    return 0;

                // Once venta reaches the limit the quotient is at least 1, so nProm 0 here only
                // means no group has set it yet.
                if (nProm == 0)
                    nProm = (int) (venta / nl1);
                else
                    nProm = Math.min((int) (venta / nl1), nProm);

                l1 = true;

            }

            if (g == 2 && nl2 > 0) {

                if (venta < nl2) // alguno de los productos no cumplió, no hay promociones.
                    return 0;

                nProm = nProm == 0 ? (int) (venta / nl2) : Math.min(nProm, (int) (venta / nl2));
                l2 = true;

            }

            if (g == 3 && nl3 > 0) {

                if (venta < nl3) // alguno de los productos no cumplió, no hay promociones.
                    return 0;

                nProm = nProm == 0 ? (int) (venta / nl3) : Math.min(nProm, (int) (venta / nl3));
                l3 = true;

            }

            if (g == 4 && nl4 > 0) {

                if (venta < nl4) // alguno de los productos no cumplió, no hay promociones.
                    return 0;

                nProm = nProm == 0 ? (int) (venta / nl4) : Math.min(nProm, (int) (venta / nl4));
                l4 = true;

            }

            if (g == 5 && nl5 > 0) {

                if (venta < nl5) // alguno de los productos no cumplió, no hay promociones.
                    return 0;

                if (nProm == 0)
                    nProm =  (int) (venta / nl5);
                else
                    nProm = Math.min((int) (venta / nl5), nProm);

                l5 = true;

            }

            curProm0.moveToNext();

        }

        if (l1 && l2 && l3 && l4 && l5) {

            return nProm * nCantProm;

        }

        return 0;

    }

    /**
     * Inserts gift rows for nCantProm promotions from the ghost_08prom rows of tier nRango,
     * falling back to tier 0 rows when that tier has none; does nothing when nCantProm is 0 or
     * less.
     */
    void insProm(int nCantProm, String idg8,int norden) {

        if (nCantProm > 0) {

            String rango = String.valueOf(nRango);
            int nCount = db.countRows("ghost_08prom", HelperDB.sqlBuild("id_ghost_08 = _p_0 and rango=_p_1", idg8, rango));

            if (nCount < 1)
                rango = "0";

            Cursor curDet = db.getCursor("select * from ghost_08prom where id_ghost_08 = _p_0 and rango=_p_1", idg8, rango);
            curDet.moveToFirst();

            while (!curDet.isAfterLast()) {

                int nCantidad;
                String iditem;

                db.useCursor(curDet);

                iditem = String.valueOf(db.geti("iditem"));
                nCantidad = db.geti("cantidad");

                // se obtiene información del item, como imp, descuento, etc.

                if (init_fields(iditem)) {

                    // Gift quantity is the row's cantidad per promotion times the count, e.g. 2
                    // per promotion and 3 promotions give 6; with proporcional it is factor times
                    // cantidad instead.
                    cantidad = (float) nCantidad * nCantProm;

                    if (this.lproporcional)
                        cantidad = ((float) factor) * nCantidad;

                    // Reads uc, unidad and pvp1 of the gift item straight from the item row, so
                    // gifts are always priced at pvp1.
                    db.getRow("select * from item where id=" + iditem);
                    uc = db.geti("uc");
                    unidad = db.get("unidad");

                    float pvp1 = db.getf("pvp1");

                    if (uc < 1)
                        uc = 1;

                    // e.g. 30 units with uc 12 give 2 boxes and 6 units.
                    caja = (int) (Math.floor((cantidad) / uc));
                    unds = (int) (cantidad % uc);
                    // defino el pdesc para que sea del 99.99%

                    pdesc = 99.99f;
                    
                    precio = pvp1;
                    // descunit is chosen so the net line value is 0.01: quantity times (precio
                    // minus descunit) equals 0.01, e.g. 2 units at 5 give descunit 4.995 and 2 ×
                    // 0.005 = 0.01.
                    descunit = (cantidad*pvp1-0.01f)/(cantidad*pvp1)*precio;
                    subtotal = 0.01f;
                    total = 0.01f;
                    
                    // promocion 1 marks the row as a gift so the next promociones run deletes it;
                    // norden puts it with the lines that earned it.
                    insert_item(iditem, 1,norden);

                }

                db.useCursor(curDet);
                curDet.moveToNext();

            }
            curDet.close();

        }

    }

    /**
     * Counts gifts for the sale from the header under curCabProm, starting from tier 0 and factor
     * 1. With recursivo 1 it adds a second count on the remainder nSobrante, e.g. a sale of 25 on
     * a base of 20 counts once and passes 5 on.
     */
    int getCantProm(int nVenta) {

        nRango = 0;
        factor = 1;

        db.useCursor(curCabProm);
        lrecursivo = db.geti("recursivo") == 1;
        int nRet = getCantProm0(nVenta);

        if (lrecursivo) {

            // The remainder's pass may land on another tier; the gifts, limit and factor stay
            // those of the tier that the sale reached.
            int rango = nRango, max = nMax;
            double reached = factor;
            nRet += getCantProm0(nSobrante);
            nRango = rango;
            nMax = max;
            factor = reached;

        }


        return nRet;

    }

    /**
     * Picks the highest tier whose positive cantbaseN the sale reaches, using cantbase, cantprom
     * and limmax as defaults when none is reached. It returns whole bases times the tier's gift
     * count, capped by the tier's limit, and sets nMax, nRango, factor and nSobrante for the
     * callers.
     */
    int getCantProm0(int nVenta) {

        nSobrante = 0;

        // A zero or negative sale gives no gifts and leaves factor, nRango and nMax as they were.
        if (nVenta <= 0)
            return 0;

        int nBase, nBase0, nBase1, nBase2, nBase3, nBase4, nBase5, nProm, nProm0, nProm1, nProm2, nProm3, nProm4, nProm5;
        int nMax0, nMax1, nMax2, nMax3, nMax4, nMax5;
        boolean ldRecursivo;
        db.useCursor(curCabProm);

        ldRecursivo= (db.geti("recursivo") == 2);

        nBase = db.geti("cantbase");
        nBase0 = db.geti("cantbase0");
        nBase1 = db.geti("cantbase1");
        nBase2 = db.geti("cantbase2");
        nBase3 = db.geti("cantbase3");
        nBase4 = db.geti("cantbase4");
        nBase5 = db.geti("cantbase5");
        nProm = db.geti("cantprom");
        nProm0 = db.geti("cantprom0");
        nProm1 = db.geti("cantprom1");
        nProm2 = db.geti("cantprom2");
        nProm3 = db.geti("cantprom3");
        nProm4 = db.geti("cantprom4");
        nProm5 = db.geti("cantprom5");
        int ret = 0;

        nMax = db.geti("limmax");
        nMax0 = db.geti("limmax0");
        nMax1 = db.geti("limmax1");
        nMax2 = db.geti("limmax2");
        nMax3 = db.geti("limmax3");
        nMax4 = db.geti("limmax4");
        nMax5 = db.geti("limmax5");

        // obtener el rango mayor alcanzado por la venta

        if (nVenta >= nBase0 && nBase0 > 0) {
            nProm = nProm0;
            nMax = nMax0;
            nBase = nBase0;
            nRango = 0;
        }

        if (nVenta >= nBase1 && nBase1 > 0) {
            nProm = nProm1;
            nMax = nMax1;
            nBase = nBase1;
            nRango = 1;
        }

        if (nVenta >= nBase2 && nBase2 > 0) {
            nProm = nProm2;
            nMax = nMax2;
            nBase = nBase2;
            nRango = 2;
        }

        if (nVenta >= nBase3 && nBase3 > 0) {
            nProm = nProm3;
            nMax = nMax3;
            nBase = nBase3;
            nRango = 3;
        }

        if (nVenta >= nBase4 && nBase4 > 0) {
            nProm = nProm4;
            nMax = nMax4;
            nBase = nBase4;
            nRango = 4;
        }

        if (nVenta >= nBase5 && nBase5 > 0) {
            nProm = nProm5;
            nMax = nMax5;
            nBase = nBase5;
            nRango = 5;
        }

        if (nBase > 0) {

            // e.g. a sale of 25 on a base of 10 leaves 5; a sale equal to the base leaves 0.
            if (nVenta > nBase)
                nSobrante = (nVenta % nBase);

            // nVenta / nBase is integer division, so factor holds whole bases only: 25 over 10
            // gives 2, and with cantprom 3 the result is 6.
            ret = (int) Math.floor(factor = nVenta / nBase) * nProm;
            // recursivo 2 multiplies factor by the gift count before flooring.
            if (ldRecursivo){
                ret = (int) Math.floor(factor * nProm);
                
            }

        }

        if (factor < 0)
            factor = 0;

        // A limmax of 0 means no limit.
        if (nMax > 0 && ret > nMax)
            ret = nMax;

        return ret;

    }

    /**
     * Resets the working fields to defaults and loads the item's price level, tax flag, price,
     * discount, uc, unidad and cubicaje. It returns false, keeping the defaults, when the item is
     * not in the catalogue. cantidad, caja, unds, descunit, subtotal and total are left as they
     * are, so callers set them before inserting.
     */
    boolean init_fields(String iditem){

        orden=0;
        stock = 0f;
        liva = 0;
        uc = 1;
        unidad = "UND";
        cubicaje = "0";
        promocion = 0;
        // The price level defaults to the customer's pvpcust value.
        pvp = Integer.valueOf(ClassCustomer.get(M.d_pvpcust[0]));

        setCurrentItem(iditem);

        if (currentItem.moveToFirst()) {

            // When this is enabled for the user, the user's price level replaces the customer's.
            if (UserClass.get_habilitarpvp()){
                pvp = Integer.valueOf(UserClass.get_pvp());
            }

            liva = currentItem.getInt(currentItem.getColumnIndex(M.d_liva[0]));
            getPrice(); //OBTENGO PRECIO
            getDescUnit(); // OBTENGO DESCUENTOS
            uc = currentItem.getInt(currentItem.getColumnIndex(M.d_uc[0]));
            unidad = currentItem.getString(currentItem.getColumnIndex(M.d_unidad[0]));
            cubicaje = currentItem.getString(currentItem.getColumnIndex(M.d_cubicaje[0]));

            return true;

        }

        return false;

    }

    /**
     * Adds the item as a new ordinary line when it exists in the catalogue, using the quantities
     * still held in the working fields.
     */
    void d_new(String iditem) {

        // crear un nuevo item en invoicedet

        if (init_fields(iditem))
            insert_item(iditem);

    }

    /**
     * Uses orden and then increments it; after init_fields this is 0, and promociones later resets
     * ordinary lines' orden to their id.
     */
    void insert_item(String iditem){
        insert_item(iditem, 0,orden++);
    }

    /**
     * Rebuilds fields from the working values and inserts one detail row under the current key.
     * nprom is stored as promocion, and piva is App.pIva for taxed items and 0 otherwise.
     */
    void insert_item(String iditem, int nprom,int orden) {

        fields.clear();
        fields.put(M.d_orden[0], String.valueOf(orden));
        fields.put(M.d_llave[0], InvoiceClass.getLlave());
        fields.put(M.d_iditem[0], iditem);
        fields.put(M.d_orden[0], String.valueOf(orden));
        fields.put(M.d_pvp[0], String.valueOf(pvp));
        fields.put(M.d_precio[0], String.valueOf(precio));
        fields.put(M.d_pdesc[0], String.valueOf(pdesc));
        fields.put(M.d_piva[0], String.valueOf(liva == 1 ? App.pIva : 0));
        fields.put(M.d_uc[0], String.valueOf(uc));
        fields.put(M.d_pvp[0], String.valueOf(pvp));
        fields.put(M.d_cantidad[0], String.valueOf(cantidad));
        fields.put(M.d_descunit[0], String.valueOf(descunit));
        fields.put(M.d_unidad[0], String.valueOf(unidad));
        fields.put(M.d_cubicaje[0], String.valueOf(cubicaje));
        fields.put(M.d_promocion[0], String.valueOf(nprom));
        fields.put(M.d_unds[0], String.valueOf(unds));
        fields.put(M.d_caja[0], String.valueOf(caja));
        fields.put(M.d_subtotal[0], String.valueOf(subtotal));
        fields.put(M.d_total[0], String.valueOf(total));

        db_insert();

    }

    /**
     * Reads the detail row with this id using the configured invoicedet query, then loads and
     * shows it; nothing changes on screen when the row is missing.
     */
    void load(int iddet){

        // cargar información del invoicedet en la UI
        InvoiceClass.setIddet(iddet);

        Cursor cur = db.getCursor(xml.getValue("invoicedet"),"where id="+iddet);

        if (cur.moveToFirst()){
            d_set(cur);
            setView();
        }

    }

    private void setView(String item, String valor){

        // The view tagged with the key must exist and be a TextView.
        TextView t = view.findViewWithTag(item);
        t.setText(valor);

    }
    private void setView(){

        for (String item : InvoiceControler.vista) {
            setView(item, fields.get(item));
        }

    }

    /**
     * Switches the line's price level and recomputes it. Only the price is reloaded from
     * currentItem and the discount percentage stays, so currentItem must hold this line's item, as
     * d_set leaves it.
     */
    void changePvp(int pvp) {

        // cambio the pvp de detalle
        setPvp(pvp);
        getPrice();
        compute();

    }

    /**
     * Rebuilds the quantity from boxes and units, so any fraction stored in cantidad is dropped.
     */
    double compute() {

        return compute((float)(caja*uc + unds));
    }

    /**
     * Recomputes the line from quantity, precio and pdesc, saves it to the row that
     * InvoiceClass.getIddet() names and returns the refreshed invoice total.
     */
    double compute(Float cantidad) {

        // actualiza, calcula y guarda en base de datos todos los componentes del detalle.

        if (cantidad < 0)
            cantidad = 0f;

        if (uc <= 0)
            uc = 1;

        // Only the whole part is split, e.g. 25.5 units with uc 12 give 2 boxes and 1 unit while
        // cantidad keeps 25.5.
        int n = cantidad.intValue();
        this.caja = n / uc;
        this.unds = n - (this.caja * uc);

        this.cantidad = cantidad;

        // actualizar los valores en memoria
        descunit = (precio * pdesc) / 100;  //Valor descontado por producto

	    // e.g. 3 units at 10 with 10 % give descunit 1 and a net of 27; with a pIva of 12 this
	    // gives iva 3.24 and total 30.24.
	    double valorIva = cantidad * (precio - descunit) * (liva > 0 ? App.pIva : 0.0) / 100.0;
	    valorIva = Tools.round2(valorIva);

        subtotal=Tools.round2(cantidad * (precio - descunit));
        total = (subtotal + valorIva);
        iva=valorIva;

        // persiste la información en base de datos.
        total = Tools.round2(total);
        db_update(InvoiceClass.getIddet());

        return computeAll();

    }

    /**
     * Runs the configured compute_all statement for the current key, then reads total from the
     * configured invoice query; returns 0 when no invoice row comes back.
     */
    double computeAll() {

        //   actualizar o volver a calcular todos los detalles.

        SQLiteDatabase dbr = db.getWritableDatabase();
        String qUpdate = xml.getValue("compute_all");
        qUpdate = qUpdate.replace("_llave_", InvoiceClass.getLlave());
        dbr.execSQL(qUpdate);
        Cursor curInvo = db.getCursor(xml.getValue("invoice"), "where llave=" + InvoiceClass.getLlave());
        double nTotal = 0;
        if (curInvo != null) {
            if (curInvo.moveToFirst())
                nTotal = curInvo.getDouble(curInvo.getColumnIndex("total"));
            curInvo.close();
        }
        return nTotal;
    }

    @Override
    public void db_insert() {
        ContentValues res = new ContentValues();

        // Columns missing from fields are put as null.
        for (int a=0;a<d_fields.length;a++) {

            String campo=d_fields[a][0];
            String valor=fields.get(d_fields[a][0]);

            res.put(campo, valor);

        }

        SQLiteDatabase dbr = db.getWritableDatabase();
        dbr.insert("invoicedet", null, res);
        // Later compute calls update the row inserted here.
        InvoiceClass.setIddet(db.getLastId());

    }

    /**
     * Writes only quantity, price, discount, tax, totals and price level; llave, iditem, orden and
     * promocion are not changed.
     */
    @Override
    public void db_update(String id) {

        ContentValues res = new ContentValues();

        res.put(M.d_caja[0], String.valueOf(caja));
        res.put(M.d_uc[0], String.valueOf(uc));
        res.put(M.d_unds[0], String.valueOf(unds));
        res.put(M.d_cantidad[0], String.valueOf(cantidad));
        res.put(M.d_precio[0],String.valueOf(precio));
        res.put(M.d_pdesc[0], String.valueOf(pdesc));
        res.put(M.d_descunit[0], String.valueOf(descunit));
        res.put(M.d_subtotal[0],String.valueOf(subtotal));
        res.put(M.d_iva[0],String.valueOf(iva));
        res.put(M.d_total[0], String.valueOf(total));
        res.put(M.d_pvp[0], String.valueOf(pvp));

        SQLiteDatabase dbr = db.getWritableDatabase();
        dbr.update("invoicedet",res,"id="+id,null);

    }

    /**
     * After the row is removed, promotions are recomputed because the remaining lines may no
     * longer earn the same gifts or discounts, and then totals are refreshed.
     */
    @Override
    public void db_delete(String id) {

        SQLiteDatabase dbr = db.getWritableDatabase();
        dbr.delete("invoicedet",  "id=" + id, null);
        promociones();
        computeAll();

    }


}
