package cc.mibevo.dashforge;

import unnamed.ForgeBaseActivity;

public class ConfigActivity extends ForgeBaseActivity {
}
