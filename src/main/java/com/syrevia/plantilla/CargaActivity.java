/*
 * Builds and immediately shows a loading dialog over a transparent window background, which the
 * user cannot cancel; callers fetch it and dismiss it.
 */
package com.syrevia.plantilla;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;

public class CargaActivity  {
    final Dialog dialogo;

    public CargaActivity(Context context) {
        dialogo = new Dialog(context);
        dialogo.setCancelable(false);
        dialogo.setContentView(R.layout.activity_carga);
        dialogo.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialogo.show();
    }

    /**
     * Dismisses the dialog passed in, not necessarily the field.
     */
    public void Ocultar(Dialog dialogo) {
        dialogo.dismiss();
    }

    public Dialog getDialogo() {
        return dialogo;
    }
}
