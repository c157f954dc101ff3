package com.pelranor.android.view;

import android.content.Context;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.pelranor.android.R;

/**
 * One editable service tag slot. Written in Java so Kotlin callers can both assign {@code text}
 * and call {@code getText()}, which returns the typed name as a String.
 */
public class ServiceTagView extends FrameLayout {

    private final EditText field;

    public ServiceTagView(Context context) {
        super(context);
        field = new EditText(context);
        field.setSingleLine(true);
        field.setMinEms(4);
        field.setHint(R.string.service_tag_hint);
        field.setBackgroundResource(R.drawable.service_tag_border);
        addView(field);
    }

    public String getText() {
        return field.getText().toString();
    }

    public void setText(String text) {
        field.setText(text);
    }
}
