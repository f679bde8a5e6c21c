/*
 * Binds a screen's TextViews, found by tag, to table columns for validation and saving. Validation
 * runs in order: valid() clears errors and state, and each failing validField call marks its field
 * and remembers the first one. getValid then reports whether all fields passed, and
 * requestFocusView moves focus to the first failure. saveRow reads the current text of each
 * fieldSave column and passes it as single-row JSON to db.updateJson.
 */
package selmetro.com.visualplus;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

public class HolderAdapter {
    private View parent;
    private String tableName;
    private String [][] field;
    private String [][] fieldSave;
    private ArrayList<TextView> views;
    private View focusView = null;
    private boolean cancel = false;

    HolderAdapter(View parent, String tableName, String [][] field , String [][] fieldSave) {
        this.parent = parent;
        this.tableName = tableName;
        this.field = field;
        this.fieldSave = fieldSave;
        views = new ArrayList<TextView>();
        for (int i = 0; i < field.length; i++ ) {
            // An entry is null when no view carries that tag; resetError skips such entries.
            views.add(parent.findViewWithTag( field[i][0] ));
        }
    }

    void setText(String cField,String cText) {
        TextView aux = parent.findViewWithTag(cField);
        aux.setText(cText);
    }

    String getText(String cField) {
        TextView aux = parent.findViewWithTag(cField);
        return aux.getText().toString().trim();
    }

    void requestFocusView() {
        // focusView is set only by a failing validField, so this belongs after getValid has
        // returned false.
        focusView.requestFocus();
    }

    private String [] getRowSave() {
        String [] aValue = new String[this.fieldSave.length];
        for (int i = 0; i < this.fieldSave.length; i++ ) {
            aValue[i] = getText( this.fieldSave[i][0] );
        }
        return aValue;
    }

    private void resetError() {
        for (int i = 0; i < field.length; i++ ) {
            if (views.get(i) != null) views.get(i).setError(null);
        }
    }

    void saveRow(HelperDB db , String cWhere) {
        String cJsonSql = HelperJson.jsonSql(this.fieldSave,getRowSave());
        db.updateJson(this.tableName,cJsonSql,cWhere);
    }

    public boolean valid() {
        resetError();
        focusView = null;
        cancel = false;
        return true;
    }

    boolean getValid() {
        return !cancel;
    }

    void validField(String cField,boolean lValid,String cText) {
        if (!lValid) {
            TextView aux = parent.findViewWithTag(cField);
            aux.setError(cText);
            if (focusView == null) {
                focusView = aux;
            }
            cancel = true;
        }
    }
}
