/*
 * Single-choice dialog for picking an arithmetic operation, opened with the current Engine button
 * code under "prevOp". The code is mapped to a list row, and row clicks only update the field. OK
 * maps the row back to a button code and passes it to the hosting MainActivity. The row survives
 * recreation through onSaveInstanceState.
 */
package com.elrivex.littleprofessor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class OperationDialog extends DialogFragment {



    public interface OperationDialogListener {
        void OnSelectOperationFromDialog(int selected_op);
    }

    private int _selectedItem;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle b = getArguments();
        int prevOp = b.getInt("prevOp");

        // Codes from BTN_ADD to BTN_DIV take consecutive rows from 0, while BTN_MIX and BTN_MOD
        // sit at fixed rows 4 and 5. Any other code leaves the field unchanged, which is 0 on a
        // new fragment.
        if (prevOp >= Engine.BTN_ADD && prevOp <= Engine.BTN_DIV) {
            _selectedItem = prevOp - Engine.BTN_ADD;
        } else {
            if (prevOp == Engine.BTN_MIX) _selectedItem = 4;
            else if (prevOp == Engine.BTN_MOD) _selectedItem = 5;
        }
        // A recreated dialog keeps the row the user picked.
        if (savedInstanceState != null) {
            // Applied after the argument mapping, so a row picked before recreation wins over
            // prevOp.
            _selectedItem = savedInstanceState.getInt("selectedItem", _selectedItem);
        }

        MainActivity.log_dbg("Operations dialog ctor - op(" + prevOp + "), selected " + _selectedItem);

        AlertDialog.Builder dlg_builder = new AlertDialog.Builder(getActivity());
        MainActivity.log_dbg("Operations dialog onCreateDialog - selected " + _selectedItem);

        dlg_builder.setTitle(R.string.operation_title)
                .setSingleChoiceItems(R.array.operation_array, _selectedItem,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        _selectedItem = which;
                    }
                })
                .setPositiveButton(R.string.dlg_button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Reverses the mapping in onCreateDialog: row 1 gives BTN_ADD + 1, while
                        // rows 4 and 5 are replaced by the mix and mod codes below.
                        int op = _selectedItem + Engine.BTN_ADD;

                        if (_selectedItem == 4) op = Engine.BTN_MIX;
                        else if (_selectedItem == 5) op = Engine.BTN_MOD;

                        MainActivity.logger("Operation dialog positive button - set " + op);
                        MainActivity caller = (MainActivity)getActivity();
                        caller.OnSelectOperationFromDialog(op);
                    }
                })
                .setNegativeButton(R.string.dlg_button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel only logs and sends nothing to the activity.
                        MainActivity.logger("Operation dialog negative button");
                    } });

        return dlg_builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selectedItem", _selectedItem);
    }
}
