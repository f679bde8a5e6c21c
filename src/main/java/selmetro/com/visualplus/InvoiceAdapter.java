/*
 * RecyclerView adapter that shows invoice detail lines, one row per InvoiceControler. Each row is
 * inflated from invoice_det_detail, and its TextViews are located by the tags listed in
 * InvoiceControler.vista. Each view is then filled from the line's fields map under the same tag.
 * Because getItemViewType returns the position, onCreateViewHolder receives the position and uses
 * its parity to alternate row backgrounds. Row clicks go to the adapter, which passes them on to
 * the listener set with setOnClickListener, if one is set.
 */
package selmetro.com.visualplus;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class InvoiceAdapter extends RecyclerView.Adapter<InvoiceAdapter.MyHolder> implements View.OnClickListener {

	private ArrayList<InvoiceControler> detalle;
	InvoiceAdapter(ArrayList<InvoiceControler> detalle) {
		this.detalle = detalle;
	}

	private View.OnClickListener listener;

	@Override
	public void onClick(View v) {
		// With no listener set, row clicks are ignored.
		if (listener != null) {
			listener.onClick(v);
		}
	}

	void setOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}

	@Override
	public int getItemViewType(int position) {
		// Returning the position makes every row its own view type, so a holder is reused only for
		// its own position, and viewType in onCreateViewHolder equals the position; position 3
		// gives 3%2==1 and so backgroundcolor2.
		return position;
	}

	@Override
	public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.invoice_det_detail, parent, false);
		view.setOnClickListener(this);
		View v;
		for (String dato : InvoiceControler.vista) {
			v = view.findViewWithTag(dato);
			v.setBackgroundResource(viewType%2==1?R.drawable.item_list_backgroundcolor2:R.drawable.item_list_backgroundcolor);
		}
		return new MyHolder(view);
	}

	@Override
	public void onBindViewHolder(MyHolder holder, int position) {
		holder.bindViewHolder(detalle.get(position));
	}

	@Override
	public int getItemCount() {
		return detalle.size();
	}

	static class MyHolder extends RecyclerView.ViewHolder {
		/**
		 * Filled in the same order as vista, so index i here matches vista[i] in bindViewHolder.
		 */
		private ArrayList<TextView> views = new ArrayList<>();
		MyHolder(View itemView) {
			super(itemView);
			TextView v;
			for (int i=0; i<InvoiceControler.vista.length; i++) {
				v = itemView.findViewWithTag(InvoiceControler.vista[i]);
				views.add(v);
			}
		}

		void bindViewHolder(InvoiceControler linea) {
			// Las promociones se resaltan en color y negrita cursiva
			boolean lprom = isPromocion(linea);
			String dato;
			TextView view;
			for (int i=0; i< InvoiceControler.vista.length; i++) {
				view = views.get(i);
				dato = linea.fields.get(InvoiceControler.vista[i]);
				view.setText(dato);
				if (lprom) {
					view.setTextColor(view.getResources().getColor(R.color.colorAccent));
					view.setTypeface(null, Typeface.BOLD_ITALIC);
				}
			}
		}
		/**
		 * Returns true when the "promocion" field parses to an integer greater than 0, so "2"
		 * gives true and "0" gives false; a non-numeric value makes Integer.valueOf throw
		 * NumberFormatException, and false is returned when vista has no such entry.
		 */
		boolean isPromocion(InvoiceControler linea) {
			for (int i=0; i<InvoiceControler.vista.length; i++) {
				if (InvoiceControler.vista[i]=="promocion") {
					String dato = linea.fields.get(InvoiceControler.vista[i]);
					return Integer.valueOf(dato) > 0;
				}
			}
			return false;
		}

	}

}
