package cc.mibevo.dashforge;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.ActionClickListener;
import unnamed.ConfigAction;
import unnamed.DashEntry;
import unnamed.DashPrefs;
import unnamed.DashStore;
import unnamed.DialogClickListener;
import unnamed.FileScanHelper;
import unnamed.ForgeBaseActivity;
import unnamed.ImportHelper;
import unnamed.MultiCallback;
import unnamed.TaskRunnable3;
import unnamed.TuneUtil;

/**
 * Menu → Configuration: which dashboard each of the three slots shows (left, main, right), and
 * importing or deleting dashboards.
 */
public class ConfigActivity extends ForgeBaseActivity {

    public static final int NONE = 0;
    /** Request codes of the document picker and of its storage-scan fallback. */
    public static final int REQ_PICK = 5401;
    public static final int REQ_SCAN = 5402;
    /** Slot titles: left side, main, right side. */
    public static final int[] SLOT_TITLES = {126, 127, 128};

    /** One button per slot, labelled with the slot's dashboard. */
    public final TextView[] buttons = new TextView[3];
    /** Runs after an import, so the slots show the new dashboard. */
    public final TaskRunnable3 fileCallback = new TaskRunnable3(6, this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(TuneUtil.getStringOrFallback(this, 2168));
        LinearLayout root = createScrollContent();
        for (int slot = 0; slot < 3; slot++) {
            addText(root, TuneUtil.getStringOrFallback(this, SLOT_TITLES[slot]), 13.0f, -6643546);
            Button button = addFullButton(root, describeSlot(slot));
            button.setOnClickListener(new DialogClickListener(this, slot, button, 1));
            buttons[slot] = button;
        }
        addFullButton(root, TuneUtil.getStringOrFallback(this, 129)).setOnClickListener(new ConfigAction(this));
        addFullButton(root, TuneUtil.getStringOrFallback(this, 130)).setOnClickListener(new ActionClickListener(4, this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_PICK && resultCode == RESULT_OK && data != null) {
            ImportHelper.importUri(this, data.getData(), false, fileCallback);
        }
    }

    public static void launchFilePicker(ConfigActivity activity) {
        FileScanHelper.openFilePicker(activity, REQ_PICK, false, REQ_SCAN, TuneUtil.getStringOrFallback(activity, 129),
                new String[]{".msdash", ".signed"}, null, new MultiCallback(5, activity), null);
    }

    public final String describeEntry(DashEntry entry) {
        return entry.label;
    }

    /** The dashboard a slot shows; a side slot without one shows "none". */
    public final String describeSlot(int slot) {
        String id = slot == 1 ? DashPrefs.resolveDash(this, 1) : DashPrefs.getSideDash(this, slot);
        if (id == null || id.isEmpty()) {
            return TuneUtil.getStringOrFallback(this, 131);
        }
        for (Object item : DashStore.listAllDashes(this)) {
            DashEntry entry = (DashEntry) item;
            if (entry.id.equals(id)) {
                return describeEntry(entry);
            }
        }
        return id;
    }
}
