/*
 * Shows a date picker opened on the current date and passes the picked date to the listener given
 * to newInstance.
 */
package selmetro.com.visualplus;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import java.util.Calendar;

/**
 * Date picker dialog that opens on today and hands the picked date to the listener.
 */
public class DatePickerFragment extends DialogFragment {
    private DatePickerDialog.OnDateSetListener listener;

    public static DatePickerFragment newInstance(DatePickerDialog.OnDateSetListener listener) {
        DatePickerFragment fragment = new DatePickerFragment();
        // The listener is kept only in this field, not in the fragment's arguments.
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH is 0-based, the form DatePickerDialog expects, so no adjustment is made.
        return new DatePickerDialog(getActivity(), listener,
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }
}
