package cc.mibevo.dashforge;

import unnamed.ForgeBaseActivity;

public class TpsCalActivity extends ForgeBaseActivity {
}
