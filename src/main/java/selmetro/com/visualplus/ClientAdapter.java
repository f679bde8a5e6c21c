/*
 * Lists customer rows in a RecyclerView, inflating one row layout per item and forwarding every
 * row click to a single listener set from outside. Each holder finds its TextViews by the tags in
 * ClientClass.view, in that array's order, and fills them from the row's fields table. It then
 * shows one of four status icons chosen by the colour word that lands in the view tagged mEstado.
 */
package selmetro.com.visualplus;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

public class ClientAdapter extends RecyclerView.Adapter<ClientAdapter.MyHolder> implements View.OnClickListener {
    private ArrayList<ClientClass> clientClasses;
    private View.OnClickListener listener;

    ClientAdapter(ArrayList<ClientClass> rowViews) {
        clientClasses = rowViews;
    }

    void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        if(listener!=null){
            listener.onClick(view);
        }
    }

    /**
     * Returning the position makes every position its own view type, so onCreateViewHolder gets
     * the position and holders are only reused for the same position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_client_list_det, parent, false);
        // The adapter listens to every row itself, and onClick passes the clicked row view on to
        // the listener given to setOnClickListener; with none set, clicks are ignored.
        view.setOnClickListener(this);
        // Odd positions get the first background and even positions the second, e.g. position 3
        // uses item_list_backgroundcolor and 4 uses item_list_backgroundcolor2.
        if (viewType%2==1) {
            view.setBackgroundResource(R.drawable.item_list_backgroundcolor);
        } else {
            view.setBackgroundResource(R.drawable.item_list_backgroundcolor2);
        }
        return new MyHolder(view);
    }

    @Override
    public void onBindViewHolder(MyHolder holder, int position) {
        holder.bindViewHolder(clientClasses.get(position));
    }

    @Override
    public int getItemCount()
    {
        return clientClasses.size();
    }

    static class MyHolder extends RecyclerView.ViewHolder {
        private ArrayList<TextView> views;
        private View parent;
        MyHolder(View parent){
            super(parent);
            this.parent = parent;
            views = new ArrayList<>();
            // Index i of views matches ClientClass.view[i], which bindViewHolder relies on; a tag
            // absent from the layout adds null at that index.
            for(int i=0;i<ClientClass.view.length;i++){
                views.add(parent.findViewWithTag(ClientClass.view[i]));
            }
        }
        void bindViewHolder(ClientClass h){

            for(int i=0;i<ClientClass.view.length;i++){
                views.get(i).setText(h.fields.get(ClientClass.view[i]));

                // This runs once per tag, and mEstado gets its text at the fifth tag, so from then
                // on it reads this row's colour and the last pass decides the icon.
                ImageButton estado = parent.findViewWithTag("imgEstado");
                ImageButton estado2 = parent.findViewWithTag("imgEstado2");
                ImageButton estado3 = parent.findViewWithTag("imgEstado3");
                ImageButton estado4 = parent.findViewWithTag("imgEstado4");
                TextView mEstado = parent.findViewWithTag("mEstado");

                // All four icons are hidden first so a reused view keeps no icon from an earlier
                // row; since the colours differ at most one is shown, and any other word leaves
                // all hidden.
                estado.setVisibility(View.INVISIBLE);
                estado2.setVisibility(View.INVISIBLE);
                estado3.setVisibility(View.INVISIBLE);
                estado4.setVisibility(View.INVISIBLE);

                String mestado = mEstado.getText().toString();

                if(mestado.equals("rojo")){
                    estado.setVisibility(View.VISIBLE);
                }
                if(mestado.equals("azul")){
                    estado2.setVisibility(View.VISIBLE);
                }
                if(mestado.equals("violeta")){
                    estado3.setVisibility(View.VISIBLE);
                }
                if(mestado.equals("verde")){
                    estado4.setVisibility(View.VISIBLE);
                }
            }

        }
    }
}
