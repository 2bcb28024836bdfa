/*
 * Text view for status phrases whose setters map straight to setText and setTextColor. setFrase
 * changes only the text and keeps the current color, and both other setters also set the color.
 */
package com.talretia.amsn.CustomViews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

// The status phrase view.
public class TextViewCLM extends AppCompatTextView {
    public TextViewCLM(Context context) {
        super(context);
    }

    public TextViewCLM(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTextWithColor(String frase, int cor) {
        setText(frase);
        setTextColor(cor);
    }

    public void setFormattedText(String frase, int cor) {
        setTextWithColor(frase, cor);
    }

    public void setFrase(String frase) {
        setText(frase);
    }
}
