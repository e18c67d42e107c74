/*
 * Button that takes the app-wide typeface from G and, on Android O and later, justifies text
 * between words; both constructors skip this in edit mode, so layout previews keep the default
 * font.
 */
package com.brineno.app.charge.customview;

import android.content.Context;
import android.os.Build;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.Button;

import com.brineno.app.charge.G;

public class NaskhButton extends Button {

    public NaskhButton(Context context){
        super(context);
        if(!isInEditMode()){
            applyFont();
        }
    }

    /**
     * Reads G.appTypeface once at construction, so assigning that field later does not change
     * buttons that already exist.
     */
    private void applyFont(){
        setTypeface(G.appTypeface);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
        }
    }

    public NaskhButton(Context context, AttributeSet attrs){
        super(context, attrs);
        if(!isInEditMode()){
            applyFont();
        }
    }


}
