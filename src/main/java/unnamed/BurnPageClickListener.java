/*
 * Handles the Burn choice of a dialog. For a positive page number it logs the request and hands
 * that single page to BurnHelper.burnPages, along with a PageWriteCallback that carries both
 * follow-up runnables. For any other page number it shows a toast and runs the failure runnable at
 * once. The listener keeps no state beyond its final fields, so repeated clicks on one instance
 * repeat the same request.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import java.util.ArrayList;

//
//    Burns the chosen page and runs the follow-up, or reports a missing page and runs the failure callback
//
//
public final class BurnPageClickListener implements DialogInterface.OnClickListener
{
    /**
     * Activity used for the toast, as the UI-thread activity passed to the burn, and as the
     * fallback context.
     */
    public final Activity activity;
    public final int                 pageNumber;
    public final Runnable            onFailure;
    public final EcuConfig                pageModel;
    public final Runnable            onSuccess;
    public final int                 pageAddress;

    public BurnPageClickListener(final Activity  inActivity,
                                 final EcuConfig inPageModel,
                                 final int              inPageAddress,
                                 final int           inPageNumber,
                                 final Runnable innerSuccess,
                                 final Runnable            innerFailure)
    {
        this.activity   = inActivity;
        this.pageModel   = inPageModel;
        this.pageAddress  = inPageAddress;
        this.pageNumber   = inPageNumber;
        this.onSuccess  = innerSuccess;
        this.onFailure = innerFailure;
    }

    @Override
    public final void onClick(final DialogInterface ignored, final int arg)
    {
        Activity innerActivity   = this.activity;
        int      inPageNumber   = this.pageNumber;
        final Runnable innerFailure = this.onFailure;


        // Zero and negative page numbers count as no page; such clicks never start a burn and
        // never lead to onSuccess.
        if (inPageNumber > 0)
        {
            final String offsetHex = RamHold.b2h(this.pageAddress);

            DiagnosticLog.log("PAGE",
                    "the user chose Burn for page "
                            + inPageNumber + " (0x" + offsetHex + ") before opening another page");

            Context   context         = innerActivity.getApplicationContext();
            Runnable  inOnSuccess = this.onSuccess;
            Runnable  inOnFailure   = innerFailure;
            final ArrayList pages = new ArrayList();

            // Falls back to the activity itself when the application context is null, so
            // PageWriteCallback always gets a non-null context.
            context = (context != null)
                    ? context
                    : innerActivity;

            // The burn takes a list of page numbers; here it always holds just this one page.
            pages.add(inPageNumber);

            final TuneMode mode                  = TuneMode.SAFETY;
            final Activity runOnUiActivity = innerActivity;
            final PageWriteCallback writeCallback =
                    new PageWriteCallback(context,
                            runOnUiActivity,
                            inPageNumber,
                            pageAddress,
                            inOnSuccess,
                            inOnFailure);

            // Success and failure are reported through writeCallback rather than run here; the
            // fourth argument is passed as null.
            BurnHelper.burnPages(
                    runOnUiActivity,
                    this.pageModel,
                    pages,
                    null,
                    mode,
                    writeCallback);
        }
        else
        {
            // The text comes from TuneUtil.getStringOrFallback with id 1621; the failure runnable
            // is optional, hence the null check below.
            Toast.makeText(innerActivity,
                    TuneUtil.getStringOrFallback(innerActivity, 1621),
                           Toast.LENGTH_LONG).show();

            if (innerFailure != null)
            {
                innerFailure.run();
            }
        }

    }
}
