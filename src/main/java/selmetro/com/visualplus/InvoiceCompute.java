/*
 * Builds and prices the detail lines of the current invoice (table invoicedet, keyed by
 * InvoiceClass's llave) and shows one line at a time through TextViews found by tag in view.
 * Adding an item runs init_fields to read the catalogue row and price level, then insert_item and
 * db_insert, and load reads the stored row back through d_set into fields and setView. Editing a
 * line runs compute, which rewrites the row and recomputes the invoice header through computeAll.
 * promociones rebuilds gift lines and percentage discounts from the ghost_08 promotion tables. It
 * and its helpers share the header cursor curCabProm, the per-group totals in curProm0 and the
 * nlimmax and nSobrante results, and db's get, geti and getf read whichever cursor was last passed
 * to useCursor, so the order of those calls matters.
 */
package selmetro.com.visualplus;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import java.util.Hashtable;

public class InvoiceCompute implements HelperDBinterfase {

    private final static String[][] d_fields=
            {M.d_llave,M.d_orden,M.d_iditem,M.d_pvp,M.d_precio,M.d_piva,M.d_iva,M.d_pdesc,
                    M.d_descunit,M.d_cantidad,M.d_uc,M.d_unds,M.d_caja,M.d_unidad,M.d_cubicaje,M.d_subtotal,M.d_total,
                    M.d_promocion};

    /**
     * Keys of fields shown by setView. Each key is also the tag of a TextView inside view, so
     * every key needs a matching tagged view.
     */
    static final String[] vista={"name","total","info","cajasunds","pvpshow","llave","iddet","iditem"};
    /**
     * Price level 1 to 5, which selects the pvp and porcdesc catalogue columns read. Any other
     * value falls back to level 1.
     */
    private int pvp;
    /**
     * Set to 1 when the item carries IVA. Then App.pIva is stored as the line's rate and shown
     * prices are multiplied by App.npIva.
     */
    private int liva;
    String sprecio="";
    private int promocion;
    /**
     * Limit on promotion units set by the last tier matched in getCantProm0. A value of 0 means no
     * limit.
     */
    int nlimmax=0;
    private int orden;
    HelperDB db;
    HelperXML xml;
    Context context;
    Hashtable<String, String> fields;
    Cursor currentItem;
    View view;

    private String queryUpdate;

    /**
     * stock is the catalogue stock minus ventas, set by setCurrentItem and d_setItem.
     */
    Float stock,cantidad;
    Float precio,pdesc,descunit;
    String spdesc;
    String unidad;
    String cubicaje;
    int uc;
    int caja;
    int unds;
    double iva;
    double subtotal;
    double total;
    private  String mIditem;

    /**
     * These cursors stay open across promociones and its helpers: the customer row, the active
     * promotion headers (positioned on the header being processed) and the per-group totals for
     * that header.
     */
    Cursor curCust;
    Cursor curCabProm;
    Cursor curProm0;
    /**
     * Remainder of the last getCantProm0 pass, nVenta modulo the chosen base, which recursive
     * passes consume.
     */
    int nSobrante;


    /**
     * Starts without IVA and at price level 1. The helpers passed in stay shared for the object's
     * life.
     */
    InvoiceCompute(Context context,View view,HelperDB db,HelperXML xml){
        this.fields=new Hashtable<String, String>();
        this.db=db;
        this.xml=xml;
        this.context=context;
        this.view=view;

        liva=0;
        pvp=1;
        queryUpdate=xml.getValue("update_stock");

    }

    private void put(String key,String value){
        fields.put(key,value);

    }

    /**
     * Copies each d_fields column of row into fields as text, converting it by its type code.
     * Hashtable accepts no null values, so a text column holding NULL makes put throw.
     */
    private void put(Cursor row){
        String sType,key;

        for (String []field:d_fields) {
            sType=field[1];
            key=field[0];

            switch (sType) {
                case "L":
                    String lField=String.valueOf(row.getLong(row.getColumnIndex(field[0])));
                    put(key,lField);
                    break;

                case "D":
                    String dField=String.valueOf(row.getDouble(row.getColumnIndex(field[0])));
                    put(key,dField);
                    break;

                case "I":
                    String iField=String.valueOf(row.getInt(row.getColumnIndex(field[0])));
                    put(key,iField);
                    break;

                default:
                    String sField=row.getString(row.getColumnIndex(field[0]));

                    put(key,sField);
                    break;

            }

        }


    }

    /**
     * Replaces currentItem with the catalogue row for iditem, closing the earlier cursor, and
     * leaves it on its first row for getPrice, getDescUnit and infoStock. stock changes only when
     * the item exists.
     */
    void setCurrentItem(String iditem){
        this.mIditem=iditem;
        if (currentItem!=null) currentItem.close();
        currentItem=db.getCursor(xml.getValue("item_list"), "where i.id=" + iditem);
        if (currentItem.moveToFirst())
            stock=currentItem.getFloat(currentItem.getColumnIndex(M.d_stock[0]))-currentItem.getFloat(currentItem.getColumnIndex(M.d_ventas[0]));
    }

    void setPvp(int pvp){
        this.pvp=pvp;
    }
    int getPvp(){
        return this.pvp;
    }

    /**
     * Loads precio from the column for the current level pvp, reading currentItem at its present
     * position.
     */
    void getPrice(){
        // Selecciona el precio ...
        precio = currentItem.getFloat(currentItem.getColumnIndex(M.d_pvp1[0]));
        if (pvp==2)
            precio = currentItem.getFloat(currentItem.getColumnIndex(M.d_pvp2[0]));
        if (pvp==3)
            precio = currentItem.getFloat(currentItem.getColumnIndex(M.d_pvp3[0]));
        if (pvp==4)
            precio = currentItem.getFloat(currentItem.getColumnIndex(M.d_pvp4[0]));
        if (pvp==5)
            precio = currentItem.getFloat(currentItem.getColumnIndex(M.d_pvp5[0]));

        if (liva==1)
            precio=precio/1f;

    }

    /**
     * Returns the catalogue price for the given level without touching the precio field or pvp.
     * Levels outside 2 to 5 give the pvp1 price.
     */
    Float getPrecio(int pvp){
        // Selecciona el precio ...
        Float precio = currentItem.getFloat(currentItem.getColumnIndex(M.d_pvp1[0]));
        if (pvp==2)
            precio = currentItem.getFloat(currentItem.getColumnIndex(M.d_pvp2[0]));
        if (pvp==3)
            precio = currentItem.getFloat(currentItem.getColumnIndex(M.d_pvp3[0]));
        if (pvp==4)
            precio = currentItem.getFloat(currentItem.getColumnIndex(M.d_pvp4[0]));
        if (pvp==5)
            precio = currentItem.getFloat(currentItem.getColumnIndex(M.d_pvp5[0]));

        return precio;

    }

    /**
     * Loads pdesc, the discount percentage for the current level, using the same column choice as
     * getPrice.
     */
    void getDescUnit(){
        // Selecciona el porcentaje de descuento ...

        pdesc = currentItem.getFloat(currentItem.getColumnIndex(M.d_porcdesc1[0]));
        if (pvp==2)
            pdesc = currentItem.getFloat(currentItem.getColumnIndex(M.d_porcdesc2[0]));
        if (pvp==3)
            pdesc = currentItem.getFloat(currentItem.getColumnIndex(M.d_porcdesc3[0]));
        if (pvp==4)
            pdesc = currentItem.getFloat(currentItem.getColumnIndex(M.d_porcdesc4[0]));
        if (pvp==5)
            pdesc = currentItem.getFloat(currentItem.getColumnIndex(M.d_porcdesc5[0]));
    }

    /**
     * For each header active on today's date that passes the price-letter and customer-type
     * filters, it totals the qualifying lines, turns the total into promotion units, inserts gift
     * lines and applies any percentage discount. Gift lines (promocion 1) are deleted and discount
     * lines (promocion 2) are reset first, so repeated calls do not pile up gifts. When no header
     * is active, nothing is deleted or reset.
     */
    void promociones(){
        String llave=InvoiceClass.getLlave();
        boolean lMod,lCaj, lMix,lcontinua,lporvalor;
        String query,query1,query2,origen;
        String idg8;
        int nProm,nmodulo,nTipo,nTipoCliente,vpvp;

        int mayorista;
        String cPvp;
        String sDate=Tools.getDate();
        float valor;
        double venta;

        db.getWritableDatabase();

        curCust=db.getCursor("select * from customer where id=_p_0", ClassCustomer.id);
        db.useCursor(curCust);
        mayorista=db.geti("mayorista");

        // The customer's price level becomes a letter: 1 to 4 map to A to D, and any other value
        // maps to E. That letter is matched against opcionPVP.
        vpvp=    Integer.valueOf(ClassCustomer.get("pvp"));
        cPvp=vpvp==1?"A":(vpvp==2?"B":(vpvp==3?"C":(vpvp==4?"D":"E")));

        query="select * from ghost_08 where estado=1 and (\"_p_0\" between fini and ffin)";
        curCabProm=db.getCursor(query,sDate);
        if (curCabProm.getCount() > 0) {

            db.sqlw("delete from invoicedet where llave=_p_0 and promocion=1",llave);
            db.sqlw("update invoicedet set descunit = 0 where llave=_p_0 and promocion=2",llave);

            for (curCabProm.moveToFirst(); !curCabProm.isAfterLast(); curCabProm.moveToNext()) {

                db.useCursor(curCabProm);

                lMod = db.geti("excedente") == 1;
                lCaj = db.geti("porcajas") == 1;
                lMix = db.geti("mixer") == 1;
                nTipo = db.geti("tipo");
                lporvalor= db.geti("porvalor") == 1;
                db.geti("negativo");
                db.geti("seguro");
                nmodulo = db.geti("base_excedente");
                nTipoCliente = db.geti("tipo_cliente");
                idg8=String.valueOf(db.geti("id"));

                lcontinua = true;

                // opcionPVP lists the allowed letters, and an empty value admits every level. For
                // example, "AC" admits levels 1 and 3 only.
                String opPvp=db.get("opcionPVP").toUpperCase();
                if (!opPvp.equals(""))
                    lcontinua &= opPvp.contains(cPvp);

                // A tipo_cliente of 0 or 1 admits any customer. Above 1 it must equal mayorista
                // plus one, so 2 admits only mayorista 1 and 3 only mayorista 2.
                if (nTipoCliente>1)
                    lcontinua &=nTipoCliente-1==mayorista;

                if (lcontinua) {

                    // Sums, per promotion group g (the cantbase of ghost_08item), the quantity of
                    // lines with promocion 0 or 2 and their value after unit discount. Gift lines
                    // are left out.
                    query1 = "select sum(d.cantidad/_uc_) as venta, g.cantbase as g, SUM(d.quantity*(d.price-d.descunit)) as valor from invoicedet as d " +
                            "inner join ghost_08item as g on d.iditem=g.iditem and g.id_ghost_08=@idg8 where d.llave=@llave and (d.promocion=0 OR d.promocion=2) group by 2";

                    origen="idgrupo";
                    // Type 1 matches invoice items listed directly. Above 1 the item's origen
                    // column is matched instead: idgrupo for 2 and for any type above 4, idbrand
                    // for 3, idsupplier for 4.
                    if (nTipo>1) {


                        query1="select sum(d.cantidad/_uc_) as venta, g.cantbase as g, SUM(d.quantity*(d.price-d.descunit)) as valor  from invoicedet as d " +
                                "inner join item on d.iditem=item.id inner join ghost_08item as g on g.iditem=item._origen_ and g.id_ghost_08=@idg8 where d.llave=@llave and (d.promocion=0 OR d.promocion=2) group by 2";

                        if (nTipo==3) origen="idbrand";
                        if (nTipo==4) origen="idsupplier";
                    }
                    // Placeholders are filled by plain text replacement. With porcajas, each
                    // line's quantity is divided by its uc, so the total counts boxes rather than
                    // units.
                    query2=query1.replace("_origen_",origen);
                    query2 = query2.replace("_uc_",lCaj?"d.uc":"1");
                    query2 = query2.replace("@idg8",idg8);
                    query2 = query2.replace("@llave",llave);

                    venta=0;

                    curProm0 = db.getCursor(query2);
                    // Adds each group's value or quantity into venta, depending on porvalor.
                    for (curProm0.moveToFirst();!curProm0.isAfterLast();curProm0.moveToNext()) {
                        valor = db.getf(lporvalor?"valor":"venta");
                        venta=venta+valor;
                    }

                    // With excedente, only the remainder over base_excedente counts: a venta of 25
                    // with base 12 becomes 1.
                    if (lMod && nmodulo>0) {
                        venta=venta%nmodulo;
                    }
                    // venta is truncated to int here and for getDescProm, so a value total of 37.8
                    // counts as 37.
                    nProm = getCantProm((int)venta);

                    if (lMix)
                        nProm=prom_minimos(nProm);

                    // This cap is applied again after the mixer reduction, using the nlimmax left
                    // by the last tier of this promotion matched.
                    if (nlimmax>0 && nProm>nlimmax)
                        nProm=nlimmax;

                    // insProm moves db onto other cursors and reloads lines into fields and the
                    // view. getDescProm and the next loop step reselect curCabProm themselves.
                    insProm(nProm,idg8);
                    getDescProm((int)venta);

                }
                db.useCursor(curCabProm);
            }
        }
    }

    /**
     * Mixer rule: each group 1 to 5 with a nonzero mixer_lim must appear in curProm0, and nProm is
     * cut to the smallest group total divided by its limit. For example, limits 6 and 4 for groups
     * 1 and 2, totals 13 and 9 and nProm 5 give min(13/6, 5), truncated to 2, then min(9/4, 2),
     * which stays 2. If group 2 had no row, the result would be 0. Groups outside 1 to 5 are
     * ignored.
     */
    int prom_minimos(int nProm){
        int nl1,nl2,nl3,nl4,nl5,g;
        boolean lok1,lok2,lok3,lok4,lok5,lporvalor;
        float v;

        db.useCursor(curCabProm);

        nl1=db.geti("mixer_lim1");
        nl2=db.geti("mixer_lim2");
        nl3=db.geti("mixer_lim3");
        nl4=db.geti("mixer_lim4");
        nl5=db.geti("mixer_lim5");

        // A group whose limit is 0 needs no row.
        lok1=nl1==0;
        lok2=nl2==0;
        lok3=nl3==0;
        lok4=nl4==0;
        lok5=nl5==0;

        lporvalor=db.geti("porvalor")==1;

        db.useCursor(curProm0);

        curProm0.moveToFirst();
        while (!curProm0.isAfterLast()) {
            g=db.geti("g");
            v=db.getf(lporvalor?"valor":"venta");
            if (g==1) {
                lok1 = true;
                if (nl1>0)
                    nProm=(int)Math.min((v / nl1),nProm);
            }
            if (g==2) {
                lok2 = true;
                if (nl2>0)
                    nProm=(int)Math.min((v/ nl2),nProm);
            }
            if (g==3) {
                lok3 = true;
                if (nl3>0)
                    nProm=(int)Math.min((v/ nl3),nProm);
            }
            if (g==4) {
                lok4 = true;
                if (nl4>0)
                    nProm=(int)Math.min((v/ nl4),nProm);
            }
            if (g==5) {
                lok5 = true;
                if (nl5>0)
                    nProm=(int)Math.min((v/ nl5),nProm);
            }
            curProm0.moveToNext();
        }

        nProm=lok1&&lok2&&lok3&&lok4&&lok5?nProm:0;

        return nProm;
    }

    /**
     * For each gift row of promotion idg8, inserts a line of cantidad times nCantProm units, split
     * into boxes and loose units by the item's uc, at full discount and marked promocion 1. Items
     * missing from the catalogue are skipped, and nothing happens for 0 or fewer units.
     */
    void insProm(int nCantProm,String idg8){

        if (nCantProm>0) {
            String query;
            String iditem;
            Cursor curDet;

            query="select * from ghost_08prom WHERE id_ghost_08 = _p_0";
            curDet=db.getCursor(query,idg8);
            for (curDet.moveToFirst();!curDet.isAfterLast();curDet.moveToNext()) {

                db.useCursor(curDet);
                iditem=String.valueOf(db.geti("iditem"));
                cantidad=db.geti("cantidad")*(float)nCantProm;

                db.getRow("select uc, unidad from item where id="+iditem);
                uc=db.geti("uc");
                unidad=db.get("unidad");

                // A uc below 1 counts as 1. For example, 25 units at uc 12 give caja 2 and unds 1.
                if (uc < 1) uc=1;
                caja=(int)Math.floor(cantidad/uc);
                unds=(int)Math.floor((double)cantidad)-caja*uc;

                // init_fields keeps the cantidad, caja and unds computed above. It reloads uc and
                // unidad from the catalogue and sets precio and pvp for the customer's level.
                if (init_fields(iditem)) {

                    // A 100% discount with descunit equal to the price makes the line free.
                    pdesc=100f;
                    descunit = precio;

                    insert_item(iditem,1);
                }
                db.useCursor(curDet);
            }
        }
    }

    /**
     * Turns the qualifying total into promotion units. It resets nSobrante and nlimmax, then runs
     * getCantProm0, and with recursivo up to three more passes use the leftover. Example: cantbase
     * 10 with cantprom 1, and tier cantbase1 20 with cantprom1 3, for a venta of 35. The first
     * pass matches the tier for 1*3 = 3 with 15 left over, the second uses base 10 for 1 with 5
     * left over, and later passes give 0, so the total is 4.
     */
    int getCantProm(int nVenta){

        int nProm;
        boolean lrecursivo;

        nSobrante=0;
        nlimmax=0; // only a tier of this promotion sets its limit
        db.useCursor(curCabProm);
        lrecursivo=db.geti("recursivo")==1;

        nProm=getCantProm0(nVenta);

        // nlimmax is not reset between passes, so a pass that matches no tier keeps the limit of
        // the earlier one.
        if (lrecursivo) {
            if (nSobrante>0) {
                nVenta=nSobrante;nSobrante=0;
                nProm=nProm+getCantProm0(nVenta);
            }
            if (nSobrante>0) {
                nVenta=nSobrante;nSobrante=0;
                nProm=nProm+getCantProm0(nVenta);
            }
            if (nSobrante>0) {
                nVenta=nSobrante;nSobrante=0;
                nProm=nProm+getCantProm0(nVenta);
            }
        }

        return nProm;
    }

    /**
     * One pass: the header's cantbase and cantprom apply unless a tier matches. Tiers are tested 0
     * to 3, and the last one whose nonzero base is at most nVenta and whose units are nonzero
     * wins. The result is whole multiples of the base times the units per multiple, capped by the
     * tier limit.
     */
    int getCantProm0(int nVenta){

        int nProm=0;
        int nBase,nBase0,nBase1,nBase2,nBase3;
        int nCantProm,nCantProm0,nCantProm1,nCantProm2,nCantProm3;
        int limmax0,limmax1,limmax2,limmax3;

        db.useCursor(curCabProm);

        nBase=db.geti("cantbase");
        nBase0=db.geti("cantbase0");
        nBase1=db.geti("cantbase1");
        nBase2=db.geti("cantbase2");
        nBase3=db.geti("cantbase3");
        nCantProm=db.geti("cantprom");
        nCantProm0=db.geti("cantprom0");
        nCantProm1=db.geti("cantprom1");
        nCantProm2=db.geti("cantprom2");
        nCantProm3=db.geti("cantprom3");
        limmax0=db.geti("limMax0");
        limmax1=db.geti("limMax1");
        limmax2=db.geti("limMax2");
        limmax3=db.geti("limMax3");

        if (nVenta>=nBase0 && nBase0>0 && nCantProm0>0) {nCantProm=nCantProm0;nBase=nBase0;nlimmax=limmax0;}
        if (nVenta>=nBase1 && nBase1>0 && nCantProm1>0) {nCantProm=nCantProm1;nBase=nBase1;nlimmax=limmax1;}
        if (nVenta>=nBase2 && nBase2>0 && nCantProm2>0) {nCantProm=nCantProm2;nBase=nBase2;nlimmax=limmax2;}
        if (nVenta>=nBase3 && nBase3>0 && nCantProm3>0) {nCantProm=nCantProm3;nBase=nBase3;nlimmax=limmax3;}

        // A base of 0 yields 0 units and leaves nSobrante at 0, which ends the recursive passes.
        if (nBase>0) {
            nSobrante=(nVenta%nBase);
            nProm=((int)Math.floor(nVenta/nBase))*nCantProm;
        }

        if (nlimmax>0 && nProm>nlimmax)
            nProm=nlimmax;

        return nProm;

    }

    /**
     * Chooses one discount percentage from the header for the truncated total and writes it to
     * every promocion 2 line of the invoice. Example: bases 10, 20, 50 and 0 with descuento 5 and
     * descuento1 8. A total of 30 falls in (20, 50] and gives 8%, so a price of 2.00 gets a
     * descunit of 0.16. The reset runs once before all headers, so a later matching header
     * overwrites an earlier one.
     */
    void getDescProm(float nVenta){

        int nBase0,nBase1,nBase2,nBase3;
        float npdesc=0f;
        float descuento,descuento1,descuento2,descuento3;

        db.useCursor(curCabProm);
        String llave=InvoiceClass.getLlave();

        String query;
        db.geti("cantbase");
        nBase0=db.geti("cantbase0");
        nBase1=db.geti("cantbase1");
        nBase2=db.geti("cantbase2");
        nBase3=db.geti("cantbase3");
        descuento=db.getf("descuento");
        descuento1=db.getf("descuento1");
        descuento2=db.getf("descuento2");
        descuento3=db.getf("descuento3");

        // Ranges are [base0, base1], (base1, base2], (base2, base3] and above base3. The matching
        // percentage of each line's price is written into descunit of promocion 2 lines. When
        // nothing matches, those lines keep the 0 set in promociones.
        if (nVenta>=nBase0 && nVenta<=nBase1 && descuento>0)
            npdesc=descuento;
        if (nVenta>nBase1 && nVenta<=nBase2  && descuento1 > 0)
            npdesc=descuento1;
        if (nVenta>nBase2 && nVenta<=nBase3  && descuento2 > 0)
            npdesc=descuento2;
        if (nVenta>nBase3 && nBase3 > 0 && descuento3 > 0)
            npdesc=descuento3;

        if (npdesc > 0) {
            query = "update invoicedet set descunit = price*_p_0/100 where llave=_p_1 and promocion=2";
            db.sqlw(query, String.valueOf(npdesc), llave);
        }
    }


    /**
     * Resets the line state to defaults, then loads item iditem: price level from the customer (or
     * from the user when habilitarpvp is on), IVA flag, price, discount, uc, unit and cubicaje.
     * Returns false when the item is not in the catalogue, leaving the defaults. cantidad, caja
     * and unds are not touched.
     */
    boolean init_fields(String iditem){
        orden=0;
        stock=0f;
        liva=0;
        uc=1;
        unidad="UND";
        cubicaje="0";
        promocion=0;
        pvp=Integer.valueOf(ClassCustomer.get(M.d_pvpcust[0]));

        setCurrentItem(iditem);
        if (currentItem.moveToFirst()) {

            if (UserClass.get_habilitarpvp())
                pvp=Integer.valueOf(UserClass.get_pvp());

            liva=currentItem.getInt(currentItem.getColumnIndex(M.d_liva[0]));

            getPrice();
            getDescUnit();
            uc=currentItem.getInt(currentItem.getColumnIndex(M.d_uc[0]));
            unidad=currentItem.getString(currentItem.getColumnIndex(M.d_unidad[0]));
            cubicaje=currentItem.getString(currentItem.getColumnIndex(M.d_cubicaje[0]));

            return true;
        }
        return false;
    }

    /**
     * Adds item iditem as a regular line using whatever cantidad, caja and unds are currently
     * held. Nothing is inserted for an unknown item.
     */
    void d_new(String iditem){

        if (init_fields(iditem))
            insert_item(iditem);

    }

    void insert_item(String iditem){
        insert_item(iditem,0);
    }

    /**
     * Rebuilds fields from the current state and inserts it. nprom is stored as the promocion
     * flag: 0 for regular lines and 1 for gift lines from insProm.
     */
    void insert_item(String iditem,int nprom){

        fields.clear();

        fields.put(M.d_orden[0],String.valueOf(orden));
        fields.put(M.d_llave[0],InvoiceClass.getLlave());
        fields.put(M.d_iditem[0],iditem);
        fields.put(M.d_orden[0],String.valueOf(orden));
        fields.put(M.d_pvp[0],String.valueOf(pvp));
        fields.put(M.d_precio[0],String.valueOf(precio));
        fields.put(M.d_pdesc[0],String.valueOf(pdesc));
        // The stored rate is App.pIva only for items with IVA. d_set reads any rate above 0 back
        // as liva 1.
        fields.put(M.d_piva[0],String.valueOf(liva==1?App.pIva:0));
        fields.put(M.d_uc[0], String.valueOf(uc));
        fields.put(M.d_pvp[0], String.valueOf(pvp));
        fields.put(M.d_cantidad[0],String.valueOf(cantidad));
        fields.put(M.d_descunit[0],String.valueOf(descunit));
        fields.put(M.d_unidad[0],String.valueOf(unidad));
        fields.put(M.d_cubicaje[0],String.valueOf(cubicaje));
        fields.put(M.d_promocion[0],String.valueOf(nprom));
        fields.put(M.d_unds[0],String.valueOf(unds));
        fields.put(M.d_caja[0],String.valueOf(caja));

        db_insert();
    }

    /**
     * Makes iddet the current line in InvoiceClass before reading it, so an unknown id changes
     * only that id.
     */
    void load(int iddet){
        InvoiceClass.setIddet(iddet);
        Cursor row=db.getCursor(xml.getValue("invoicedet"), "where id=" + iddet);
        if (row.moveToFirst()) {
            d_set(row);
            setView();
        }
    }

    /**
     * Finds the line for iditem in invoice llave. When found, it becomes the current line and is
     * shown, as in load. The values are concatenated into the where clause.
     */
    boolean exists(String iditem,String llave){
        Cursor row=db.getCursor(xml.getValue("invoicedet"),"where iditem="+iditem+" and llave="+llave);

        boolean lret=false;

        if (row.moveToFirst()) {

            InvoiceClass.setIddet(row.getInt(row.getColumnIndex("id")));

            d_set(row);
            setView();

            lret=true;
        }
        return lret;
    }

    /**
     * Fills fields and the line state from an invoicedet row and builds the info text: quantity,
     * unit price with IVA and discount percentage. It also records the row's id and item in
     * InvoiceClass. The catalogue name and partnumber stay empty when the item no longer exists.
     */
    void d_set(Cursor row){

        put(row);

        int iditem=row.getInt(row.getColumnIndex(M.d_iditem[0]));

        setCurrentItem(String.valueOf(iditem));

        StringBuilder info=new StringBuilder();

        double total=row.getDouble(row.getColumnIndex(M.d_total[0]));
        Double precio=row.getDouble(row.getColumnIndex(M.d_precio[0]));
        Double iva=row.getDouble(row.getColumnIndex(M.d_iva[0]));
        Double cantidad=row.getDouble(row.getColumnIndex(M.d_cantidad[0]));
        Integer unds=row.getInt(row.getColumnIndex(M.d_unds[0]));
        Integer caja=row.getInt(row.getColumnIndex(M.d_caja[0]));
        Integer uc=row.getInt(row.getColumnIndex(M.d_uc[0]));
        Double pdesc=row.getDouble(row.getColumnIndex(M.d_pdesc[0]));
        Double descunit=row.getDouble(row.getColumnIndex(M.d_descunit[0]));
        String itemname="",partnumber="";
        if (db.getRow("select name,partnumber from item where id="+String.valueOf(iditem))){
            partnumber=db.get("partnumber");
            itemname=db.get("name");
        }

        row.getString(row.getColumnIndex(M.d_unidad[0]));

        this.uc=uc;
        this.caja=caja;
        this.unds=unds;
        this.iva=iva.floatValue();
        this.precio=precio.floatValue();
        this.cantidad=cantidad.floatValue();
        this.pdesc=pdesc.floatValue();
        this.descunit=descunit.floatValue();
        // pvp and liva are set before infoStock, which reloads the catalogue price at this level.
        this.pvp=row.getInt(row.getColumnIndex(M.d_pvp[0]));
        liva=row.getDouble(row.getColumnIndex(M.d_piva[0]))>0?1:0;
        // Example with liva 1: a quantity of 27 at uc 12 and a price of 1.5 show as "Cant: 27
        // (2:3) x $ " followed by 1.5 times App.npIva to four places.
        info.append("Cant: "+infoStock(cantidad.floatValue(),uc,true)+" x $ "+String.format("%10.4f",Tools.round(precio*(liva>0?App.npIva:1.0),4)).trim()+"   "+(pdesc>0?String.format("%5.1f",pdesc).trim()+"%":""));
        this.precio=precio.floatValue(); // infoStock reloaded the catalogue price; the line keeps its own

        if (liva>0) itemname="*"+itemname;

        InvoiceClass.setIddet(row.getInt(row.getColumnIndex(M.d_id[0])));
        InvoiceClass.setIditem(row.getInt(row.getColumnIndex("iditem")));

        put("name",itemname+": "+partnumber);
        put("total"," $ "+String.valueOf(Tools.round(total,4)));
        put("info",info.toString());
        put("iddet",InvoiceClass.getIddet());
        put("iditem",InvoiceClass.getIditem());
        put("llave",InvoiceClass.getLlave());

    }

    /**
     * Fills fields to show a catalogue item that is not yet a line: iddet -1, price at the
     * customer's level, stock split into boxes and units, and the level's discount when above 0.
     * Here liva comes from the item's iva column.
     */
    void d_setItem(Cursor row){

        StringBuilder info=new StringBuilder();
        Integer iditem=row.getInt(row.getColumnIndex(M.d_id[0]));

        setCurrentItem(String.valueOf(iditem));
        setPvp(Integer.valueOf(ClassCustomer.get(M.d_pvpcust[0])));

        String unidad=row.getString(row.getColumnIndex(M.d_unidad[0]));
        liva=row.getInt(row.getColumnIndex(M.d_iva[0]))>0?1:0;
        String itemname=row.getString(row.getColumnIndex(M.d_name[0]));
        int uc=row.getInt(row.getColumnIndex(M.d_uc[0]));
        // Stock is read from the given row, replacing the value setCurrentItem computed.
        stock=row.getFloat(row.getColumnIndex(M.d_stock[0]))-row.getFloat(row.getColumnIndex(M.d_ventas[0]));

        getPrice();

        String cp=row.getString(row.getColumnIndex("partnumber"));

        info.append("Stock "+infoStock(stock,uc,true));
        info.append(" x $ ");
        info.append(Tools.round(precio*(liva>0?App.npIva:1.0),4));
        info.append("\nCód. "+cp);
        info.append(" Unidad: "+unidad);

        getDescUnit();
        if (pdesc>0){
            info.append(" Desc: ");
            info.append(pdesc);
            info.append("%");
        }

        if (liva>0) itemname="*"+itemname;

        put("name",itemname);
        put("llave",InvoiceClass.getLlave());
        put("cajasunds",infoStock(stock,uc,true));
        put("pvpshow","PVP $ "+String.valueOf(Tools.round(precio*(liva>0?App.npIva:1.0),4)));
        put("total",String.valueOf(precio));
        put("info",info.toString());
        put("iddet","-1");
        put("iditem",String.valueOf(iditem));

    }

    /**
     * Formats a quantity as whole units, followed by boxes and loose units when ext is set: 27.6
     * at uc 12 gives "27 (2:3)". Negative quantities come back as the plain float text. It also
     * reloads precio from currentItem, which d_set undoes afterwards.
     */
    private String infoStock(Float cant,int uc,boolean ext){
        StringBuilder info=new StringBuilder();

        if (cant <0) return String.valueOf(cant);

        // A uc of 0 or less counts as 1.
        if (uc<=0) uc=1;
        int caja=0;
        int unds=0;
        int n=0;

        if (cant != null) {
            n = cant.intValue();
            caja = n / uc;
            unds = n - (caja * uc);
        }

        // An item no longer in the catalogue has no price to reload.
        if (currentItem.getCount()>0) getPrice();
        info.append(String.valueOf(n));

        if (ext) {
            info.append(" (");
            info.append(caja);
            info.append(":");
            info.append(unds);
            info.append(")");
        }

        return info.toString();
    }

    /**
     * Requires a TextView tagged with key inside view.
     */
    private void setView(String key,String value){
        TextView v= view.findViewWithTag(key);
        v.setText(value);
    }

    /**
     * Pushes each vista key of fields to its view. Keys missing from fields pass null.
     */
    private void setView(){
        String svalue;
        for (String key:vista) {
            svalue=fields.get(key);
            setView(key,svalue);
        }
    }

    /**
     * Switches the current line to another price level. That level's catalogue price replaces
     * precio, while pdesc keeps the line's percentage, then compute stores and totals the line.
     * currentItem must already hold the line's item, as it does after load.
     */
    void changePvp(int pvp){
        setPvp(pvp);
        getPrice();
        compute();
    }
    /**
     * Recomputes the current line from caja, uc, unds, precio, pdesc and liva, stores it, reloads
     * it into the view and returns the invoice total. Example: 2 boxes of 12 plus 3 units give 27.
     * A price of 1.50 at 10% gives a descunit of 0.15 and a subtotal of 27 × 1.35 = 36.45. With
     * App.pIva 12, iva is 4.374 before Tools.round2.
     */
    double compute(){
        double ret=0;

        cantidad=Float.valueOf(caja*uc+unds);
        descunit=(precio*pdesc/100);
        iva=Tools.round2((cantidad*(precio-descunit))*(liva>0?App.pIva:0.0)/100);
        subtotal=Tools.round2(cantidad*(precio-descunit));

        total=Tools.round2(subtotal+iva);

        String iddet= InvoiceClass.getIddet();
        db_update(iddet);

        // Reloading after the update shows the stored values and sets InvoiceClass's iddet again.
        load(Integer.valueOf(iddet));

        ret=computeAll();

        return ret;
    }

    /**
     * Runs the compute_all statement for the invoice, then returns the header's total, or 0 when
     * the invoice row is missing.
     */
    double computeAll(){
        SQLiteDatabase dbw=db.getWritableDatabase();
        String query=xml.getValue("compute_all");
        query=query.replace("_llave_", InvoiceClass.getLlave());
        dbw.execSQL(query);

        Cursor curInvo=db.getCursor(xml.getValue("invoice"),"where llave="+ InvoiceClass.getLlave());
        if (curInvo != null && curInvo.moveToFirst())
            return curInvo.getDouble(curInvo.getColumnIndex("total"));
        else
            return 0;
    }

    /**
     * Inserts fields as a new invoicedet row, taking each d_fields column from fields. It then
     * loads the new row so it becomes the current line and is shown.
     */
    @Override
    public void db_insert() {

        ContentValues cv=new ContentValues();
        for (String [] field:d_fields) {
            String key=field[0];
            String value=fields.get(field[0]);
            cv.put(key,value);
        }

        SQLiteDatabase db_w=db.getWritableDatabase();
        db_w.insert("invoicedet", null, cv);

        // load reads the new id from HelperDB.lastId, so getLastId must run first.
        db.getLastId();

        load(HelperDB.lastId);
    }

    /**
     * Writes the computed quantities, prices, discount, tax and totals to line id. The item,
     * order, unit and promotion flag stay as inserted.
     */
    @Override
    public void db_update(String id) {
        ContentValues cv=new ContentValues();

        cv.put(M.d_caja[0],String.valueOf(caja));
        cv.put(M.d_uc[0],String.valueOf(uc));
        cv.put(M.d_unds[0],String.valueOf(unds));
        cv.put(M.d_cantidad[0],String.valueOf(cantidad));
        cv.put(M.d_precio[0],String.valueOf(precio));
        cv.put(M.d_pdesc[0],String.valueOf(pdesc));
        cv.put(M.d_descunit[0],String.valueOf(descunit));
        cv.put(M.d_subtotal[0],String.valueOf(subtotal));
        cv.put(M.d_iva[0],String.valueOf(iva));
        cv.put(M.d_total[0],String.valueOf(total));
        cv.put(M.d_pvp[0],String.valueOf(pvp));

        SQLiteDatabase dbw=db.getWritableDatabase();
        String whereclause="id="+id;
        dbw.update("invoicedet",cv,whereclause,null);

    }

    /**
     * Deletes line id, then reruns promociones so gift lines and discounts follow the remaining
     * lines, and recomputes the invoice header.
     */
    @Override
    public void db_delete(String id) {
        SQLiteDatabase dbw=db.getWritableDatabase();
        dbw.delete("invoicedet","id="+id,null);
        promociones();
        computeAll();
    }
}
