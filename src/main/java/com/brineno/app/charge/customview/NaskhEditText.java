/*
 * Text field that uses the app-wide typeface from G and, on Android O and later, inter-word
 * justification; none of this is applied in the layout editor's edit mode.
 */
package com.brineno.app.charge.customview;

import android.content.Context;
import android.os.Build;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.EditText;

import com.brineno.app.charge.G;

public class NaskhEditText extends EditText {

    public NaskhEditText(Context context){
        super(context);
        if(!isInEditMode()){
            applyFont();
        }
    }

    /**
     * Checks edit mode again itself, so calling it in the layout preview does nothing even without
     * the caller's own check.
     */
    private void applyFont(){
        if(!isInEditMode()){
            setTypeface(G.appTypeface);
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
            }
        }
    }

    public NaskhEditText(Context context, AttributeSet attrs){
        super(context, attrs);
        if(!isInEditMode()){
            applyFont();
        }
    }

}
