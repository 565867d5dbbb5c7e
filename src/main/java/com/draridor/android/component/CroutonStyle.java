package com.draridor.android.component;

import android.view.ViewGroup.LayoutParams;

import de.keyboardsurfer.android.widget.crouton.Style;

public final class CroutonStyle {
    private CroutonStyle() {}

    /**
     * Five-second info banner whose height wraps its content (the served Crouton has no progress
     * indicator to enable).
     */
    public static final Style INFO_PROGRESS = new Style.Builder().setDuration(5000)
            .setBackgroundColorValue(0xFF33B5E5).setHeight(LayoutParams.WRAP_CONTENT).build();
}
