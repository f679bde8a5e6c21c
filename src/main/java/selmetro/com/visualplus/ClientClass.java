/*
 * Turns one customer row from the database into the display texts that ClientAdapter shows, keyed
 * by the view tags. set reads the row's columns through HelperDB, derives a status line, a colour
 * and a customer type, and stores them in fields. The static helpers recompute the recmovil column
 * of cxc and then run the summary update, for one customer or for all.
 */
package selmetro.com.visualplus;

import android.database.Cursor;

import java.util.Hashtable;

public class ClientClass {

    /**
     * Order matters: ClientAdapter pairs views by index with this array, and set writes view[0] to
     * view[5].
     */
    static final String[] view = {"txtCustId", "txtCustName", "txtInfo", "estado", "mEstado", "tipo"};

    /**
     * Only element [0] of each entry is used here and in ClientEditActivity, as the column and
     * field name.
     */
    static final String[][] saveFields = {
            M.d_namecust,
            M.d_comercio,
            M.d_ruc,
            M.d_address,
            M.d_city,
            M.d_phone,
            M.d_codigo,
            M.d_email,
            M.d_pvpcust,
            M.d_idruta,
            M.d_idzona,
            M.d_pvp
    };

    Hashtable<String, String> fields=new Hashtable<>();

    private HelperXML xml;
    /**
     * useCursor must come first so the following get calls read from the given row.
     */
    public void set(Cursor row, HelperDB db) {
        db.useCursor(row);

        String name = db.get(M.d_namecust[0]).trim();
        String cod = db.get(M.d_codigo[0]).trim();
        int    pvpcust = db.geti(M.d_pvpcust[0]);
        int m_pendiente = db.geti("m_pendiente");
        int m_transmitido = db.geti("m_visitado");
        double m_cxc = Tools.round(db.getd("m_cxc"),2);
        int id= db.geti(M.d_id[0]);
        fields.put(view[0], String.valueOf(id));
        fields.put(view[1], name);
        fields.put(view[2], cod);



        // Colour rule: red by default, blue when anything is pending, green when there are
        // transmitted items and none pending; e.g. 0 pending and 3 visited gives "verde", while 2
        // pending and 3 visited gives "azul" and "Pendiente(s): 2 Transmitido(s): 3 ".
        String mEstado="rojo";
        StringBuilder estado = new StringBuilder();
        estado.append("");
        if (m_pendiente>0) {
            estado.append("Pendiente(s): ").append(m_pendiente).append(" ");
            mEstado="azul";
        }

        if (m_transmitido > 0) {
            estado.append("Transmitido(s): ").append(m_transmitido).append(" ");
            if (m_pendiente == 0) {
                mEstado="verde";
            }
        }
        int tipo = db.geti("mayorista");
        String mTipo="Mayorista";
        // Only values above 1 mean "Detallista"; 0, 1 and negatives stay "Mayorista".
        if(tipo>1){mTipo="Detallista";}
        // The rounded balance is added only when positive, e.g. 12.5 appends "CxC $ 12.5 ".
        if (m_cxc>0) {
            estado.append("CxC $ ").append(m_cxc).append(" ");
        }

        fields.put(view[3], estado.toString());
        fields.put(view[4], mEstado);
        fields.put(view[5], mTipo);
    }

    // Actualiza el monto del campo recmovil de la tabla CXC para todos los clientes
    static void upEstadoAll(HelperDB db, HelperXML xml) {
        upEstado(db, xml, "");
    }

    // Actualiza el monto del campo recmovil de la tabla CXC
    static void upEstado(HelperDB db, HelperXML xml, String idcustomer) {
        // An empty id leaves the update unrestricted, which is how upEstadoAll covers every
        // customer.
        String sWhere     = idcustomer.equals("")?"":"where idcustomer="+idcustomer;

        // Actualiza las que tienen cobros sin sincronizar
        String sql = "update cxc "+
                "set recmovil = coalesce((select sum(d.monto) "+
                "from recaudaciondet as d "+
                "inner join (select llave, max(tiempo_fin) as tiempo_fin from recaudacion group by llave) as r on "+
                " d.llave=r.llave where d.idcuota=cxc.idcuota and r.tiempo_fin>cxc.rectime),0.0) "+sWhere;
        // Each cuota's recmovil becomes the sum of detail amounts whose receipt key has its latest
        // tiempo_fin after the cuota's rectime, and coalesce turns no match into 0.0.
        db.sqlexec(sql);

        // Actualiza resumen
        sql = xml.getValue("update_counts");
        // The summary statement comes from the XML resource and its "_cond_" placeholder is
        // filtered on id, whereas the cxc update filters on idcustomer.
        String cond = idcustomer.equals("")?"":"where id="+idcustomer;
        sql = sql.replace("_cond_",cond);
        db.sqlexec(sql);
    }
}
