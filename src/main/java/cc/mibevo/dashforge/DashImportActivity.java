package cc.mibevo.dashforge;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import unnamed.ImportHelper;
import unnamed.TaskRunnable3;

/**
 * Entry for a dashboard file opened or shared from another app: asks whether to import it, imports
 * it through ImportHelper (signed files as "df:", others as "user:") and closes when the import is
 * done or declined (TaskRunnable3 kind 15).
 */
public class DashImportActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated instance already has its import running or done.
        if (savedInstanceState != null) return;
        Intent intent = getIntent();
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null && intent != null && Intent.ACTION_SEND.equals(intent.getAction())) {
            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }
        ImportHelper.importUri(this, uri, true, new TaskRunnable3(15, this));
    }
}
