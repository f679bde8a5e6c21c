/*
 * Builds a screen of coloured buttons from a JSON menu kept in a string resource, after replacing
 * its @salesman, @login and @site placeholders. Each entry's type, title, curli and curle go into
 * parallel arrays at the entry's index, which is also the button's tag. A tap on an entry with an
 * empty curli opens its curle address in GhostWebActivity at once. Otherwise curli is fetched
 * through HelperUrlTask, and callBack opens curle when the fetch ends.
 */
package selmetro.com.visualplus;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BI extends ActivityTask {

    String[] atype;
    String[] atitle;
    String[] acurli;
    String[] acurle;
    int iboton=0;

    LinearLayout lContenedor;

    public final static int[] PASTEL_COLORS = { Color.rgb(128,128,230),
            Color.rgb(169,185,144), Color.rgb(227,194,182),
            Color.rgb(84,99,199), Color.rgb(221,154,154),
            Color.rgb(30,189,254),Color.rgb(232,84,84), Color.rgb(123,78,193),
            Color.rgb(73,91,191),Color.rgb(53,180,253),
            Color.rgb(20,180,156)   ,  Color.rgb(243,213,27)  };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bi);

        lContenedor = findViewById(R.id.lContenedor);
        // Placeholders are replaced in the raw text before parsing, so every occurrence anywhere
        // in the menu is filled.
        String menu_bi=acoplar(getString(R.string.menu_bi));

        try {
            JSONObject obj = new JSONObject(menu_bi);
            JSONArray json_array = obj.optJSONArray("menu_bi");
            int len=json_array.length();
            atype = new String[len];
            atitle = new String[len];
            acurli = new String[len];
            acurle = new String[len];
            for (int i = 0; i < json_array.length(); i++) {
                addb(i,json_array.getJSONObject(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void addb(int i,JSONObject menu) throws JSONException {
        // getString throws when a key is missing; the catch in onCreate then ends the loop, so
        // that entry and every one after it get no button.
        atype[i]=menu.getString("type").trim();
        atitle[i]=menu.getString("title").trim();
        acurli[i]=menu.getString("curli").trim();
        acurle[i]=menu.getString("curle").trim();

        Button boton = new Button(getApplicationContext());
        boton.setText(atitle[i]);

        // Colours cycle through the twelve in PASTEL_COLORS: entry 12 gets the first colour again.
        boton.setBackgroundColor(PASTEL_COLORS[i % PASTEL_COLORS.length]);
        LinearLayout.LayoutParams parametros = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        parametros.setMargins(5,5,5,5);

        boton.setLayoutParams(parametros);
        boton.setTag(i);
        boton.setOnClickListener(misEventosButton);
        lContenedor.addView(boton);
    }

    private View.OnClickListener misEventosButton=new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            if(Task!=null)
                return;
            Button objBoton=(Button)view;
            // The tag holds the entry index set in addb, which picks the slot in the parallel
            // arrays for curli or curle.
            iboton=Integer.valueOf(objBoton.getTag().toString());
            if(acurli[iboton].equals("")) {
                Toast.makeText(getApplicationContext(),"Generando "+objBoton.getText(),Toast.LENGTH_SHORT).show();
                curle();
            } else {
                curli();
            }
        }
    };

    String acoplar(String s){
        return s.replace("@salesman", UserClass.get_name()).replace("@login", App.get(App.cbLoginUser)).replace("@site", App.get(App.cbWebSite));
    }

    // Around Task
    private HelperUrlTask Task = null;
    /**
     * Task doubles as a busy flag: while a fetch runs, further taps are ignored (onClick checks it
     * too, so that iboton still names the fetched entry when callBack opens it).
     */
    public void curli(){
        if(Task!=null)
            return;
        String url = acurli[iboton];
        String title = atitle[iboton];
        Toast.makeText(getBaseContext(), "Preparando... " + title, Toast.LENGTH_SHORT).show();
        Task = new HelperUrlTask(this, url);
        Task.execute((Void) null);
    }

    /**
     * Reads the entry at iboton, so iboton must name the chosen entry before the call.
     */
    void curle() {
        String url = acurle[iboton];
        String title = atitle[iboton];
        Intent i = new Intent(this, GhostWebActivity.class);
        i.putExtra("url", url);
        i.putExtra("title", title);
        startActivity(i);
    }

    /**
     * Clears the busy flag before opening curle, so the next tap is accepted once the fetched
     * entry's page is launched.
     */
    @Override
    public void callBack(String... param) {
        super.callBack(param);
        Task = null;
        curle();
    }
}
