/*
 * Single-choice dialog for picking a level. It is shown with an arguments bundle that holds the
 * previous level under "prevLevel" and the list mode under "level_limit". onCreateDialog turns the
 * previous level into a row index held in the field, and clicks on rows only move that field. OK
 * converts the row back to a level and hands it to the hosting MainActivity. onSaveInstanceState
 * stores the row so a recreated dialog restores it.
 */
package com.elrivex.littleprofessor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class LevelDialog extends DialogFragment {



    public interface LevelDialogListener {
        void OnSelectLevelFromDialog(int selected_level);
    }

    /**
     * Zero-based row of the list currently checked; read and written by the click listeners and
     * saved by onSaveInstanceState.
     */
    private int _selectedItem;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle b = getArguments();
        // Levels are one-based and rows zero-based, so previous level 3 checks row 2.
        _selectedItem = b.getInt("prevLevel") - 1;
        final int limit = b.getInt("level_limit");
        // The partial list has row 0 for level 1 and row 1 for any other level.
        if (limit == Engine.LEVEL_LIMIT_PART && _selectedItem != 0) {
            _selectedItem = 1;
        }
        // A recreated dialog keeps the row the user picked.
        if (savedInstanceState != null) {
            // Runs after the partial-list clamp, so the saved row overrides the one derived from
            // the arguments.
            _selectedItem = savedInstanceState.getInt("selectedItem", _selectedItem);
        }

        AlertDialog.Builder dlg_builder = new AlertDialog.Builder(getActivity());
        MainActivity.log_dbg("Level dialog onCreateDialog - selected " + _selectedItem);

        dlg_builder.setTitle(R.string.level_title)
                .setPositiveButton(R.string.dlg_button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        MainActivity.log_dbg("Level dialog positive button - set " + _selectedItem);
                        MainActivity caller = (MainActivity)getActivity();
                        if (limit == Engine.LEVEL_LIMIT_PART) {
                            // In the partial list, row 1 stands for Engine.LEVEL_MAX and row 0 for
                            // Engine.LEVEL_MIN, so the level is picked rather than computed from
                            // the row.
                            caller.OnSelectLevelFromDialog(_selectedItem != 0 ? Engine.LEVEL_MAX : Engine.LEVEL_MIN);
                        } else {
                            // Reverses the mapping in onCreateDialog: row 2 gives level 3.
                            caller.OnSelectLevelFromDialog(_selectedItem + 1);
                        }
                    }
                })
                .setNegativeButton(R.string.dlg_button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel only logs; the checked row never reaches the activity.
                        MainActivity.logger("Level dialog negative button");
                    } });

        if (limit == Engine.LEVEL_LIMIT_PART) {
            // Both branches pass the current row as the checked item, so the list opens with the
            // previous or restored choice marked.
            dlg_builder.setSingleChoiceItems(R.array.level_array_partial, _selectedItem,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            _selectedItem = which;
                        }
                    });
        } else {
            dlg_builder.setSingleChoiceItems(R.array.level_array, _selectedItem,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            _selectedItem = which;
                        }
                    });
        }

        return dlg_builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selectedItem", _selectedItem);
    }
}
