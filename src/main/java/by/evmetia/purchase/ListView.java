/*
 * List view that finds rows by id and selects a position with clamping. It also keeps a custom
 * choice mode 4 on top of the platform's multi-select modal mode.
 */
package by.evmetia.purchase;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CursorAdapter;

public class ListView extends android.widget.ListView {
    // No initializer: the super constructor already stores the layout's mode through setChoiceMode.
    private int choiceMode;
    public ListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    /**
     * Linear scan over the adapter's rows; the adapter must be a CursorAdapter. Returns -1 when no
     * row has that id.
     */
    public int getPositionForId(long _id){
        CursorAdapter adapter = (CursorAdapter)getAdapter();
        for(int i=0; i< adapter.getCount();i++){
            if(adapter.getItemId(i)==_id){
                return i;
            }
        }
        return -1;
    }
    public void selectPosition(int position){
        if(getAdapter().isEmpty()){
            return;
        }
        // Out-of-range positions fall back to the first row: with 5 rows, both -1 and 7 select row
        // 0.
        if((!getAdapter().isEmpty()) && (position==-1 || getAdapter().getCount()<=position) ){
            position=0;
        }
        setItemChecked(position,true);
        smoothScrollToPositionFromTop(position,0,0);
    }
    @Override
    public void setChoiceMode (int mode){
        this.choiceMode=mode;
        // custom mode 4 is reported by getChoiceMode, the base list works in CHOICE_MODE_MULTIPLE_MODAL
        super.setChoiceMode(mode==4 ? CHOICE_MODE_MULTIPLE_MODAL :mode);
    }

    @Override
    public int getChoiceMode() {
        return this.choiceMode;
    }
}
